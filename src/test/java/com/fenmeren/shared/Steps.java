package com.fenmeren.shared;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeren.shared.database.DBFavorite;
import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.main.CategoriesAndFavoritesActivity;
import com.fenmeren.shared.main.CommandActivity;
import com.fenmeren.shared.main.CommandsListActivity;
import com.fenmeren.shared.main.PasswordActivityCreate;
import com.fenmeren.shared.main.PasswordActivityInsert;
import com.fenmeren.shared.main.ProfileActivity;
import com.fenmeren.shared.main.ProfileListActivity;
import com.fenmeren.shared.main.TagActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** A user's steps shared by the tests. Each step lets the app settle, as {@link #settle} does. */
public final class Steps {
    /**
     * createPassword and unlock both type this, so they must stay in step.
     */
    public static final String PASSWORD = "1234";
    /**
     * send asserts that the SMS goes to this number, so any profile that sends must use it.
     */
    public static final String SIM = "+393331234567";

    /** Runs the app until nothing more happens and no file list on top is busy. */
    public static Activity settle(Host host) {
        return host.waitFor(() -> {
            // A screen without the fm_wait view counts as idle, as does one whose fm_wait is GONE.
            View busy = host.top() == null ? null : host.top().findViewById(R.id.fm_wait);
            return busy == null || busy.getVisibility() == View.GONE;
        });
    }

    /** Starts the app and creates the app password on the first-run screen. */
    public static ProfileListActivity createPassword(Host host) {
        host.start();
        PasswordActivityCreate create = host.top(PasswordActivityCreate.class);
        // Both fields get the same text; the screen's handling of two different values is not
        // exercised here.
        type(create, R.id.insert_password_textfield, PASSWORD);
        type(create, R.id.repeat_password_textfield, PASSWORD);
        tapDone(host, create);
        return host.top(ProfileListActivity.class);
    }

    /** Types the app password on the lock screen and confirms it. */
    public static void unlock(Host host) {
        PasswordActivityInsert insert = host.top(PasswordActivityInsert.class);
        type(insert, R.id.insert_password_textfield, PASSWORD);
        tapDone(host, insert);
    }

    /** Taps + on the profile list. */
    public static ProfileActivity openNewProfile(Host host) {
        tap(host, host.top(ProfileListActivity.class), R.id.plus_button);
        return host.top(ProfileActivity.class);
    }

    public static void fillProfile(ProfileActivity screen, String name, String sim, String code, String prefix) {
        type(screen, R.id.new_profile_name_textfield, name);
        type(screen, R.id.sim_number_textfield, sim);
        type(screen, R.id.code_textfield, code);
        type(screen, R.id.prefix_textfield, prefix);
    }

    /** Adds a profile (code 1234, prefix +39), naming its phone book slots if names are given. */
    public static ProfileListActivity addProfile(Host host, String name, String sim, String... slotNames) {
        ProfileActivity screen = openNewProfile(host);
        // Code and prefix are fixed; use openNewProfile and fillProfile for other values.
        fillProfile(screen, name, sim, "1234", "+39");
        if (slotNames.length > 0) {
            TagActivity tags = openTags(host, screen);
            // Slot i gets name i; passing more names than there are slot rows makes getChildAt
            // return null.
            for (int i = 0; i < slotNames.length; i++) tagEntry(tags, i).setText(slotNames[i]);
            tapDone(host, tags);
        }
        tapDone(host, screen);
        return host.top(ProfileListActivity.class);
    }

    /** Opens the phone book slots (TagActivity) of the profile being edited. */
    public static TagActivity openTags(Host host, ProfileActivity screen) {
        ListView tags = screen.findViewById(R.id.list_tags);
        // Taps the first row of the list, passing 0 as both position and id.
        tags.performItemClick(tags.getChildAt(0), 0, 0);
        settle(host);
        return host.top(TagActivity.class);
    }

    /** The name field of phone book slot {@code index}. */
    public static EditText tagEntry(TagActivity screen, int index) {
        ViewGroup rows = screen.findViewById(R.id.tag_linear_layout_container);
        return rows.getChildAt(index).findViewById(R.id.tag_textfield);
    }

    /** Creates the password and the profile "Gate" with {@link #SIM} (and slot names), and opens it. */
    public static CategoriesAndFavoritesActivity openProfile(Host host, String... slotNames) {
        createPassword(host);
        RecyclerView list = addProfile(host, "Gate", SIM, slotNames).findViewById(R.id.profile_list_view);
        // The store is fresh after createPassword, so the first row is "Gate".
        list.getChildAt(0).performClick();
        settle(host);
        return host.top(CategoriesAndFavoritesActivity.class);
    }

    /** Goes back to the profile's home, taps category cell {@code cell}, then command row {@code row}. */
    public static CommandActivity openCommand(Host host, int cell, int row) {
        while (!(host.top() instanceof CategoriesAndFavoritesActivity)) back(host);
        // The loop above presses Back until the profile's home is on top.
        GridView grid = host.top(CategoriesAndFavoritesActivity.class).findViewById(R.id.cat_gridview);
        // cell is an index among laid-out children, which equals the adapter position only while
        // the grid is not scrolled.
        grid.getChildAt(cell).findViewById(R.id.category_cell_background).performClick();
        settle(host);
        ListView commands = host.top(CommandsListActivity.class).findViewById(R.id.commands_list_view);
        commands.performItemClick(commands.getChildAt(row), row, row);
        settle(host);
        return host.top(CommandActivity.class);
    }

    /** Confirms the send dialog (tapping Send SMS first if it is not up), returns the SMS text. */
    public static String send(Host host, Activity screen) {
        // The confirm dialog may already be up from an earlier step.
        if (sendConfirmButton() == null) {
            screen.findViewById(R.id.send_sms_row).performClick();
            settle(host);
        }
        sendConfirmButton().performClick();
        settle(host);
        Intent sms = lastOutsideIntent(host);
        // The SMS leaves through Messaging as an sms: URI to SIM.
        assertEquals("sms:" + SIM, sms.getDataString());
        // Clears the pending request as if the user came back from Messaging without sending.
        host.answer(Activity.RESULT_CANCELED, null);
        return sms.getStringExtra("sms_body");
    }

    private static View sendConfirmButton() {
        // Looks through every shown dialog, not only the latest, and skips any that have closed.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown.findViewById(R.id.send_sms_confirm_button) != null) {
                return shown.findViewById(R.id.send_sms_confirm_button);
            }
        }
        return null;
    }

    /** The cell of the favourite at {@code position} on the profile's home. */
    public static View favoriteCell(CategoriesAndFavoritesActivity home, int position) {
        RecyclerView grid = home.findViewById(R.id.fav_gridview);
        // Throws NullPointerException if that position is not bound.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Names of the selected profile's favourites as stored, in their saved order. */
    public static List<String> favoriteNames() {
        List<String> names = new ArrayList<>();
        // Reads the app's static selected_profile, which is set only once a profile has been
        // opened.
        for (DBFavorite favorite : ProfileListActivity.selected_profile.getFavorites()) names.add(favorite.getName());
        return names;
    }

    /** Names of the stored profiles, in their saved order. */
    public static List<String> profileNames() {
        List<String> names = new ArrayList<>();
        for (DBProfile profile : ProfileListActivity.DATABASE_HANDLER.getAllProfiles()) names.add(profile.getName());
        return names;
    }

    /** Goes back one screen. */
    public static Activity back(Host host) {
        host.top().onBackPressed();
        return settle(host);
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a view the user can see. */
    public static void tap(Host host, Activity screen, int id) {
        // isShown is false if the view or any of its ancestors is not visible.
        if (!screen.findViewById(id).isShown()) throw new AssertionError("not shown");
        screen.findViewById(id).performClick();
        settle(host);
    }

    /** Taps the title bar's right-hand button (Done, Save, OK). */
    public static void tapDone(Host host, Activity screen) {
        tap(host, screen, R.id.right_text_titlebar_button);
    }

    /** Taps the screen's menu button and picks entry {@code item}. */
    public static void pickFromMenu(Host host, Activity screen, int item) {
        tap(host, screen, R.id.menu_button);
        pick(host, item);
    }

    /** Long-presses the view and picks entry {@code item} of its context menu. */
    public static void pickFromContextMenu(Host host, View view, int item) {
        view.performLongClick();
        settle(host);
        pick(host, item);
    }

    /** Picks entry {@code which} of the latest list dialog (the app's or a context menu). */
    public static void pick(Host host, int which) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // The app's dialogs come from the support library and its context menus from the platform;
        // each has its own getListView.
        ListView list = latest instanceof AlertDialog ? ((AlertDialog) latest).getListView()
                : ((android.app.AlertDialog) latest).getListView();
        // which is a child index, so it matches the list position only while the list is not
        // scrolled.
        list.performItemClick(list.getChildAt(which), which, which);
        settle(host);
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the latest dialog, or null if it is closed. */
    public static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is closed, so assertNull(message()) checks that it
        // was dismissed.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** Presses a button of the latest dialog. */
    public static void press(Host host, int button) {
        dialog().getButton(button).performClick();
        settle(host);
    }

    /** Asserts the latest dialog's message, then closes it with its positive button. */
    public static void confirmMessage(Host host, String message) {
        assertEquals(message, message());
        press(host, AlertDialog.BUTTON_POSITIVE);
    }

    /** The latest intent sent to another app (Messaging, Contacts, Calendar, browser). */
    public static Intent lastOutsideIntent(Host host) {
        // Throws if nothing has been sent to another app yet.
        return host.outside.get(host.outside.size() - 1);
    }
}
