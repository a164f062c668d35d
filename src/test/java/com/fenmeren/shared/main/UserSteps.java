package com.fenmeren.shared.main;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;

import org.robolectric.shadows.ShadowDialog;

/** The user's steps shared by the command tests: password, a profile, its screens. */
final class UserSteps {
    static final String SIM = "+393331234567";

    /**
     * Starts the app, creates the password and a profile (code 1234, prefix +39) with the given
     * names for the phone book slots, and opens it.
     */
    static CategoriesAndFavoritesActivity openProfile(Host host, String... slotNames) {
        host.start();
        PasswordActivityCreate create = host.top(PasswordActivityCreate.class);
        type(create, R.id.insert_password_textfield, "pw");
        type(create, R.id.repeat_password_textfield, "pw");
        tap(host, create, R.id.right_text_titlebar_button);
        tap(host, host.top(ProfileListActivity.class), R.id.plus_button);
        ProfileActivity profile = host.top(ProfileActivity.class);
        type(profile, R.id.new_profile_name_textfield, "Gate");
        type(profile, R.id.sim_number_textfield, SIM);
        type(profile, R.id.code_textfield, "1234");
        type(profile, R.id.prefix_textfield, "+39");
        if (slotNames.length > 0) {
            ListView tags = profile.findViewById(R.id.list_tags);
            tags.performItemClick(tags.getChildAt(0), 0, 0);
            LinearLayout rows = host.settle().findViewById(R.id.tag_linear_layout_container);
            for (int i = 0; i < slotNames.length; i++) {
                ((EditText) rows.getChildAt(i).findViewById(R.id.tag_textfield)).setText(slotNames[i]);
            }
            tap(host, host.top(TagActivity.class), R.id.right_text_titlebar_button);
        }
        tap(host, profile, R.id.right_text_titlebar_button);
        RecyclerView list = host.top(ProfileListActivity.class).findViewById(R.id.profile_list_view);
        list.getChildAt(0).performClick();
        host.settle();
        return host.top(CategoriesAndFavoritesActivity.class);
    }

    /** Goes back to the profile's home, taps category cell {@code cell}, then command row {@code row}. */
    static CommandActivity openCommand(Host host, int cell, int row) {
        while (!(host.top() instanceof CategoriesAndFavoritesActivity)) back(host);
        GridView grid = host.top(CategoriesAndFavoritesActivity.class).findViewById(R.id.cat_gridview);
        grid.getChildAt(cell).findViewById(R.id.category_cell_background).performClick();
        host.settle();
        ListView commands = host.top(CommandsListActivity.class).findViewById(R.id.commands_list_view);
        commands.performItemClick(commands.getChildAt(row), row, row);
        host.settle();
        return host.top(CommandActivity.class);
    }

    /** Goes back one screen. */
    static Activity back(Host host) {
        host.top().onBackPressed();
        return host.settle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps a view the user can see. */
    static void tap(Host host, Activity activity, int id) {
        if (!activity.findViewById(id).isShown()) throw new AssertionError("not shown");
        activity.findViewById(id).performClick();
        host.settle();
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /** The message of the dialog on top. */
    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }
}
