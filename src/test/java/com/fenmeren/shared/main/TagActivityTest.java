package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagActivityTest {
    private static TagActivity openTags(Host host, ProfileActivity screen) {
        ListView tags = screen.findViewById(R.id.list_tags);
        tags.performItemClick(tags.getChildAt(0), 0, 0);
        host.settle();
        return host.top(TagActivity.class);
    }

    private static EditText entry(TagActivity screen, int index) {
        ViewGroup rows = screen.findViewById(R.id.tag_linear_layout_container);
        return rows.getChildAt(index).findViewById(R.id.tag_textfield);
    }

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
        Steps.login(host);
        ProfileActivity screen = Steps.openNew(host);
        Steps.fill(screen, "Home", "+393331234567", "1234", "+39");
        TagActivity tags = openTags(host, screen);
        assertEquals("Phone book", ((TextView) tags.findViewById(R.id.title)).getText().toString());
        ViewGroup rows = tags.findViewById(R.id.tag_linear_layout_container);
        assertEquals(3, rows.getChildCount());
        assertEquals("Slot C", ((TextView) rows.getChildAt(2).findViewById(R.id.tag_label)).getText().toString());
        entry(tags, 0).setText("Mum");
        entry(tags, 2).setText("Dad");
        tags.findViewById(R.id.right_text_titlebar_button).performClick();
        host.settle();
        host.top(ProfileActivity.class).findViewById(R.id.right_text_titlebar_button).performClick();
        ProfileListActivity list = (ProfileListActivity) host.settle();
        assertEquals("C_NUMBERS:A=Mum C_NUMBERS:C=Dad", saved());

        // Edited again: the names come back, and saving keeps them.
        list.findViewById(R.id.menu_button).performClick();
        host.settle();
        Steps.pick(host, 3);
        list.profile_list_view.getChildAt(0).performClick();
        host.settle();
        screen = host.top(ProfileActivity.class);
        tags = openTags(host, screen);
        assertEquals("Mum", entry(tags, 0).getText().toString());
        assertEquals("", entry(tags, 1).getText().toString());
        assertEquals("Dad", entry(tags, 2).getText().toString());
        entry(tags, 1).setText("Bob");
        tags.onBackPressed();
        host.settle();
        host.top(ProfileActivity.class).findViewById(R.id.right_text_titlebar_button).performClick();
        host.settle();
        assertEquals("C_NUMBERS:A=Mum C_NUMBERS:B=Bob C_NUMBERS:C=Dad", saved());
    }
}
