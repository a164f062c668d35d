package com.fenmeren.shared.main.file_stuff;

import static com.fenmeren.shared.main.file_stuff.Steps.*;
import static org.junit.Assert.*;

import android.os.Environment;
import android.widget.ListView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.definitions.Device;
import com.fenmeren.shared.main.ProfileActivity;
import com.fenmeren.shared.main.ProfileListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class DefinitionsFileTest {
    private final Host host = new Host();

    @Test
    public void opensADefinitionsFileFromLocalStorage() throws Exception {
        ProfileListActivity profiles = start(host);
        try (FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), "units.xml"))) {
            out.write("<global><device uid=\"gate\" codeLength=\"4\" needPrefix=\"false\" icon=\"dev_gsm_remote\">"
                    + "<text>Gate opener</text></device></global>");
        }
        profiles.findViewById(R.id.menu_button).performLongClick();
        idle(host);
        tap(host, host.top(ActivityFilePicker.class), "units.xml");
        click(host, host.top(ProfileListActivity.class), R.id.plus_button);
        ListView devices = (ListView) host.top(ProfileActivity.class).findViewById(R.id.list_devices);
        assertEquals(1, devices.getCount());
        assertEquals("Gate opener", ((Device) devices.getItemAtPosition(0)).text().toString());
    }
}
