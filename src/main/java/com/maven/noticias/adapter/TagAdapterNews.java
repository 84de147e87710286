/*
 * Binds DrawerItem tags into newspaper-style item views, showing each name and marking the one
 * whose id equals the stored selected id. It keeps a private copy of its items, appends filtered
 * items through addAll, and looks items up by position or id. Selection is shown through the
 * frame's selected state and a text colour switch instead of through padding. Callers change the
 * selection with setItemSelectedId and must then call notifyDataSetChanged for bound views to
 * update.
 */
package com.maven.noticias.adapter;

import android.content.Context;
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

public class TagAdapterNews extends RecyclerView.Adapter<TagAdapterNews.TagsHolder> {
    private final LayoutInflater inflater;
    private final List<DrawerItem> drawerItems;
    private final int normalPadding;
    private final int largePadding;

    private int itemSelectedId;
    private final Context context;


    public int getItemSelectedId() {
        return itemSelectedId;
    }

    public void setItemSelectedId(int itemSelectedId) {
        this.itemSelectedId = itemSelectedId;
    }

    /**
     * Negative positions return the first item. Positions at or beyond the item count throw
     * IndexOutOfBoundsException.
     */
    public DrawerItem getItem(int position) {
        if (position >= 0)
            return this.drawerItems.get(position);
        else
            return this.drawerItems.get(0);
    }


    /**
     * Returns the first item carrying the id, or null if no item has it.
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


    public TagAdapterNews(Context context, List<DrawerItem> drawerItems) {
        this.context = context;

        this.inflater = LayoutInflater.from(context);
        // The adapter owns this copy and reads the caller's list only once, here.
        this.drawerItems = new ArrayList<DrawerItem>();

        this.drawerItems.addAll(drawerItems);

        // Pixel sizes are 12 and 20 dp rounded up, for example 18 and 30 pixels at density 1.5.
        this.normalPadding = (int) Math.ceil(12 * context.getResources().getDisplayMetrics().density);
        this.largePadding = (int) Math.ceil(20 * context.getResources().getDisplayMetrics().density);

    }

    public void addAll(List<DrawerItem> items) {
        DrawerItem item;
        for (int index = 0; index < items.size(); index++) {
            item = items.get(index);
            // Keeps items whose type is not "A" and whose environment is one of "T", "M" or "A". A
            // null field throws and leaves the earlier matches in the list.
            if (!item.getType().equals("A") && (item.getEnvironment().equals("T") || item.getEnvironment().equals("M") || item.getEnvironment().equals("A")))
                this.drawerItems.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public TagsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.it_tags_newspaper, parent, false);
        return new TagsHolder(view);
    }

    @Override
    public void onBindViewHolder(TagsHolder holder, int position) {
        DrawerItem item = this.drawerItems.get(position);
        holder.tagName.setText(item.getName());

        if (item.getBgcolor() != null && !item.getBgcolor().equals("")) {
        } else {
        }


        // Selection matches by id, so every item sharing the selected id is marked. setSelected
        // flips the frame's selected state, and the text takes one of two resource colours
        // depending on that state.
        if (this.drawerItems.get(position).getId() == this.itemSelectedId) {
            holder.bg.setSelected(true);
            holder.tagName.setTextColor(context.getResources().getColor(R.color.tw__composer_black));

        } else {
            holder.bg.setSelected(false);
            holder.tagName.setTextColor(context.getResources().getColor(R.color.black_shadow));

        }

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
            // Hands each new holder's text view to MavenFlipApp.addTV once, at creation.
            MavenFlipApp.addTV(tagName);

        }

    }


}
