package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBProfile;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileListActivityTest {
    private static String saved() {
        StringBuilder names = new StringBuilder();
        for (DBProfile p : ProfileListActivity.DATABASE_HANDLER.getAllProfiles()) names.append(p.getName()).append(' ');
        return names.toString().trim();
    }

    private static View row(ProfileListActivity list, int position) {
        return list.profile_list_view.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void mode(Host host, ProfileListActivity list, int which) {
        list.findViewById(R.id.menu_button).performClick();
        host.settle();
        Steps.pick(host, which);
        assertEquals(View.VISIBLE, list.findViewById(R.id.right_text_button).getVisibility());
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private static void context(Host host, ProfileListActivity list, int position, int which) {
        row(list, position).performLongClick();
        host.settle();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, which, which);
        host.settle();
    }

    @Test
    public void editsDeletesAndReordersProfiles() {
        Host host = new Host();
        Steps.login(host);
        Steps.addProfile(host, "A", "+391111");
        Steps.addProfile(host, "B", "+392222");
        ProfileListActivity list = Steps.addProfile(host, "C", "+393333");

        mode(host, list, 3);
        row(list, 0).performClick();
        ProfileActivity edit = (ProfileActivity) host.settle();
        assertEquals("Edit profile", ((TextView) edit.findViewById(R.id.title)).getText().toString());
        edit.findViewById(R.id.sent_sms).performClick();
        host.settle();
        Intent sms = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW + " sms:+391111", sms.getAction() + " " + sms.getDataString());
        Steps.type(edit, R.id.new_profile_name_textfield, "A2");
        edit.findViewById(R.id.right_text_titlebar_button).performClick();
        host.settle();
        assertEquals("A2 B C", saved());

        mode(host, list, 4);
        row(list, 1).performClick();
        host.settle();
        Steps.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("A2 C", saved());
        list.findViewById(R.id.right_text_button).performClick();
        host.settle();
        Steps.addProfile(host, "D", "+394444");

        mode(host, list, 5);
        DraggableItemAdapter<?> drag = WrapperAdapterUtils.findWrappedAdapter(
                list.profile_list_view.getAdapter(), DraggableItemAdapter.class);
        drag.onMoveItem(2, 0);
        list.findViewById(R.id.right_text_button).performClick();
        host.settle();
        assertEquals("D A2 C", saved());

        context(host, list, 1, 0);
        edit = host.top(ProfileActivity.class);
        assertEquals("A2", ((TextView) edit.findViewById(R.id.new_profile_name_textfield)).getText().toString());
        edit.findViewById(R.id.right_text_titlebar_button).performClick();
        host.settle();
        context(host, list, 2, 2);
        assertEquals(View.VISIBLE, list.findViewById(R.id.right_text_button).getVisibility());
        drag.onMoveItem(2, 1);
        list.onBackPressed();
        host.settle();
        assertEquals("D C A2", saved());
        context(host, list, 0, 1);
        Steps.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("C A2", saved());
        assertEquals("C", ((TextView) row(list, 0).findViewById(R.id.profile_title_text_view)).getText().toString());
    }

    private static String switchLanguage(Host host, int which) {
        host.top(ProfileListActivity.class).findViewById(R.id.info_button).performLongClick();
        host.settle();
        Steps.pick(host, which);
        ProfileListActivity list = host.top(ProfileListActivity.class);
        return ((TextView) list.findViewById(R.id.add_new_profile_hint)).getText().toString();
    }

    @Test
    public void switchesTheLanguageFromTheInfoButtonsLongPress() {
        Host host = new Host();
        Steps.login(host);
        assertEquals("Premi + per aggiungere un nuovo profilo.", switchLanguage(host, 2));
        TextView title = Steps.openNew(host).findViewById(R.id.title);
        assertEquals("Nuovo profilo", title.getText().toString());
        host.top(ProfileActivity.class).onBackPressed();
        host.settle();
        Steps.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertEquals("Press + to add a new profile.", switchLanguage(host, 1));
    }

    @Test
    public void menusOfferOnlyWhatTheListAllowsAndDeleteAsksFirst() {
        Host host = new Host();
        ProfileListActivity list = Steps.login(host);
        list.findViewById(R.id.menu_button).performClick();
        host.settle();
        assertEquals(3, Steps.dialog().getListView().getCount());
        Steps.dialog().dismiss();
        Steps.addProfile(host, "A", "+391111");
        list.findViewById(R.id.menu_button).performClick();
        host.settle();
        assertEquals(5, Steps.dialog().getListView().getCount());
        Steps.dialog().dismiss();
        context(host, list, 0, 2);
        assertEquals(View.INVISIBLE, list.findViewById(R.id.right_text_button).getVisibility());

        mode(host, list, 4);
        row(list, 0).performClick();
        host.settle();
        Steps.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertEquals("A", saved());
        row(list, 0).performClick();
        host.settle();
        Steps.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("", saved());
        assertEquals(0, ProfileListActivity.DATABASE_HANDLER.getAllFavorites().size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.add_new_profile_hint).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.right_text_button).getVisibility());
    }
}
