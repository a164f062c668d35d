/*
 * Drives a profile's category grid through the test host. It checks the three category labels,
 * then opens each category and compares its title and command labels with the expected rows. It
 * then checks that a profile whose device is not among the definitions gets an empty list, and
 * that a command screen shows its title and description.
 */
package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandsListActivityTest {
    @Test
    public void browsesTheCategoriesAndTheirCommands() {
        Host host = new Host();
        GridView grid = Steps.openProfile(host).findViewById(R.id.cat_gridview);
        // labels reads the grid's children in child order, so this checks both the names and their
        // order.
        assertEquals(Arrays.asList("Settings", "Relays", "Other commands"), labels(grid, R.id.info_textfield));

        // Row i holds the command labels expected for grid cell i, in list order.
        String[][] expected = {
                {"Status request", "Reset", "Set clock"}, {"Relay on/off", "Relay pulse time"}, {"Store phone number"}};
        for (int cell = 0; cell < 3; cell++) {
            // Clicking the cell's background view opens the category, and host.settle() returns
            // the new top screen, which is cast to the list.
            grid.getChildAt(cell).findViewById(R.id.category_cell_background).performClick();
            CommandsListActivity list = (CommandsListActivity) host.settle();
            // The list's title must equal the label of the cell that was tapped.
            assertEquals(labels(grid, R.id.info_textfield).get(cell), Steps.text(list, R.id.title));
            assertEquals(Arrays.asList(expected[cell]), labels(list.findViewById(R.id.commands_list_view), R.id.command_label));
            // Going back returns to the same grid, so the next pass can still call
            // getChildAt(cell) on it.
            Steps.back(host);
        }

        // With the profile's unit gone from the definitions, a category lists no commands.
        ProfileListActivity.selected_profile.setDevice("retired_unit");
        grid.getChildAt(0).findViewById(R.id.category_cell_background).performClick();
        assertEquals(0, ((ListView) host.settle().findViewById(R.id.commands_list_view)).getCount());
        Steps.back(host);
        // selected_profile is a static that the steps below also use, so the device is restored
        // before the command screen is opened.
        ProfileListActivity.selected_profile.setDevice("gsm_remote");

        // The expected title is "Reset", which is expected[0][1], so the arguments pick category 0
        // and command 1.
        CommandActivity command = Steps.openCommand(host, 0, 1);
        assertEquals("Reset", Steps.text(command, R.id.title));
        assertEquals("Restarts the unit.", Steps.text(command, R.id.command_description_label));
    }

    /**
     * Collects the text of view id inside each direct child of parent, in child order. For a
     * ListView only the rows that are laid out count as children. A child without such a view, or
     * one that is not a TextView, makes the cast or the getText call throw.
     */
    private static List<String> labels(android.view.ViewGroup parent, int id) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            labels.add(((TextView) parent.getChildAt(i).findViewById(id)).getText().toString());
        }
        return labels;
    }
}
