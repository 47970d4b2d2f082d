/*
 * Base RecyclerView holder that stores the callback passed at bind time and clears it on unbind,
 * so getCallback returns null for a recycled holder.
 */
package com.belvonex.screenrecorder.utils.binding;

import android.support.v4.util.ArraySet;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

public abstract class BindableViewHolder<DATATYPE extends StableItem, CALLBACK_TYPE> extends RecyclerView.ViewHolder {

    private CALLBACK_TYPE callback;

    public BindableViewHolder(View itemView) {
        super(itemView);
        // A click anywhere on the item view goes to onItemClick, which does nothing unless a
        // subclass overrides it.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick();
            }
        });
    }

    protected CALLBACK_TYPE getCallback() {
        return callback;
    }

    /**
     * A subclass that overrides this must call super, or getCallback keeps the previous value.
     */
    protected void bind(DATATYPE item, CALLBACK_TYPE callback) {
        this.callback = callback;
    }

    protected void unbind() {
        this.callback = null;
    }

    protected void onItemClick() {}

    /**
     * Because the default set is empty, BindingAdapter falls back to a full bind for every payload
     * update.
     */
    protected ArraySet<Enum> getPayloadChanges(DATATYPE item, List<Object> payloads) {
        ArraySet<Enum> enums = new ArraySet<>();
        return enums;
    }



}
