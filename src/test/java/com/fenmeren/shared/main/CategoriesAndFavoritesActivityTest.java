package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBFavorite;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoriesAndFavoritesActivityTest {
    @Test
    public void addsSendsEditsReordersAndDeletesFavorites() {
        Host host = new Host();
        UserSteps.openProfile(host);
        CommandActivity command = UserSteps.openCommand(host, 1, 0);
        UserSteps.tap(host, command, R.id.favorite_row);
        FavoriteActivity favorite = host.top(FavoriteActivity.class);
        assertEquals("Relay on/off", text(favorite, R.id.favorite_textfield));
        save(host, favorite, "  ");
        assertEquals(favorite.getString(R.string.error_void_favorite_name), UserSteps.message());
        save(host, favorite, "Status");
        assertEquals(favorite.getString(R.string.error_double_favorite_name), UserSteps.message());
        save(host, favorite, "Relay 1 on");
        host.top(CommandActivity.class);
        UserSteps.back(host);
        UserSteps.back(host);
        CategoriesAndFavoritesActivity home = host.top(CategoriesAndFavoritesActivity.class);
        assertEquals(List.of("Status", "Relay 1 on"), names());

        // Send from the grid: the dialog shows the SIM and the command with the access code.
        cell(home, 1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(UserSteps.SIM, ((TextView) dialog.findViewById(R.id.recipient_content)).getText().toString());
        assertEquals("1234REL1=ON", CommandActivityTest.send(host, home));

        // Edit the name.
        menu(host, home, 1, 0);
        save(host, host.top(FavoriteActivity.class), "Relay one");
        assertEquals(List.of("Status", "Relay one"), names());

        // Reorder: the drag manager moves the cell, Done saves the order.
        menu(host, home, 1, 2);
        RecyclerView grid = home.findViewById(R.id.fav_gridview);
        WrapperAdapterUtils.findWrappedAdapter(grid.getAdapter(), CategoryAndFavoritesAdapter.class).onMoveItem(1, 0);
        UserSteps.tap(host, home, R.id.right_text_titlebar_button);
        assertEquals(List.of("Relay one", "Status"), names());

        // Delete, after the confirmation.
        menu(host, home, 1, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(List.of("Relay one"), names());
    }

    /** Names of the selected profile's favourites as stored, in their saved order. */
    static List<String> names() {
        List<String> names = new ArrayList<>();
        for (DBFavorite favorite : ProfileListActivity.selected_profile.getFavorites()) names.add(favorite.getName());
        return names;
    }

    static android.view.View cell(CategoriesAndFavoritesActivity home, int position) {
        RecyclerView grid = home.findViewById(R.id.fav_gridview);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses favourite {@code position} and picks context menu item {@code item}. */
    static void menu(Host host, CategoriesAndFavoritesActivity home, int position, int item) {
        cell(home, position).performLongClick();
        host.settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        host.settle();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void save(Host host, FavoriteActivity favorite, String name) {
        UserSteps.type(favorite, R.id.favorite_textfield, name);
        UserSteps.tap(host, favorite, R.id.right_text_titlebar_button);
    }
}
