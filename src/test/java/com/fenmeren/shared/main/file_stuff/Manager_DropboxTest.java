package com.fenmeren.shared.main.file_stuff;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.fenmeren.shared.R;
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
        System.clearProperty("dropbox.stub.root");
    }

    @Test
    public void savesToDropboxLoadsBackAndDeletes() throws Exception {
        File root = folder.newFolder();
        System.setProperty("dropbox.stub.root", root.getPath());
        CloudSteps app = new CloudSteps().start("Gate");
        ActivityFileBrowser browser = app.openBrowser(1);
        ActionBar bar = browser.getSupportActionBar();
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < bar.getTabCount(); i++)
            tabs.add(((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.tab_text)).getText().toString());
        assertEquals(Arrays.asList("This device", "Google Drive", "Dropbox"), tabs);
        app.connect(browser, ManagerType.MT_DROPBOX);
        app.click(browser, R.id.right_text_titlebar_button);
        app.confirmFile("secret");
        app.host.waitFor(() -> app.host.top() instanceof ProfileListActivity);
        String[] saved = new File(root, "local-account").list();
        assertEquals(1, saved.length);

        app.addProfile("Barn");
        HandlerData dropbox = app.connect(app.openBrowser(0), ManagerType.MT_DROPBOX);
        app.tapFile(dropbox, saved[0]);
        app.confirmFile("secret");
        app.host.waitFor(() -> app.host.top() instanceof ProfileListActivity);
        assertEquals(Collections.singletonList("Gate"), CloudSteps.profiles());

        HandlerData delete = app.connect(app.openBrowser(2), ManagerType.MT_DROPBOX);
        assertEquals(Arrays.asList(saved), CloudSteps.names(delete));
        app.tapFile(delete, saved[0]);
        CloudSteps.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.host.waitFor(() -> !delete.isWorking());
        assertEquals(Collections.emptyList(), CloudSteps.names(delete));
        assertEquals(0, new File(root, "local-account").list().length);
    }
}
