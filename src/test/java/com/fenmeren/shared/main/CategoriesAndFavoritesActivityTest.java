/*
 * An end-to-end favorites flow driven through the Host and Steps helpers. It opens a command from
 * the profile and saves it as a favorite, checking the blank-name and duplicate-name errors. Back
 * on the home grid, it sends the favorite, then edits, reorders and deletes it through the cell's
 * context menu. After each step, Steps.favoriteNames gives the grid's names in order.
 */
package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.Steps;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoriesAndFavoritesActivityTest {
    @Test
    public void addsSendsEditsReordersAndDeletesFavorites() {
        Host host = new Host();
        Steps.openProfile(host);
        CommandActivity command = Steps.openCommand(host, 1, 0);
        Steps.tap(host, command, R.id.favorite_row);
        FavoriteActivity favorite = host.top(FavoriteActivity.class);
        assertEquals("Relay on/off", Steps.text(favorite, R.id.favorite_textfield));
        // A name of only spaces counts as empty.
        save(host, favorite, "  ");
        assertEquals(favorite.getString(R.string.error_void_favorite_name), Steps.message());
        save(host, favorite, "Status");
        assertEquals(favorite.getString(R.string.error_double_favorite_name), Steps.message());
        save(host, favorite, "Relay 1 on");
        // A valid save returns to the command screen. Two backs then reach the home grid.
        host.top(CommandActivity.class);
        Steps.back(host);
        Steps.back(host);
        CategoriesAndFavoritesActivity home = host.top(CategoriesAndFavoritesActivity.class);
        assertEquals(List.of("Status", "Relay 1 on"), Steps.favoriteNames());

        // Send from the grid: the dialog shows the SIM and the command with the access code.
        Steps.favoriteCell(home, 1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Steps.SIM, ((TextView) dialog.findViewById(R.id.recipient_content)).getText().toString());
        // The text sent is the profile's access code 1234 followed by the command.
        assertEquals("1234REL1=ON", Steps.send(host, home));

        // Edit the name.
        Steps.pickFromContextMenu(host, Steps.favoriteCell(home, 1), 0);
        save(host, host.top(FavoriteActivity.class), "Relay one");
        assertEquals(List.of("Status", "Relay one"), Steps.favoriteNames());

        // Reorder: the drag manager moves the cell, Done saves the order.
        Steps.pickFromContextMenu(host, Steps.favoriteCell(home, 1), 2);
        RecyclerView grid = home.findViewById(R.id.fav_gridview);
        // The drag manager wraps the grid's adapter, so the move goes to the unwrapped adapter to
        // stand in for a drag.
        WrapperAdapterUtils.findWrappedAdapter(grid.getAdapter(), CategoryAndFavoritesAdapter.class).onMoveItem(1, 0);
        Steps.tapDone(host, home);
        assertEquals(List.of("Relay one", "Status"), Steps.favoriteNames());

        // Delete, after the confirmation.
        Steps.pickFromContextMenu(host, Steps.favoriteCell(home, 1), 1);
        // Deletion happens only after the dialog's positive button is pressed.
        Steps.press(host, Dialog.BUTTON_POSITIVE);
        assertEquals(List.of("Relay one"), Steps.favoriteNames());
    }

    private static void save(Host host, FavoriteActivity favorite, String name) {
        Steps.type(favorite, R.id.favorite_textfield, name);
        Steps.tapDone(host, favorite);
    }
}
