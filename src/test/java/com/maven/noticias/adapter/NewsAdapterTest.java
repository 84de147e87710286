/*
 * Robolectric tests for NewsAdapter's ordering and row binding. They build News objects in code
 * and use the app's repository for read, favourite and config state. Orders are compared through
 * ids, which lists the ids in getArrNews order.
 */
package com.maven.noticias.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;
import com.maven.noticias.model.Media;
import com.maven.noticias.model.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.lancamentos.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewsAdapterTest {
    private final MavenFlipApp app = (MavenFlipApp) RuntimeEnvironment.getApplication();
    private final Repository db = app.getDatasourceWrite();

    /**
     * Only id, title, importance and colour are set; every other field keeps its default.
     */
    static News news(long id, double importance, String color) {
        News n = new News();
        n.setId(id);
        n.setTitle("Noticia " + id);
        n.setImportance(importance);
        n.setColor(color);
        return n;
    }

    static ArrayList<News> list(long... ids) {
        ArrayList<News> l = new ArrayList<>();
        for (long id : ids)
            l.add(news(id, id >= 10 ? 8 : 1, ""));
        return l;
    }

    static List<Long> ids(NewsAdapter a) {
        List<Long> l = new ArrayList<>();
        for (News n : a.getArrNews())
            l.add(n.getId());
        return l;
    }

    @Test
    public void importantItemsTakeTwoCellsWithoutOverflowingARow() {
        // ids from 10 up are important; three cells a row
        NewsAdapter a = new NewsAdapter(list(10, 11, 1, 2), app, 3);
        // With three cells to a row and important items taking two, 10 (2) + 1 (1) fill row one
        // and 11 + 2 fill row two, so each important item is followed by a regular one.
        assertEquals(Arrays.asList(10L, 1L, 11L, 2L), ids(a));
        a.addAll(list(12, 13, 3), false);
        // Appended 12, 13 and 3 become 12 + 3 for a full row, with 13 left at the end.
        assertEquals(Arrays.asList(10L, 1L, 11L, 2L, 12L, 3L, 13L), ids(a));
        // no regular item left to fill the row: the order stays
        assertEquals(Arrays.asList(1L, 10L, 11L), ids(new NewsAdapter(list(1, 10, 11), app, 2)));
    }

    @Test
    public void readItemsAreHiddenOnlyWhenConfigured() {
        db.setNewsAsRead(news(2, 1, ""));
        // Item 2 is read, but with no config all three stay.
        assertEquals(3, new NewsAdapter(list(1, 2, 3), app, 2).getItemCount());
        db.setConfig("ocultar_lidas", "1");
        NewsAdapter a = new NewsAdapter(list(1, 2, 3), app, 2);
        assertEquals(Arrays.asList(1L, 3L), ids(a));
        a.addAll(list(2, 4), false);
        assertEquals(Arrays.asList(1L, 3L, 4L), ids(a));
        a.addAll(list(5), true); // the new articles' merge: on top, once
        assertEquals(Arrays.asList(5L, 1L, 3L, 4L), ids(a));
        // The other constructor hides read items too.
        assertEquals(Arrays.asList(1L), ids(new NewsAdapter(app, list(1, 2))));
    }

    @Test
    public void rowsKeepTheirOwnTagColourShowReadMarksAndToggleFavourite() {
        db.setNewsAsRead(news(2, 1, ""));
        NewsAdapter a = new NewsAdapter(new ArrayList<>(Arrays.asList(news(1, 1, "#1565C0"), news(2, 1, "#C62828"))), app, 2);
        FrameLayout parent = new FrameLayout(app);
        NewsAdapter.NewsHolder first = a.onCreateViewHolder(parent, 1), second = a.onCreateViewHolder(parent, 1);
        a.onBindViewHolder(first, 0);
        a.onBindViewHolder(second, 1);
        // Each holder's tag background takes its own item's colour, not the last one bound.
        assertEquals(Color.parseColor("#1565C0"), tagColour(first));
        assertEquals(Color.parseColor("#C62828"), tagColour(second));
        // R.id.alpha shows only on the read item.
        assertEquals(View.GONE, first.itemView.findViewById(R.id.alpha).getVisibility());
        assertEquals(View.VISIBLE, second.itemView.findViewById(R.id.alpha).getVisibility());
        a.getArrNews().get(1).setThumb(new Media("", null, null)); // no picture to load: the placeholder
        // A thumb with an empty path must still bind without throwing.
        a.onBindViewHolder(a.onCreateViewHolder(parent, a.getItemViewType(1)), 1);

        View fav = first.itemView.findViewById(R.id.favorite_button);
        // Each click toggles the stored favourite.
        fav.performClick();
        assertTrue(db.isNewsFav(1));
        fav.performClick();
        assertFalse(db.isNewsFav(1));
    }

    private static int tagColour(NewsAdapter.NewsHolder holder) {
        // The tag frame's background is a layer list whose bg_tag layer is the coloured shape.
        // getColor gives a ColorStateList, and its default colour is what gets compared.
        LayerDrawable bg = (LayerDrawable) holder.itemView.findViewById(R.id.tag_frame).getBackground();
        return ((GradientDrawable) bg.findDrawableByLayerId(R.id.bg_tag)).getColor().getDefaultColor();
    }
}
