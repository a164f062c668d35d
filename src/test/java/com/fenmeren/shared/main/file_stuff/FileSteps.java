package com.fenmeren.shared.main.file_stuff;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.Steps;
import com.fenmeren.shared.main.PasswordActivityInsert;
import com.fenmeren.shared.main.ProfileListActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The file screens' own steps: the file list on show, the browser's tabs and the file password. */
final class FileSteps {
    /** Grants the file permissions as the user would, then picks 0 load, 1 save or 2 delete from the menu. */
    static ActivityFileBrowser openBrowser(Host host, int item) {
        // Permissions are granted through Robolectric's shadow, so no permission prompt appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS);
        Steps.pickFromMenu(host, host.top(ProfileListActivity.class), item);
        return host.top(ActivityFileBrowser.class);
    }

    /** Shows the tab (if not shown), accepts the account chooser and waits for the listing. */
    static void connect(Host host, ActivityFileBrowser browser, ManagerType type) {
        // The tab index is the manager type's ordinal, so the tab order must follow ManagerType.
        if (browser.getSupportActionBar().getSelectedNavigationIndex() != type.ordinal())
            browser.getSupportActionBar().getTabAt(type.ordinal()).select();
        host.settle();
        // This accepts the account chooser that the connection opens.
        Steps.press(host, DialogInterface.BUTTON_POSITIVE);
        // The browser's connection state is keyed by its "random_uuid" extra and the manager type.
        HandlerData data = Handler.getHandlerData(UUID.fromString(browser.getIntent().getStringExtra("random_uuid")), type);
        host.waitFor(() -> {
            // Returning from another app's screen asks for the app password again.
            if (host.top() instanceof PasswordActivityInsert) Steps.unlock(host);
            // Waiting ends only once connected and with no background work still running.
            return data.manager.isConnected() && !data.isWorking();
        });
    }

    /** Names in the file list on show, in its order. */
    static List<String> fileNames(Activity screen) {
        ListView list = screen.findViewById(R.id.fm_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((Item) list.getItemAtPosition(i)).name);
        return names;
    }

    private static int position(Activity screen, String name) {
        int position = fileNames(screen).indexOf(name);
        // This fails with the missing name rather than a later index error.
        if (position < 0) throw new AssertionError(name + " not listed");
        return position;
    }

    /** Taps the listed file or folder with this name. */
    static void tapFile(Host host, Activity screen, String name) {
        ListView list = screen.findViewById(R.id.fm_list);
        int position = position(screen, name);
        // A fresh row view is built from the adapter, and the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Steps.settle(host);
    }

    /** Long-presses the listed file or folder with this name. */
    static void longPressFile(Host host, Activity screen, String name) {
        ListView list = screen.findViewById(R.id.fm_list);
        int position = position(screen, name);
        // The long-press listener is called directly with a fresh row view, and its return value
        // is ignored.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
                position, position);
        Steps.settle(host);
    }

    /** In ActivityInputLCF: types the file password twice and confirms. */
    static void enterFilePassword(Host host, String password) {
        ActivityInputLCF input = host.top(ActivityInputLCF.class);
        Steps.type(input, R.id.ail_pass1, password);
        Steps.type(input, R.id.ail_pass2, password);
        Steps.tapDone(host, input);
    }
}
