/*
 * RecyclerView adapter over a list of StableItem objects. It forwards binding, payload binding and
 * recycling to BindableViewHolder subclasses and hands each holder the shared callback. Item ids
 * come from StableItem and are declared stable, and setItems can replace the list with animated
 * updates computed by DiffUtil. Those updates go either straight to this adapter or to a
 * ListUpdateCallback set by a subclass, such as a ListUpdateForwarder that shifts positions by an
 * offset.
 */
package com.belvonex.screenrecorder.utils.binding;

import android.support.v7.util.DiffUtil;
import android.support.v7.util.ListUpdateCallback;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the raw Adapter type, so each framework callback casts the holder to VIEWHOLDERTYPE, and
 * a holder of another type fails with ClassCastException.
 */
public abstract class BindingAdapter<ITEMTYPE extends StableItem, CALLBACK_TYPE,
                                     VIEWHOLDERTYPE extends BindableViewHolder<ITEMTYPE, CALLBACK_TYPE>>

        extends RecyclerView.Adapter{

    private final CALLBACK_TYPE callback;
    protected ArrayList<? extends ITEMTYPE> items;
    private ListUpdateCallback updateCallback;

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((VIEWHOLDERTYPE) holder, position);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindItemWithPayloads((VIEWHOLDERTYPE) holder, position, payloads);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        unbindItem((VIEWHOLDERTYPE) holder);
    }

    public BindingAdapter(CALLBACK_TYPE callback, ArrayList<? extends ITEMTYPE> items) {
        this.callback = callback;
        this.items = items;
        // Stable ids let RecyclerView keep views for items whose getItemId values match across
        // updates, so ids must be unique within the list.
        this.setHasStableIds(true);
    }

    @SuppressWarnings("unchecked")
    public void setItems(ArrayList<? extends ITEMTYPE> items, boolean animate) {
        // Without animation the list is swapped with no notify call, so the caller must notify the
        // adapter itself.
        if(animate) {
            // The diff compares the old list with the new one before the field is swapped. Move
            // detection is off, so a reordered item shows up as a removal plus an insertion.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(this.items, items), false);
            this.items = items;
            // A subclass's update callback takes priority, so it can remap positions before they
            // reach the adapter.
            if(updateCallback != null)
                result.dispatchUpdatesTo(updateCallback);
            else result.dispatchUpdatesTo(this);
        }
        else this.items = items;
    }

    public void bindItem(VIEWHOLDERTYPE holder, int position) {
        holder.bind(getItem(position), callback);
    }

    /**
     * An empty payload list means a full rebind, and so do payloads the holder handles none of.
     */
    public void bindItemWithPayloads(VIEWHOLDERTYPE holder, int position, List<Object> payloads) {
        if(payloads.size() < 1)
            bindItem(holder, position);

        else {
            // When the holder reports a non-empty set of changes, the full bind is skipped here.
            if(holder.getPayloadChanges(getItem(position), payloads).isEmpty())
                bindItem(holder, position);
        }

    }

    public void unbindItem(VIEWHOLDERTYPE holder) {
        holder.unbind();
    }

    @Override
    public long getItemId(int position) {
        // Delegating to the item keeps the adapter's ids equal to the ids DiffCallback compares.
        return getItem(position).getItemId();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected void setUpdateCallback(ListUpdateCallback callback) {
        this.updateCallback = callback;
    }

    protected ITEMTYPE getItem(int position) {
        return items.get(position);
    }

    /**
     * Inner class tied to the adapter instance. Each event is shifted by getOffset before it
     * reaches the adapter's notify methods: with an offset of 1, onInserted(0, 2) becomes
     * notifyItemRangeInserted(1, 2).
     */
    public abstract class ListUpdateForwarder implements ListUpdateCallback {

        protected ListUpdateForwarder() {}

        @Override
        public void onInserted(int position, int count) {
            notifyItemRangeInserted(getOffset() + position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            notifyItemRangeRemoved(getOffset() + position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            notifyItemMoved(getOffset() + fromPosition, getOffset() + toPosition);
        }

        @Override
        public void onChanged(int position, int count, Object payload) {
            notifyItemRangeChanged(getOffset() + position, count, payload);
        }

        protected abstract int getOffset();

    }

    private static class DiffCallback<ITEMTYPE extends StableItem> extends DiffUtil.Callback {

        private final ArrayList<? extends ITEMTYPE> oldItems;
        private final ArrayList<? extends ITEMTYPE> newItems;

        private DiffCallback(ArrayList<? extends ITEMTYPE> oldItems, ArrayList<? extends ITEMTYPE> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Identity is by id, so an item whose fields changed but whose id stayed the same
            // counts as the same item and is reported as changed, not as removed and inserted.
            return oldItems.get(oldItemPosition).getItemId() == newItems.get(newItemPosition).getItemId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Relies on the item type's equals. Without an override, two distinct objects with
            // equal contents still count as changed.
            return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
        }

        /**
         * No payload, so a changed item is bound in full.
         */
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return null;
        }
    }
}
