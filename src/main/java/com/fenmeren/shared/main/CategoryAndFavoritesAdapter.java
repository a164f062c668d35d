/*
 * Shows a list of DBFavorite rows (icon, name, ribbon) in a RecyclerView, lets the user reorder
 * them by drag and drop through the advrecyclerview drag manager, and shows an empty-state label
 * when the list is empty. The caller supplies the list, and the adapter reorders that same list in
 * place as items are dragged. Calling setReordering switches the drag manager's initiate-on-move
 * setting and rebinds every row, which starts or stops a wobble animation on each row. A row click
 * is passed to an AdapterView.OnItemClickListener, using the position stored in the row's tag at
 * bind time.
 */
package com.fenmeren.shared.main;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.fenmeren.shared.R;
import com.fenmeren.shared.database.DBFavorite;

import java.util.List;

public final class CategoryAndFavoritesAdapter extends RecyclerView.Adapter<CategoryAndFavoritesAdapter.ViewHolder>
        implements DraggableItemAdapter<CategoryAndFavoritesAdapter.ViewHolder> {

    /**
     * Only the whole-set change callback is overridden, so the label follows the list after
     * notifyDataSetChanged calls such as the one in setReordering; nothing runs here while a null
     * label or list is held.
     */
    private final RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (label != null && favorites != null)
                label.setVisibility(favorites.isEmpty() ? View.VISIBLE : View.GONE);
        }
    };

    private final RecyclerViewDragDropManager manager;
    private final View.OnCreateContextMenuListener contextMenuListener;
    private final AdapterView.OnItemClickListener listener;
    /**
     * This is the caller's list rather than a copy: onMoveItem rearranges it directly, so the
     * caller sees the new order.
     */
    private final List<DBFavorite> favorites;
    private final View label;

    /**
     * Drag start, drop and the wobble animation are all allowed only while this flag is true.
     */
    private boolean reordering;


    public CategoryAndFavoritesAdapter(RecyclerViewDragDropManager manager, View.OnCreateContextMenuListener contextMenuListener,
            View label, List<DBFavorite> favorites, AdapterView.OnItemClickListener listener) {
        // Stable ids come from getItemId, which uses each favorite's database id, so rows keep
        // their identity across rebinds.
        setHasStableIds(true);
        this.manager = manager;
        this.contextMenuListener = contextMenuListener;
        this.label = label;
        this.listener = listener;
        this.favorites = favorites;
        registerAdapterDataObserver(emptyObserver);
    }


    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater lf = LayoutInflater.from(parent.getContext());
        final View v = lf.inflate(R.layout.favorite_cell, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(ViewHolder holder, int position) {
        final DBFavorite favorite = getDBFavorite(position);
        if (favorite == null || holder == null)
            return;

        // An id of 0 from Utils.imageId is treated as no matching drawable, and the generic
        // "user_command" image is used instead.
        int favorite_icon_id = Utils.imageId(holder.icon.getContext(), favorite.getImage_name());
        if (favorite_icon_id == 0)
            favorite_icon_id = Utils.imageId(holder.icon.getContext(), "user_command");
        holder.icon.setImageResource(favorite_icon_id);

        // ViewHolder.onClick reads this tag back to report which position was clicked.
        holder.itemView.setTag(new Integer(position));
        holder.name.setText(favorite.getName());
        holder.ribb.setImageResource(favorite.getIsCustom() ? R.drawable.ribbon_user : R.drawable.ribbon_star);

        // The animation code runs only on Honeycomb or later; older versions get no wobble.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (this.isReordering()) {
                // Rows that are already animating are skipped, so a rebind does not restart the
                // wobble on the same view.
                if (holder.itemView.getAnimation() == null) {
                    holder.itemView.startAnimation(createFastRotateAnimation());
                }
            }
            else {
                if (holder.itemView.getAnimation() != null) {
                    holder.itemView.clearAnimation();
                }
            }
        }
    }

    @Override
    public final int getItemCount() {
        return (favorites == null) ? 0 : favorites.size();
    }

    @Override
    public final long getItemId(int position) {
        final DBFavorite favorite = getDBFavorite(position);
        // A position outside the list falls back to the base adapter id, which is
        // RecyclerView.NO_ID.
        return (favorite != null) ? favorite.getId() : super.getItemId(position);
    }


    @Override
    public final boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
        // A drag may start at any touch point in the row, but only while reordering is on.
        return this.isReordering();
    }

    @Override
    public final ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
        // No draggable range is returned, so no range limit is set here.
        return null;
    }

    @Override
    public final boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return this.isReordering();
    }

    @Override
    public final void onMoveItem(int fromPosition, int toPosition) {
        // The item is removed first and then inserted at the target index, e.g. [A, B, C] moved
        // from 0 to 2 becomes [B, C, A].
        final DBFavorite movedItem = favorites.remove(fromPosition);
        favorites.add(toPosition, movedItem);
    }

    @Override
    public final void onItemDragStarted(int position) {
    }

    @Override
    public final void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    /**
     * An index below zero, at or past the end, or a null list gives null instead of throwing.
     */
    private final DBFavorite getDBFavorite(int position) {
        return (favorites != null && position >= 0 && position < favorites.size())
                ? favorites.get(position) : null;
    }

    public final boolean isReordering() {
        return reordering;
    }

    public final void setReordering(boolean reordering) {
        // Calling this with the current value does nothing, which avoids needless full rebinds.
        if (this.isReordering() != reordering) {
            this.reordering = reordering;
            if (manager != null)
                manager.setInitiateOnMove(reordering);
            // A full rebind makes onBindViewHolder start or clear the animation on each row, and
            // it also fires emptyObserver.
            this.notifyDataSetChanged();
        }
    }


    private static Animation createFastRotateAnimation() {
        // The row swings between -2 and +2 degrees about its centre, reversing every 60 ms with no
        // end, until clearAnimation is called.
        final Animation rotate = new RotateAnimation(-2, 2, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatMode(Animation.REVERSE);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(60L);
        rotate.setInterpolator(new AccelerateDecelerateInterpolator());
        return rotate;
    }


    public final class ViewHolder extends AbstractDraggableItemViewHolder implements View.OnClickListener {
        public final View back;
        public final ImageView icon;
        public final TextView name;
        public final ImageView ribb;

        public ViewHolder(View itemView)
        {
            super(itemView);
            itemView.setOnClickListener(this);
            // Long-press context menus are handled by the listener given to the adapter, shared by
            // all rows.
            itemView.setOnCreateContextMenuListener(contextMenuListener);

            back = itemView.findViewById(R.id.background_image);
            icon = (ImageView) itemView.findViewById(R.id.favorite_icon);
            name = (TextView) itemView.findViewById(R.id.favorite_label);
            ribb = (ImageView) itemView.findViewById(R.id.favorite_ribbon);
        }

        @Override
        public final void onClick(View v)
        {
            // Any failure, such as a missing or non-Integer tag or an exception in the listener,
            // is swallowed. The parent is passed as null, and the position is given both as
            // position and as id.
            if (listener != null && v != null) try {
                final int position = (Integer)v.getTag();
                listener.onItemClick(null, v, position, position);
            }
            catch (Throwable ignored) {
            }
        }
    }

}
