package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBFavorite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomizeActivityTest {
    @Test
    public void makesAndEditsCustomFavoritesWithAndWithoutTheAccessCode() {
        Host host = new Host();
        CategoriesAndFavoritesActivity home = UserSteps.openProfile(host);
        make(host, home, "Arm", "ARM", true);
        make(host, home, "Ping", "PING", false);
        List<DBFavorite> stored = ProfileListActivity.selected_profile.getFavorites();
        assertEquals("{code}ARM", stored.get(1).getCommand_string());
        assertEquals("PING", stored.get(2).getCommand_string());
        assertTrue(stored.get(2).getIsCustom());
        assertEquals("1234ARM", sendFromGrid(host, home, 1));
        assertEquals("PING", sendFromGrid(host, home, 2));

        // Edit: the screen shows the stored values; the code is turned on.
        CategoriesAndFavoritesActivityTest.menu(host, home, 2, 0);
        CustomizeActivity customize = host.top(CustomizeActivity.class);
        assertEquals("Ping", ((TextView) customize.findViewById(R.id.customize_description_textfield)).getText().toString());
        assertEquals("PING", ((TextView) customize.findViewById(R.id.customize_command_textfield)).getText().toString());
        CheckBox code = customize.findViewById(R.id.customize_access_code);
        assertEquals(false, code.isChecked());
        code.setChecked(true);
        UserSteps.type(customize, R.id.customize_command_textfield, "PING ALL");
        UserSteps.tap(host, customize, R.id.right_text_titlebar_button);
        assertEquals("{code}PING ALL", ProfileListActivity.selected_profile.getFavorites().get(2).getCommand_string());
        assertEquals("1234PING ALL", sendFromGrid(host, home, 2));
    }

    @Test
    public void refusesEmptyOrTakenNamesAndAsksBeforeDroppingChanges() {
        Host host = new Host();
        CategoriesAndFavoritesActivity home = UserSteps.openProfile(host);
        UserSteps.tap(host, home, R.id.left_text_titlebar_button);
        CustomizeActivity customize = host.top(CustomizeActivity.class);
        UserSteps.type(customize, R.id.customize_description_textfield, "Arm");
        UserSteps.tap(host, customize, R.id.right_text_titlebar_button);
        assertEquals(customize.getString(R.string.error_empty_fields), UserSteps.message());
        UserSteps.type(customize, R.id.customize_description_textfield, "Status");
        UserSteps.type(customize, R.id.customize_command_textfield, "ARM");
        UserSteps.tap(host, customize, R.id.right_text_titlebar_button);
        assertEquals(customize.getString(R.string.error_double_favorite_name), UserSteps.message());
        UserSteps.back(host);
        answer(host, AlertDialog.BUTTON_NEGATIVE);
        host.top(CategoriesAndFavoritesActivity.class);
        assertEquals(List.of("Status"), CategoriesAndFavoritesActivityTest.names());

        // A favourite may keep its own name; leaving with a new name asks, and Yes saves it.
        CategoriesAndFavoritesActivityTest.menu(host, home, 0, 0);
        FavoriteActivity favorite = host.top(FavoriteActivity.class);
        UserSteps.tap(host, favorite, R.id.right_text_titlebar_button);
        assertEquals(List.of("Status"), CategoriesAndFavoritesActivityTest.names());
        CategoriesAndFavoritesActivityTest.menu(host, home, 0, 0);
        UserSteps.type(host.top(FavoriteActivity.class), R.id.favorite_textfield, "State");
        UserSteps.back(host);
        answer(host, AlertDialog.BUTTON_POSITIVE);
        host.top(CategoriesAndFavoritesActivity.class);
        assertEquals(List.of("State"), CategoriesAndFavoritesActivityTest.names());
    }

    private static void answer(Host host, int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    private static void make(Host host, CategoriesAndFavoritesActivity home, String name, String command, boolean code) {
        UserSteps.tap(host, home, R.id.left_text_titlebar_button);
        CustomizeActivity customize = host.top(CustomizeActivity.class);
        UserSteps.type(customize, R.id.customize_description_textfield, name);
        UserSteps.type(customize, R.id.customize_command_textfield, command);
        ((CheckBox) customize.findViewById(R.id.customize_access_code)).setChecked(code);
        UserSteps.tap(host, customize, R.id.right_text_titlebar_button);
        host.top(CategoriesAndFavoritesActivity.class);
    }

    private static String sendFromGrid(Host host, CategoriesAndFavoritesActivity home, int position) {
        CategoriesAndFavoritesActivityTest.cell(home, position).performClick();
        return CommandActivityTest.send(host, home);
    }
}
