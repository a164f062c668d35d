/*
 * Tests the profile editor. The first test covers the new-profile defaults and checks, picking the
 * number from contacts, the code length limit, the prefix form, choosing the unit, and that saving
 * stores the unit's default favourite. The others edit a profile whose unit is not among the
 * definitions, and use the back-press dialog to stay, save or discard, including a save refused
 * because the stored code is too long.
 */
package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;

import com.fenmeren.shared.Contacts;
import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.Steps;
import com.fenmeren.shared.database.DBFavorite;
import com.fenmeren.shared.database.DBProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    @Test
    public void createsAProfileWithItsUnitsFavourites() {
        Contacts.install();
        Host host = new Host();
        Steps.createPassword(host);
        ProfileActivity screen = Steps.openNewProfile(host);
        assertEquals("New profile", Steps.text(screen, R.id.title));
        // A new profile hides the sent-SMS button, which the edit screen uses.
        assertEquals(View.GONE, screen.findViewById(R.id.sent_sms).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.phone_prefix).getVisibility());
        // The prefix field starts at "+1".
        assertEquals("+1", Steps.text(screen, R.id.prefix_textfield));
        Steps.tapDone(host, screen);
        // Saving with empty fields shows this message, and confirmMessage closes it.
        Steps.confirmMessage(host, "Please fill in all fields.");

        Steps.type(screen, R.id.new_profile_name_textfield, "Home");
        Steps.tap(host, screen, R.id.add_number_image);
        // The add-number image sends a GET_CONTENT intent for a phone item. host.answer returns a
        // phone URI as if a contact had been picked.
        Intent pick = Steps.lastOutsideIntent(host);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals(Phone.CONTENT_ITEM_TYPE, pick.getType());
        host.answer(Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "9")));
        // The screen is fetched again after the result is delivered.
        screen = host.top(ProfileActivity.class);
        assertEquals("+393331234567", Steps.text(screen, R.id.sim_number_textfield));

        Steps.type(screen, R.id.code_textfield, "12345");
        // Typing "12345" leaves "1234": the code field takes at most four characters.
        assertEquals("1234", Steps.text(screen, R.id.code_textfield));
        Steps.type(screen, R.id.prefix_textfield, "39");
        Steps.tapDone(host, screen);
        // "39" has no "+", so the prefix is refused.
        Steps.confirmMessage(host, "The prefix is not valid. Use the form +39.");
        Steps.type(screen, R.id.prefix_textfield, "+39");
        ListView devices = screen.findViewById(R.id.list_devices);
        // Tapping row 0 picks the unit; the saved device "gsm_remote" shows which unit that row
        // holds.
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        Steps.tapDone(host, screen);
        ProfileListActivity list = host.top(ProfileListActivity.class);

        List<DBProfile> profiles = ProfileListActivity.DATABASE_HANDLER.getAllProfiles();
        assertEquals(1, profiles.size());
        DBProfile home = profiles.get(0);
        // The fields are joined with "|" so one assert checks them all.
        assertEquals("Home|+393331234567|1234|gsm_remote|+39", home.getName() + "|" + home.getSim_number() + "|"
                + home.getAccess_code() + "|" + home.getDevice() + "|" + home.getPrefix());
        List<DBFavorite> favourites = home.getFavorites();
        assertEquals(1, favourites.size());
        // The unit's default favourite is stored with the "{code}" prefix and its image name.
        assertEquals("Status|{code}STATUS|cmd_status", favourites.get(0).getName() + "|"
                + favourites.get(0).getCommand_string() + "|" + favourites.get(0).getImage_name());
        assertEquals("Home", Steps.text(list, R.id.profile_title_text_view));
    }

    @Test
    public void aProfileWhoseUnitIsNotLoadedIsStillEditedAndSaved() {
        Host host = new Host();
        ProfileListActivity list = Steps.createPassword(host);
        // The device "retired_unit" is not among the definitions, and the prefix is null.
        DBProfile old = new DBProfile("Old", Steps.SIM, "1234", "retired_unit", 0, new Date(), null);
        old.setDb_handler(ProfileListActivity.DATABASE_HANDLER);
        old.SaveProfile();
        // Leaving and unlocking returns to the list before menu item 3 is picked; row 0 is then
        // the profile saved above.
        host.leaveAndReturn();
        Steps.unlock(host);
        // Menu item 3 is the mode in which tapping a row opens the editor.
        Steps.pickFromMenu(host, list, 3);
        list.profile_list_view.getChildAt(0).performClick();
        ProfileActivity edit = (ProfileActivity) host.settle();
        Steps.type(edit, R.id.new_profile_name_textfield, "Renamed");
        Steps.tapDone(host, edit);
        host.top(ProfileListActivity.class);
        // The rename is saved even though the unit cannot be found.
        assertEquals(List.of("Renamed"), Steps.profileNames());
    }

    /**
     * Back on the editor raises the leave dialog, and button chooses stay (neutral), save
     * (positive) or discard (negative).
     */
    private static void backAnd(Host host, int button) {
        host.top(ProfileActivity.class).onBackPressed();
        host.settle();
        Steps.press(host, button);
    }

    @Test
    public void backPressSavesDiscardsOrStaysAndSaveChecksTheCodeLength() {
        Host host = new Host();
        Steps.createPassword(host);
        Steps.fillProfile(Steps.openNewProfile(host), "Home", "+393331234567", "1234", "+39");
        // Neutral keeps the editor open with its input.
        backAnd(host, AlertDialog.BUTTON_NEUTRAL);
        host.top(ProfileActivity.class);
        backAnd(host, AlertDialog.BUTTON_POSITIVE);
        ProfileListActivity list = host.top(ProfileListActivity.class);
        DBProfile home = ProfileListActivity.DATABASE_HANDLER.getAllProfiles().get(0);

        // While another new profile is typed, the stored code grows longer than the unit allows,
        // as a loaded configuration file may have it; that new profile is then discarded.
        Steps.fillProfile(Steps.openNewProfile(host), "Other", "+393330000000", "1111", "+39");
        home.setAccess_code("123456");
        home.updateProfile();
        // Negative discards "Other", so only "Home" is stored.
        backAnd(host, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, ProfileListActivity.DATABASE_HANDLER.getAllProfiles().size());

        Steps.pickFromMenu(host, list, 3);
        list.profile_list_view.getChildAt(0).performClick();
        host.settle();
        // The edit screen shows the stored "123456", and saving it is refused because the code is
        // over four characters.
        backAnd(host, AlertDialog.BUTTON_POSITIVE);
        Steps.confirmMessage(host, "The access code can have at most 4 characters.");
        // With a valid code the save goes through and returns to the list.
        Steps.type(host.top(ProfileActivity.class), R.id.code_textfield, "4321");
        backAnd(host, AlertDialog.BUTTON_POSITIVE);
        host.top(ProfileListActivity.class);
        home = ProfileListActivity.DATABASE_HANDLER.getAllProfiles().get(0);
        assertEquals("Home 4321", home.getName() + " " + home.getAccess_code());
        // Saving an edit keeps the single favourite; it does not add the unit's favourites again.
        assertEquals(1, home.getFavorites().size());
    }
}
