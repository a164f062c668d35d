/*
 * Locks every activity that extends this class behind a password screen, which a fingerprint can
 * optionally unlock. A static tri-state flag tracks the session: TRUE while unlocked, null once an
 * unlocked activity pauses, and FALSE once that activity then stops with no other activity
 * resuming in between. onResume starts the password activity when the flag is FALSE or the screen
 * has turned off meanwhile. A single screen-off receiver, registered on the application context,
 * feeds that second case. When the lock screen returns anything but OK, the task is closed by
 * relaunching the entry activity with a quitting extra.
 */
package com.fenmeren.shared.main;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.fenmeren.shared.R;
import com.fenmeren.shared.definitions.CipherGenerator;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

public abstract class AbsActivity extends AppCompatActivity {

    /**
     * Activity that anchors the task: only it finishes on the quitting extra, and only it
     * unregisters the shared screen-off receiver.
     */
    private static final Class<?> ENTRY_POINT = ProfileListActivity.class;

    private static final String ARG_QUITTING = "arg_quitting";
    private static final String KEY_PREFERENCE = "preferences_key";
    private static final String KEY_PASSWORD = "password_key";

    private static final int REQ_LOGIN = 8569;

    /**
     * One instance shared by all activities and registered on the application context, so a
     * screen-off that happens while any activity is in the background reaches the next onResume.
     */
    private static ScreenReceiver screen_off = null;

    /**
     * Static session state shared by every subclass: TRUE means unlocked, null means paused while
     * unlocked, FALSE means locked. Example: leaving the app pauses (TRUE becomes null) and then
     * stops (null becomes FALSE), so the next resume asks for the password. Opening another screen
     * instead pauses the first activity (null), then resumes the second (back to TRUE), so the
     * first one's later stop finds TRUE and leaves it alone.
     */
    private static Boolean logged = false;

    /**
     * Copy of logged taken when state is saved; used only on releases before Honeycomb.
     */
    private Boolean olog;

    /**
     * Set by a subclass right after it hands off to an SMS app, so that returning from that app
     * skips the lock once.
     */
    private boolean isSendSmsCommand;

    public boolean isFingerPrinted;

    private SharedPreferences pref;

    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    private FingerprintManager.CryptoObject cryptoObject;

    private CancellationSignal cancellationSignal;

    public AbsActivity(){
        isSendSmsCommand = false;
        isFingerPrinted = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getWindow().setBackgroundDrawableResource(R.drawable.background);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the first call creates and registers the shared receiver; later activities find it
        // already set.
        registerScreenOFF();
        super.onCreate(savedInstanceState);

        pref = this.getSharedPreferences(KEY_PREFERENCE,MODE_PRIVATE);

        getWindow().setBackgroundDrawableResource(R.drawable.background);
        // Any failure here, such as CipherGenerator throwing, leaves cryptoObject null, which only
        // switches off the fingerprint path in onResume.
        try {
            keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager)getSystemService(FINGERPRINT_SERVICE);

            Cipher cipher = CipherGenerator.getCipher();
            if(cipher != null){
                cryptoObject = new FingerprintManager.CryptoObject(cipher);
            }
        }catch(Exception ex){

        }

        // When another activity sends the task back here with CLEAR_TOP and the quitting extra,
        // the entry activity finishes at once.
        if(this.getClass() == ENTRY_POINT) {
            Intent intent = getIntent();
            if(intent != null && intent.hasExtra(ARG_QUITTING)) {
                if(intent.getBooleanExtra(ARG_QUITTING, false))
                    finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before Honeycomb, isChangingConfigurations is not available, so the session flag is kept
        // aside here and restored in onRetainCustomNonConfigurationInstance.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            olog = logged;
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterScreenOFF();

        // A pause of the lock screen itself, or one caused by a configuration change, must not end
        // the session. Otherwise an unlocked session becomes null, which onStop then confirms as
        // locked or another activity's onResume revives.
        if(isPasswordActivity() || isCfgChanged() || logged != Boolean.TRUE) return;
        logged = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterScreenOFF();

        // Only the null left by onPause turns into FALSE; if another activity of the app resumed
        // in the meantime, it set TRUE and the session stays open.
        if(isPasswordActivity() || isCfgChanged() || logged != null) return;
        logged = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // On old releases a rotation also passes through onPause and onStop; this runs after
        // onStop, and restoring TRUE from the copy keeps the recreated activity from asking for
        // the password.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !isPasswordActivity())
            if(olog == Boolean.TRUE)
                logged = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        unregisterScreenOFF();
        // Stops any fingerprint scan this activity started, so its callback does not run against a
        // destroyed activity.
        if(cancellationSignal != null) cancellationSignal.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Read and cleared on every resume, including paths that do not lock, so each screen-off
        // counts only once.
        boolean force = screen_off == null ? false : screen_off.getFlagAndReset();
        super.onResume();
        if(!isSendSmsCommand()) {
            if(!isPasswordActivity()) {
                // FALSE means the app was left and force means the screen went off; a null or TRUE
                // session simply becomes TRUE.
                if (force || logged == Boolean.FALSE) {
                    // Fingerprint listening runs alongside the password screen and needs the
                    // service, the permission, at least one enrolled finger, and a cipher from
                    // onCreate.
                    if(fingerprintManager != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED &&
                            fingerprintManager.hasEnrolledFingerprints()){
                        if(cryptoObject != null){
                            cancellationSignal = new CancellationSignal();
                            fingerprintManager.authenticate(cryptoObject,cancellationSignal,0,callback,null);
                        }
                    }

                    // Kept FALSE while the lock screen is up, so this activity's own pause leaves
                    // it unchanged; a fingerprint success sets it TRUE through loggedIn.
                    logged = false;
                    // No stored password leads to the create screen; otherwise the password-entry
                    // screen opens.
                    startActivityForResult(new Intent(this, getAppPassword() == null ? PasswordActivityCreate.class : PasswordActivityInsert.class),
                            REQ_LOGIN);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                } else
                    logged = true;
            }
        } else{
            // Returning from the SMS app skips the lock once and counts the session as unlocked.
            setSendSmsCommand(false);
            logged = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request codes that XPickContact.isContactOrPrefixed accepts count as
        // unlocked; this runs before onResume, so returning from that screen does not lock.
        if(XPickContact.isContactOrPrefixed(requestCode)) logged = true;
        if(requestCode == REQ_LOGIN) {
            // The lock is over: a fingerprint still listening must not unlock later.
            if(cancellationSignal != null) cancellationSignal.cancel();
            // Any result other than OK from the login screen, including back, closes this activity
            // and, through the entry point, the whole task, unless a fingerprint closed it.
            if(resultCode != RESULT_OK && logged != Boolean.TRUE) {
                // Any activity other than the entry one first sends the task back to the entry
                // activity, which then finishes itself in onCreate.
                if(this.getClass() != ENTRY_POINT) {
                    Intent intent = new Intent(getApplicationContext(), ENTRY_POINT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(ARG_QUITTING, true);
                    startActivity(intent);
                }
                finish();
            }
        }
    }

    final protected String getAppPassword() {
        // null means no password has been set, which onResume turns into the create screen.
        return pref.getString(KEY_PASSWORD, null);
    }

    final protected boolean setAppPassword(String s) {
        SharedPreferences.Editor edit = pref.edit();
        // null or empty removes the key, so getAppPassword returns null afterwards; commit writes
        // synchronously and reports whether it succeeded.
        if(s == null || s.isEmpty())
            edit.remove(KEY_PASSWORD);
        else
            edit.putString(KEY_PASSWORD, s);
        return edit.commit();
    }

    final protected boolean clearAppPassword() {
        return setAppPassword(null);
    }

    final protected void exitAppDialog() {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setTitle(R.string.close_app_warning_title);
        dlgAlert.setMessage(R.string.close_app_message);

        dlgAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logged = false;

                finishAffinity();
                moveTaskToBack(true);

                android.os.Process.killProcess(android.os.Process.myPid());

                finishAndRemoveTask();

                System.exit(0);
            }
        });

        dlgAlert.setNegativeButton(android.R.string.cancel, null);
        dlgAlert.create().show();
    }

    /**
     * Lock screens override this to return true, so they never lock themselves and never change
     * the session in pause or stop.
     */
    protected boolean isPasswordActivity() {
        return false;
    }

    /**
     * Marks the session unlocked; the fingerprint callback uses it, and subclasses can call it
     * too.
     */
    protected void loggedIn() {
        logged = true;
    }

    /**
     * Replaces the title with the given layout and removes the Toolbar's content insets; any
     * failure, such as a missing action bar, is swallowed.
     */
    protected void setActionBarCustom(int resource_id) {
        try {
            ActionBar action_bar = getSupportActionBar();
            action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            action_bar.setCustomView(resource_id);

            Toolbar parent = (Toolbar)action_bar.getCustomView().getParent();
            parent.setContentInsetsRelative(0, 0);
        } catch (Throwable tw) {}
    }

    private boolean isCfgChanged() {
        // True while the activity is being recreated for a configuration change, which must not
        // end the session.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isChangingConfigurations();
    }

    final private void registerScreenOFF() {
        if(screen_off == null) {
            try {
                screen_off = new ScreenReceiver();
                getApplicationContext().registerReceiver(screen_off, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            } catch(Throwable tw) { }
        }
    }

    final private void unregisterScreenOFF() {
        // Other activities finishing leave the task running, so only the entry activity, and only
        // when it is finishing, unregisters the shared receiver.
        if(this.getClass() != ENTRY_POINT) return;
        if(screen_off == null) return;
        if(isFinishing()) {
            try {
                getApplicationContext().unregisterReceiver(screen_off);
                screen_off = null;
            } catch(Throwable tw) { }
        }
    }

    /**
     * Records screen-off broadcasts in an atomic flag that onResume reads and clears in one step.
     */
    final private  class ScreenReceiver extends BroadcastReceiver {

        private AtomicBoolean flag;

        public ScreenReceiver() {
            flag = new AtomicBoolean();
        }

        @Override
        final public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                flag.set(true);
        }

        public boolean getFlagAndReset() {
            return flag.getAndSet(false);
        }
    }

    /**
     * Only a success acts; errors, help messages and failed matches go to the base class and leave
     * the password screen up.
     */
    private FingerprintManager.AuthenticationCallback callback = new FingerprintManager.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            super.onAuthenticationHelp(helpCode, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // Closes the lock screen that this activity started, and shows this activity again.
            loggedIn();
            finishActivity(REQ_LOGIN);
            overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
        }
    };

    public boolean isSendSmsCommand() {
        return isSendSmsCommand;
    }

    /**
     * Read, and cleared again, by onResume.
     */
    public void setSendSmsCommand(boolean sendSmsComman) {
        isSendSmsCommand = sendSmsComman;
    }
}
