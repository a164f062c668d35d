/*
 * Drives CommandActivity through the Host and Steps helpers: commands are opened by category and
 * position, their parameter rows are filled, and Steps.send returns the SMS text. The tests cover
 * parameter filling, contact picking and sending, copying to the clipboard, and adding the command
 * to the calendar. They also check which parameter values are refused and how a slot's name is
 * shown next to the value sent. Contacts.install supplies the contact rows that the picked content
 * URIs point to.
 */
package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenmeren.shared.Contacts;
import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommandActivityTest {
    @Test
    public void fillsTheParametersAndSendsTheCommand() {
        Host host = new Host();
        Steps.openProfile(host);
        Contacts.install();

        // Store phone number: a slot from the picker and a number from a contact.
        CommandActivity command = Steps.openCommand(host, 2, 0);
        // With parameters left empty, sending shows an error, and the dialog is dismissed before
        // the next step.
        Steps.tap(host, command, R.id.send_sms_row);
        assertEquals(command.getString(R.string.error_empty_parameters_fields), Steps.message());
        ShadowDialog.getLatestDialog().dismiss();
        // Picker entry 1 is slot B, hence "TELB" in the command sent.
        pick(host, row(command, 0), 1);
        row(command, 1).findViewById(R.id.edit_text_right_image).performClick();
        host.settle();
        // The contact picker is asked for phone numbers only. answer then returns the chosen
        // contact row.
        assertEquals(Phone.CONTENT_ITEM_TYPE, Steps.lastOutsideIntent(host).getType());
        host.answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        assertEquals("+393337654321", ((EditText) row(command, 1).findViewById(R.id.edit_text_textfield)).getText().toString());
        assertEquals("1234TELB=+393337654321", Steps.send(host, command));

        // Relay on/off: another relay from the picker, the switch turned off.
        command = Steps.openCommand(host, 1, 0);
        pick(host, row(command, 0), 1);
        ((CompoundButton) row(command, 1).findViewById(R.id.switch_row_checkbox)).setChecked(false);
        // Picker entry 1 selects relay 2, and the unchecked switch sends OFF.
        assertEquals("1234REL2=OFF", Steps.send(host, command));

        // Relay pulse time: a typed number.
        command = Steps.openCommand(host, 1, 1);
        // Picker entry 0 is relay 1, hence "PULSE1".
        pick(host, row(command, 0), 0);
        ((EditText) row(command, 1).findViewById(R.id.edit_text_textfield)).setText("15");
        assertEquals("1234PULSE1=15", Steps.send(host, command));

        // Set clock: date and time from the pickers.
        command = Steps.openCommand(host, 0, 2);
        row(command, 0).performClick();
        AlertDialog clock = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) clock.findViewById(R.id.date_picker)).updateDate(2025, 0, 2);
        ((TimePicker) clock.findViewById(R.id.time_picker)).setHour(15);
        ((TimePicker) clock.findViewById(R.id.time_picker)).setMinute(30);
        clock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("1234CLOCK2501021530", Steps.send(host, command));

        // Reset: its warning shows over the send dialog.
        command = Steps.openCommand(host, 0, 1);
        Steps.tap(host, command, R.id.send_sms_row);
        // The warning is shown when send is tapped, and the text is sent once it is dismissed.
        assertEquals("The unit stays offline for about one minute.", Steps.message());
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("1234RESET", Steps.send(host, command));
    }

    @Test
    public void copiesACommandAndAddsItToTheCalendar() {
        Host host = new Host();
        Steps.openProfile(host);
        CommandActivity command = Steps.openCommand(host, 1, 0);
        Steps.tap(host, command, R.id.clipboard_row);
        assertEquals("The command 1234REL1=ON has been copied to the clipboard.", Steps.message());
        ClipboardManager clipboard = (ClipboardManager) command.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1234REL1=ON", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Steps.tap(host, command, R.id.calendar_row);
        Intent event = Steps.lastOutsideIntent(host);
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals("Relay on/off", event.getStringExtra("title"));
        // The event lasts one hour: 3600000 ms between begin and end.
        assertEquals(3600000L, event.getLongExtra("endTime", 0) - event.getLongExtra("beginTime", 0));
    }

    @Test
    public void refusesParametersOutsideTheirRules() {
        Host host = new Host();
        Steps.openProfile(host);
        Contacts.install();
        CommandActivity command = Steps.openCommand(host, 2, 0);
        pick(host, row(command, 0), 0);
        EditText phone = row(command, 1).findViewById(R.id.edit_text_textfield);
        // The number field starts with the profile's prefix.
        assertEquals("+39", phone.getText().toString());
        String refused = command.getString(R.string.error_prefix_parameters_fields);
        // The bare prefix, a number without a leading +, and the too-short "+3933" are all refused
        // with the prefix error.
        for (String number : new String[] {"+39", "3337654321", "+3933"}) {
            phone.setText(number);
            Steps.tap(host, command, R.id.send_sms_row);
            assertEquals(number, refused, Steps.message());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // A picked number that already has its country code keeps it.
        row(command, 1).findViewById(R.id.edit_text_right_image).performClick();
        host.settle();
        host.answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/8")));
        // Picker entry 0 is slot A.
        assertEquals("1234TELA=+442079460958", Steps.send(host, command));

        // A numeric text of 1 to 3 digits: empty is refused, longer input is cut.
        command = Steps.openCommand(host, 1, 1);
        pick(host, row(command, 0), 1);
        Steps.tap(host, command, R.id.send_sms_row);
        assertEquals(command.getString(R.string.error_empty_parameters_fields), Steps.message());
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) row(command, 1).findViewById(R.id.edit_text_textfield)).setText("1234");
        // The limit is three digits, so "1234" is cut to "123". Picker entry 1 is relay 2.
        assertEquals("1234PULSE2=123", Steps.send(host, command));
    }

    @Test
    public void showsTheNameOfASlotButSendsItsValue() {
        Host host = new Host();
        Steps.openProfile(host, "", "Home");
        CommandActivity command = Steps.openCommand(host, 2, 0);
        pick(host, row(command, 0), 1);
        // The row shows the slot's name "Home", while the command still carries the slot letter B.
        assertEquals("Slot B = Home", ((TextView) row(command, 0).findViewById(R.id.text_row_description)).getText().toString());
        ((EditText) row(command, 1).findViewById(R.id.edit_text_textfield)).setText("+393337654321");
        assertEquals("1234TELB=+393337654321", Steps.send(host, command));
    }

    private static View row(CommandActivity command, int index) {
        // Rows are the children of parameters_row, counted in the order the activity added them.
        return ((LinearLayout) command.findViewById(R.id.parameters_row)).getChildAt(index);
    }

    /** Taps a picker row and picks the entry at {@code index}. */
    private static void pick(Host host, View row, int index) {
        row.performClick();
        // settle lets the posted work that opens the picker run before an entry is chosen.
        host.settle();
        Steps.pick(host, index);
    }
}
