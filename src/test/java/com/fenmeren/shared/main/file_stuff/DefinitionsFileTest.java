/*
 * Checks that a definitions XML file in local storage, once picked through the file picker,
 * supplies the device list of a new profile.
 */
package com.fenmeren.shared.main.file_stuff;

import static org.junit.Assert.*;

import android.os.Environment;
import android.widget.ListView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.Steps;
import com.fenmeren.shared.definitions.Device;
import com.fenmeren.shared.main.ProfileListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class DefinitionsFileTest {
    private final Host host = new Host();

    @Test
    public void opensADefinitionsFileFromLocalStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProfileListActivity profiles = Steps.createPassword(host);
        // A minimal definitions file with a single device, so that the list can be checked
        // exactly.
        try (FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), "units.xml"))) {
            out.write("<global><device uid=\"gate\" codeLength=\"4\" needPrefix=\"false\" icon=\"dev_gsm_remote\">"
                    + "<text>Gate opener</text></device></global>");
        }
        // A long press on the menu button opens the file picker.
        profiles.findViewById(R.id.menu_button).performLongClick();
        Steps.settle(host);
        // Recreating the picker stands in for a configuration change; the next check requires that
        // it ends with one fragment, not a second one added on recreation.
        host.top(ActivityFilePicker.class).recreate(); // turned, say
        ActivityFilePicker picker = (ActivityFilePicker) host.settle();
        assertEquals(1, picker.getSupportFragmentManager().getFragments().size());
        FileSteps.tapFile(host, picker, "units.xml");
        ListView devices = Steps.openNewProfile(host).findViewById(R.id.list_devices);
        // Only the file's device is offered, labelled by its text element.
        assertEquals(1, devices.getCount());
        assertEquals("Gate opener", ((Device) devices.getItemAtPosition(0)).text().toString());
    }
}
