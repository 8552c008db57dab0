/*
 * Lets callers handle item clicks on a RecyclerView through one listener instead of wiring each
 * row. get looks for a helper stored in the view's tag under item_click_support and creates and
 * tags a new one if none is there, so repeated calls share one instance. The constructor registers
 * a child-attach listener. As each child attaches, that listener gives it the shared click and
 * long-click handlers, if the matching item listener is set at that moment. Those handlers find
 * the clicked view's ViewHolder and pass its adapter position to the item listener.
 */
package com.rv150.bestbefore;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class ItemClickSupport {

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // The adapter position can be RecyclerView.NO_POSITION while a layout is pending
                // or after the item was removed; it is passed on unchanged.
                onItemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (onItemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return onItemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }
            // Returning false leaves the long click unconsumed, so the view's normal handling goes
            // on.
            return false;
        }
    };

    // Hooks the click listeners onto each child view as it is attached
    private final RecyclerView.OnChildAttachStateChangeListener attachListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(@NonNull View view) {
            if (onItemClickListener != null){
                view.setOnClickListener(clickListener);
            }
            if (onItemLongClickListener != null){
                view.setOnLongClickListener(longClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(@NonNull View view) {}
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Tagging before registering lets get return this instance later instead of adding a
        // second attach listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    @NonNull
    public static ItemClickSupport get(@NonNull RecyclerView view) {
        ItemClickSupport tag = (ItemClickSupport)view.getTag(R.id.item_click_support);
        return tag != null ? tag : new ItemClickSupport(view);
    }

    @NonNull
    public ItemClickSupport setOnItemClickListener(@Nullable OnItemClickListener onClickListener){
        this.onItemClickListener = onClickListener;
        // Returns this so the call can be chained straight after get.
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(@NonNull RecyclerView parent, int position, @NonNull View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(@NonNull RecyclerView parent, int position, @NonNull View v);
    }
}
