/*
 * Walks the tag screen of a new profile through the shared Steps helpers and checks what reaches
 * the database. The first pass fills two of the three entries and confirms both the tag screen and
 * the profile screen. The second pass reopens the same profile and expects the stored names back
 * in their rows. It then fills the empty row and leaves by Back before confirming the profile. The
 * saved helper reads the database directly, so each check sees what was stored rather than what
 * the screen shows.
 */
package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.Steps;
import com.fenmeren.shared.database.DBTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagActivityTest {
    /**
     * Formats the first profile's tags as category:value=name, space separated, in the order
     * getAllTags returns them; with one profile and names in rows A and C this gives
     * "C_NUMBERS:A=Mum C_NUMBERS:C=Dad".
     */
    private static String saved() {
        StringBuilder text = new StringBuilder();
        List<DBTag> tags = ProfileListActivity.DATABASE_HANDLER.getAllTags(
                ProfileListActivity.DATABASE_HANDLER.getAllProfiles().get(0).getId());
        for (DBTag tag : tags) text.append(tag.getCategory()).append(':').append(tag.getValue()).append('=').append(tag.getName()).append(' ');
        return text.toString().trim();
    }

    @Test
    public void namesTheUnitsTagEntriesAndKeepsThemWithTheProfile() {
        Host host = new Host();
        Steps.createPassword(host);
        ProfileActivity screen = Steps.openNewProfile(host);
        Steps.fillProfile(screen, "Home", "+393331234567", "1234", "+39");
        TagActivity tags = Steps.openTags(host, screen);
        assertEquals("Phone book", Steps.text(tags, R.id.title));
        ViewGroup rows = tags.findViewById(R.id.tag_linear_layout_container);
        assertEquals(3, rows.getChildCount());
        assertEquals("Slot C", ((TextView) rows.getChildAt(2).findViewById(R.id.tag_label)).getText().toString());
        Steps.tagEntry(tags, 0).setText("Mum");
        Steps.tagEntry(tags, 2).setText("Dad");
        Steps.tapDone(host, tags);
        Steps.tapDone(host, host.top(ProfileActivity.class));
        ProfileListActivity list = host.top(ProfileListActivity.class);
        // Row B was left empty, so no tag is stored for it.
        assertEquals("C_NUMBERS:A=Mum C_NUMBERS:C=Dad", saved());

        // Edited again: the names come back, and saving keeps them.
        Steps.pickFromMenu(host, list, 3);
        list.profile_list_view.getChildAt(0).performClick();
        host.settle();
        tags = Steps.openTags(host, host.top(ProfileActivity.class));
        assertEquals("Mum", Steps.tagEntry(tags, 0).getText().toString());
        assertEquals("", Steps.tagEntry(tags, 1).getText().toString());
        assertEquals("Dad", Steps.tagEntry(tags, 2).getText().toString());
        Steps.tagEntry(tags, 1).setText("Bob");
        tags.onBackPressed();
        host.settle();
        Steps.tapDone(host, host.top(ProfileActivity.class));
        assertEquals("C_NUMBERS:A=Mum C_NUMBERS:B=Bob C_NUMBERS:C=Dad", saved());
    }
}
