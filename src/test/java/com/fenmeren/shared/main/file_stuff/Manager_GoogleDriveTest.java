/*
 * Saves and loads a configuration through the browser's Google Drive tab. It then drives the Drive
 * manager directly to check that a name deleted and made again gives a new file, and that closing
 * a file whose connection has stopped throws.
 */
package com.fenmeren.shared.main.file_stuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.Steps;
import com.fenmeren.shared.main.ProfileListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.FutureTask;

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
        // Only one file was saved, so the listing has exactly one entry, which is then loaded.
        assertEquals(1, FileSteps.fileNames(browser).size());
        FileSteps.tapFile(host, browser, FileSteps.fileNames(browser).get(0));
        FileSteps.enterFilePassword(host, "secret");
        host.waitFor(() -> host.top() instanceof ProfileListActivity);
        assertEquals(Collections.singletonList("Gate"), Steps.profileNames());
    }

    @Test
    public void aDeletedNameIsMadeAnewAndAFailedCommitIsNotASave() throws Throwable {
        Manager_GoogleDrive drive = new Manager_GoogleDrive();
        // Connected off the main thread, as the browser's worker does, while the main looper runs.
        FutureTask<Boolean> connect = new FutureTask<>(() -> {
            try {
                return drive.connect(RuntimeEnvironment.getApplication(), null);
            } catch (Throwable t) {
                throw new Exception(t);
            }
        });
        new Thread(connect).start();
        new Host().waitFor(connect::isDone);
        assertTrue(connect.get());

        // An empty a.lcf is made and listed, then deleted, so the second makeFile must create a
        // fresh file under the same name.
        drive.makeFile("a.lcf").close();
        drive.getItemListing();
        assertTrue(drive.deleteItem("a.lcf"));
        OutputStream out = drive.makeFile("a.lcf");
        out.write('x');
        drive.onStop_pulse(); // the connection ends before the contents are committed
        // close must report the failed commit as an IOException; returning normally would count as
        // a save.
        try {
            out.close();
            fail("a failed commit closed as saved");
        } catch (IOException expected) {
        }
    }
}
