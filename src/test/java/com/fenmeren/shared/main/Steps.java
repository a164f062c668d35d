package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;

import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the profile tests: first-run password, a profile typed in, dialogs. */
final class Steps {
    static ProfileListActivity login(Host host) {
        host.start();
        PasswordActivityCreate create = host.top(PasswordActivityCreate.class);
        type(create, R.id.insert_password_textfield, "pass");
        type(create, R.id.repeat_password_textfield, "pass");
        create.findViewById(R.id.right_text_titlebar_button).performClick();
        host.settle();
        return host.top(ProfileListActivity.class);
    }

    static ProfileActivity openNew(Host host) {
        host.top(ProfileListActivity.class).findViewById(R.id.plus_button).performClick();
        host.settle();
        return host.top(ProfileActivity.class);
    }

    static void fill(ProfileActivity screen, String name, String sim, String code, String prefix) {
        type(screen, R.id.new_profile_name_textfield, name);
        type(screen, R.id.sim_number_textfield, sim);
        type(screen, R.id.code_textfield, code);
        type(screen, R.id.prefix_textfield, prefix);
    }

    static ProfileListActivity addProfile(Host host, String name, String sim) {
        ProfileActivity screen = openNew(host);
        fill(screen, name, sim, "1234", "+39");
        screen.findViewById(R.id.right_text_titlebar_button).performClick();
        host.settle();
        return host.top(ProfileListActivity.class);
    }

    static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Asserts the latest dialog's message, then closes it with its positive button. */
    static void assertMessage(Host host, String message) {
        AlertDialog dialog = dialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** Picks an entry of the latest list dialog. */
    static void pick(Host host, int which) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getChildAt(which), which, which);
        host.settle();
    }
}
