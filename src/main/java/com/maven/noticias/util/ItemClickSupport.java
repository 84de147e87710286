/*
 * Attaches at most one ItemClickSupport to a RecyclerView, kept in the view's tag, and routes
 * clicks on its children to a replaceable listener. A child-attach callback gives each newly
 * attached child the shared click handler, and the constructor wires the children already present.
 * On a click the handler maps the child to its adapter position and reports it, dropping clicks
 * without a position.
 */
package com.maven.noticias.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import br.com.lancamentos.R;

/** Item clicks for a RecyclerView: a click listener is set on every attached child. */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener listener;

    /**
     * One handler shared by all children; it resolves the position at click time, so recycled
     * views report their current item.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no listener set, clicks are ignored, yet children still consume them because a
            // click listener is installed.
            if (listener == null)
                return;
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
            int position = holder.getAdapterPosition();
            // NO_POSITION occurs while the adapter has changed and layout has not caught up; such
            // clicks are dropped rather than reported with a stale index.
            if (position != RecyclerView.NO_POSITION)
                listener.onItemClicked(recyclerView, position, v);
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Storing itself in the tag lets addTo return this instance later instead of registering a
        // second attach listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(clickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        // Children attached before construction got no attach callback, so they are wired here
        // directly.
        for (int i = 0; i < recyclerView.getChildCount(); i++)
            recyclerView.getChildAt(i).setOnClickListener(clickListener);
    }

    /** Returns the RecyclerView's ItemClickSupport, creating it on the first call. */
    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    /**
     * Returns this for chaining; passing null stops delivery without unhooking children.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }
}
