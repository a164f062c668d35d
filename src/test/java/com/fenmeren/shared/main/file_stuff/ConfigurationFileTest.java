/*
 * Exercises the configuration file browser on Robolectric's external storage: saving into a new
 * folder and loading it back, deleting files and folders, the save screen's password and profile
 * rules, and how load, save and delete modes treat a tapped file. The host and storage root are
 * instance fields, so JUnit gives each test its own Host, and storage is mounted before every test
 * so the browser has a listing to show.
 */
package com.fenmeren.shared.main.file_stuff;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.Steps;
import com.fenmeren.shared.main.ProfileListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationFileTest {
    private final Host host = new Host();
    private final File root = Environment.getExternalStorageDirectory();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void savesBrowsesLoadsAndDeletesConfigurationFiles() {
        Steps.createPassword(host);
        Steps.addProfile(host, "Home", Steps.SIM);
        ProfileListActivity list = Steps.addProfile(host, "Shop", Steps.SIM);

        // Save: make a folder, enter it and save every profile there.
        ActivityFileBrowser browser = FileSteps.openBrowser(host, 1);
        Steps.tap(host, browser, R.id.fm_mkdir);
        ((EditText) Steps.dialog().findViewById(R.id.value)).setText("configs");
        Steps.press(host, BUTTON_POSITIVE);
        assertTrue(new File(root, "configs").isDirectory());
        FileSteps.tapFile(host, browser, "configs");
        // The proposed name carries the hour in 24-hour form: set the clock's zone to 15:xx.
        TimeZone zone = TimeZone.getDefault();
        // Hours to add to the current UTC hour to reach 15; the +24 keeps the difference
        // non-negative before the modulo. With UTC hour 9, (15+24-9)%24 = 6, so GMT+6. With UTC
        // hour 20 the result is 19, which is folded to -5 on the next line, and 20-5 is again 15.
        int offset = (int) ((15 + 24 - System.currentTimeMillis() / 3600000 % 24) % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
        // The default zone is restored in finally, so later code does not see the shifted clock
        // even if saving throws.
        try {
            Steps.tapDone(host, browser);
        } finally {
            TimeZone.setDefault(zone);
        }
        ActivityInputLCF input = host.top(ActivityInputLCF.class);
        String name = Steps.text(input, R.id.ail_name);
        // The name must be eight digits, then an hour of 15 or 16 in case the hour turns between
        // setting the zone and proposing the name, then four digits. The name itself is the
        // failure message.
        assertTrue(name, name.matches("configuration-\\d{8}1[56]\\d{4}"));
        Steps.type(input, R.id.ail_name, "backup");
        FileSteps.enterFilePassword(host, "secret");
        host.top(ProfileListActivity.class);
        assertTrue(new File(root, "configs/backup.lcf").length() > 45);
        Steps.confirmMessage(host, list.getString(R.string.ail_save_done));

        // Load it back after adding a profile: Back goes up, a wrong password is told, the right one replaces.
        Steps.addProfile(host, "Garage", Steps.SIM);
        browser = FileSteps.openBrowser(host, 0);
        FileSteps.tapFile(host, browser, "configs");
        // Not listing configs shows the browser is now inside that folder.
        assertFalse(FileSteps.fileNames(browser).contains("configs"));
        Steps.back(host);
        // After Back the file inside configs is no longer listed, so Back moved up to the root.
        assertFalse(FileSteps.fileNames(browser).contains("backup.lcf"));
        FileSteps.tapFile(host, browser, "configs");
        FileSteps.tapFile(host, browser, "backup.lcf");
        // In load mode the name field is disabled.
        assertFalse(host.top().findViewById(R.id.ail_name).isEnabled());
        FileSteps.enterFilePassword(host, "wrong");
        host.top(ActivityFileBrowser.class);
        Steps.confirmMessage(host, list.getString(R.string.ail_open_err_pass_m));
        FileSteps.tapFile(host, browser, "backup.lcf");
        FileSteps.enterFilePassword(host, "secret");
        host.top(ProfileListActivity.class);
        // Garage, added after the save, is gone: loading replaces the profiles instead of merging
        // them.
        assertEquals(Arrays.asList("Home", "Shop"), Steps.profileNames());
        Steps.confirmMessage(host, list.getString(R.string.ail_load_done));

        // Delete the file by a tap, go to the root by its breadcrumb, delete the emptied folder by a long press.
        browser = FileSteps.openBrowser(host, 2);
        FileSteps.tapFile(host, browser, "configs");
        FileSteps.tapFile(host, browser, "backup.lcf");
        // In delete mode a tap on a file asks for confirmation before removing it from disk and
        // from the listing.
        Steps.confirmMessage(host, list.getString(R.string.ail_canc_mex));
        assertFalse(new File(root, "configs/backup.lcf").exists());
        assertFalse(FileSteps.fileNames(browser).contains("backup.lcf"));
        ((ViewGroup) browser.findViewById(R.id.fm_bread)).getChildAt(0).performClick();
        // Clicking the first breadcrumb child returns to the storage root; settling lets the
        // listing refresh before the long press.
        Steps.settle(host);
        FileSteps.longPressFile(host, browser, "configs");
        Steps.press(host, BUTTON_POSITIVE);
        assertFalse(new File(root, "configs").exists());
        assertFalse(FileSteps.fileNames(browser).contains("configs"));
    }

    @Test
    public void saveWantsAMatchingPasswordOfFourAndKeepsOnlyTheChosenProfiles() throws Exception {
        Steps.createPassword(host);
        Steps.addProfile(host, "Home", Steps.SIM);
        Steps.addProfile(host, "Shop", Steps.SIM);
        Steps.tapDone(host, FileSteps.openBrowser(host, 1));
        ActivityInputLCF input = host.top(ActivityInputLCF.class);
        Steps.type(input, R.id.ail_name, "part");
        // Three matching characters and four that differ are both refused: the done button stays
        // disabled, and tapping it leaves the save screen on top.
        for (String[] pair : new String[][] {{"abc", "abc"}, {"abcd", "abce"}}) {
            Steps.type(input, R.id.ail_pass1, pair[0]);
            Steps.type(input, R.id.ail_pass2, pair[1]);
            assertFalse(input.findViewById(R.id.right_text_titlebar_button).isEnabled());
            Steps.tapDone(host, input);
            assertSame(input, host.top());
        }
        // Choosing only Home in the profile chooser changes the label, and the saved file must
        // then hold Home but not Shop.
        Steps.tap(host, input, R.id.ail_pedit);
        Steps.pick(host, 1);
        Steps.press(host, BUTTON_POSITIVE);
        assertEquals("Home", Steps.text(input, R.id.ail_plabel));
        FileSteps.enterFilePassword(host, "abcd");
        host.top(ProfileListActivity.class);
        // The saved file is decrypted directly with the same password so its XML can be inspected.
        try (InputStream in = FenmerenConfigurationFile.decryptStream(new FileInputStream(new File(root, "part.lcf")), "abcd")) {
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("Home") && !xml.contains("Shop"));
        }
    }

    @Test
    public void eachModeAnswersATapOnAFileItsOwnWay() throws Exception {
        assertTrue(new File(root, "notes.txt").createNewFile() && new File(root, "old.lcf").createNewFile());
        Steps.createPassword(host);
        ProfileListActivity list = Steps.addProfile(host, "Home", Steps.SIM);
        // Load and delete modes both reject a file without the configuration extension, and Back
        // then asks to confirm leaving the browser.
        for (int mode : new int[] {0, 2}) {
            ActivityFileBrowser browser = FileSteps.openBrowser(host, mode);
            FileSteps.tapFile(host, browser, "notes.txt");
            Steps.confirmMessage(host, list.getString(R.string.ail_open_err_type));
            browser.onBackPressed();
            Steps.confirmMessage(host, list.getString(R.string.fman_abort_m));
            host.top(ProfileListActivity.class);
        }
        // Save mode instead takes the tapped file's name, without its extension, as the name to
        // save under.
        FileSteps.tapFile(host, FileSteps.openBrowser(host, 1), "old.lcf");
        assertEquals("old", Steps.text(host.top(ActivityInputLCF.class), R.id.ail_name));
    }
}
