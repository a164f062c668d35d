/*
 * Runs a save, a load and a delete through the browser's Dropbox tab, with the Dropbox stub
 * storing files under a temporary folder named by a system property. The saved file lands in a
 * local-account subfolder. The test reads that subfolder directly to learn the file's name and to
 * check that the file is gone after deletion.
 */
package com.fenmeren.shared.main.file_stuff;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.Steps;
import com.fenmeren.shared.main.ProfileListActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Manager_DropboxTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearRoot() {
        // Clearing the property after each test keeps the stub root from reaching other tests.
        System.clearProperty("dropbox.stub.root");
    }

    @Test
    public void savesToDropboxLoadsBackAndDeletes() throws Exception {
        File root = folder.newFolder();
        System.setProperty("dropbox.stub.root", root.getPath());
        Host host = new Host();
        Steps.createPassword(host);
        Steps.addProfile(host, "Gate", Steps.SIM);
        ActivityFileBrowser browser = FileSteps.openBrowser(host, 1);
        ActionBar bar = browser.getSupportActionBar();
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < bar.getTabCount(); i++)
            tabs.add(((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.tab_text)).getText().toString());
        // The tab order matters: connect selects a tab by the manager type's ordinal.
        assertEquals(Arrays.asList("This device", "Google Drive", "Dropbox"), tabs);
        FileSteps.connect(host, browser, ManagerType.MT_DROPBOX);
        Steps.tapDone(host, browser);
        FileSteps.enterFilePassword(host, "secret");
        host.waitFor(() -> host.top() instanceof ProfileListActivity);
        String[] saved = new File(root, "local-account").list();
        // Exactly one file was written, and its name is reused to load it and then delete it.
        assertEquals(1, saved.length);

        Steps.addProfile(host, "Barn", Steps.SIM);
        browser = FileSteps.openBrowser(host, 0);
        FileSteps.connect(host, browser, ManagerType.MT_DROPBOX);
        FileSteps.tapFile(host, browser, saved[0]);
        FileSteps.enterFilePassword(host, "secret");
        host.waitFor(() -> host.top() instanceof ProfileListActivity);
        // Barn, added after the save, is gone after loading.
        assertEquals(Collections.singletonList("Gate"), Steps.profileNames());

        browser = FileSteps.openBrowser(host, 2);
        FileSteps.connect(host, browser, ManagerType.MT_DROPBOX);
        assertEquals(Arrays.asList(saved), FileSteps.fileNames(browser));
        FileSteps.tapFile(host, browser, saved[0]);
        Steps.press(host, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.emptyList(), FileSteps.fileNames(browser));
        // Deleting is confirmed with the positive button and removes the file both from the
        // listing and from the stub's folder.
        assertEquals(0, new File(root, "local-account").list().length);
    }
}
