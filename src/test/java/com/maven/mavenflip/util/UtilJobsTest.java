/*
 * Robolectric tests for the ad helper, the storage figures and the SVG wrapper in the util
 * package. The ad tests parse a small catalogue XML into issues and hand one to
 * SmartAdServerUtil.callOnCreate, together with a banner and an activity. They then drive loadAd,
 * callOnSwipe and callOnDestroy, and check the banner's visibility and the request text that the
 * ad view logs under the SASAdView tag. The storage tests register StatFs figures and compare the
 * formatted strings, and the SVG test writes a temp file and checks the HTML around it.
 */
package com.maven.mavenflip.util;

import android.content.res.Resources;
import android.os.Environment;
import android.view.View;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.parser.IssuesXmlParser;
import com.smartadserver.android.library.SASBannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.maven.mavenflip.TestBackend.idle;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UtilJobsTest {
    /** A screen whose adType resource reads another value, as a flavour's would. */
    public static class AdsActivity extends MavenFlipBaseActivity {
        /**
         * Null keeps the real resources. The activity is built in a field initializer, before any
         * test can set this, so only lookups made after the test assigns it see the new value.
         */
        String adType;

        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            // Each call made while adType is set wraps the same assets, metrics and configuration
            // in a new Resources, so only the R.string.adType lookup differs.
            return adType == null ? r : new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return id == R.string.adType ? adType : super.getString(id);
                }
            };
        }
    }

    /**
     * JUnit creates a new instance for each test method, so every test gets its own set-up
     * activity and banner.
     */
    private final AdsActivity activity = Robolectric.buildActivity(AdsActivity.class).setup().get();
    private final SASBannerView banner = new SASBannerView(activity);

    /** The issues as the catalogue delivers them (backend's shapes). */
    private static List<Issue> issues() throws Exception {
        // Issue 102 carries four fields: the expected requests show site 1234, format 5678, page 3
        // using id 77, and ad pages 2 and 4. Issues 100, 9 and 8 are expected to carry no ads.
        String xml = "<banca><publicacao cd='REV'><edicao ed='102' adMagSmart='1234|5678|page=1,3=77|2,4'/>"
                + "<edicao ed='100' adMagSmart='-'/><edicao ed='9' adMagSmart='0|5678|99|2'/><edicao ed='8' adMagSmart='1234|5678'/></publicacao></banca>";
        return new IssuesXmlParser().parseXml(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    private static String lastAdRequest() {
        // Takes the newest message for the tag. With nothing logged, logs.get(-1) throws, so call
        // this only after a load.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SASAdView");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void popupBannerLoadsShowsSwipesOutAndIsDestroyed() throws Exception {
        activity.setContentView(banner);
        SmartAdServerUtil ads = new SmartAdServerUtil();
        // get(0) is issue 102, as the ed=102 in the expected request confirms.
        ads.callOnCreate(banner, activity, issues().get(0));
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // In the default popup mode the request joins the site, the whole third field as the page,
        // the format, and a target of page, edition and publication.
        ads.loadAd(3, "102");
        idle(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(ads.isShowAdPopup());
        assertTrue(lastAdRequest().contains("site=1234 page=page=1,3=77 format=5678 target=pg=3;ed=102;pub=maven"));
        // Page 2 is listed in the issue's fourth field but is not an ad page in popup mode.
        assertFalse(ads.isAdPagePosition(2));

        // Swiping to another page animates the banner out, and it is hidden once a second has been
        // idled.
        ads.callOnSwipe(4);
        assertNotNull(banner.getAnimation());
        idle(1000);
        assertEquals(View.INVISIBLE, banner.getVisibility());

        // A load followed at once by callOnDestroy must still leave the banner hidden.
        ads.loadAd(4, "102");
        ads.callOnDestroy();
        idle(0);
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    public void adPagesPerPageIdsAndIssuesWithoutAds() throws Exception {
        // With adType reading PAGES, the helper uses per-page ad positions instead of the popup.
        activity.adType = "PAGES";
        SmartAdServerUtil ads = new SmartAdServerUtil();
        ads.callOnCreate(banner, activity, issues().get(0));
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertFalse(ads.isShowAdPopup());
        assertTrue(ads.isAdPagePosition(2));
        assertTrue(ads.isAdPagePosition(4));
        assertFalse(ads.isAdPagePosition(3));

        SASBannerView page = new SASBannerView(activity);
        // Page 3 has its own id in the third field, so the request sends page=77 and adds the capa
        // section to the target.
        ads.loadAd(page, 3, "102", "capa");
        assertTrue(lastAdRequest().contains("site=1234 page=77 format=5678 target=pg=3;ed=102;caderno=capa;pub=maven"));
        // Page 13 has no entry of its own, so the whole third field is sent as the page.
        ads.loadAd(page, 13, "102", "capa");
        assertTrue(lastAdRequest().contains(" page=page=1,3=77 "));

        // Issues 100 (a dash), 9 (site 0) and 8 (only two fields) must each leave the banner
        // hidden with no ad page, and the activity is still in PAGES mode here.
        for (Issue noAds : issues().subList(1, 4)) {
            SASBannerView v = new SASBannerView(activity);
            ads = new SmartAdServerUtil();
            ads.callOnCreate(v, activity, noAds);
            assertEquals(View.INVISIBLE, v.getVisibility());
            assertFalse(ads.isAdPagePosition(2));
        }
    }

    @Test
    public void storageFiguresAndFormatSize() {
        // ShadowStatFs blocks are 4096 bytes. 500 available blocks give 2,048,000 bytes, and
        // 300000 blocks give 1,228,800,000 bytes, which is 1,171.875 MB, expected truncated and
        // grouped as 1,171MB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 300000, 1000, 500);
        assertEquals(500L * 4096, StorageUtils.getAvailableInternalMemorySize());
        assertEquals("1,171MB", StorageUtils.getTotalInternalMemorySize());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 25 blocks are 102,400 bytes, exactly 100KB, which stays in KB because it is under 1024.
        // 2048 blocks are 8,388,608 bytes, which is 8MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2048, 100, 25);
        assertEquals("100KB", StorageUtils.getAvailableExternalMemorySize());
        assertEquals("8MB", StorageUtils.getTotalExternalMemorySize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(StorageUtils.ERROR, StorageUtils.getTotalExternalMemorySize());

        // Below 1024 no unit is added, and 2047 bytes truncates to 1KB. MB is the largest unit, so
        // 5 GiB shows as 5,120MB and 3 × 2^39 bytes as 3 × 2^19 = 1,572,864MB.
        assertEquals("1,023", StorageUtils.formatSize(1023));
        assertEquals("1KB", StorageUtils.formatSize(2047));
        assertEquals("5,120MB", StorageUtils.formatSize(5L << 30));
        assertEquals("1,572,864MB", StorageUtils.formatSize(3L << 39));
    }

    @Test
    public void svgPageWrapsTheFile() throws Exception {
        File f = File.createTempFile("page", ".svg");
        Files.write(f.toPath(), "<svg><rect/></svg>".getBytes("UTF-8"));
        // The file's text is expected between spaces inside a full-size div, and a missing file
        // gives an empty div rather than an exception.
        String html = SvgUtil.getSvgData(f.getPath());
        assertTrue(html.startsWith(" <html>  <head> <meta name='viewport'"));
        assertTrue(html.contains("<div style='width:100%;height:100%'> <svg><rect/></svg> </div>"));
        assertTrue(html.endsWith("</body>  </html> "));
        assertTrue(SvgUtil.getSvgData(f.getPath() + ".missing").contains("<div style='width:100%;height:100%'>  </div>"));
    }
}
