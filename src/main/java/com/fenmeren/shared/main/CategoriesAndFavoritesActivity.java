/*
 * Shows, for the profile selected in ProfileListActivity, a grid of its device's command
 * categories and a drag-reorderable grid of the profile's saved favorites. Tapping a favorite
 * fills in the profile's access code, confirms recipient and text in a dialog, and hands the
 * message to an SMS app, flagging the send so the lock in AbsActivity is skipped on return.
 * Long-press menus edit a favorite, delete it after confirmation, or start reorder mode, in which
 * category and favorite taps are off. Done, back, or saving state writes each favorite's list
 * index as its position, and the list is refilled in place on every resume.
 */
package com.fenmeren.shared.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBFavorite;
import com.fenmeren.shared.database.DBProfile;
import com.fenmeren.shared.definitions.AbsList;
import com.fenmeren.shared.definitions.Category;
import com.fenmeren.shared.definitions.Command;
import com.fenmeren.shared.definitions.Device;

import java.util.ArrayList;

public final class CategoriesAndFavoritesActivity extends AbsActivity implements View.OnClickListener, View.OnCreateContextMenuListener {
    /**
     * Bundle key recording that reorder mode was on, so the recreated activity starts in that mode
     * again.
     */
    private static final String REORDER = "reorder";
    private static final int PERMISSION_SEND_SMS = 123;

    private Device device;
    private AbsList<Category> categories;

    private GridView cat_gridview;
    private RecyclerView fav_gridview;

    private RecyclerViewDragDropManager grid_drag;

    private CategoryAdapter cat_adapter;
    private CategoryAndFavoritesAdapter fav_adapter;

    private DBProfile selected_profile;
    private ArrayList<DBFavorite> favorites;
    private BroadcastReceiver smsSentReceiver;
    /**
     * Command text of the most recently tapped favorite; the confirm button sends whatever this
     * holds at the moment it is pressed.
     */
    private static String smsCommand = "";

    /**
     * Taps do nothing while favorites are being reordered; otherwise Command.applyAccessCode fills
     * the profile's access code into the favorite's command string, and the result is shown with
     * the SIM number in a confirmation dialog.
     */
    private final AdapterView.OnItemClickListener FavoriteItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(
                AdapterView<?> parent, View view, int position, long id
        ) {
            if(!fav_adapter.isReordering()) {
                DBFavorite favorite = getDBFavorite(position);
                // Positions out of range and favorites without a command string open no dialog.
                if(favorite != null) {
                    String command_string = favorite.getCommand_string();
                    if(command_string != null) {
                        String command = Command.applyAccessCode(command_string,
                                selected_profile.getAccess_code());

                        final AppCompatDialog dialog = new AppCompatDialog(CategoriesAndFavoritesActivity.this);
                        dialog.setContentView(R.layout.send_sms_dialog);
                        dialog.setTitle(favorite.getName());

                        TextView recipient_content = (TextView) dialog.findViewById(R.id.recipient_content);
                        recipient_content.setText(selected_profile.getSim_number());

                        TextView command_content = (TextView) dialog.findViewById(R.id.command_content);
                        command_content.setText(command);

                        smsCommand = command;

                        dialog.findViewById(R.id.send_sms_confirm_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Confirm hands the text to the SMS app; cancel only closes the
                                // dialog.
                                sendSms(smsCommand);
                                dialog.dismiss();
                            }
                        });

                        dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                }
            }
        }
    };

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories_and_favorites);

        // When the app name resource equals one specific name, both section labels are drawn in
        // white.
        if(getResources().getString(R.string.app_name).equals("GSM-I-do")){
            TextView categories_label = (TextView)findViewById(R.id.categories_label);
            TextView favorites_label = (TextView)findViewById(R.id.favorites_label);

            categories_label.setTextColor(0xffffffff);
            favorites_label.setTextColor(0xffffffff);
        }

        // get reference and set elements accordingly
        selected_profile = ProfileListActivity.selected_profile;
        // The profile comes from the static selection in ProfileListActivity, and the device found
        // by the profile's device key supplies the category list; categories stay null if either
        // lookup fails.
        if(selected_profile != null) {
            device = ProfileListActivity.GLOBAL.devices().get(selected_profile.getDevice());
            if(device != null)
                categories = device.commandCategories();
        }

        // All three automatic drag triggers are off, so touch, long press and move start no drag
        // on their own; the manager is handed to the favorites adapter.
        grid_drag = new RecyclerViewDragDropManager();
        grid_drag.setInitiateOnLongPress(false);
        grid_drag.setInitiateOnTouch(false);
        grid_drag.setInitiateOnMove(false);

        // This list instance is shared with the adapter, which is why onResume refills it in place
        // instead of replacing it.
        favorites = selected_profile.getFavorites();

        View nolabel = findViewById(R.id.fav_nonelabel);
        fav_adapter = new CategoryAndFavoritesAdapter(
                this.grid_drag, this,
                nolabel,
                favorites,
                FavoriteItemClick
        );

        fav_gridview = (RecyclerView)findViewById(R.id.fav_gridview);
        // The drag manager wraps the adapter before it is set on the view and is attached
        // afterwards, on a fixed three-column grid.
        fav_gridview.setAdapter(grid_drag.createWrappedAdapter(fav_adapter));
        fav_gridview.setLayoutManager(new GridLayoutManager(
                this, 3));
        fav_gridview.setHasFixedSize(true);

        grid_drag.attachRecyclerView(fav_gridview);

        cat_gridview = (GridView)findViewById(R.id.cat_gridview);
        // A null category list gives an empty grid.
        cat_adapter = new CategoryAdapter(this, categories);
        cat_gridview.setAdapter(cat_adapter);

        // Turns back on the reorder mode that onSaveInstanceState recorded.
        if(savedInstanceState != null)
            setUIReordering(savedInstanceState.getBoolean(REORDER, false));
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // The custom title bar must exist before its buttons can be found; done ends reordering,
        // and add opens CustomizeActivity through onClick.
        setActionBarCustom(R.layout.text_title_bar);

        ((TextView)findViewById(R.id.right_text_titlebar_button)).setText(R.string.button_done);
        findViewById(R.id.right_text_titlebar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReorderDoneButtonClicked();
            }
        });

        ((TextView)findViewById(R.id.left_text_titlebar_button)).setText(R.string.button_add);
        findViewById(R.id.left_text_titlebar_button).setOnClickListener(this);

        ((TextView)findViewById(R.id.title)).setText(selected_profile.getName());

        // Repeated here because the call from onCreate ran before the title bar buttons existed
        // and could not set their visibility.
        setUIReordering(fav_adapter.isReordering());
        return true;
    }

    @Override
    public final void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo
    ) {
        // Only cells tagged with an Integer position get a menu, and none does while reordering.
        if(!fav_adapter.isReordering() && v.getTag() instanceof Integer) {
            int position = (Integer)v.getTag();

            menu.setHeaderTitle(favorites.get(position).getName());
            String menuItems[] = {
                    getString(R.string.option_edit),
                    getString(R.string.option_delete),
                    getString(R.string.option_reorder)
            };

            for(int i = 0; i<menuItems.length; ++i) {
                // The item id is the action index (0 edit, 1 delete, 2 reorder) and the order
                // carries the favorite's position, which onContextItemSelected reads back.
                // Example: long-pressing position 4 and choosing delete gives id 1 and order 4.
                MenuItem item = menu.add(Menu.NONE, i, position, menuItems[i]);
                // Reordering needs at least two favorites.
                if(i == 2 && (favorites == null || favorites.size() < 2))
                    item.setEnabled(false);
            }
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        int position = item.getOrder();

        switch(menuItemIndex) {
        case 0: {
            DBFavorite selected_favorite = favorites.get(position);
            // Custom favorites are edited in CustomizeActivity and the others in FavoriteActivity;
            // both receive the favorite id.
            Intent edit_favorite_intent =
                    new Intent(CategoriesAndFavoritesActivity.this,
                            selected_favorite.getIsCustom() ?
                            CustomizeActivity.class : FavoriteActivity.class);
            edit_favorite_intent.putExtra("favorite_id_key",
                    selected_favorite.getId());
            startActivity(edit_favorite_intent);
            overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        } break;
        case 1:
            // Asks for confirmation before anything is deleted.
            deleteDBFavorite(position);
            break;
        case 2:
            setUIReordering(true);
            break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded from the profile on every resume, so edits and additions made on other screens
        // appear here.
        if(favorites != null) {
            favorites.clear();
            favorites.addAll(selected_profile.getFavorites());
            fav_adapter.notifyDataSetChanged();
        }

        //---when the SMS has been sent---
        this.smsSentReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode()) {
                    case RESULT_OK:
                        Toast.makeText(getBaseContext(), R.string.sms_sent_successfully_message,
                                Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(getBaseContext(), R.string.sms_send_failed_message,
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        registerReceiver(smsSentReceiver,
                new IntentFilter(getString(R.string.sms_sent_confirm)));

    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Positions are saved now, and the flag makes the recreated activity reopen reorder mode.
        if(fav_adapter.isReordering()) {
            ReorderDoneButtonClicked();
            outState.putBoolean(REORDER, true);
        }
    }

    /**
     * Reorder mode disables category taps, switches the favorites adapter, hides add and shows
     * done; the catch covers title bar buttons that do not exist yet.
     */
    private final void setUIReordering(boolean state) {
        cat_adapter.setEnabled(!state);
        fav_adapter.setReordering(state);
        try {
            findViewById(R.id.left_text_titlebar_button
                    ).setVisibility(state ? View.GONE : View.VISIBLE);
            findViewById(R.id.right_text_titlebar_button
                    ).setVisibility(state ? View.VISIBLE : View.GONE);
        } catch(Throwable tw) {}
    }

    private final void ReorderDoneButtonClicked() {
        // Each favorite's position becomes its current list index and is saved. Example: after a
        // drag the list reads C, A, B, so C gets 0, A gets 1 and B gets 2.
        for(int i = 0; i<favorites.size(); ++i) {
            favorites.get(i).setPosition(i);
            favorites.get(i).updateFavorite();
        }
        setUIReordering(false);
    }

    @Override
    public final void onBackPressed() {
        // Back first ends reordering and saves the order; only a second back leaves the screen.
        if(fav_adapter.isReordering())
            ReorderDoneButtonClicked();
        else {
            super.onBackPressed();
            // Clears the shared profile selection that onCreate read.
            ProfileListActivity.selected_profile = null;
            overridePendingTransition(
                    R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        synchronized(this){
            if (smsSentReceiver != null) {
                // Undoes the registration made in onResume.
                unregisterReceiver(smsSentReceiver);
            }
        }
    }

    // ======================================================================
    // RECEIVER LISTENERS and ADAPTER VIEW LISTENERS
    // ======================================================================
    @Override
    public void onClick(View v) {
        // add favorite button
        startActivity(new Intent(this, CustomizeActivity.class));
    }

    // ======================================================================
    // DATABASE ACTIONS
    // ======================================================================
    private final DBFavorite getDBFavorite(int position) {
        // Returns null for a missing list or for a position outside 0 to size minus 1.
        return (favorites != null
                && position >= 0
                && position < favorites.size())
                ? favorites.get(position) : null;
    }

    /**
     * Deletes the favorite from the database, removes it from the shared list, then renumbers the
     * rest. Example: deleting B from A0, B1, C2 leaves A0, C1.
     */
    private final void execDeleteDBFavorite(DBFavorite favorite) {
        if(favorite != null) {
            favorite.deleteFavorite();
            favorites.remove(favorite);
            fav_adapter.notifyDataSetChanged();

            for(int i = 0; i<favorites.size(); ++i) {
                favorites.get(i).setPosition(i);
                favorites.get(i).updateFavorite();
            }
        }
    }

    private final void deleteDBFavorite(int position) {
        // An invalid position yields null, so no dialog is shown.
        deleteDBFavorite(getDBFavorite(position));
    }

    private final void deleteDBFavorite(final DBFavorite favorite) {
        if(favorite != null) {
            AlertDialog.Builder dlgAlert =
                    new AlertDialog.Builder(this);
            dlgAlert.setTitle(R.string.favorite_delete_title);
            dlgAlert.setMessage(R.string.favorite_delete_message);

            dlgAlert.setPositiveButton(R.string.button_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            // Only the yes button deletes; no just closes the dialog.
                            execDeleteDBFavorite(favorite);
                        }
                    }
            ).setNegativeButton(R.string.button_no, null);

            dlgAlert.create().show();
        }
    }

    // ======================================================================
    // PRIVATE AUXILIAR CLASSES
    // ======================================================================
    private final class CategoryAdapter
            extends ArrayAdapter<Category>
            implements View.OnClickListener {

        /**
         * Changed through setEnabled; false while favorites are being reordered.
         */
        private boolean enabled;

        public CategoryAdapter(Context context, AbsList<Category> list) {
            super(context,
                  R.layout.category_cell,
                  list == null ? new Category[0] : list.toArray(new Category[0]));
            enabled = true;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup p) {
            View v = convertView != null ? convertView :
                     LayoutInflater.from(getContext()).inflate(
                             R.layout.category_cell, p, false);

            if(v != null) {
                TextView tv = (TextView)v.findViewById(R.id.info_textfield);
                ImageView iv = (ImageView)v.findViewById(R.id.info_icon);
                ImageView cv = (ImageView)v.findViewById(
                        R.id.category_cell_background);

                // Disabled cells lose clickability; a listener left on a recycled cell is still
                // guarded by the check in onClick.
                if(enabled)
                    cv.setOnClickListener(this);
                else
                    cv.setClickable(false);

                Category category = getItem(position);
                if(category != null) {
                    // The tag carries the category uid that onClick opens; a null item shows
                    // placeholder text and icon with an empty tag.
                    cv.setTag(category.uid());
                    tv.setText(category.text().toString());
                    Utils.setImage(iv, category.icon().toString());
                } else {
                    cv.setTag(null);
                    tv.setText(R.string.no_category);
                    iv.setImageResource(R.drawable.no);
                }
            }
            return v;
        }

        @Override
        public final void onClick(View v) {
            if(enabled) {
                // The tag holds the uid set in getView, which is passed as the category key to
                // CommandsListActivity.
                String uid = (String)v.getTag();

                Intent intent =
                        new Intent(getContext(), CommandsListActivity.class);
                intent.putExtra("commands_category_key", uid);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_out_left);
            }
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return enabled;
        }

        @Override
        public final boolean isEnabled(int position) {
            return enabled;
        }

        public final void setEnabled(boolean state) {
            // Redraws only on a real change, so each cell rebinds with the new click state.
            if(enabled != state) {
                enabled = state;
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SEND_SMS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
        }
    }

    private void sendSms(String aCommand) {
        // Opens a messaging app addressed to the profile's SIM number with the command prefilled,
        // rather than sending the message directly.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + selected_profile.getSim_number()));
        intent.putExtra("sms_body", aCommand);
        intent.putExtra("exit_on_sent", true);

        startActivityForResult(intent, 0x1234);
        // Set after launching, so that AbsActivity.onResume skips the lock once on return.
        setSendSmsCommand(true);
    }
}
