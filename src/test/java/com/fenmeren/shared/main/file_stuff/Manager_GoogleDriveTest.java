package com.fenmeren.shared.main.file_stuff;

import static org.junit.Assert.assertEquals;

import com.fenmeren.shared.R;
import com.fenmeren.shared.main.ProfileListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class Manager_GoogleDriveTest {
    @Test
    public void savesToDriveAndLoadsBack() {
        CloudSteps app = new CloudSteps().start("Gate");
        ActivityFileBrowser browser = app.openBrowser(1);
        app.connect(browser, ManagerType.MT_GOOGLEDRIVE);
        app.click(browser, R.id.right_text_titlebar_button);
        app.confirmFile("secret");
        app.host.waitFor(() -> app.host.top() instanceof ProfileListActivity);

        app.addProfile("Barn");
        HandlerData drive = app.connect(app.openBrowser(0), ManagerType.MT_GOOGLEDRIVE);
        assertEquals(1, CloudSteps.names(drive).size());
        app.tapFile(drive, CloudSteps.names(drive).get(0));
        app.confirmFile("secret");
        app.host.waitFor(() -> app.host.top() instanceof ProfileListActivity);
        assertEquals(Collections.singletonList("Gate"), CloudSteps.profiles());
    }
}
