/*
 * Shows DrawerItem tags as rounded frames, each holding the item's name, coloured from the item's
 * own colour strings and padded larger when its id equals the selected id. The adapter keeps its
 * own copy of the items, and addAll filters and appends more before asking the list to rebind. The
 * selection is only an id. setItemSelectedId stores it, and the caller must then call
 * notifyDataSetChanged so onBindViewHolder reapplies the paddings. Lookups by position or by id
 * read the same internal list that binding uses.
 */
package com.maven.noticias.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import br.com.lancamentos.R;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.noticias.model.DrawerItem;
import com.maven.noticias.util.ScalableTextView;

import java.util.ArrayList;
import java.util.List;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagsHolder> {
    private final LayoutInflater inflater;
    private final List<DrawerItem> drawerItems;
    private final int normalPadding;
    private final int largePadding;

    /**
     * Compared against each item's id during binding; it stays 0 until a caller sets it.
     */
    private int itemSelectedId;
    private final Context context;


    public int getItemSelectedId() {
        return itemSelectedId;
    }

    public void setItemSelectedId(int itemSelectedId) {
        this.itemSelectedId = itemSelectedId;
    }

    /**
     * A negative position, such as RecyclerView's NO_POSITION of -1, falls back to the first item.
     * A position at or past the end throws IndexOutOfBoundsException.
     */
    public DrawerItem getItem(int position) {
        if (position >= 0)
            return this.drawerItems.get(position);
        else
            return this.drawerItems.get(0);
    }


    /**
     * Scans the list from the start and returns the first item with a matching id, or null when
     * none matches or the list is empty.
     */
    public DrawerItem getItemById(int id) {
        DrawerItem item;
        for (int index = 0; index < this.drawerItems.size(); index++) {
            item = this.drawerItems.get(index);
            if (item.getId() == id)
                return item;
        }
        return null;
    }


    public TagAdapter(Context context, List<DrawerItem> drawerItems) {
        this.context = context;

        this.inflater = LayoutInflater.from(context);
        // Copies the given items into a private list, so later changes to the caller's list do not
        // reach the adapter.
        this.drawerItems = new ArrayList<DrawerItem>();

        this.drawerItems.addAll(drawerItems);

        // Converts 12 and 20 density-independent units to pixels, rounding up. At density 2.625
        // that is 31.5 → 32 and 52.5 → 53 pixels.
        this.normalPadding = (int) Math.ceil(12 * context.getResources().getDisplayMetrics().density);
        this.largePadding = (int) Math.ceil(20 * context.getResources().getDisplayMetrics().density);

    }

    public void addAll(List<DrawerItem> items) {
        DrawerItem item;
        for (int index = 0; index < items.size(); index++) {
            item = items.get(index);
            // Appends only items whose type is not "A" and whose environment is "T", "M" or "A". A
            // null type or environment throws NullPointerException and stops the loop, leaving
            // earlier matches already added and no rebind requested.
            if (!item.getType().equals("A") && (item.getEnvironment().equals("T") || item.getEnvironment().equals("M") || item.getEnvironment().equals("A")))
                this.drawerItems.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public TagsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.it_tags_rounded, parent, false);
        return new TagsHolder(view);
    }

    @Override
    public void onBindViewHolder(TagsHolder holder, int position) {
        DrawerItem item = this.drawerItems.get(position);
        holder.tagName.setText(item.getName());


        // The background string is parsed first and then the text colour string. If either parse
        // throws, both fall back to the neutral resource colours, which overwrites a background
        // that had already been set. An item with no background string gets the neutral colours
        // directly.
        if (item.getBgcolor() != null && !item.getBgcolor().equals("")) {
            try {
                holder.bg.setBackgroundColor(Color.parseColor(item.getBgcolor()));
                holder.tagName.setTextColor(Color.parseColor(item.getColor()));
            } catch (Exception e) {
                e.printStackTrace();
                holder.bg.setBackgroundColor(ContextCompat.getColor(context, R.color.tag_color_neutral));
                holder.tagName.setTextColor(ContextCompat.getColor(context, R.color.tag_text));
            }
        } else {
            holder.bg.setBackgroundColor(ContextCompat.getColor(context, R.color.tag_color_neutral));
            holder.tagName.setTextColor(ContextCompat.getColor(context, R.color.tag_text));
        }


        // The selected tag gets the large padding on all four sides and every other tag gets the
        // normal one, so rebinding after a selection change resizes the frames.
        if (this.drawerItems.get(position).getId() == this.itemSelectedId)
            holder.bg.setPadding(this.largePadding, this.largePadding, this.largePadding, this.largePadding);
        else
            holder.bg.setPadding(this.normalPadding, this.normalPadding, this.normalPadding, this.normalPadding);

    }

    @Override
    public int getItemCount() {
        return this.drawerItems.size();
    }


    public class TagsHolder extends RecyclerView.ViewHolder {
        ScalableTextView tagName;
        FrameLayout bg;

        public TagsHolder(View itemView) {
            super(itemView);
            this.tagName = (ScalableTextView) itemView.findViewById(R.id.tag_name);
            this.bg = (FrameLayout) itemView.findViewById(R.id.tag_frame);
            // Each holder's text view is passed to MavenFlipApp.addTV once, when the holder is
            // created, and not again on each bind.
            MavenFlipApp.addTV(tagName);

        }

    }


}
