package com.fenmeren.shared.main.file_stuff;

import static org.junit.Assert.assertEquals;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.Steps;
import com.fenmeren.shared.main.ProfileListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class Manager_GoogleDriveTest {
    @Test
    public void savesToDriveAndLoadsBack() {
        Host host = new Host();
        Steps.createPassword(host);
        Steps.addProfile(host, "Gate", Steps.SIM);
        ActivityFileBrowser browser = FileSteps.openBrowser(host, 1);
        FileSteps.connect(host, browser, ManagerType.MT_GOOGLEDRIVE);
        Steps.tapDone(host, browser);
        FileSteps.enterFilePassword(host, "secret");
        host.waitFor(() -> host.top() instanceof ProfileListActivity);

        Steps.addProfile(host, "Barn", Steps.SIM);
        browser = FileSteps.openBrowser(host, 0);
        FileSteps.connect(host, browser, ManagerType.MT_GOOGLEDRIVE);
        assertEquals(1, FileSteps.fileNames(browser).size());
        FileSteps.tapFile(host, browser, FileSteps.fileNames(browser).get(0));
        FileSteps.enterFilePassword(host, "secret");
        host.waitFor(() -> host.top() instanceof ProfileListActivity);
        assertEquals(Collections.singletonList("Gate"), Steps.profileNames());
    }
}
