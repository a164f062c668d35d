package com.fenmeren.shared.main.file_stuff;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.fenmeren.shared.main.file_stuff.Steps.*;
import static org.junit.Assert.*;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.main.ProfileListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void savesBrowsesLoadsAndDeletesConfigurationFiles() {
        ProfileListActivity list = start(host, "Home", "Shop");

        // Save: make a folder, enter it and save every profile there.
        ActivityFileBrowser browser = browser(host, 1);
        click(host, browser, R.id.fm_mkdir);
        ((EditText) dialog().findViewById(R.id.value)).setText("configs");
        press(host, BUTTON_POSITIVE);
        assertTrue(new File(root, "configs").isDirectory());
        tap(host, browser, "configs");
        // The proposed name carries the hour in 24-hour form: set the clock's zone to 15:xx.
        TimeZone zone = TimeZone.getDefault();
        int offset = (int) ((15 + 24 - System.currentTimeMillis() / 3600000 % 24) % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 14 ? offset - 24 : offset)));
        try {
            click(host, browser, R.id.right_text_titlebar_button);
        } finally {
            TimeZone.setDefault(zone);
        }
        ActivityInputLCF input = host.top(ActivityInputLCF.class);
        String name = text(input, R.id.ail_name);
        assertTrue(name, name.matches("configuration-\\d{8}1[56]\\d{4}"));
        type(input, R.id.ail_name, "backup");
        enter(input, "secret");
        host.top(ProfileListActivity.class);
        assertEquals(list.getString(R.string.ail_save_done), message());
        assertTrue(new File(root, "configs/backup.lcf").length() > 45);
        press(host, BUTTON_POSITIVE);

        // Load it back after adding a profile: Back goes up, a wrong password is told, the right one replaces.
        addProfiles(host, "Garage");
        browser = browser(host, 0);
        tap(host, browser, "configs");
        assertNull(row(browser, "configs"));
        browser.onBackPressed();
        idle(host);
        assertNull(row(browser, "backup.lcf"));
        tap(host, browser, "configs");
        tap(host, browser, "backup.lcf");
        assertFalse(host.top().findViewById(R.id.ail_name).isEnabled());
        enter(host.top(ActivityInputLCF.class), "wrong");
        host.top(ActivityFileBrowser.class);
        assertEquals(list.getString(R.string.ail_open_err_pass_m), message());
        press(host, BUTTON_POSITIVE);
        tap(host, browser, "backup.lcf");
        enter(host.top(ActivityInputLCF.class), "secret");
        host.top(ProfileListActivity.class);
        assertEquals(list.getString(R.string.ail_load_done), message());
        assertEquals(Arrays.asList("Home", "Shop"), profileNames());
        press(host, BUTTON_POSITIVE);

        // Delete the file by a tap, go to the root by its breadcrumb, delete the emptied folder by a long press.
        browser = browser(host, 2);
        tap(host, browser, "configs");
        tap(host, browser, "backup.lcf");
        assertEquals(list.getString(R.string.ail_canc_mex), message());
        press(host, BUTTON_POSITIVE);
        assertFalse(new File(root, "configs/backup.lcf").exists());
        assertNull(row(browser, "backup.lcf"));
        ((ViewGroup) browser.findViewById(R.id.fm_bread)).getChildAt(0).performClick();
        idle(host);
        longPress(host, browser, "configs");
        press(host, BUTTON_POSITIVE);
        assertFalse(new File(root, "configs").exists());
        assertNull(row(browser, "configs"));
    }

    @Test
    public void saveWantsAMatchingPasswordOfFourAndKeepsOnlyTheChosenProfiles() throws Exception {
        start(host, "Home", "Shop");
        click(host, browser(host, 1), R.id.right_text_titlebar_button);
        ActivityInputLCF input = host.top(ActivityInputLCF.class);
        type(input, R.id.ail_name, "part");
        for (String[] pair : new String[][] {{"abc", "abc"}, {"abcd", "abce"}}) {
            type(input, R.id.ail_pass1, pair[0]);
            type(input, R.id.ail_pass2, pair[1]);
            assertFalse(input.findViewById(R.id.right_text_titlebar_button).isEnabled());
            click(host, input, R.id.right_text_titlebar_button);
            assertSame(input, host.top());
        }
        click(host, input, R.id.ail_pedit);
        choose(host, 1);
        press(host, BUTTON_POSITIVE);
        assertEquals("Home", text(input, R.id.ail_plabel));
        enter(input, "abcd");
        host.top(ProfileListActivity.class);
        try (InputStream in = FenmerenConfigurationFile.decryptStream(new FileInputStream(new File(root, "part.lcf")), "abcd")) {
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("Home") && !xml.contains("Shop"));
        }
    }

    @Test
    public void eachModeAnswersATapOnAFileItsOwnWay() throws Exception {
        assertTrue(new File(root, "notes.txt").createNewFile() && new File(root, "old.lcf").createNewFile());
        ProfileListActivity list = start(host, "Home");
        for (int mode : new int[] {0, 2}) {
            ActivityFileBrowser browser = browser(host, mode);
            tap(host, browser, "notes.txt");
            assertEquals(list.getString(R.string.ail_open_err_type), message());
            press(host, BUTTON_POSITIVE);
            browser.onBackPressed();
            assertEquals(list.getString(R.string.fman_abort_m), message());
            press(host, BUTTON_POSITIVE);
            host.top(ProfileListActivity.class);
        }
        tap(host, browser(host, 1), "old.lcf");
        assertEquals("old", text(host.top(ActivityInputLCF.class), R.id.ail_name));
    }

    /** Types the password twice and confirms. */
    private void enter(ActivityInputLCF input, String password) {
        type(input, R.id.ail_pass1, password);
        type(input, R.id.ail_pass2, password);
        click(host, input, R.id.right_text_titlebar_button);
    }
}
