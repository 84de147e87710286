/*
 * Hosts a horizontal list of tags backed by TagAdapterNews in the newspaper layout, starting with
 * a home entry and refilled from the service's menu items. The context saved in onAttach is used
 * by onCreateView. onCreateView installs a home-only adapter, sets the horizontal layout manager,
 * wires the click handler and enqueues the menu request, whose reply rebuilds the adapter. The
 * adapter field is replaced on each rebuild, while selectedId carries the current choice into
 * every new adapter. Clicking either opens the item's page URL in WebViewActivity or informs the
 * host NewsActivity and marks the tag selected.
 */
package com.maven.noticias.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import br.com.lancamentos.R;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.noticias.NewsActivity;
import com.maven.noticias.WebViewActivity;
import com.maven.noticias.adapter.TagAdapterNews;
import com.maven.noticias.model.DrawerItem;
import com.maven.noticias.util.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class TagsFragmentNews extends Fragment {

    private RecyclerView recyclerView;
    private TagAdapterNews adapter;

    public TagAdapterNews getAdapter() {
        return this.adapter;
    }

    /**
     * Public. The click handler writes it and each rebuild reads it, so the chosen tag stays
     * marked when the adapter is replaced.
     */
    public int selectedId;

    private Context context;

    public static TagsFragmentNews newInstance() {
        Bundle args = new Bundle();
        TagsFragmentNews fragment = new TagsFragmentNews();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the context used later for resources, toasts, intents and the cast to
        // NewsActivity.
        if (context != null)
            this.context = context;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated without a parent, so the container's layout parameters are not applied to the
        // root.
        View view = inflater.inflate(R.layout.fragment_tags_newspaper, null);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_tags);

        // Puts the home entry on screen before the network reply exists.
        setItemsToAdapter(new ArrayList<DrawerItem>());

        this.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        // The listener reaches the adapter through the field when a click happens, so it works on
        // the latest adapter after any rebuild.
        ItemClickSupport.addTo(this.recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // A non-empty page URL opens WebViewActivity with that URL as the "url" extra, and
                // the selection stays as it was. Otherwise the host, which must be a NewsActivity
                // or the cast throws ClassCastException, gets a page count reset to 0 and the tag
                // id.
                if (adapter.getItem(position).getPageUrl() != null && !adapter.getItem(position).getPageUrl().equals("")) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", adapter.getItem(position).getPageUrl());
                    startActivity(intent);
                } else {
                    ((NewsActivity) context).setPagesLoaded(0);
                    ((NewsActivity) context).setSelectedById(adapter.getItem(position).getId());
                    ((NewsActivity) context).setTag(adapter.getItem(position).getId());
                    // Storing the id in both places keeps the selection through later rebuilds.
                    // notifyDataSetChanged rebinds the rows so the frames' selected state and text
                    // colours follow the new choice.
                    adapter.setItemSelectedId(adapter.getItem(position).getId());
                    selectedId = adapter.getItem(position).getId();
                    adapter.notifyDataSetChanged();
                }

            }
        });


        // The request runs in the background; a tag picked before it answers stays marked, because
        // the rebuild reads selectedId.
        MavenFlipApp.getService(0, this.context).menuItems(MavenFlipApp.API_KEY).enqueue(new Callback<List<DrawerItem>>() {
            @Override
            public void onResponse(Response<List<DrawerItem>> response, Retrofit retrofit) {
                // A reply with no body leaves the list as it is and shows the erro_materias
                // message.
                if (response.body() != null)
                    setItemsToAdapter(response.body());
                else
                    Toast.makeText(context, R.string.erro_materias, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed request leaves the list as it is and shows the erro_categorias message.
                Toast.makeText(context, R.string.erro_categorias, Toast.LENGTH_SHORT).show();
            }
        });


        return view;
    }

    public void setTagAsSelected(int position) {
        // Paddings come from dimension resources multiplied by display density and rounded up to
        // whole pixels.
        int normalPadding = (int) Math.ceil(context.getResources().getDimension(R.dimen.tag_padding) * context.getResources().getDisplayMetrics().density);
        int largePadding = (int) Math.ceil(context.getResources().getDimension(R.dimen.tag_padding_big) * context.getResources().getDisplayMetrics().density);


        // Each position's view comes from the layout manager. A position scrolled out of view has no
        // view, and the exception is printed and skipped for that index alone.
        for (int index = 0; index < this.adapter.getItemCount(); index++) {
            // The frame at the given position gets the large padding and every other visible frame
            // gets the normal padding, independently of the selected state the adapter binds.
            if (index == position) {
                try {
                    recyclerView.getLayoutManager().findViewByPosition(index).findViewById(R.id.tag_frame).setPadding(largePadding, largePadding, largePadding, largePadding);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {
                try {
                    recyclerView.getLayoutManager().findViewByPosition(index).findViewById(R.id.tag_frame).setPadding(normalPadding, normalPadding, normalPadding, normalPadding);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
    }

    /**
     * Installs a home-only adapter with the current selection before adding items. If items is
     * null, or adding them throws, home alone remains on screen. Otherwise setItemsToAdapter
     * replaces that adapter. onCreateView must have assigned recyclerView first.
     */
    public void refreshTagItems(List<DrawerItem> items) {
        List<DrawerItem> initialList = new ArrayList<DrawerItem>();
        initialList.add(new DrawerItem(NewsActivity.HOME, getString(R.string.home)));

        this.adapter = new TagAdapterNews(context, initialList);
        this.adapter.setItemSelectedId(this.selectedId);
        this.recyclerView.setAdapter(this.adapter);

        try {
            if (items != null)
                setItemsToAdapter(items);
            else
                Toast.makeText(context, R.string.sem_categorias, Toast.LENGTH_SHORT).show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always builds a fresh adapter with home first, keeping the selected tag (0, home, until one
     * is chosen), also when a tag was chosen while the menu request ran.
     */
    private void setItemsToAdapter(List<DrawerItem> items) {
        List<DrawerItem> initialList = new ArrayList<DrawerItem>();
        initialList.add(new DrawerItem(NewsActivity.HOME, this.context.getString(R.string.home)));

        // Depends on context and recyclerView, so it can run only after onAttach and once
        // onCreateView has assigned the list.
        this.adapter = new TagAdapterNews(this.context, initialList);
        this.adapter.addAll(items);
        this.adapter.setItemSelectedId(this.selectedId);
        this.recyclerView.setAdapter(this.adapter);
    }

}
