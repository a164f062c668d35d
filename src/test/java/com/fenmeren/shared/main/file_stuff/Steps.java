package com.fenmeren.shared.main.file_stuff;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.main.PasswordActivityCreate;
import com.fenmeren.shared.main.ProfileActivity;
import com.fenmeren.shared.main.ProfileListActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A user's steps shared by the file tests. Each action waits until the file list is no longer busy. */
final class Steps {
    /** Storage mounted and permissions granted; then the app password is made and the profiles added. */
    static ProfileListActivity start(Host host, String... profiles) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
        host.start();
        PasswordActivityCreate create = host.top(PasswordActivityCreate.class);
        type(create, R.id.insert_password_textfield, "1234");
        type(create, R.id.repeat_password_textfield, "1234");
        click(host, create, R.id.right_text_titlebar_button);
        return addProfiles(host, profiles);
    }

    static ProfileListActivity addProfiles(Host host, String... profiles) {
        for (String name : profiles) {
            click(host, host.top(ProfileListActivity.class), R.id.plus_button);
            ProfileActivity profile = host.top(ProfileActivity.class);
            type(profile, R.id.new_profile_name_textfield, name);
            type(profile, R.id.sim_number_textfield, "3331234567");
            type(profile, R.id.code_textfield, "1234");
            click(host, profile, R.id.right_text_titlebar_button);
        }
        return host.top(ProfileListActivity.class);
    }

    static List<String> profileNames() {
        List<String> names = new ArrayList<>();
        for (DBProfile profile : ProfileListActivity.DATABASE_HANDLER.getAllProfiles()) names.add(profile.getName());
        return names;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Host host, Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(host);
    }

    /** From the profile list's menu: 0 load, 1 save, 2 delete. */
    static ActivityFileBrowser browser(Host host, int item) {
        click(host, host.top(ProfileListActivity.class), R.id.menu_button);
        choose(host, item);
        return host.top(ActivityFileBrowser.class);
    }

    static void idle(Host host) {
        host.waitFor(() -> host.top().findViewById(R.id.fm_wait) == null
                || host.top().findViewById(R.id.fm_wait).getVisibility() == View.GONE);
    }

    /** The row of the named item in the file list, or null. */
    static View row(Activity activity, String name) {
        ListView list = (ListView) activity.findViewById(R.id.fm_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getTag() instanceof Item && ((Item) row.getTag()).name.equals(name)) return row;
        }
        return null;
    }

    static void tap(Host host, Activity activity, String name) {
        ListView list = (ListView) activity.findViewById(R.id.fm_list);
        View row = row(activity, name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
        idle(host);
    }

    static void longPress(Host host, Activity activity, String name) {
        ListView list = (ListView) activity.findViewById(R.id.fm_list);
        View row = row(activity, name);
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        idle(host);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void press(Host host, int button) {
        dialog().getButton(button).performClick();
        idle(host);
    }

    static void choose(Host host, int item) {
        dialog().getListView().performItemClick(null, item, item);
        idle(host);
    }
}
