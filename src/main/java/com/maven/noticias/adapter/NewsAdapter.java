/*
 * A RecyclerView adapter that shows News items as cards, either in a multi-column feed or as
 * search results. Both constructors drop items the datasource marks as read when the
 * "ocultar_lidas" config is "1". The column constructor and addAll then reorder items so that
 * items with importance of 5 or more, which take two columns, do not overflow a row of columnLimit
 * columns. onCreateViewHolder picks a layout from hasSearchResults, isNewspaper and whether the
 * item has a thumb. NewsHolder.bind fills the views and wires the favorite, share, comment and
 * video buttons, reading the shared datasource, context and hasSearchResults.
 */
package com.maven.noticias.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.lancamentos.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;
import com.maven.noticias.NewsActivity;
import com.maven.noticias.model.News;
import com.maven.noticias.util.AnalyticsApplication;
import com.maven.noticias.util.ScalableTextView;

import java.util.ArrayList;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsHolder> {

    private final Repository datasource;
    private ArrayList<News> arrNews;
    /**
     * True after the first constructor and false after the column constructor; removeSearchResults
     * clears it. It selects layouts in onCreateViewHolder, turns off the reorder in addAll, and
     * switches highlighting, credits and spacing in bind.
     */
    private boolean hasSearchResults;
    private Context context;
    /**
     * Counts positions within a row and wraps back to 1 once it passes columnLimit; the column
     * constructor and addAll advance it once per kept item.
     */
    private int countCol = 1;
    /**
     * Stays 0 when the first constructor is used; in that mode hasSearchResults is true, so addAll
     * never runs the reorder that reads it.
     */
    private int columnLimit;

    public static Tracker tracker;
    /**
     * getItemViewType returns TYPE_IMAGE when the item has a thumb, which lets onCreateViewHolder
     * choose the image or no-image layout.
     */
    private  int TYPE_IMAGE = 0;
    private  int TYPE_NO_IMAGE = 1;

    /**
     * Copies the items into a new list, so the read filter does not change the caller's list. It
     * also starts in search-results mode.
     */
    public NewsAdapter(Context context, ArrayList<News> arrNews) {
        this.context = context;
        this.arrNews = new ArrayList<>();
        this.arrNews.addAll(arrNews);
        hasSearchResults = true;
        datasource = ((MavenFlipApp) context.getApplicationContext()).getDatasourceWrite();
        if (datasource.getConfig("ocultar_lidas").equals("1")) {
            // After a removal, i is decremented so the item that shifted into slot i is checked
            // too. For [readA, b], removing index 0 moves b to 0, and the loop rechecks index 0.
            for (int i = 0; i < this.arrNews.size(); i++) {
                if (datasource.isNewsRead(this.arrNews.get(i).getId())) {
                    this.arrNews.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Keeps the caller's list itself, so the read filter and the reorder below change that list in
     * place.
     */
    public NewsAdapter(ArrayList<News> arrNews, Context context, int columnLimit) {
        this.arrNews = arrNews;
        this.context = context;
        datasource = ((MavenFlipApp) context.getApplicationContext()).getDatasourceWrite();
        this.columnLimit = columnLimit;

        if (datasource.getConfig("ocultar_lidas").equals("1")) {
            for (int i = 0; i < arrNews.size(); i++) {
                if (datasource.isNewsRead(arrNews.get(i).getId())) {
                    arrNews.remove(i);
                    i--;
                }
            }
        }

        // With columnLimit 3 and 4 items, countCol goes 2, 3, 4, then wraps to 1 and ends at 2.
        // addAll continues from that value.
        for (int i = 0; i < arrNews.size(); i++) {
            if (countCol > columnLimit) {
                countCol = 1;
            }
            countCol++;
        }

        // Important news take two columns; when a row overflows, pull the next regular news item forward
        int count = 0;
        int innerCount;
        // count tracks the columns used in the current row. Only a two-column item can push it
        // past columnLimit, because a row resets as soon as count reaches the limit.
        for (int i = 0; i < arrNews.size(); i++) {
            if (this.arrNews.get(i).getImportance() >= 5.0) {
                count = count + 2;
            } else {
                count++;
            }
            if (count > columnLimit) {
                News listNewsAux = this.arrNews.get(i);
                // Searches from i for the first regular item, moves it into slot i, and shifts the
                // wide item to i+1. With limit 3, [R, R, W, R] becomes [R, R, R, W]. If no regular
                // item follows, nothing moves.
                for (innerCount = i; innerCount < this.arrNews.size(); innerCount++) {
                    if (this.arrNews.get(innerCount).getImportance() < 5.0) {
                        News newsRegular = this.arrNews.get(innerCount);
                        this.arrNews.remove(innerCount);
                        this.arrNews.set(i, newsRegular);
                        this.arrNews.add(i + 1, listNewsAux);
                        break;
                    }
                }
            }
            // A filled or overflowed row starts the next item at column 0. This also happens when
            // the swap found nothing, so the wide item is left to end the row.
            if (count >= columnLimit) {
                count = 0;
            }
        }

    }

    /**
     * Returns the live list, so changes made through it show up in the adapter.
     */
    public ArrayList<News> getArrNews() {
        return arrNews;
    }

    public boolean hasSearchResults() {
        return hasSearchResults;
    }

    /**
     * Takes effect for later onCreateViewHolder, bind and addAll calls. The layouts of views that
     * are already inflated do not change.
     */
    public void removeSearchResults() {
        hasSearchResults = false;
    }

    @Override
    public int getItemViewType(int position) {
        return arrNews.get(position).getThumb() != null ? TYPE_IMAGE : TYPE_NO_IMAGE;
    }

    @Override
    public NewsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Feed mode uses the image or no-image layout variant by view type. Search mode uses one
        // result layout whatever the view type.
        if (!hasSearchResults) {
            if(isNewspaper()){
                v = LayoutInflater.from(parent.getContext()).inflate(viewType == TYPE_IMAGE ? R.layout.it_newspaper : R.layout.it_newspaper_no_img, parent, false);
            }else {
                v = LayoutInflater.from(parent.getContext()).inflate(viewType == TYPE_IMAGE ? R.layout.it_news : R.layout.it_news_no_img, parent, false);
            }
        } else {
            if(isNewspaper()){
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.it_search_result_newspaper, parent, false);
            }else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.it_search_result, parent, false);
            }
        }
        return new NewsHolder(v);
    }

    @Override
    public void onBindViewHolder(NewsHolder holder, int position) {
        holder.bind(arrNews.get(position));
    }

    @Override
    public int getItemCount() {
        return arrNews.size();
    }

    /**
     * With topInsert, listNews is prepended as it is, without the read filter, and not appended
     * again; sizeItemsAux is taken after that, so the reorder pass only covers appended items.
     */
    public void addAll(ArrayList<News> listNews, boolean topInsert) {
        if (topInsert) {
            arrNews.addAll(0, listNews);
        }

        int sizeItemsAux = arrNews.size();

        // Runs only when appending. The "ocultar_lidas" config is read again for each item, and
        // read items are neither added nor counted in countCol.
        for (int i = 0; !topInsert && i < listNews.size(); i++) {
            News news = listNews.get(i);

            if (countCol > columnLimit) {
                countCol = 1;
            }
            if (datasource.getConfig("ocultar_lidas").equals("1")) {
                if (!datasource.isNewsRead(news.getId())) {
                    countCol++;
                    arrNews.add(news);
                }
            } else {
                countCol++;
                arrNews.add(news);
            }
        }

        // The reorder pass starts at column 0. The appended batch is laid out as if it began a new
        // row, whatever countCol says. Search results take full rows and are not reordered.
        int countColAux = 0;
        int innerCount;

        int i = sizeItemsAux;
        // With topInsert, sizeItemsAux already equals the size, so this loop does nothing.
        while (!hasSearchResults && i < arrNews.size()) {

            if (this.arrNews.get(i).getImportance() >= 5.0) {
                countColAux = countColAux + 2;
            } else {
                countColAux++;
            }

            // Same overflow swap as in the column constructor. The regular item pulled forward can
            // only come from this batch, because the search starts at i.
            if (countColAux > columnLimit) {
                News listNewsAux = this.arrNews.get(i);
                for (innerCount = i; innerCount < this.arrNews.size(); innerCount++) {
                    if (this.arrNews.get(innerCount).getImportance() < 5.0) {
                        News newsRegular = this.arrNews.get(innerCount);
                        this.arrNews.remove(innerCount);
                        this.arrNews.set(i, newsRegular);
                        this.arrNews.add(i + 1, listNewsAux);
                        break;
                    }
                }
            }

            if (countColAux >= columnLimit) {
                countColAux = 0;
            }

            i++;
        }
    }

    /**
     * Matches by id and removes only the first match. If no item has that id, the list is left
     * unchanged.
     */
    public void removeNews(News news) {
        for (int i = 0; i < arrNews.size(); i++) {
            if (arrNews.get(i).getId() == news.getId()) {
                arrNews.remove(i);
                break;
            }
        }
    }

    /**
     * Reads the newspaper flag from the application on each call. bind and onCreateViewHolder call
     * it many times per item.
     */
    public boolean isNewspaper() {
        MavenFlipApp app = (MavenFlipApp) context.getApplicationContext();
        return app.isNewspaper();
    }

    /**
     * An inner class, so each holder reads the adapter's hasSearchResults, datasource and context
     * at bind time.
     */
    class NewsHolder extends RecyclerView.ViewHolder {

        private ScalableTextView title, detail, tag, publishTime, credits, commentCount;
        private ImageView imgNews, share, fav, alpha, alphaImg;
        private View comment, contentContainer, spacing, spacing2, playButton, lock;
        private LayerDrawable layerDrawable;
        private GradientDrawable gradientDrawable;

        NewsHolder(final View view) {
            super(view);
            title = (ScalableTextView) view.findViewById(R.id.title_news);
            tag = (ScalableTextView) view.findViewById(R.id.tag_news);
            detail = (ScalableTextView) view.findViewById(R.id.detail_news);
            credits = (ScalableTextView) view.findViewById(R.id.img_credits);
            publishTime = (ScalableTextView) view.findViewById(R.id.publish_time);
            commentCount = (ScalableTextView) view.findViewById(R.id.comment_count);
            imgNews = (ImageView) view.findViewById(R.id.img_news);
            share = (ImageView) view.findViewById(R.id.share_button);
            fav = (ImageView) view.findViewById(R.id.favorite_button);
            alpha = (ImageView) view.findViewById(R.id.alpha);
            alphaImg = (ImageView) view.findViewById(R.id.alpha_img);
            comment = view.findViewById(R.id.comment_button);
            contentContainer = view.findViewById(R.id.content_container);
            spacing = view.findViewById(R.id.spacing);
            spacing2 = view.findViewById(R.id.spacing_2);
            playButton = view.findViewById(R.id.play_button);
            lock = view.findViewById(R.id.lock);

            // Each text view is registered with MavenFlipApp.addTV only when the inflated layout
            // contains it, since the layouts do not all share the same ids.
            if (title != null)
                MavenFlipApp.addTV(title);

            if (tag != null)
                MavenFlipApp.addTV(tag);

            if (detail != null)
                MavenFlipApp.addTV(detail);

            if (credits != null)
                MavenFlipApp.addTV(credits);

            if (publishTime != null)
                MavenFlipApp.addTV(publishTime);

            if (commentCount != null)
                MavenFlipApp.addTV(commentCount);

            // mutate() gives this view its own copy of the tag background, so the color set in
            // bind does not spread to other views that share the drawable. The drawables are
            // fetched only for feed layouts outside newspaper mode, and bind uses gradientDrawable
            // only under the same condition.
            if (!hasSearchResults && !isNewspaper()) {
                layerDrawable = (LayerDrawable) view.findViewById(R.id.tag_frame).getBackground().mutate();
                gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.bg_tag);
            }
        }

        void bind(final News news) {
            // Uses the same threshold as the two-column rule in the reorder passes.
            boolean importance = news.getImportance() >= 5;


            // The read overlay shows only when the noticiasLidas resource is true and the item is
            // read, either in the datasource or by its own flag. Otherwise it is hidden, so
            // recycled views do not keep the overlay.
            if (context.getResources().getBoolean(R.bool.noticiasLidas)) {
                if (datasource.isNewsRead(news.getId()) || news.isRead()) {
                    alpha.setVisibility(View.VISIBLE);
                    if (alphaImg != null) {
                        alphaImg.setVisibility(View.VISIBLE);
                    }
                } else {
                    alpha.setVisibility(View.GONE);
                    if (alphaImg != null) {
                        alphaImg.setVisibility(View.GONE);
                    }
                }
            } else {
                alpha.setVisibility(View.GONE);
                if (alphaImg != null) {
                    alphaImg.setVisibility(View.GONE);
                }
            }

            // A missing category is shown as an empty string so a recycled view does not keep the
            // previous item's category.
            tag.setText(news.getCategory() != null ? news.getCategory() : "");

            if (!hasSearchResults && !isNewspaper()) {
                // The color is reset to neutral before the item's own color is applied, so an item
                // without a color does not inherit the last one bound. Color.parseColor expects a
                // string such as "#RRGGBB".
                gradientDrawable.setColor(ContextCompat.getColor(context, R.color.tag_color_neutral));
                if (news.getColor() != null && (!news.getColor().isEmpty())) {
                    gradientDrawable.setColor(Color.parseColor(news.getColor()));
                }
            }

            //PERMITE COMPARTILHAR  COMMENT
            boolean permitCommentButton = news.getPermiteCompartilhar().equalsIgnoreCase("s") && (news.getCommentsCount() > 0);
            if (((MavenFlipApp) context.getApplicationContext()).isCommAvailable() && !isNewspaper()) {
                // INVISIBLE keeps the button's space in the layout, unlike GONE.
                comment.setVisibility(permitCommentButton ? View.VISIBLE : View.INVISIBLE);
                comment.setOnClickListener(permitCommentButton ? new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                } : null);
                if (permitCommentButton) {
                    // The display is capped: 1500 comments show as "999+", and 42 shows as "42".
                    if (news.getCommentsCount() > 999) {
                        commentCount.setText("999+");
                    } else {
                        commentCount.setText(String.valueOf(news.getCommentsCount()));
                    }
                }
            } else if (!isNewspaper()) {
                comment.setVisibility(View.INVISIBLE);
                comment.setOnClickListener(null);
            }

            //FAVORITO
            boolean isFav = datasource.isNewsFav((int) news.getId());
            news.setFavorite(isFav);
            fav.setImageResource(isFav ? R.drawable.ic_favorite : R.drawable.ic_unfavorite);
            fav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new tracker is created on each click and stored in the shared static
                    // field.
                    tracker = new AnalyticsApplication().getDefaultTracker();
                    if (!news.isFavorite()) {
                        news.setFavorite(true);

                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Favorite")
                                .setAction("favorite")
                                .setLabel("id: " + news.getId() + "Title: " + news.toString())
                                .build());

                        // Favoriting first stores the news through createNews and marks the
                        // returned object. Unfavoriting passes news directly.
                        News newsCreate = datasource.createNews(news);
                        datasource.setNewsAsFav(newsCreate);
                        fav.setImageResource(R.drawable.ic_favorite);
                    } else {
                        news.setFavorite(false);

                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Favorite")
                                .setAction("unfavorite")
                                .setLabel("id: " + news.getId() + "Title: " + news.toString())
                                .build());
                        datasource.unsetNewsAsFav(news);
                        fav.setImageResource(R.drawable.ic_unfavorite);
                    }
                }
            });

            //compartilhar
            if (news.getPermiteCompartilhar().equalsIgnoreCase("s")) {
                share.setVisibility(View.VISIBLE);
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shares only the item's URL as plain text, through the system chooser.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, news.getUrl());
                        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_via)));
                    }
                });
            } else {
                share.setVisibility(View.INVISIBLE);
                share.setOnClickListener(null);
            }


            // isPortrait is true only on devices where isLarge is false and the screen is in
            // portrait. Large devices are always treated as not portrait.
            boolean isPortrait = false;
            if (!context.getResources().getBoolean(R.bool.isLarge)) {
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    isPortrait = true;
                }
            }
            if (!isNewspaper()) {
                if (!hasSearchResults) {
                    // Wide items outside portrait get weights 8 and .3, which gives the first
                    // spacer most of the space. Other feed items get 1 and 1, and search results
                    // always get 8 and .3.
                    spacing.setLayoutParams(new LinearLayout.LayoutParams(0, 0, importance && !isPortrait ? 8 : 1));
                    spacing2.setLayoutParams(new LinearLayout.LayoutParams(0, 0, importance && !isPortrait ? .3f : 1));
                } else {
                    spacing.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 8));
                    spacing2.setLayoutParams(new LinearLayout.LayoutParams(0, 0, .3f));
                }
            }
            // Empty or missing labels clear the text so a recycled view does not keep the old
            // date.
            if (news.getPublicationDateLabel() != null && !news.getPublicationDateLabel().equals("")) {
                publishTime.setText(news.getPublicationDateLabel());
            } else {
                publishTime.setText("");
            }

            if (news.isBloqueioPaywall()) {
                lock.setVisibility(View.VISIBLE);
            } else {
                lock.setVisibility(View.INVISIBLE);
            }

            String query = NewsActivity.getQuery();
            int highlight = context.getResources().getColor(R.color.highlight);
            String title_news = news.getTitle();

            // Highlighting applies only in search mode with a non-empty query. The spans are set
            // on the original title, so its case is kept.
            if (hasSearchResults && !query.equals("")) {


                ArrayList<Integer[]> indexes = new ArrayList<>();

                int index = -1;
                // The search is case-insensitive and restarts one character past each hit, so
                // overlapping matches are found. The query "aa" in "aaa" yields the ranges [0,2]
                // and [1,3].
                while ((index = title_news.toLowerCase().indexOf(query.toLowerCase(), index + 1)) != -1) {
                    indexes.add(new Integer[]{index, index + query.length()});
                }

                Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(title_news);
                for (int i = 0; i < indexes.size(); i++) {
                    wordToSpan.setSpan(new BackgroundColorSpan(highlight), indexes.get(i)[0], indexes.get(i)[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                title.setText(wordToSpan);
            } else {
                title.setText(title_news);
            }


            //preparing image
            if (news.getThumb() != null) {
                //GOOGLE PLAYER
                if (news.getVideoCapa() != null && !news.getVideoCapa().equals("")) {
                    // The play button shows only when videoCapa is non-empty. Clicking it does
                    // nothing for links that fail the check below.
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The screen's width and height decide between the landscape and
                            // portrait player options.
                            float maiorWidth = ((NewsActivity) context).getWindowManager().getDefaultDisplay().getWidth();
                            float maiorHeight = ((NewsActivity) context).getWindowManager().getDefaultDisplay().getHeight();

                            Intent videoIntent = null;
                            // Only youtube.com watch links open a player. The id is the text after
                            // "watch?v=" up to the next "&". context must be a NewsActivity.
                            if (news.getVideoCapa().contains("youtube.com") && news.getVideoCapa().contains("watch?v=")) {
                                String idvideo = news.getVideoCapa().split("watch\\?v=")[1].split("&")[0];
                                //LANDSCAPE
                                if (maiorWidth > maiorHeight) {
                                    // The player starts at 0 ms with autoplay. The last argument
                                    // is the lightbox flag: false here in landscape, and true in
                                    // the portrait branch.
                                    videoIntent = YouTubeStandalonePlayer.createVideoIntent((NewsActivity) context, context.getResources().getString(R.string.google_play_API_key), idvideo, 0, true, false);
                                    ((NewsActivity) context).startActivityForResult(videoIntent, 1969);
                                }//PORTRAIT
                                else {
                                    videoIntent = YouTubeStandalonePlayer.createVideoIntent((NewsActivity) context, context.getResources().getString(R.string.google_play_API_key), idvideo, 0, true, true);
                                    ((NewsActivity) context).startActivityForResult(videoIntent, 1969);
                                }
                            }
                        }
                    });
                } else {
                    playButton.setVisibility(View.GONE);
                    playButton.setOnClickListener(null);
                }

                if (news.getThumb().getCopyright() != null && !hasSearchResults) {

                    StringBuilder sb = new StringBuilder();
                    if (news.getCaption() != null && !news.getCaption().equals("")) {
                        sb.append(news.getCaption());
                        sb.append(" - ");
                    }
                    sb.append(news.getThumb().getCopyright());
                    credits.setText(sb.toString());
                    credits.setSelected(true);
                } else if (!hasSearchResults) {
                    credits.setText(news.getThumb().getCopyright());
                    credits.setSelected(true);
                }

                if ((hasSearchResults) && (news.getPublicationDateLabel() != null && !news.getPublicationDateLabel().equals(""))) {
                    publishTime.setText(news.getPublicationDateLabel());
                }

                // The detail text prefers the hook, then the summary. When both are missing, the
                // detail is hidden and its text set to empty. In search mode, query matches in the
                // text are highlighted like the title.
                if (hasSearchResults && !query.equals("")) {

                    if (detail != null) {
                        detail.setVisibility(View.VISIBLE);

                        String text = "";

                        if (news.getHook() != null && !news.getHook().equals("")) {
                            text = news.getHook();
                        } else {
                            if (news.getSummary() != null && !news.getSummary().equals("")) {
                                text = news.getSummary();
                            } else {
                                detail.setVisibility(View.GONE);
                            }
                        }

                        ArrayList<Integer[]> indexes = new ArrayList<>();

                        int index = -1;
                        while ((index = text.toLowerCase().indexOf(query.toLowerCase(), index + 1)) != -1) {
                            indexes.add(new Integer[]{index, index + query.length()});
                        }

                        Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(text);
                        for (int i = 0; i < indexes.size(); i++) {
                            wordToSpan.setSpan(new BackgroundColorSpan(highlight), indexes.get(i)[0], indexes.get(i)[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        if (!query.equals(""))
                            detail.setText(wordToSpan);
                        else
                            detail.setText(text);
                    }

                } else {

                    if (detail != null) {
                        detail.setVisibility(View.VISIBLE);

                        String text = "";

                        if (news.getHook() != null && !news.getHook().equals("")) {
                            text = news.getHook();
                        } else {
                            if (news.getSummary() != null && !news.getSummary().equals("")) {
                                text = news.getSummary();
                            } else {
                                detail.setVisibility(View.GONE);
                            }
                        }

                        detail.setText(text);
                    }
                }

                // Loads pathMedia when it is non-empty, or else pathThumb. A path that does not
                // start with "http" (in any case) gets ROOT_URL_CONTENT prefixed, so "img/a.jpg"
                // becomes ROOT_URL_CONTENT + "img/a.jpg".
                if (news.getThumb() != null && ((news.getThumb().getPathMedia() != null && !news.getThumb().getPathMedia().isEmpty()) || news.getThumb().getPathThumb() != null)) {
                    String pathToLoad = news.getThumb().getPathMedia();
                    if (pathToLoad == null || pathToLoad.isEmpty())
                        pathToLoad = news.getThumb().getPathThumb();

                    final String imgPath = !pathToLoad.toLowerCase().startsWith("http") ? MavenFlipApp.ROOT_URL_CONTENT + pathToLoad : pathToLoad;
                    // Glide shows the placeholder while loading and caches on disk. The custom
                    // target simply sets the loaded drawable on imgNews.
                    Glide.with(itemView.getContext())
                            .load(imgPath)
                            .placeholder(R.drawable.img_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(new ImageViewTarget<GlideDrawable>(imgNews) {
                                @Override
                                protected void setResource(GlideDrawable resource) {
                                    setDrawable(resource);
                                }
                            });
                } else {
                    // A thumb with no usable path shows only the placeholder image.
                    Glide.with(itemView.getContext())
                            .load(R.drawable.img_placeholder)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(new ImageViewTarget<GlideDrawable>(imgNews) {
                                @Override
                                protected void setResource(GlideDrawable resource) {
                                    setDrawable(resource);
                                }
                            });
                }
            }
        }
    }
}
