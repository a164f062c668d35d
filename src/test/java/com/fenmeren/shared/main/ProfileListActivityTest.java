/*
 * Tests the profile list. Menu items 3, 4 and 5 put it into edit, delete and reorder modes, and
 * the right title button, visible while a mode is on, leaves the mode. It also covers the row
 * context menu, drag reordering through the wrapped adapter, switching the language by
 * long-pressing the info button, and how many menu items are offered depending on the list's
 * content.
 */
package com.fenmeren.shared.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.fenmeren.shared.Host;
import com.fenmeren.shared.R;
import com.fenmeren.shared.Steps;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileListActivityTest {
    private static View row(ProfileListActivity list, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, which
        // would throw here.
        return list.profile_list_view.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void mode(Host host, ProfileListActivity list, int which) {
        // A visible right button is the sign that the picked mode is on.
        Steps.pickFromMenu(host, list, which);
        assertEquals(View.VISIBLE, list.findViewById(R.id.right_text_button).getVisibility());
    }

    @Test
    public void editsDeletesAndReordersProfiles() {
        Host host = new Host();
        Steps.createPassword(host);
        Steps.addProfile(host, "A", "+391111");
        Steps.addProfile(host, "B", "+392222");
        ProfileListActivity list = Steps.addProfile(host, "C", "+393333");

        mode(host, list, 3);
        row(list, 0).performClick();
        ProfileActivity edit = (ProfileActivity) host.settle();
        assertEquals("Edit profile", Steps.text(edit, R.id.title));
        Steps.tap(host, edit, R.id.sent_sms);
        Intent sms = Steps.lastOutsideIntent(host);
        // On the edit screen the sent-SMS button opens an sms: URI with the profile's number.
        assertEquals(Intent.ACTION_VIEW + " sms:+391111", sms.getAction() + " " + sms.getDataString());
        Steps.type(edit, R.id.new_profile_name_textfield, "A2");
        Steps.tapDone(host, edit);
        assertEquals(List.of("A2", "B", "C"), Steps.profileNames());

        mode(host, list, 4);
        // In delete mode, tapping row 1 ("B") and confirming removes it.
        row(list, 1).performClick();
        host.settle();
        Steps.press(host, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("A2", "C"), Steps.profileNames());
        // The right button leaves delete mode before "D" is added.
        Steps.tap(host, list, R.id.right_text_button);
        Steps.addProfile(host, "D", "+394444");

        mode(host, list, 5);
        // The recycler view's adapter is a wrapper, so the draggable adapter is found inside it
        // and moved directly, without touch events.
        DraggableItemAdapter<?> drag = WrapperAdapterUtils.findWrappedAdapter(
                list.profile_list_view.getAdapter(), DraggableItemAdapter.class);
        // Moving 2 to 0 turns [A2, C, D] into [D, A2, C]; the right button then ends the mode with
        // that order.
        drag.onMoveItem(2, 0);
        Steps.tap(host, list, R.id.right_text_button);
        assertEquals(List.of("D", "A2", "C"), Steps.profileNames());

        // On a row's context menu, item 0 edits, item 1 deletes after asking, and item 2 enters
        // reorder mode.
        Steps.pickFromContextMenu(host, row(list, 1), 0);
        edit = host.top(ProfileActivity.class);
        assertEquals("A2", Steps.text(edit, R.id.new_profile_name_textfield));
        Steps.tapDone(host, edit);
        Steps.pickFromContextMenu(host, row(list, 2), 2);
        assertEquals(View.VISIBLE, list.findViewById(R.id.right_text_button).getVisibility());
        // [D, A2, C] with 2 moved to 1 gives [D, C, A2]; leaving the mode with back keeps that
        // order too.
        drag.onMoveItem(2, 1);
        list.onBackPressed();
        host.settle();
        assertEquals(List.of("D", "C", "A2"), Steps.profileNames());
        Steps.pickFromContextMenu(host, row(list, 0), 1);
        Steps.press(host, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("C", "A2"), Steps.profileNames());
        // The first row's view shows "C" once the list is refreshed.
        assertEquals("C", ((TextView) row(list, 0).findViewById(R.id.profile_title_text_view)).getText().toString());
    }

    /** Holds a finger on the view past the long-press time, then lifts it. */
    private static void hold(Host host, View view) {
        // The main looper is idled past the tap and long-press timeouts, plus 100 ms, so the
        // long-press fires before the finger lifts; both events use the same down time.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        host.settle();
    }

    private static String switchLanguage(Host host, int which) {
        hold(host, host.top(ProfileListActivity.class).findViewById(R.id.info_button));
        host.top(ProfileListActivity.class); // the info screen does not open too
        // Steps.pick chooses entry which from the language list; here 2 gives the Italian texts
        // and 1 the English ones.
        Steps.pick(host, which);
        return Steps.text(host.top(ProfileListActivity.class), R.id.add_new_profile_hint);
    }

    @Test
    public void switchesTheLanguageFromTheInfoButtonsLongPress() {
        Host host = new Host();
        Steps.createPassword(host);
        assertEquals("Premi + per aggiungere un nuovo profilo.", switchLanguage(host, 2));
        // Screens opened after the switch also use the new language.
        assertEquals("Nuovo profilo", Steps.text(Steps.openNewProfile(host), R.id.title));
        host.top(ProfileActivity.class).onBackPressed();
        host.settle();
        // The negative button drops the empty new profile so the list is on top again.
        Steps.press(host, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Press + to add a new profile.", switchLanguage(host, 1));
    }

    @Test
    public void menusOfferOnlyWhatTheListAllowsAndDeleteAsksFirst() {
        Host host = new Host();
        ProfileListActivity list = Steps.createPassword(host);
        Steps.tap(host, list, R.id.menu_button);
        // An empty list offers 3 menu items; after one profile is added there are 5.
        assertEquals(3, Steps.dialog().getListView().getCount());
        Steps.dialog().dismiss();
        Steps.addProfile(host, "A", "+391111");
        Steps.tap(host, list, R.id.menu_button);
        assertEquals(5, Steps.dialog().getListView().getCount());
        Steps.dialog().dismiss();
        Steps.pickFromContextMenu(host, row(list, 0), 2);
        // With a single profile, context item 2 leaves the right button hidden, unlike with three
        // rows above.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.right_text_button).getVisibility());

        mode(host, list, 4);
        row(list, 0).performClick();
        host.settle();
        // Negative keeps the profile; the positive press on the next tap deletes it.
        Steps.press(host, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("A"), Steps.profileNames());
        row(list, 0).performClick();
        host.settle();
        Steps.press(host, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(), Steps.profileNames());
        // Deleting the profile also removes its favourites from the database.
        assertEquals(0, ProfileListActivity.DATABASE_HANDLER.getAllFavorites().size());
        // With the list empty the hint shows and the right button is hidden again, so delete mode
        // ends.
        assertEquals(View.VISIBLE, list.findViewById(R.id.add_new_profile_hint).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.right_text_button).getVisibility());
    }
}
