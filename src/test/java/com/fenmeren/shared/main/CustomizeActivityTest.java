/*
 * Tests the custom-favourite editor reached from a profile's home screen. One test creates
 * favourites with and without the access-code box and checks how they are stored and what sending
 * them produces. It then edits one of them. The other test covers the editor's checks for empty
 * and duplicate names, and the dialogs shown on leaving with unsaved changes, both here and in the
 * plain favourite editor.
 */
package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.Steps;
import com.fenmeren.shared.database.DBFavorite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomizeActivityTest {
    @Test
    public void makesAndEditsCustomFavoritesWithAndWithoutTheAccessCode() {
        Host host = new Host();
        CategoriesAndFavoritesActivity home = Steps.openProfile(host);
        // The profile from openProfile already has one favourite ("Status", as the second test
        // shows), so these two land at indexes 1 and 2.
        make(host, home, "Arm", "ARM", true);
        make(host, home, "Ping", "PING", false);
        List<DBFavorite> stored = ProfileListActivity.selected_profile.getFavorites();
        // A ticked code box stores the command with a "{code}" prefix. At send time it becomes
        // this profile's access code: "{code}ARM" is sent as "1234ARM".
        assertEquals("{code}ARM", stored.get(1).getCommand_string());
        assertEquals("PING", stored.get(2).getCommand_string());
        assertTrue(stored.get(2).getIsCustom());
        // sendFromGrid taps the grid cell at the same index as the stored favourite, so the grid
        // positions follow the stored order.
        assertEquals("1234ARM", sendFromGrid(host, home, 1));
        assertEquals("PING", sendFromGrid(host, home, 2));

        // Edit: the screen shows the stored values; the code is turned on.
        Steps.pickFromContextMenu(host, Steps.favoriteCell(home, 2), 0);
        // Context item 0 on a custom favourite opens CustomizeActivity, filled from the stored
        // record.
        CustomizeActivity customize = host.top(CustomizeActivity.class);
        assertEquals("Ping", Steps.text(customize, R.id.customize_description_textfield));
        assertEquals("PING", Steps.text(customize, R.id.customize_command_textfield));
        CheckBox code = customize.findViewById(R.id.customize_access_code);
        // The box starts unticked because the stored command "PING" has no "{code}" prefix.
        assertEquals(false, code.isChecked());
        code.setChecked(true);
        Steps.type(customize, R.id.customize_command_textfield, "PING ALL");
        // Saving with the box ticked adds the prefix to the newly typed command, giving
        // "{code}PING ALL".
        Steps.tapDone(host, customize);
        assertEquals("{code}PING ALL", ProfileListActivity.selected_profile.getFavorites().get(2).getCommand_string());
        assertEquals("1234PING ALL", sendFromGrid(host, home, 2));
    }

    @Test
    public void refusesEmptyOrTakenNamesAndAsksBeforeDroppingChanges() {
        Host host = new Host();
        CategoriesAndFavoritesActivity home = Steps.openProfile(host);
        // The left title button opens an empty editor for a new custom favourite.
        Steps.tap(host, home, R.id.left_text_titlebar_button);
        CustomizeActivity customize = host.top(CustomizeActivity.class);
        Steps.type(customize, R.id.customize_description_textfield, "Arm");
        // A name with an empty command is refused with error_empty_fields.
        Steps.tapDone(host, customize);
        assertEquals(customize.getString(R.string.error_empty_fields), Steps.message());
        // "Status" is the name of the existing favourite, so both fields are filled yet the save
        // is refused as a duplicate.
        Steps.type(customize, R.id.customize_description_textfield, "Status");
        Steps.type(customize, R.id.customize_command_textfield, "ARM");
        Steps.tapDone(host, customize);
        assertEquals(customize.getString(R.string.error_double_favorite_name), Steps.message());
        // Back with unsaved input asks first; the negative button leaves without saving, so the
        // list still holds only "Status".
        Steps.back(host);
        Steps.press(host, AlertDialog.BUTTON_NEGATIVE);
        host.top(CategoriesAndFavoritesActivity.class);
        assertEquals(List.of("Status"), Steps.favoriteNames());

        // A favourite may keep its own name; leaving with a new name asks, and Yes saves it.
        Steps.pickFromContextMenu(host, Steps.favoriteCell(home, 0), 0);
        // The "Status" favourite is not custom, so the same context item opens FavoriteActivity
        // instead.
        FavoriteActivity favorite = host.top(FavoriteActivity.class);
        // Saving with no change passes: a favourite's own name does not count as taken.
        Steps.tapDone(host, favorite);
        assertEquals(List.of("Status"), Steps.favoriteNames());
        Steps.pickFromContextMenu(host, Steps.favoriteCell(home, 0), 0);
        Steps.type(host.top(FavoriteActivity.class), R.id.favorite_textfield, "State");
        Steps.back(host);
        // After a rename, leaving asks, and the positive button saves "State".
        Steps.press(host, AlertDialog.BUTTON_POSITIVE);
        host.top(CategoriesAndFavoritesActivity.class);
        assertEquals(List.of("State"), Steps.favoriteNames());
    }

    /**
     * Opens a new editor, fills the name and command, sets the code box, saves, and expects the
     * home screen back, so each call starts from the same screen.
     */
    private static void make(Host host, CategoriesAndFavoritesActivity home, String name, String command, boolean code) {
        Steps.tap(host, home, R.id.left_text_titlebar_button);
        CustomizeActivity customize = host.top(CustomizeActivity.class);
        Steps.type(customize, R.id.customize_description_textfield, name);
        Steps.type(customize, R.id.customize_command_textfield, command);
        ((CheckBox) customize.findViewById(R.id.customize_access_code)).setChecked(code);
        Steps.tapDone(host, customize);
        host.top(CategoriesAndFavoritesActivity.class);
    }

    /**
     * Taps the favourite's cell, then Steps.send returns the text that goes out, with the access
     * code already put in.
     */
    private static String sendFromGrid(Host host, CategoriesAndFavoritesActivity home, int position) {
        Steps.favoriteCell(home, position).performClick();
        return Steps.send(host, home);
    }
}
