package com.maven.noticias;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lancamentos.R;

import com.maven.mavenflip.LoginDialogSplash;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.model.User;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.SessionManager;
import com.maven.noticias.adapter.PredictionAdapter;
import com.maven.noticias.adapter.TagAdapter;
import com.maven.noticias.fragment.NewsFragment;
import com.maven.noticias.fragment.TagsFragment;
import com.maven.noticias.fragment.TagsFragmentNews;
import com.maven.noticias.model.Content;
import com.maven.noticias.model.DrawerItem;
import com.maven.noticias.model.Prediction;
import com.maven.noticias.util.ItemClickSupport;
import com.maven.noticias.util.ProgressLoader;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * News screen: toolbar with the search box, tag bar, "new articles" notice and the news grid, plus a
 * drawer with the user bar and the menu items (home first, favourites last).
 */
public class NewsActivity extends MavenFlipBaseActivity implements SearchView.OnQueryTextListener {

    public static final int HOME = 0;
    public static final int FAVORITES = -2;
    private static final String TAG_TAGS = "tags", TAG_NEWS = "news";

    /** The submitted search text; "" when no search is active. */
    private static String query = "";

    public SessionManager session;

    private NewsFragment newsFragment;
    private android.support.v4.app.Fragment tagsFragment;
    private TagAdapter drawerAdapter;
    private List<DrawerItem> menuItems = new ArrayList<>();
    private int selectedId = HOME;
    private boolean initialized;
    private boolean backArrow;
    /** Text whose suggestions are awaited; null once a search is submitted. */
    private String pendingSuggestions;

    private DrawerLayout drawer;
    private Toolbar toolbar;
    private SearchView searchView;
    private RecyclerView suggestions, drawerList;
    private TextView newArticles, userBar, userAction;
    private ProgressLoader loader;

    public static String getQuery() {
        return query;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        session = new SessionManager(getApplicationContext());
        loader = new ProgressLoader(this);
        final MavenFlipApp app = (MavenFlipApp) getApplication();

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backArrow)
                    onBackPressed();
                else
                    drawer.openDrawer(GravityCompat.START);
            }
        });
        setToolbar(R.drawable.ic_drawer, false, false);

        newArticles = (TextView) findViewById(R.id.new_articles);
        newArticles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newArticles.setVisibility(View.GONE);
                newsFragment.addRecentNews();
            }
        });

        // Drawer: user bar and menu items (stored ones until the service answers).
        userBar = (TextView) findViewById(R.id.user_bar);
        userAction = (TextView) findViewById(R.id.user_action);
        userAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isLoggedIn()) {
                    session.logoutUser(NewsActivity.this);
                    setUserBar();
                } else {
                    drawer.closeDrawers();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(LoginDialogSplash.newInstance(true), String.valueOf(R.layout.fragment_login_splash));
                    ft.commit();
                }
            }
        });
        setUserBar();

        drawerList = (RecyclerView) findViewById(R.id.recycler_drawer);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        menuItems = app.getDatasourceWrite().getAllDrawerItems();
        fillDrawer();
        ItemClickSupport.addTo(drawerList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                onDrawerItemClicked(drawerAdapter.getItem(position));
            }
        });

        // Search box and its suggestions.
        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                clearSearch();
                return false;
            }
        });
        suggestions = (RecyclerView) findViewById(R.id.recycler_suggestions);
        suggestions.setLayoutManager(new LinearLayoutManager(this));
        ItemClickSupport.addTo(suggestions).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                Prediction p = ((PredictionAdapter) recyclerView.getAdapter()).getPredictions().get(position);
                searchView.setQuery(p.getTitle(), true);
            }
        });

        // Fragments (the retained NewsFragment survives a recreation).
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        tagsFragment = fm.findFragmentByTag(TAG_TAGS);
        newsFragment = (NewsFragment) fm.findFragmentByTag(TAG_NEWS);
        if (newsFragment == null || tagsFragment == null) {
            tagsFragment = app.isNewspaper() ? TagsFragmentNews.newInstance() : TagsFragment.newInstance();
            newsFragment = NewsFragment.newInstance();
            fm.beginTransaction().replace(R.id.tags_container, tagsFragment, TAG_TAGS)
                    .replace(R.id.news_container, newsFragment, TAG_NEWS).commit();
        }

        MavenFlipApp.getService(0, this).menuItems(MavenFlipApp.API_KEY).enqueue(new Callback<List<DrawerItem>>() {
            @Override
            public void onResponse(Response<List<DrawerItem>> response, Retrofit retrofit) {
                if (response.body() == null)
                    return;
                menuItems = response.body();
                app.getDatasourceWrite().saveDrawerItems(menuItems);
                fillDrawer();
                initialized = true;
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private void fillDrawer() {
        List<DrawerItem> list = new ArrayList<>();
        list.add(new DrawerItem(HOME, getString(R.string.home)));
        list.addAll(menuItems);
        list.add(new DrawerItem(FAVORITES, getString(R.string.favoritos)));
        drawerAdapter = new TagAdapter(this, list);
        drawerAdapter.setItemSelectedId(selectedId);
        drawerList.setAdapter(drawerAdapter);
    }

    private void onDrawerItemClicked(DrawerItem item) {
        drawer.closeDrawers();
        if (item.getId() != FAVORITES && item.getPageUrl() != null && !item.getPageUrl().equals("")) {
            startActivity(new Intent(this, WebViewActivity.class).putExtra("url", item.getPageUrl()));
            return;
        }
        setPagesLoaded(0);
        setSelectedById(item.getId());
        setTag(item.getId());
    }

    public int getSelectedId() {
        return selectedId;
    }

    /** Selects the item with that id in the drawer and in the tag bar. */
    public void setSelectedById(int id) {
        selectedId = id;
        drawerAdapter.setItemSelectedId(id);
        drawerAdapter.notifyDataSetChanged();
        if (tagsFragment instanceof TagsFragment && ((TagsFragment) tagsFragment).getAdapter() != null) {
            ((TagsFragment) tagsFragment).selectedId = id;
            ((TagsFragment) tagsFragment).getAdapter().setItemSelectedId(id);
            ((TagsFragment) tagsFragment).getAdapter().notifyDataSetChanged();
        } else if (tagsFragment instanceof TagsFragmentNews && ((TagsFragmentNews) tagsFragment).getAdapter() != null) {
            ((TagsFragmentNews) tagsFragment).selectedId = id;
            ((TagsFragmentNews) tagsFragment).getAdapter().setItemSelectedId(id);
            ((TagsFragmentNews) tagsFragment).getAdapter().notifyDataSetChanged();
        }
    }

    /** The selected menu item of the service; null for home, favourites or an unknown id. */
    public DrawerItem getSelectedItem() {
        for (DrawerItem item : menuItems)
            if (item.getId() == selectedId)
                return item;
        return null;
    }

    public boolean isFavSelected() {
        return selectedId == FAVORITES;
    }

    /** True once the menu items arrived from the service. */
    public boolean isInitialized() {
        return initialized;
    }

    /** Navigation icon (opens the drawer, or goes back when backArrow) and whether the title shows. */
    public void setToolbar(int iconRes, boolean backArrow, boolean showTitle) {
        this.backArrow = backArrow;
        toolbar.setNavigationIcon(backArrow ? R.drawable.abc_ic_ab_back_material : iconRes);
        toolbar.setTitle(showTitle ? getTitle() : null);
    }

    /**
     * The tag bar's adapter; null for the newspaper tag bar and while favourites (not a tag) are
     * selected, so NewsFragment falls back to the activity's selection.
     */
    public TagAdapter getTagAdapter() {
        TagsFragment f = getTagFragment();
        return f != null && !isFavSelected() ? f.getAdapter() : null;
    }

    public TagsFragment getTagFragment() {
        return tagsFragment instanceof TagsFragment ? (TagsFragment) tagsFragment : null;
    }

    /** The drawer's adapter. */
    public TagAdapter getAdapter() {
        return drawerAdapter;
    }

    /** Gives the stored menu items to the tag bar (kept as it is while none are stored). */
    public void refreshTagItems() {
        if (tagsFragment == null || tagsFragment.getView() == null)
            return;
        List<DrawerItem> items = ((MavenFlipApp) getApplication()).getDatasourceWrite().getAllDrawerItems();
        if (items.isEmpty())
            return;
        if (tagsFragment instanceof TagsFragment)
            ((TagsFragment) tagsFragment).refreshTagItems(items);
        else
            ((TagsFragmentNews) tagsFragment).refreshTagItems(items);
    }

    public void setPagesLoaded(int pagesLoaded) {
        newsFragment.setPagesLoaded(pagesLoaded);
    }

    /** Loads the news of a tag (0 = home, -2 = favourites); an active search ends. */
    public void setTag(int id) {
        if (!query.isEmpty()) {
            query = "";
            searchView.setQuery("", false);
        }
        if (id == HOME)
            newsFragment.setHome();
        else
            newsFragment.setTag(id);
    }

    public void showNewsNotification(final long count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                newArticles.setText(getResources().getQuantityString(R.plurals.novas_noticias, (int) count, (int) count));
                newArticles.setVisibility(View.VISIBLE);
            }
        });
    }

    /** Shows the logged-in user's name (or "Visitante") and the Sair / Entrar action. */
    public void setUserBar() {
        if (userBar == null)
            return;
        User user = session.getUserDetails();
        boolean logged = session.isLoggedIn();
        userBar.setText(logged && user.getName() != null && !user.getName().isEmpty() ? user.getName() : getString(R.string.visitante));
        userAction.setText(logged ? R.string.sair : R.string.login);
    }

    @Override
    public boolean onQueryTextChange(String text) {
        final String q = text.trim();
        if (q.length() < 3) {
            pendingSuggestions = null;
            suggestions.setVisibility(View.GONE);
            if (text.isEmpty())
                clearSearch();
            return true;
        }
        pendingSuggestions = q;
        MavenFlipApp.getService(0, this).suggestions(MavenFlipApp.API_KEY, q).enqueue(new Callback<List<Prediction>>() {
            @Override
            public void onResponse(Response<List<Prediction>> response, Retrofit retrofit) {
                if (!q.equals(pendingSuggestions))
                    return;
                List<Prediction> list = response.body();
                boolean any = list != null && !list.isEmpty();
                if (any)
                    suggestions.setAdapter(new PredictionAdapter(NewsActivity.this, list));
                suggestions.setVisibility(any ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Throwable t) {
                suggestions.setVisibility(View.GONE);
            }
        });
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        final String q = text.trim();
        if (q.isEmpty())
            return true;
        query = q;
        pendingSuggestions = null;
        suggestions.setVisibility(View.GONE);
        searchView.clearFocus();
        newsFragment.setPagesLoaded(0);
        loader.blockScreen();
        search(q, 1);
        return true;
    }

    /** Asks for a page of the search results, shown by NewsFragment (whose grid asks for the later pages). */
    public void search(final String q, int page) {
        MavenFlipApp.getService(0, this).search(MavenFlipApp.API_KEY, q, page).enqueue(new Callback<Content>() {
            @Override
            public void onResponse(Response<Content> response, Retrofit retrofit) {
                if (!q.equals(query)) {
                    loader.unblockScreen();
                    return;
                }
                newsFragment.showSearchResults(response);
            }

            @Override
            public void onFailure(Throwable t) {
                newsFragment.onFailure(t);
                Toast.makeText(NewsActivity.this, R.string.erro_busca, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Ends the active search and reloads the normal grid. */
    private void clearSearch() {
        pendingSuggestions = null;
        suggestions.setVisibility(View.GONE);
        if (query.isEmpty())
            return;
        query = "";
        if (newsFragment.hasSearchResults()) {
            newsFragment.removeSearchResults();
            // its rows have the search layout and cannot be bound as grid rows
            ((RecyclerView) findViewById(R.id.recycler_news)).setAdapter(null);
        }
        newsFragment.onRefresh();
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawers();
        else if (!query.isEmpty() || suggestions.getVisibility() == View.VISIBLE)
            searchView.setQuery("", false);
        else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment login = getFragmentManager().findFragmentByTag(String.valueOf(R.layout.fragment_login_splash));
        if (login != null)
            login.onActivityResult(requestCode, resultCode, data);
    }
}
