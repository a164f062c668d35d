/*
 * Tests the app lock: creating the password on first start, unlocking with a password or a
 * fingerprint, changing and resetting the password, and how the lock behaves across the app's
 * screens. The error checks read the latest dialog and then dismiss it. Each test works on its own
 * Host, because JUnit makes a new instance for every test method.
 */
package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidkeystore.AndroidKeyStoreProvider;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.Steps;
import com.fenmeren.shared.database.DBProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.Security;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Text of a view in the dialog on show, which is then closed. */
    private static String dialogText(int id) {
        // Dismissing the dialog makes the isShowing check in a later call fail unless a new dialog
        // has been shown since.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(id)).getText().toString();
        dialog.dismiss();
        return text;
    }

    private PasswordActivityInsert lockAndType(String password) {
        // Leaving and coming back raises the lock screen. The password is only typed, so each
        // caller decides whether to submit it or use one of the screen's links.
        host.leaveAndReturn();
        PasswordActivityInsert insert = host.top(PasswordActivityInsert.class);
        Steps.type(insert, R.id.insert_password_textfield, password);
        return insert;
    }

    @Test
    public void createsThePasswordOnFirstStart() {
        // With no stored password, starting the app opens the create screen.
        PasswordActivityCreate create = (PasswordActivityCreate) host.start();
        Steps.tapDone(host, create);
        // Submitting with both fields empty gives error_void_password.
        assertEquals(app.getString(R.string.error_void_password), dialogText(android.R.id.message));
        Steps.type(create, R.id.insert_password_textfield, "1234");
        Steps.type(create, R.id.repeat_password_textfield, "4321");
        Steps.tapDone(host, create);
        // "1234" and "4321" differ, so the save is refused as a mismatch.
        assertEquals(app.getString(R.string.error_password_mismatch), dialogText(android.R.id.message));
        Steps.type(create, R.id.repeat_password_textfield, "1234");
        Steps.tapDone(host, create);
        host.top(ProfileListActivity.class);
        // The preference holds exactly the value typed.
        assertEquals("1234", app.getSharedPreferences("preferences_key", 0).getString("password_key", null));
    }

    @Test
    public void unlocksWithThePasswordAfterLeavingOrScreenOff() {
        Steps.createPassword(host);
        PasswordActivityInsert insert = lockAndType("9999");
        Steps.tapDone(host, insert);
        // A wrong password keeps the lock and shows error_wrong_password.
        assertEquals(app.getString(R.string.error_wrong_password), dialogText(android.R.id.message));
        Steps.unlock(host);
        host.top(ProfileListActivity.class);

        host.screenOffAndOn();
        insert = host.top(PasswordActivityInsert.class);
        // Back on the lock screen shows the close-app warning instead of leaving. dialogText
        // dismisses it, so typing can go on.
        insert.onBackPressed();
        assertEquals(app.getString(R.string.close_app_warning_title), dialogText(R.id.alertTitle));
        Steps.type(insert, R.id.insert_password_textfield, Steps.PASSWORD);
        ((EditText) insert.findViewById(R.id.insert_password_textfield)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.settle();
        host.top(ProfileListActivity.class);
    }

    @Test
    public void changesAndResetsThePassword() {
        Steps.createPassword(host);
        // A saved profile lets the reset below show that resetting deletes the profiles.
        DBProfile profile = new DBProfile("Gate", "+391234567", "1111", "gsm_remote", 0, new Date(), "+39");
        profile.setDb_handler(ProfileListActivity.DATABASE_HANDLER);
        profile.SaveProfile();

        // The edit link is reached from the lock screen with an empty password, that is, without
        // unlocking.
        lockAndType("").findViewById(R.id.edit_password_label).performClick();
        PasswordActivityEdit edit = (PasswordActivityEdit) host.settle();
        Steps.type(edit, R.id.old_password_textfield, "9999");
        Steps.type(edit, R.id.new_password_textfield, "5678");
        Steps.type(edit, R.id.repeat_password_textfield, "5678");
        Steps.tapDone(host, edit);
        // The wrong current password ("9999") blocks the change.
        assertEquals(app.getString(R.string.error_wrong_current_password), dialogText(android.R.id.message));
        Steps.type(edit, R.id.old_password_textfield, Steps.PASSWORD);
        Steps.tapDone(host, edit);
        host.top(ProfileListActivity.class);
        // The new password "5678" now unlocks.
        Steps.tapDone(host, lockAndType("5678"));
        host.top(ProfileListActivity.class);

        lockAndType("").findViewById(R.id.reset_password_label).performClick();
        // Confirming the reset goes back to the create screen and leaves no profiles in the
        // database.
        Steps.press(host, DialogInterface.BUTTON_POSITIVE);
        host.top(PasswordActivityCreate.class);
        assertTrue(ProfileListActivity.DATABASE_HANDLER.getAllProfiles().isEmpty());
    }

    @Test
    public void unlocksWithAFingerprint() {
        // The keystore provider is added to the JVM-wide provider list for the fingerprint path
        // and removed in finally, so it does not stay registered for later tests.
        Security.addProvider(new AndroidKeyStoreProvider());
        try {
            shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
            // The shadowed FingerprintManager reports hardware present and a finger enrolled, so
            // the lock offers fingerprint unlock.
            ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
            fingerprints.setIsHardwareDetected(true);
            fingerprints.setHasEnrolledFingerprints(true);
            ProfileListActivity list = Steps.createPassword(host);
            // Unlocked by the password, the lock no longer listens for a finger.
            Steps.tapDone(host, lockAndType(Steps.PASSWORD));
            try {
                // The shadow throws IllegalStateException when no authentication is running, so
                // catching it shows that the password unlock stopped the listening.
                fingerprints.authenticationSucceeds();
                fail("still listening");
            } catch (IllegalStateException expected) {
            }

            PasswordActivityInsert insert = lockAndType("");
            // While listening, the description ends with the fingerprint hint.
            assertTrue(((TextView) insert.findViewById(R.id.insert_password_description_label)).getText()
                    .toString().endsWith(app.getString(R.string.insert_password_description_label_finger)));
            fingerprints.authenticationSucceeds();
            host.settle();
            // The same list instance comes back, not a new one, and it is not finishing.
            assertSame(list, host.top(ProfileListActivity.class));
            assertFalse(list.isFinishing());
        } finally {
            Security.removeProvider(AndroidKeyStoreProvider.NAME);
        }
    }

    /**
     * Opens the info screen and goes back. It checks that the same list instance is on top and
     * that no lock screen came up.
     */
    private void visitInfo(ProfileListActivity list) {
        Steps.tap(host, list, R.id.info_button);
        host.top(InfoActivity.class).onBackPressed();
        host.settle();
        assertSame(list, host.top(ProfileListActivity.class));
    }

    @Test
    public void sessionStaysOpenWithinTheAppAndScreenOffLocksOnce() {
        ProfileListActivity list = Steps.createPassword(host);
        visitInfo(list);
        host.screenOffAndOn();
        Steps.unlock(host);
        visitInfo(list);
        // host.opened records the names of opened screens, and the lock appears once: for the
        // screen-off, not for either info visit.
        assertEquals(1, Collections.frequency(host.opened, "PasswordActivityInsert"));
    }

    @Test
    public void loginRefusedOnAnInnerScreenClosesTheApp() {
        ProfileListActivity list = Steps.createPassword(host);
        Steps.tap(host, list, R.id.info_button);
        InfoActivity info = host.top(InfoActivity.class);
        host.leaveAndReturn();
        // The lock screen ends without a login (as when the system closes it).
        host.top(PasswordActivityInsert.class).finish();
        // settle runs the finish, after which both screens of the app are finishing.
        host.settle();
        assertTrue(info.isFinishing() && list.isFinishing());
        // The list is the last screen opened after the lock screen, and nothing is left on top.
        assertEquals("ProfileListActivity", host.opened.get(host.opened.size() - 1));
        assertNull(host.top());
    }
}
