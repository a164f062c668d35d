package com.fenmeren.shared.main.file_stuff;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.main.PasswordActivityCreate;
import com.fenmeren.shared.main.PasswordActivityInsert;
import com.fenmeren.shared.main.ProfileActivity;
import com.fenmeren.shared.main.ProfileListActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Steps shared by the file-browser tests: the user's taps from the first start to the browser. */
final class CloudSteps {
    static final String APP_PASSWORD = "1234";
    final Host host = new Host();

    /** First start: creates the app password and one profile. */
    CloudSteps start(String profile) {
        host.start();
        Activity create = host.top(PasswordActivityCreate.class);
        type(create, R.id.insert_password_textfield, APP_PASSWORD);
        type(create, R.id.repeat_password_textfield, APP_PASSWORD);
        click(create, R.id.right_text_titlebar_button);
        return addProfile(profile);
    }

    CloudSteps addProfile(String name) {
        click(host.top(ProfileListActivity.class), R.id.plus_button);
        Activity form = host.top(ProfileActivity.class);
        type(form, R.id.new_profile_name_textfield, name);
        type(form, R.id.sim_number_textfield, "3331234567");
        type(form, R.id.code_textfield, "1234");
        click(form, R.id.right_text_titlebar_button);
        host.top(ProfileListActivity.class);
        return this;
    }

    /** Menu item 0 load, 1 save, 2 delete; permissions granted as the user would. */
    ActivityFileBrowser openBrowser(int item) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS);
        click(host.top(ProfileListActivity.class), R.id.menu_button);
        pick(dialog().getListView(), item);
        return host.top(ActivityFileBrowser.class);
    }

    /** Shows the tab (if not shown), accepts the account chooser and waits for the listing. */
    HandlerData connect(ActivityFileBrowser browser, ManagerType type) {
        if (browser.getSupportActionBar().getSelectedNavigationIndex() != type.ordinal())
            browser.getSupportActionBar().getTabAt(type.ordinal()).select();
        host.settle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HandlerData data = Handler.getHandlerData(UUID.fromString(browser.getIntent().getStringExtra("random_uuid")), type);
        host.waitFor(() -> {
            unlockIfAsked();
            return data.manager.isConnected() && !data.isWorking();
        });
        return data;
    }

    /** Returning from another app's screen asks for the app password again. */
    void unlockIfAsked() {
        if (host.top() instanceof PasswordActivityInsert) {
            type(host.top(), R.id.insert_password_textfield, APP_PASSWORD);
            click(host.top(), R.id.right_text_titlebar_button);
        }
    }

    /** Taps the listed file with this name. */
    void tapFile(HandlerData data, String name) {
        int i = names(data).indexOf(name);
        if (i < 0) throw new AssertionError(name + " not listed");
        pick(data.getAttachedFragment().list, i);
    }

    static List<String> names(HandlerData data) {
        List<String> names = new ArrayList<>();
        ListView list = data.getAttachedFragment().list;
        for (int i = 0; i < list.getCount(); i++) names.add(((Item) list.getItemAtPosition(i)).name);
        return names;
    }

    /** In ActivityInputLCF: types the file password twice and presses OK. */
    void confirmFile(String password) {
        Activity input = host.top(ActivityInputLCF.class);
        type(input, R.id.ail_pass1, password);
        type(input, R.id.ail_pass2, password);
        click(input, R.id.right_text_titlebar_button);
    }

    static List<String> profiles() {
        List<String> names = new ArrayList<>();
        for (DBProfile p : ProfileListActivity.DATABASE_HANDLER.getAllProfiles()) names.add(p.getName());
        return names;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void pick(ListView list, int position) {
        host.settle();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.settle();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }
}
