/*
 * Shows a paged grid of news items fetched through a Retrofit service and falls back to stored
 * items when the device is offline. It also decides whether an item may be opened, based on
 * TIPO_BLOQUEIO and the session. onRefresh, setTag, setHome and the scroll listener enqueue page
 * requests with this fragment as the callback. onResponse stores each item in the Repository,
 * builds or extends the NewsAdapter, and tracks pagesLoaded against maxpages; the loading flag
 * stops the scroll listener from asking again until a response or failure clears it. A static
 * scheduler runs a poll every 15 seconds for items newer than the latest stored timestamp and
 * keeps them in recentNewsContent until addRecentNews merges them. Clicks pass through canOpenNews
 * to loadNews, which marks the item read and opens WebViewActivity with the item URL and the
 * session token.
 */
package com.maven.noticias.fragment;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.com.lancamentos.R;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.maven.UtilFragment;
import com.maven.mavenflip.LoginDialogSplash;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.User;
import com.maven.mavenflip.util.SessionManager;
import com.maven.noticias.NewsActivity;
import com.maven.noticias.WebViewActivity;
import com.maven.noticias.adapter.NewsAdapter;
import com.maven.noticias.model.Content;
import com.maven.noticias.model.DrawerItem;
import com.maven.noticias.model.Labels;
import com.maven.noticias.model.News;
import com.maven.noticias.util.AnalyticsApplication;
import com.maven.noticias.util.ItemClickSupport;
import com.maven.noticias.util.ProgressLoader;
import com.maven.noticias.util.ScalableTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Implementing Callback<Content> lets every page request enqueued with this land in onResponse or
 * onFailure, whatever path started it; the refresh listener ties the swipe gesture to onRefresh.
 */
public class NewsFragment extends UtilFragment implements Callback<Content>, SwipeRefreshLayout.OnRefreshListener{

    private SwipeRefreshLayout swipeRefreshLayout;
    private NewsAdapter adapter;
    private GridLayoutManager glm;
    private RecyclerView recycler;
    /**
     * Total page count from the latest page response; the scroll listener asks for another page
     * only while pagesLoaded is below it.
     */
    int maxpages;
    private ProgressLoader pLoader;
    /**
     * Static, so one poll executor is shared by every instance; onPause shuts it down and nulls
     * it, and onResume or showViewResults create a new one.
     */
    private static ScheduledExecutorService scheduler;
    /**
     * Static poll task built in onCreate; it captures the instance that built it, so the fragment,
     * lastBdTimeStamp and recentNewsContent it updates are that instance's.
     */
    private static Runnable runnable;
    /**
     * Highest timestamp among stored news, or 0 when nothing is stored; the poll sends it so the
     * server returns only newer items.
     */
    private Long lastBdTimeStamp;
    private Repository datasource;
    /**
     * Stays null unless onCreate finds a label named tipobloqueio, and then it is set to "E";
     * canOpenNews reads it on every click.
     */
    public String TIPO_BLOQUEIO;
    public static Tracker tracker;
    public SessionManager session;
    /**
     * Counts failed token checks; onFailure of autenticateToken retries while it is at most 2.
     */
    public int count;
    private RelativeLayout noResults;

    private RecyclerView.OnScrollListener scrollListener;

    /**
     * Pages shown so far; each request asks for pagesLoaded + 1, so resetting it to 0 makes the
     * next request ask for page 1.
     */
    int pagesLoaded;
    /**
     * Set by the scroll listener when it requests a page and cleared by every response, failure or
     * caught exception, so a scroll never asks twice for the same page.
     */
    private boolean loading = false;
    /**
     * Newest items from the last poll that returned any, kept until addRecentNews merges them into
     * the grid and sets this back to null.
     */
    private Content recentNewsContent;

    private ImageView noImg;
    private ScalableTextView noText;
    /**
     * Whether the poll is scheduled on the current scheduler; showViewResults and onResume check
     * it so the runnable is not scheduled twice.
     */
    private boolean isRunning;
    private SearchView searchView;

    /**
     * Scroll state written by the scroll listener on each downward move and used only for the
     * end-of-list check there.
     */
    int pastVisiblesItems, visibleItemCount, totalItemCount;

    /**
     * Static, and set in onCreateView from screen size and orientation.
     */
    private static int countItemGrid;

    public NewsAdapter getAdapter() {
        return adapter;
    }

    /**
     * Static, so it returns the column count from the most recent onCreateView of any instance.
     */
    public static int getCountItemGrid() {
        return countItemGrid;
    }

    /**
     * Because requests ask for pagesLoaded + 1, setting this to 0 makes the next request ask for
     * page 1.
     */
    public void setPagesLoaded(int pagesLoaded) {
        this.pagesLoaded = pagesLoaded;
    }

    /**
     * The arguments bundle is empty; state comes from the hosting NewsActivity and the Repository
     * instead.
     */
    public static NewsFragment newInstance() {
        Bundle args = new Bundle();
        NewsFragment fragment = new NewsFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The datasource must be set before getLastTimestamp, which reads every stored item
        // through it.
        datasource = ((MavenFlipApp)getActivity().getApplicationContext()).getDatasourceWrite();

        count = 0;

        lastBdTimeStamp = getLastTimestamp();

        // The screen view is sent once per instance, and the name is cleared afterwards so the
        // later event hits in canOpenNews and onRefresh are not tagged with it.
        tracker = new AnalyticsApplication(). getDefaultTracker();

        tracker.setScreenName("newsFragment");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        tracker.setScreenName("");

        session = new SessionManager(getContext());
        User user = session.getUserDetails();

        // The token is checked with the server only when online and only when it is non-empty and
        // does not contain "social".
        if (user.getToken() != null && isOnline())
            if(!user.getToken().equalsIgnoreCase("") && !user.getToken().contains("social"))
                autenticateToken(user.getToken());

        // Only the label name is checked; whatever the label holds, finding it sets TIPO_BLOQUEIO
        // to "E".
        List<Labels> labelList = datasource.getAllLabels();
        for (Labels label: labelList){
            if (label.getName().equalsIgnoreCase("tipobloqueio")){
                Log.d("CLICKNEWS", "tipobloqueio setando tipo: "+label.toString());
                TIPO_BLOQUEIO = "E";
            }
        }

        // Retained across configuration changes, so onCreate runs once per instance; the grid count
        // is taken in onCreateView, for the orientation of each new view.
        setRetainInstance(true); //evita ficar recarregando pra tudo que é lado no layout

        // This executor is created here but not scheduled, because onResume only schedules when
        // scheduler is null; the first showViewResults(true) schedules the poll with a 3 second
        // delay.
        scheduler = Executors.newSingleThreadScheduledExecutor();

        // Each run asks for items newer than lastBdTimeStamp in the section currently selected in
        // NewsActivity, which the cast requires as host.
        runnable = new Runnable(){
            @Override
            public void run() {
                MavenFlipApp.getService(0, getContext()).newArticles(MavenFlipApp.API_KEY, lastBdTimeStamp, ((NewsActivity) getContext()).getSelectedId()).enqueue(new Callback<Content>() {
                    @Override
                    public void onResponse(Response<Content> response, Retrofit retrofit) {
                        // Empty or missing bodies are ignored, so recentNewsContent keeps any
                        // items not yet merged.
                        if (response.body() != null && response.body().getTotalElements() > 0) {

                            recentNewsContent = response.body();

                            // Items are stored before sorting, so the next getLastTimestamp call
                            // already sees them.
                            for (News news : recentNewsContent.getNews()) {
                                datasource.createNews(news);
                            }
                            Collections.sort(recentNewsContent.getNews());

                            // When lastBdTimeStamp is 0 the store was empty before this poll, so
                            // these items are stored without a notification about new items.
                            if (lastBdTimeStamp != 0 && recentNewsContent != null)
                                (( NewsActivity) getActivity()).showNewsNotification(recentNewsContent.getTotalElements());

                            // This is recomputed from the store, which now holds the new items;
                            // for example, with 1000 stored as the latest and a new item at 1200,
                            // the next poll sends 1200.
                            lastBdTimeStamp = getLastTimestamp();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
        };


    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Newspaper and magazine builds inflate different layouts, and both must supply every view
        // id looked up below.
        View rootView;

        // jornal e revista usam layouts diferentes
        if(isNewspaper())
            rootView = inflater.inflate(R.layout.fragment_newspaper, null);
        else
            rootView = inflater.inflate(R.layout.fragment_news, null);

        ((NewsActivity)getActivity()).setToolbar(R.drawable.ic_drawer,false,false);

        recycler = (RecyclerView) rootView.findViewById(R.id.recycler_news);
        noImg = (ImageView) rootView.findViewById(R.id.imageview);
        noText = (ScalableTextView) rootView.findViewById(R.id.textview);

        MavenFlipApp.addTV(noText);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_news);
        // A swipe calls onRefresh, which reloads page 1 of the current section.
        swipeRefreshLayout.setOnRefreshListener(this);

        noResults = (RelativeLayout) rootView.findViewById(R.id.rl_no_results);

        // Blocks the screen while a page request is pending; onResponse, onFailure and
        // showSearchResults unblock it.
        pLoader = new ProgressLoader(getActivity());

        setHasOptionsMenu(true);

        // Columns per row: a phone gets 2 in portrait and 3 in landscape, and a large screen gets
        // 3 and 4; because setRetainInstance keeps this instance, the count is recomputed here for
        // each new view after rotation.
        final int orientation =
                getResources().getConfiguration().orientation;

        // Check for tablet version.
        if (!getResources().getBoolean(R.bool.isLarge)) {

            // Regular phone instance.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                countItemGrid = 3;
            } else {
                countItemGrid = 2;
            }
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                countItemGrid = 4;
            } else {
                countItemGrid = 3;
            }
        }

        // One layout manager is reused for every adapter; the span lookups set later decide how
        // many of these columns each item takes.
        glm =  new GridLayoutManager(getContext(), countItemGrid,GridLayoutManager.VERTICAL,false);

        recycler.setLayoutManager(glm);

        // Offline, the stored items are shown first; onRefresh still runs below and tries the
        // network.
        if(!isOnline())
            inflateOffline();

        // Infinite scroll that requests the next page when the last item comes into view.
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Upward scrolls never trigger paging.
                if(dy > 0) //check for scroll down
                {

                    // End of list is reached when first visible position plus visible count
                    // reaches the total; for example, first visible 16, 4 visible and 20 items
                    // gives 20 >= 20, so page pagesLoaded + 1 is requested.
                    visibleItemCount = glm.getChildCount();
                    totalItemCount = glm.getItemCount();
                    pastVisiblesItems = glm.findFirstVisibleItemPosition();

                    if (!loading)
                    {
                        if ((pagesLoaded < maxpages) && ((visibleItemCount + pastVisiblesItems) >= totalItemCount))
                        {
                            // onResponse or onFailure clears this again.
                            loading = true; //pra evitar n fazer a request q ja ta sendo solicitada no onScrolled

                            /** Sendo feita uma requisicao por pagina devido a paginacao, toda requisicao deve setar o callback this **/
                            NewsActivity newsAct = (NewsActivity) getActivity();

                            // an active search asks for its own next page
                            if (!NewsActivity.getQuery().isEmpty())
                                newsAct.search(NewsActivity.getQuery(), pagesLoaded + 1);
                            // faz a requisicao dependendo do id do item que esta selecionado no menu
                            else try {
                                // The tag adapter's selected id is tried first; any exception,
                                // such as a missing tag adapter, falls back to the activity's
                                // selected id.
                                MavenFlipApp.getService(0, getContext()).taggedArticles(MavenFlipApp.API_KEY, pagesLoaded + 1, newsAct.getTagAdapter().getItemSelectedId()).enqueue(NewsFragment.this);
                            } catch (Exception e) {
                                MavenFlipApp.getService(0, getContext()).taggedArticles(MavenFlipApp.API_KEY, pagesLoaded + 1, newsAct.getSelectedId()).enqueue(NewsFragment.this);
                            }

                            // This is reached for search pages as well, where showSearchResults
                            // does the unblocking.
                            pLoader.blockScreen();
                        }
                    }
                }

                super.onScrolled(recyclerView, dx, dy);
            }
        };

        // While online, a click goes straight to canOpenNews; marking the item read happens later
        // in loadNews, and only if the item is opened.
        ItemClickSupport.addTo(recycler).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {

                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                        // The item is taken from the adapter attached at click time, which may
                        // have replaced the one set when this listener was added.
                        News news = ((NewsAdapter)recycler.getAdapter()).getArrNews().get(position);
                        Log.d("CLICKNEWS", "TIPOBLOQUEIO: "+TIPO_BLOQUEIO);
                        Log.d("CLICKNEWS", "NOTICIA: "+news.toString());
                        canOpenNews(news);
                    }
                }
        );

        // Every new view, including the one built after a rotation, starts with a fresh request
        // for page 1.
        this.onRefresh();

        return rootView;
    }

    /**
     * A login prompt gets Login and Cancel buttons, and Login opens LoginDialogSplash; any other
     * message gets only an OK button that dismisses it.
     */
    public void buildDialog(@StringRes int mensagem) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.atencao);

        builder.setMessage(mensagem);

        if (mensagem== R.string.must_login) {

            DialogInterface.OnClickListener accept = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The login dialog is added through the activity's framework fragment manager
                    // and tagged with the layout id as text.
                    LoginDialogSplash addDialogFragment = LoginDialogSplash.newInstance(true);
                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                    ft.add(addDialogFragment, String.valueOf(R.layout.fragment_login_splash));
                    ft.commit();
                }
            };


            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            };
            builder.setNegativeButton(R.string.cancel, cancel);
            builder.setPositiveButton(R.string.login, accept);
        }else{

            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            builder.setPositiveButton(R.string.ok, buttonListener);
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Fills the grid from the Repository without network access and resets pagesLoaded, so a later
     * online request starts again at page 1.
     */
    public void inflateOffline() {

        NewsActivity newsActivity = ((NewsActivity)getActivity());

        newsActivity.refreshTagItems();
        pagesLoaded = 0;

        int id = newsActivity.getAdapter().getItemSelectedId();
        // Id 1, HOME and FAVORITES all show every stored item; any other id shows the stored items
        // of the drawer item with that name.
        if(id == 1 || id == NewsActivity.HOME || id == NewsActivity.FAVORITES) {

            try {
                // When the store is empty, the no-results view is shown and the grid stays as it
                // was.
                if (!datasource.getAllNews().isEmpty()) {

                    showViewResults(true);
                    adapter = new NewsAdapter(datasource.getAllNews(), getContext(), countItemGrid);

                    // Search results take a full row. On large screens or outside portrait, items
                    // with importance below 5 take one column and others take two; on a phone in
                    // portrait every item takes both columns. For example, on a phone in landscape
                    // with 3 columns, importance 3 gets 1 column and importance 7 gets 2.
                    glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (hasSearchResults()) {

                                return countItemGrid;
                            } else {
                                if (getResources().getBoolean(R.bool.isLarge) || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {


                                    if (adapter.getArrNews().get(position).getImportance() < 5.0) {

                                        return 1;
                                    } else {

                                        return 2;
                                    }
                                } else {

                                    return 2;
                                }
                            }
                        }
                    });

                    // The layout manager is set again so the lookup above applies to the new
                    // adapter.
                    recycler.setAdapter(adapter);

                    recycler.setLayoutManager(glm);

                    adapter.notifyDataSetChanged();


                    // Offline clicks go through loadOfflineNews so the item is marked read before
                    // the access check.
                    ItemClickSupport.addTo(recycler).setOnItemClickListener(
                            new ItemClickSupport.OnItemClickListener() {

                                @Override
                                public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                                    News news = ((NewsAdapter) recycler.getAdapter()).getArrNews().get(position);
                                    loadOfflineNews(news);
                                }
                            }
                    );
                }else {

                    loading = false;

                    showViewResults(false);
                }

            }catch(Exception e){
                // Any failure while reading the store leaves the grid as it was and clears loading
                // so scrolling can ask again.
                e.printStackTrace();
                loading = false;
            }

        }else{

            // This branch sets no span lookup, so glm keeps whatever lookup was set before, and it
            // does not change which results view is visible.
            String tag = datasource.getDrawerItem(id).getName();

            adapter = new NewsAdapter(datasource.getAllNewsTag(tag), getContext(), countItemGrid);


            recycler.setAdapter(adapter);

            recycler.setLayoutManager(glm);

            adapter.notifyDataSetChanged();

            ItemClickSupport.addTo(recycler).setOnItemClickListener(
                    new ItemClickSupport.OnItemClickListener() {

                        @Override
                        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                            News news = ((NewsAdapter) recycler.getAdapter()).getArrNews().get(position);
                            loadOfflineNews(news);
                        }
                    }
            );
        }

    }

    /**
     * A body with status "success" stores the returned user; any other status shows a dialog that
     * cannot be dismissed, whose OK logs the session out and refreshes the user bar in
     * NewsActivity.
     */
    public void autenticateToken (String token) {

        MavenFlipApp.getService(0, getContext()).authToken(MavenFlipApp.API_KEY, "application/x-www-form-urlencoded", token).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Response<User> response, Retrofit retrofit) {
                if (response.body() != null) {

                    if (response.body().getStatus().equalsIgnoreCase("success")) {

                        User user = response.body();
                        datasource.createUser(user);

                    }else {

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

                        alertDialog.setMessage("Sua sessão expirou.").setTitle("AVISO");

                        // botao "OK" encerra a sessao
                        alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                session.logoutUser((AppCompatActivity) getContext());
                                ((NewsActivity) getContext()).setUserBar();
                            }
                        });

                        alertDialog.setCancelable(false);

                        // Showing Alert Message
                        alertDialog.create().show();
                    }
                }


            }

            @Override
            public void onFailure(Throwable t) {

                // count starts at 0 in onCreate and rises after each failure, so failures at 0, 1
                // and 2 retry and the fourth failure stops, giving at most four requests; each
                // retry reads the token from the session, not from the argument.
                if(count<=2)
                    autenticateToken(session.getUserDetails().getToken());
                count++;

            }
        });
    }

    /**
     * When the noticiasLidas resource flag is off, the item only goes through the access check.
     */
    public void loadOfflineNews(News news){

        //verifica se a opção de marcar notícias lidas está ativada
        if (getResources().getBoolean(R.bool.noticiasLidas)) {
            news.setRead(true);
            datasource.setNewsAsRead(news);

            // hideRead is worked out before the item opens; it is true when the Repository config
            // "ocultar_lidas" equals "1", since the read check is true after setRead above.
            boolean hideRead = (datasource.isNewsRead(news.getId()) || news.isRead())
                    && datasource.getConfig("ocultar_lidas").equals("1");

            // The item is removed only after canOpenNews, which still holds this news instance
            // when it runs.
            adapter.notifyDataSetChanged();

            canOpenNews(news);

            if(hideRead)
                adapter.removeNews(news);
        }else {
            canOpenNews(news);
        }
    }

    /**
     * Access rules by TIPO_BLOQUEIO, ignoring case. "n" opens every item. "t" requires login. "e"
     * checks only paywalled items, which need login and user type "ASSINANTE". Any other value,
     * or none when no tipobloqueio label is stored, opens nothing. Every open sends an
     * Article/open analytics event.
     */
    public void canOpenNews(News news){


        if("n".equalsIgnoreCase(TIPO_BLOQUEIO)) {
            Log.d("CLICKNEWS", "caiu em N");
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Article")
                    .setAction("open")
                    .setLabel("ID: " + news.getId() + " - TITLE: " + news.toString())
                    .build());

            loadNews(news);
        }else if("t".equalsIgnoreCase(TIPO_BLOQUEIO)){
            Log.d("CLICKNEWS", "caiu em T");
            // The login check uses the activity's session, not the session field of this fragment.
            if (!((NewsActivity)getActivity()).session.isLoggedIn()){
                buildDialog(R.string.must_login);
            }else{
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Article")
                        .setAction("open")
                        .setLabel("ID: "+news.getId()+" - TITLE: "+news.toString())
                        .build());

                loadNews(news);
            }
        }else if("e".equalsIgnoreCase(TIPO_BLOQUEIO)){

            // Items without a paywall flag open without any login check.
            if (!news.isBloqueioPaywall()){

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Article")
                        .setAction("open")
                        .setLabel("ID: "+news.getId()+" - TITLE: "+news.toString())
                        .build());

                loadNews(news);
            }else{

                if (!((NewsActivity)getActivity()).session.isLoggedIn()){
                    buildDialog(R.string.must_login);
                }else{
                    // The user type is compared ignoring case.
                    if (((NewsActivity)getActivity()).session.getUserDetails().getType().equalsIgnoreCase("ASSINANTE")){

                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Article")
                                .setAction("open")
                                .setLabel("ID: "+news.getId()+" - TITLE: "+news.toString())
                                .build());

                        loadNews(news);
                    }else {
                        buildDialog(R.string.must_subscribe);
                    }
                }
            }

        }

    }

    /**
     * Scans every stored item for the largest timestamp; an empty store gives 0, which the poll
     * sends as its lower bound.
     */
    public Long getLastTimestamp(){

        Long timestamp = Long.valueOf(0);

        if(datasource.getAllNews().size()>0){

            for (News news : datasource.getAllNews()) {
                if(news.getTimestamp() > timestamp){
                    timestamp = news.getTimestamp();
                }
            }
        }

        return timestamp;
    }

    @Override
    public void onResume() {

        // Rebinds every row so that state changed while the fragment was paused is redrawn.
        if(recycler != null && recycler.getAdapter() != null)
            recycler.getAdapter().notifyDataSetChanged();

        // A scheduler exists again only after onPause has nulled it; polling is not restarted in
        // favourites, which have no server pages.
        if(scheduler == null && ((NewsActivity)getActivity()).getSelectedId() != NewsActivity.FAVORITES){

            scheduler = Executors.newSingleThreadScheduledExecutor();
            if(!isRunning) {
                // After a resume the first poll runs at once, and later polls run every 15
                // seconds.
                scheduler.scheduleAtFixedRate(runnable, 0, 15, TimeUnit.SECONDS);
                isRunning = true;
            }
        }

        super.onResume();
    }

    @Override
    public void onPause() {

        // shutdown cancels the periodic task, and nulling the field plus clearing isRunning lets
        // onResume or showViewResults start a new executor.
        if(scheduler != null)
            scheduler.shutdown();
        scheduler = null;
        isRunning = false;

        super.onPause();
    }

    /**
     * Fetches one item by id and opens it through loadNews(News); a failed request shows the
     * stored items instead.
     */
    public void loadNews(int id) {

        MavenFlipApp.getService(0, getActivity()).article(MavenFlipApp.API_KEY, id).enqueue(new Callback<News>() {
            @Override
            public void onResponse(Response<News> response, Retrofit retrofit) {
                if (response.body() != null) {

                    News news = response.body();

                    loadNews(news);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                inflateOffline();
            }
        });

    }

    /**
     * Matches by equal title only and scans the whole list even after a match; for example, an
     * incoming item titled "A" counts as present if any shown item is titled "A".
     */
    public boolean Contains(ArrayList<News> list, News conteudo) {

        Boolean checkIfExists = false;

        for (News news : list)
            if (news.getTitle().equals(conteudo.getTitle()))
                checkIfExists = true;

        return checkIfExists;
    }

    /**
     * Merges items from the last poll whose titles are not shown yet; if no poll content is
     * pending, the exception is printed, and the pending content is cleared in every case.
     */
    public void addRecentNews(){

        try {
            ArrayList<News> newsAdd = new ArrayList<News>();

            for (News news : recentNewsContent.getNews()) {
                if(!Contains(adapter.getArrNews(), news)){

                    newsAdd.add(news);
                }
            }

            adapter.addAll(newsAdd, true);

            // The scroll to the top happens only when this adapter is the one on screen.
            if (adapter == recycler.getAdapter()) {
                adapter.notifyDataSetChanged();
                recycler.scrollToPosition(0);
                recycler.scrollBy(0, -1000);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        recentNewsContent = null;
    }

    /**
     * Stores the item and marks it read before opening it, so the item is in the Repository and
     * marked read even if the web view never loads.
     */
    public void  loadNews(News news){

        datasource.createNews(news);
        news.setRead(true);
        datasource.setNewsAsRead(news);

        boolean hideRead = (datasource.isNewsRead(news.getId()) || news.isRead())
                && datasource.getConfig("ocultar_lidas").equals("1");

        adapter.notifyDataSetChanged();

        StringBuilder buf = new StringBuilder();
        buf.append(news.getUrl());

        // During a search the query is added to the URL as keywords; for example, ".../a?id=5"
        // with "copa" becomes ".../a?id=5&keywords=copa", and a URL without "?" gets
        // "?keywords=copa". URLEncoder turns spaces into "+".
        if(hasSearchResults()) {
            String value;
            if(buf.toString().contains("?"))
                value = "&";
            else
                value = "?";
            try {
                buf.append(value).append("keywords=").append(URLEncoder.encode(NewsActivity.getQuery(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // WebViewActivity gets the item, the URL and the token under "acess-token"; an empty
        // string is sent when the session has no token.
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("news",news);
        intent.putExtra("url", buf.toString());
        if (session.getUserDetails().getToken() != null) {
            intent.putExtra("acess-token",session.getUserDetails().getToken());
        }else{
            intent.putExtra("acess-token", "");
        }
        startActivity(intent);

        // Removal happens after startActivity, so the adapter row goes away while the article is
        // open.
        if(hideRead)
            adapter.removeNews(news);

    }

    /**
     * Besides switching between the grid and the no-results view, a result list starts the poll
     * when it is not running, with a 3 second delay and then every 15 seconds.
     */
    private void showViewResults(boolean results){

        if(results){
            recycler.setVisibility(View.VISIBLE);
            noResults.setVisibility(View.GONE);
            if(!isRunning) {
                if(scheduler == null)
                    scheduler = Executors.newSingleThreadScheduledExecutor();
                scheduler.scheduleAtFixedRate(runnable, 3, 15, TimeUnit.SECONDS);
                isRunning = true;
            }
        }else {
            recycler.setVisibility(View.GONE);
            noResults.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles every page request that used this as callback; it rebuilds the adapter on a first
     * page and appends on later pages.
     */
    @Override
    public void onResponse(Response<Content> response, Retrofit retrofit) {
        try {
            Content searchContent = response.body();
            int countItem = searchContent.getNews().size();
            maxpages = (int) searchContent.getTotalPages();

            // A response that is both the first and the last page drops the scroll listener, since
            // there is no further page to ask for.
            if ((searchContent != null) && (searchContent.getFirst()) && (searchContent.getLast())) {
                recycler.setOnScrollListener(null);
            } else {
                recycler.setOnScrollListener(scrollListener);
            }

            // A response with no items, or one reached when pagesLoaded is already at maxpages,
            // shows the no-results view with an empty adapter.
            if (searchContent != null && countItem > 0 && pagesLoaded < maxpages) {

                // Unlike the poll, this sorts the page before storing it.
                Collections.sort(searchContent.getNews());

                for (News news : searchContent.getNews()) {
                    datasource.createNews(news);
                }

                showViewResults(true);

                // A first page replaces the adapter, so a refresh or a section change drops the
                // earlier items.
                if(searchContent.getFirst()) {

                    ArrayList<News> arrNews = searchContent.getNews();

                    adapter = new NewsAdapter(arrNews,  getContext(), countItemGrid);

                    glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (hasSearchResults()) {

                                return countItemGrid;
                            } else {
                                if (getResources().getBoolean(R.bool.isLarge) || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {


                                    if (adapter.getArrNews().get(position).getImportance() < 5.0) {

                                        return 1;
                                    } else {

                                        return 2;
                                    }
                                } else {

                                    return 2;
                                }
                            }
                        }
                    });
                    pagesLoaded++;

                    recycler.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                else {

                    // Later pages are appended to the adapter already shown.
                    adapter.addAll(searchContent.getNews(), false);

                    adapter.notifyDataSetChanged();

                }

                // Trace: onRefresh sets pagesLoaded to 0 without setting loading, so page 1 raises
                // it to 1 above; a scroll sets loading and asks for page 2, which is appended and
                // raises it here to 2.
                if(loading)
                    pagesLoaded++;
                loading = false;

            } else {
                adapter = new NewsAdapter(new ArrayList<News>(), getActivity(), countItemGrid);

                recycler.setAdapter(adapter);

                loading = false;


                showViewResults(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
        }

        // The screen is unblocked on every path, including a caught exception.
        pLoader.unblockScreen();
    }

    /**
     * Clears loading so the next scroll can request the same page again.
     */
    @Override
    public void onFailure(Throwable t) {
        loading = false;
        Log.d("TAG", "error -> " + t.toString());
        pLoader.unblockScreen();
    }

    /**
     * Same paging as onResponse, but for search. It uses the search adapter constructor, does not
     * store items and does not check maxpages; the scroll listener asks for the later search pages.
     */
    public void showSearchResults(Response<Content> response) {

        Content searchContent = response.body();
        // The scroll listener is attached even when the search has a single page; its pagesLoaded
        // check against maxpages then stops further requests.
        recycler.setOnScrollListener(scrollListener);
        try {

            int countItem = searchContent.getNews().size();

            maxpages = (int) searchContent.getTotalPages();

            if (searchContent != null && countItem > 0) {

                showViewResults(true);

                if(searchContent.getFirst()) {

                    ArrayList<News> arrNews = searchContent.getNews();

                    // Search results use a different adapter constructor, whose hasSearchResults
                    // makes the span lookups give each item a full row.
                    adapter = new NewsAdapter(getActivity(), arrNews);

                    glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (hasSearchResults()) {

                                return countItemGrid;
                            } else {
                                if (getResources().getBoolean(R.bool.isLarge) || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {


                                    if (adapter.getArrNews().get(position).getImportance() < 5.0) {

                                        return 1;
                                    } else {

                                        return 2;
                                    }
                                } else {

                                    return 2;
                                }
                            }
                        }
                    });
                    pagesLoaded++;

                    recycler.setAdapter(adapter);

                    adapter.notifyDataSetChanged();
                }
                else {

                    adapter.addAll(searchContent.getNews(), false);

                    adapter.notifyDataSetChanged();

                }

                if(loading)
                    pagesLoaded++;
                loading = false;

            } else {

                // An empty search swaps in an empty adapter and shows the no_results image with
                // the erro_materias text.
                adapter = new NewsAdapter(new ArrayList<News>(), getActivity(), countItemGrid);

                recycler.setAdapter(adapter);

                loading = false;


                Glide.with(getActivity()).load(R.drawable.no_results).into(noImg);
                noText.setText(R.string.erro_materias);
                showViewResults(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
        }

        pLoader.unblockScreen();
    }

    /**
     * Without an adapter there are no search results, so the span lookups fall back to the
     * importance rule.
     */
    public boolean hasSearchResults() {

        if(adapter != null)
        {
            return adapter.hasSearchResults();
        }else
            return false;
    }

    /**
     * Requires that an adapter exists.
     */
    public void removeSearchResults() {

        adapter.removeSearchResults();
    }

    /**
     * Until a new adapter is set, hasSearchResults returns false and the adapter getter returns
     * null.
     */
    public void cleanAdapter() {

        adapter = null;
    }

    /**
     * A network that is still connecting counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }


    @Override
    public void onRefresh() {

        // Offline, stored items are shown, but the request below is still made.
        if (!isOnline())
            inflateOffline();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Atualizar noticias")
                .build());

        // The swipe spinner stops at once; pLoader shows progress instead.
        swipeRefreshLayout.setRefreshing(false);

        recycler.setLayoutManager(glm);

        /** Cada vez que for fazer uma requisicao deve ser resetado o pages loaded **/
        /** Sendo feita uma requisicao por pagina devido a paginacao, toda requisicao deve setar o callback this **/
        final NewsActivity newsAct = (NewsActivity) getActivity();

        newsAct.refreshTagItems();

        // Page numbering restarts, so this request asks for page 1.
        pagesLoaded = 0;

        // seta uma requisicao para tags, dependendo do id selecionado no menu
        try{
            // The section shown in the tag fragment is tried first; any exception, such as a
            // missing tag fragment or item, falls through to the checks below.
            MavenFlipApp.getService(0, getContext()).taggedArticles(MavenFlipApp.API_KEY, pagesLoaded + 1, newsAct.getTagAdapter().getItemById(newsAct.getTagFragment().selectedId).getId()).enqueue(this);

        }catch (Exception e){

            DrawerItem item = newsAct.getSelectedItem();
            // A drawer item other than home and digital edition loads its own id; otherwise
            // favourites are shown from the store, any selected id above 1 is requested, and
            // everything else loads HOME.
            if (newsAct.isInitialized() && (item != null) && !item.getName().equals(getString(R.string.home)) && !item.getName().equals(getString(R.string.edicao_digital))) {
                MavenFlipApp.getService(0, getContext()).taggedArticles(MavenFlipApp.API_KEY, pagesLoaded + 1, item.getId()).enqueue(NewsFragment.this);

            } else if (newsAct.isInitialized() && ((NewsActivity) getContext()).isFavSelected()) {

                setTag(NewsActivity.FAVORITES);
            } else if (((NewsActivity) getContext()).getSelectedId() > 1) {
                    MavenFlipApp.getService(0, getContext()).taggedArticles(MavenFlipApp.API_KEY, pagesLoaded + 1, ((NewsActivity) getContext()).getSelectedId()).enqueue(NewsFragment.this);

            }else {
                    MavenFlipApp.getService(0, getContext()).taggedArticles(MavenFlipApp.API_KEY, pagesLoaded + 1, NewsActivity.HOME).enqueue(NewsFragment.this);
            }

            // Only this fallback path blocks the screen and attaches the scroll listener here; on
            // the path above, onResponse attaches or drops the listener.
            if(!((NewsActivity) getContext()).isFavSelected()) {

                pLoader.blockScreen();
                // adiciona ou seta o listener de scroll da recyclerview
                recycler.setOnScrollListener(scrollListener);
            }
        }
    }

    /**
     * Any tag except FAVORITES requests a page from the server; FAVORITES shows stored favourites
     * without paging or polling.
     */
    public void setTag(int tag){

        if (tag != NewsActivity.FAVORITES){

            // The request is enqueued before the empty adapter and the no-results visuals are
            // installed; onResponse replaces them when a first page arrives.
            recycler.setOnScrollListener(scrollListener);

            //add a nova requisicao
            MavenFlipApp.getService(0, getContext()).taggedArticles(MavenFlipApp.API_KEY, pagesLoaded + 1, tag).enqueue(this);
            // bloqueia tela com loading
            pLoader.blockScreen();

            Glide.with(getActivity()).load(R.drawable.no_results).into(noImg);
            noText.setText(R.string.erro_materias);

            adapter = new NewsAdapter(new ArrayList<News>(), getActivity(), countItemGrid);

            recycler.setAdapter(adapter);

        }else{
            // Polling stops because favourites come only from the store.
            if(scheduler!= null)
                scheduler.shutdown();
            scheduler = null;

            Glide.with(getActivity()).load(R.drawable.no_fav).into(noImg);
            noText.setText(R.string.erro_fav);
            // carrega as noticias favoritas do banco

            ArrayList<News> news = new ArrayList<>();
            // Favourites are copied into a new list that the adapter holds.
            news.addAll(datasource.getAllFavNews());

            adapter = new NewsAdapter(news, getActivity(), countItemGrid);

            recycler.setAdapter(adapter);

            recycler.setOnScrollListener(null);

            // If isRunning was still true, showViewResults starts nothing and the line after it
            // sets isRunning false, so the next section's results can schedule the poll; if it was
            // false and favourites exist, showViewResults schedules a new poll and isRunning stays
            // true.
            if (news.size() == 0)
                showViewResults(false);
            else
                showViewResults(true);
            // the polling stopped above starts again with a section's results
            isRunning = scheduler != null;

            // Same column rule as the other lookups, but this one reads the items from the adapter
            // attached to the recycler rather than from the adapter field.
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){
                @Override
                public int getSpanSize(int position) {
                    if (hasSearchResults()){

                        return countItemGrid;
                    }else {
                        if (getResources().getBoolean(R.bool.isLarge) || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {

                            // An importance below 5 takes one column; for example, 4.9 takes one
                            // column and 5 takes two.
                            if (((NewsAdapter)recycler.getAdapter()).getArrNews().get(position).getImportance() < 5) {

                                return 1;
                            }else {

                                return 2;
                            }
                        }else {

                            return 2;
                        }
                    }
                }
            });

        }
    }

    /**
     * Requests a page of untagged articles, using whatever pagesLoaded holds, and shows an empty
     * adapter until onResponse fills or replaces it.
     */
    public void setHome(){

        recycler.setOnScrollListener(scrollListener);

        //add a nova requisicao
        MavenFlipApp.getService(0, getContext()).articles(MavenFlipApp.API_KEY, pagesLoaded + 1).enqueue(this);

        adapter = new NewsAdapter(new ArrayList<News>(), getActivity(), countItemGrid);

        recycler.setAdapter(adapter);

        // bloqueia tela com loading
        pLoader.blockScreen();
    }

    /**
     * This application-level flag picks the layout inflated in onCreateView.
     */
    public boolean isNewspaper() {
        return ((MavenFlipApp)getContext().getApplicationContext()).isNewspaper();
    }
}
