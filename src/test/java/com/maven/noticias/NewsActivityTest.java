/*
 * Robolectric tests for the news screen, run against TestBackend, whose mock web server records
 * each request and serves canned menu, article, search and suggestion JSON. Each test first sets
 * routes and stored data. It then builds NewsActivity through start, which waits for the grid to
 * hold a given number of rows. Clicks on rows, tags and drawer entries are checked through started
 * activities, dialogs, toasts and the recorded request paths. Tests call backend.on again mid-test
 * to change what a path answers. tearDown relies on start having set ctl, which every test does.
 */
package com.maven.noticias;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.PosSplashActivity;
import com.maven.mavenflip.TestBackend;
import com.maven.mavenflip.model.User;
import com.maven.noticias.adapter.NewsAdapter;
import com.maven.noticias.fragment.NewsFragment;
import com.maven.noticias.model.DrawerItem;
import com.maven.noticias.model.Labels;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import br.com.lancamentos.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {
    /**
     * Article URLs in news() are this prefix plus the id, so opened() is compared with URL + id.
     */
    static final String URL = "http://127.0.0.1:8089/pages/noticia/";
    /**
     * Five tags, of which Economia (id 2) is the one whose filter requests the tests check, and
     * Sobre is the tag with a page URL.
     */
    static final String MENU = "[" + tag(2, "Economia", "C", "T", "#1565C0", "") + "," + tag(3, "Política", "C", "M", "zz", "")
            + "," + tag(20, "Sobre", "P", "A", "", "http://127.0.0.1:8089/pages/sobre") + "," + tag(21, "Publicidade", "A", "T", "", "")
            + "," + tag(22, "Portal", "C", "W", "", "") + "]";
    private TestBackend backend;
    private MavenFlipApp app;
    private ActivityController<NewsActivity> ctl;
    private NewsActivity act;
    private RecyclerView grid;

    /**
     * Values go into the JSON unescaped, so they must not hold quotes or backslashes.
     */
    static String tag(int id, String name, String type, String env, String bg, String page) {
        return String.format("{\"id\":%d,\"name\":\"%s\",\"type\":\"%s\",\"environment\":\"%s\",\"bgcolor\":\"%s\","
                + "\"color\":\"#FFFFFF\",\"pageUrl\":\"%s\"}", id, name, type, env, bg, page);
    }

    /** A news item; id 8 has an empty colour and id 3 no thumb (both allowed). */
    static String news(int id, double importance, boolean paywall) {
        // The timestamp is 1000 × id, so a higher id is newer. The video link has a v parameter,
        // which the paywall test swaps for an embed form.
        return "{\"id\":" + id + ",\"title\":\"Noticia " + id + "\",\"hook\":\"Gancho da noticia\",\"url\":\"" + URL + id
                + "\",\"category\":\"Economia\",\"categoryId\":2,\"color\":\"" + (id == 8 ? "" : "#1565C0") + "\",\"importance\":"
                + importance + ",\"timestamp\":" + (1000 * id) + ",\"permiteCompartilhar\":\"S\",\"bloqueioPaywall\":" + paywall
                + ",\"videoCapa\":\"https://www.youtube.com/watch?v=abc&t=1\""
                + (id == 3 ? "" : ",\"thumb\":{\"pathMedia\":\"img/n.png\",\"copyright\":\"Foto\"}") + "}";
    }

    /**
     * totalElements counts only this page's items. first and last follow from number, so page(1,
     * 2, …) is first but not last, and scrolling to the end asks for page 2.
     */
    static String page(int number, int pages, String... items) {
        return "{\"content\":[" + String.join(",", items) + "],\"totalElements\":" + items.length + ",\"totalPages\":" + pages
                + ",\"first\":" + (number == 1) + ",\"last\":" + (number == pages) + ",\"number\":" + number + "}";
    }

    @Before
    public void setUp() throws Exception {
        // By default, tag requests get page 1 of 2 with news 9 (importance 8), 8 (paywalled) and
        // 3.
        backend = new TestBackend().on("/api/menu", MENU)
                .on("/api/articles/tag", page(1, 2, news(9, 8, false), news(8, 1, true), news(3, 1, false)));
        app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        // The test that deletes every label expects rows to open nothing, so the other tests need
        // this label stored.
        app.getDatasourceWrite().saveLabel(new Labels("tipobloqueio", "E"));
    }

    @After
    public void tearDown() throws Exception {
        ctl.pause().stop().destroy(); // stops the polling scheduler
        backend.shutdown();
    }

    private void start(Intent intent, int items) throws Exception {
        // The adapter fills asynchronously, so the wait polls until it exists and holds exactly
        // the given number of rows.
        ctl = Robolectric.buildActivity(NewsActivity.class, intent).setup();
        act = ctl.get();
        grid = act.findViewById(R.id.recycler_news);
        TestBackend.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == items);
    }

    static View item(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // scroll and the looper idle must come first.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private NewsAdapter adapter() {
        return (NewsAdapter) grid.getAdapter();
    }

    /** The path of the last request to that address, once the requests are answered. */
    private String last(String path) throws Exception {
        String found = null;
        RecordedRequest r;
        // Every recorded request is taken, waiting up to 100 ms each, so a later call sees only
        // newer ones. The match needs '?' right after the path, so /api/articles does not match
        // /api/articles/tag?…. Null means no matching request came.
        while ((r = backend.server.takeRequest(100, TimeUnit.MILLISECONDS)) != null)
            found = r.getPath().startsWith(path + "?") ? r.getPath() : found;
        return found;
    }

    private String opened() {
        // getNextStartedActivity removes the intent it returns, and this fails if no activity was
        // started.
        return shadowOf(act).getNextStartedActivity().getStringExtra("url");
    }

    private String dialog() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newsGridPagesOpensAndMergesNewArticles() throws Exception {
        // This stored article is not among the grid's rows, since the wait below still expects
        // exactly the three items the backend serves.
        app.getDatasourceWrite().createNews(new Gson().fromJson(news(1, 1, false), com.maven.noticias.model.News.class));
        Robolectric.buildActivity(PosSplashActivity.class).setup();
        start(shadowOf(app).getNextStartedActivity(), 3);
        // Page 2 of 2 adds two items, so scrolling to the bottom must fetch it for tag 0, giving 3
        // + 2 = 5.
        backend.on("/api/articles/tag", page(2, 2, news(5, 1, false), news(4, 1, false)));
        grid.scrollBy(0, 10000);
        TestBackend.waitFor(() -> adapter().getItemCount() == 5);
        assertTrue(last("/api/articles/tag").endsWith("page=2&tag=0"));

        // Row 0 is news 9.
        item(grid, 0).performClick();
        assertEquals(URL + 9, opened());

        backend.on("/api/articles/new", page(1, 1, news(10, 1, false), news(9, 8, false)));
        // runnable is a static field of NewsFragment, reached by reflection.
        Field poll = NewsFragment.class.getDeclaredField("runnable");
        poll.setAccessible(true);
        ((Runnable) poll.get(null)).run(); // one poll of the scheduler, without its 3 s delay
        TextView notice = act.findViewById(R.id.new_articles);
        TestBackend.waitFor(() -> notice.getVisibility() == View.VISIBLE);
        notice.performClick();
        // The new-articles answer holds 10 and 9. Only 10 is added, because 9 is already listed,
        // so 5 becomes 6 with 10 on top.
        assertEquals(6, adapter().getItemCount());
        assertEquals(10, adapter().getArrNews().get(0).getId());
    }

    @Test
    public void paywalledItemsNeedALoggedInSubscriber() throws Exception {
        // Same items as setUp, but news 9's video link is in embed form, without a v parameter.
        backend.on("/api/articles/tag", page(1, 2, news(9, 8, false).replace("watch?v=abc&t=1", "embed/abc"), news(8, 1, true), news(3, 1, false)));
        start(null, 3);
        item(grid, 0).findViewById(R.id.play_button).performClick(); // a link with no video id plays nothing
        assertNull(shadowOf(act).getNextStartedActivity());
        item(grid, 0).performClick();
        assertEquals(URL + 9, opened());
        // Row 1 is paywalled news 8. Without a session it shows the login message, a LEITOR
        // session gives the subscribe message, and only an ASSINANTE session opens it.
        item(grid, 1).performClick();
        assertEquals(act.getString(R.string.must_login), dialog());
        User user = new User();
        user.setType("LEITOR");
        // The same User is changed and the session created again to switch its type.
        act.session.createLoginSession(user);
        item(grid, 1).performClick();
        assertEquals(act.getString(R.string.must_subscribe), dialog());
        user.setType("ASSINANTE");
        act.session.createLoginSession(user);
        item(grid, 1).performClick();
        assertEquals(URL + 8, opened());
    }

    @Test
    public void withoutTheBlockingLabelItemsOpenNothing() throws Exception {
        // Opens the app database directly and deletes every label, including the one setUp saved.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mavenflip.db").getPath(), null, 0)) {
            db.delete("labels", null, null);
        }
        start(null, 3);
        item(grid, 0).performClick();
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void rotationRecountsTheGridColumns() throws Exception {
        start(null, 3);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The activity may be recreated on a configuration change, so it and its grid are looked
        // up again.
        RuntimeEnvironment.setQualifiers("+land");
        ctl.configurationChange();
        act = ctl.get();
        assertEquals(3, ((GridLayoutManager) ((RecyclerView) act.findViewById(R.id.recycler_news)).getLayoutManager()).getSpanCount());
    }

    @Test
    public void tagBarFiltersSelectsRefreshesAndOpensPages() throws Exception {
        // A single page, so the end-of-list scroll below must not ask for page 2.
        backend.on("/api/articles/tag", page(1, 1, news(9, 8, false), news(8, 1, true), news(3, 1, false)));
        start(null, 3);
        RecyclerView tags = act.findViewById(R.id.recycler_tags);
        // Four entries for five menu tags: home first, Economia at 1 and Sobre at 3, as the clicks
        // below show.
        TestBackend.waitFor(() -> tags.getAdapter().getItemCount() == 4);
        assertEquals(act.getString(R.string.home), ((TextView) item(tags, 0).findViewById(R.id.tag_name)).getText().toString());
        item(tags, 1).performClick();
        TestBackend.waitFor(() -> adapter().getItemCount() == 3);
        assertTrue(last("/api/articles/tag").endsWith("tag=2"));
        assertTrue(item(tags, 1).findViewById(R.id.tag_frame).getPaddingTop() > item(tags, 0).findViewById(R.id.tag_frame).getPaddingTop());

        grid.scrollBy(0, 10000); // a single page: no next page asked
        // The previous last call took the earlier requests, so null means the scroll asked for
        // nothing.
        assertNull(last("/api/articles/tag"));
        NewsAdapter shown = adapter();
        ((NewsFragment) act.getSupportFragmentManager().findFragmentByTag("news")).onRefresh(); // pull to refresh
        // A refresh swaps in a new adapter, so waiting for a different instance shows it finished.
        // It starts again at page 1 of tag 2.
        TestBackend.waitFor(() -> adapter() != shown);
        assertTrue(last("/api/articles/tag").endsWith("page=1&tag=2"));

        item(tags, 3).performClick();
        assertEquals("http://127.0.0.1:8089/pages/sobre", opened());
    }

    @Test
    public void newspaperLayoutWithStoredTagsWhenTheMenuFails() throws Exception {
        // A stored layout, stored tags and a menu answer that is not JSON: the screen shows the
        // error toast and takes the tags from the store.
        app.getDatasourceWrite().setConfig("layout", "jornal");
        app.getDatasourceWrite().saveDrawerItems(Arrays.asList(new Gson().fromJson(MENU, DrawerItem[].class)));
        backend.on("/api/menu", "<html>");
        start(null, 3);
        assertEquals(act.getString(R.string.erro_categorias), ShadowToast.getTextOfLatestToast());
        // Rows in this layout have no spacing view.
        assertNull(item(grid, 0).findViewById(R.id.spacing));
        RecyclerView tags = act.findViewById(R.id.recycler_tags);
        assertEquals(4, tags.getAdapter().getItemCount());
        item(tags, 2).performClick();
        assertTrue(item(tags, 2).findViewById(R.id.tag_frame).isSelected());
        assertFalse(item(tags, 0).findViewById(R.id.tag_frame).isSelected());
    }

    @Test
    public void offlineListAndFavouritesComeFromTheStore() throws Exception {
        // News 1 in Economia and 2 in Esportes are stored locally. With no active network and an
        // empty tag answer, the grid shows only these two.
        for (int id : new int[]{1, 2})
            app.getDatasourceWrite().createNews(new Gson().fromJson(news(id, 1, false).replace("Economia", id == 1 ? "Economia" : "Esportes"),
                    com.maven.noticias.model.News.class));
        app.getDatasourceWrite().saveDrawerItems(Arrays.asList(new Gson().fromJson(MENU, DrawerItem[].class)));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        backend.on("/api/articles/tag", "");
        start(null, 2);
        // Row 1 is news 1, made a favourite. Row 0 is news 2, which opening marks as read.
        item(grid, 1).findViewById(R.id.favorite_button).performClick();
        item(grid, 0).performClick();
        assertEquals(URL + 2, opened());
        assertTrue(app.getDatasourceWrite().isNewsRead(2));

        RecyclerView drawer = act.findViewById(R.id.recycler_drawer);
        // Choosing a drawer category and refreshing filters the stored items to that category.
        item(drawer, 1).performClick(); // Economia
        ((NewsFragment) act.getSupportFragmentManager().findFragmentByTag("news")).onRefresh();
        assertEquals(1, adapter().getItemCount());
        assertEquals("Economia", adapter().getArrNews().get(0).getCategory());
        // The last drawer entry lists only favourites, here news 1.
        item(drawer, drawer.getAdapter().getItemCount() - 1).performClick(); // Favoritos
        assertEquals(1, adapter().getItemCount());
        assertEquals(1, adapter().getArrNews().get(0).getId());
    }

    @Test
    public void searchSuggestsShowsHighlightedResultsAndClears() throws Exception {
        start(null, 3);
        SearchView search = act.findViewById(R.id.search_view);
        RecyclerView suggestions = act.findViewById(R.id.recycler_suggestions);
        backend.on("/api/suggestions", "[" + String.join(",", java.util.Collections.nCopies(8, "{\"title\":\"Noticia\"}")) + "]");
        // Two letters ask for nothing. Seven fetch suggestions, and of the eight titles sent only
        // five are listed.
        search.setQuery("No", false); // too short: nothing asked
        assertNull(last("/api/suggestions"));
        search.setQuery("Noticia", false);
        TestBackend.waitFor(() -> suggestions.getVisibility() == View.VISIBLE);
        assertEquals(5, suggestions.getAdapter().getItemCount());

        backend.on("/api/search", page(1, 1, news(7, 1, false)));
        search.setQuery("noticia", true);
        TestBackend.waitFor(() -> adapter().hasSearchResults());
        View row = item(grid, 0);
        // The title and detail text must each hold exactly one background-colour span.
        for (int id : new int[]{R.id.title_news, R.id.detail_news}) {
            CharSequence text = ((TextView) row.findViewById(id)).getText();
            assertEquals(1, ((Spanned) text).getSpans(0, text.length(), BackgroundColorSpan.class).length);
        }
        row.performClick();
        Intent article = shadowOf(act).getNextStartedActivity();
        // Runs the article intent in a WebViewActivity, which must load the article URL with the
        // query added as keywords.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, article).setup().get();
        assertEquals(URL + "7?keywords=noticia", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

        // Clearing the query restores the three tag items and resets the static query to empty.
        search.setQuery("", false);
        TestBackend.waitFor(() -> adapter() != null && !adapter().hasSearchResults() && adapter().getItemCount() == 3);
        assertEquals("", NewsActivity.getQuery());
    }

    @Test
    public void searchPagesOnScrollAndShowsItsOwnNoResults() throws Exception {
        start(null, 3);
        RecyclerView drawer = act.findViewById(R.id.recycler_drawer);
        // Favourites with none stored come first, then the home entry, which loads /api/articles.
        item(drawer, drawer.getAdapter().getItemCount() - 1).performClick(); // Favoritos, none stored
        backend.on("/api/articles", page(1, 2, news(9, 8, false), news(8, 1, true), news(3, 1, false)));
        item(drawer, 0).performClick(); // Início
        TestBackend.waitFor(() -> adapter().getItemCount() == 3);
        // scheduler is a static field of NewsFragment; non-null means polling runs again.
        Field poller = NewsFragment.class.getDeclaredField("scheduler");
        poller.setAccessible(true);
        assertNotNull(poller.get(null)); // polling, stopped in Favoritos, runs again
        SearchView search = act.findViewById(R.id.search_view);
        String[] results = new String[10];
        for (int i = 0; i < results.length; i++)
            results[i] = news(10 + i, 1, false);
        // Ten results on page 1 of 2. The last call after the wait takes that first request, so
        // the later check sees only page 2.
        backend.on("/api/search", page(1, 2, results));
        search.setQuery("noticia", true);
        TestBackend.waitFor(() -> adapter().hasSearchResults());
        last("/api/search");
        backend.on("/api/search", page(2, 2, news(2, 1, false)));
        grid.scrollBy(0, 10000);
        // 10 + 1 = 11 once page 2 is fetched.
        TestBackend.waitFor(() -> adapter().getItemCount() == 11);
        assertTrue(last("/api/search").endsWith("page=2"));
        grid.scrollBy(0, 10000); // the last page: nothing more asked
        assertNull(last("/api/search"));

        // An empty page for a query that matches nothing empties the grid and shows the no-results
        // text.
        backend.on("/api/search", page(1, 1));
        search.setQuery("xyzzy", true);
        TestBackend.waitFor(() -> adapter().getItemCount() == 0);
        assertEquals(act.getString(R.string.erro_materias), ((TextView) act.findViewById(R.id.textview)).getText().toString());
    }
}
