/*
 * Exercises UpdateDataDownloader against a local MockWebServer, through PosSplashActivity, through
 * SplashActivity's push handling and through a direct doInBackground call. The backend records
 * every request path. Requests for /flip/publish?cd= get one publication with its editions; every
 * other path falls back to the answers set in setUp or in a test, and anything else gets 404. The
 * main catalogue lists REV and JOR with no editions, plus a zipped theme, one zip banner and one
 * image banner, so editions have to come from the per-publication requests. Tests wait on the
 * app's loading flags and stored config, not on the task itself.
 */
package com.maven.mavenflip.downloader;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.android.vending.billing.PlayBilling;
import com.maven.mavenflip.GenericWebActivity;
import com.maven.mavenflip.IssueDetailActivity;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.PosSplashActivity;
import com.maven.mavenflip.SplashActivity;
import com.maven.mavenflip.TestBackend;
import com.maven.mavenflip.db.Repository;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import okio.Buffer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateDataDownloaderTest {
    /**
     * This base URL matches the address TestBackend listens on.
     */
    static final String H = "http://127.0.0.1:8089/";
    /**
     * REV has editions 101 and 102 and JOR has 11; these strings are what the per-publication
     * requests return.
     */
    static final String REV = pub("REV", ed("101", "rev_101") + ed("102", "rev_102")), JOR = pub("JOR", ed("11", "jor_11"));
    private final List<String> paths = new ArrayList<>();
    private TestBackend backend;
    private MavenFlipApp app;
    private Repository repo;

    static String pub(String cd, String eds) {
        // Every publication points its push, register and permission URLs at this server and sets
        // allowForget and a contact value, but leaves allowRegister out.
        return "<publicacao cd=\"" + cd + "\" nome=\"" + cd + "\" pushUrl=\"" + H + "flip/push\" registerUrl=\"" + H
                + "flip/register\" permissionUrl=\"" + H + "flip/permission\" forgetUrl=\"" + H + "f\" allowForget=\"true\" contactUrl=\"c@x\">" + eds + "</publicacao>";
    }

    static String ed(String ed, String sku) {
        return "<edicao ed=\"" + ed + "\" sku=\"" + sku + "\" preco=\"R$ 1\"/>";
    }

    /**
     * Builds an in-memory zip in which every entry holds the same 4 by 4 PNG, enough for the theme
     * and banner files to be unpacked and decoded.
     */
    static Buffer zip(String... names) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (String n : names) {
                z.putNextEntry(new ZipEntry(n));
                z.write(png.toByteArray());
            }
        }
        return new Buffer().write(out.toByteArray());
    }

    @Before
    public void setUp() throws Exception {
        app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        repo = app.getDatasourceWrite();
        backend = new TestBackend() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Paths are recorded with their query strings, so the later frequency check tells
                // the requests for each publication apart.
                String p = r.getPath();
                paths.add(p);
                // Only the REV prefix selects REV; any other cd gets JOR.
                if (p.startsWith("/flip/publish?cd="))
                    return new MockResponse().setBody("<banca>" + (p.startsWith("/flip/publish?cd=REV") ? REV : JOR) + "</banca>");
                return super.dispatch(r);
            }
        };
        // The image banner's b.png has no answer, so it gets 404.
        backend.on("/flip/publish", "<banca><tema url=\"" + H + "files/t.zip\" corLinha=\"#C62828\"/><banners><banner id=\"1\" tipo=\"Zip\" src=\""
                        + H + "files/b.zip\"/><banner id=\"2\" tipo=\"Imagem\" src=\"" + H + "b.png\"/></banners>" + pub("REV", "") + pub("JOR", "") + "</banca>")
                .on("/files/t.zip", new MockResponse().setBody(zip("background.png", "background_land.png")))
                .on("/files/b.zip", new MockResponse().setBody(zip("index.html")))
                .on("/flip/categories", "<categorias><categoria id=\"1\" nome=\"Economia\"/><categoria id=\"2\" nome=\"Cultura\"/></categorias>")
                .on("/flip/push", "55").on("/flip/register", "77")
                .on("/flip/permission", "<permissao status=\"OK\" email=\"l@x\"><edicao cd=\"REV\" ed=\"102\"/></permissao>");
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    @Test
    public void posSplashUpdatesTheCatalogueOfManyPublications() throws Exception {
        // The stored ids and the login flag set up a logged-in reader, whose push, register and
        // permission answers are checked below.
        repo.setConfig("MAVEN_ID", "7");
        repo.setConfig("REG_ID", "tok");
        repo.setConfig("USER", "leitor");
        app.isLogin = true;
        // Marks jor_11 as owned in the test billing; below it is expected as buy state 1.
        PlayBilling.ownForTest("jor_11");
        Robolectric.buildActivity(PosSplashActivity.class).setup();
        // EMAIL is taken from the permission answer, so waiting on it as well as on the flag makes
        // sure that answer has been handled.
        TestBackend.waitFor(() -> !app.loadingIssues && "l@x".equals(repo.getConfig("EMAIL")));

        assertFalse(app.loadingPublishs);
        assertEquals(repo.getPublishByCd("JOR").getDbId(), repo.getIssueByCdEd("JOR", "11").getPublishDbId());
        assertEquals(repo.getPublishByCd("REV").getDbId(), repo.getIssueBySku("rev_101").getPublishDbId());
        // Buy state 2 comes from the permission answer listing REV 102; 101 stays at 0, and JOR
        // 11, owned through billing, is 1.
        assertEquals(2, repo.getIssueByCdEd("REV", "102").getBuy());
        assertEquals(0, repo.getIssueByCdEd("REV", "101").getBuy());
        assertEquals(1, repo.getIssueByCdEd("JOR", "11").getBuy());
        assertEquals(H + "flip/permission", repo.getConfig("permissionUrl"));
        assertEquals("true", repo.getConfig("allowForget"));
        // The publication XML has no allowRegister attribute, so it is stored as "false".
        assertEquals("false", repo.getConfig("allowRegister"));
        assertTrue(app.isPermission && app.allowForget && "c@x".equals(app.contactUrl));
        assertEquals("55", repo.getConfig("DEVICE_ID"));
        assertEquals("77", repo.getConfig("TOKEN_ID"));
        assertNotNull(app.background);
        assertEquals(Color.parseColor("#C62828"), app.mavenTheme.getColorLineColor());
        File[] zips = new File(app.getFilesDir(), "Zip").listFiles();
        // Only the zip banner is unpacked into the Zip folder; the image banner adds no entry
        // there.
        assertEquals(1, zips.length);
        assertTrue(new File(zips[0], "index.html").exists());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mavenflip.db").getPath(), null, 0)) {
            assertEquals(2, db.rawQuery("SELECT * FROM category", null).getCount());
        }
        // each file is read from its one configured request
        for (String p : paths)
            if (p.startsWith("/flip/publish") || p.startsWith("/files/") || p.startsWith("/flip/categories"))
                assertEquals(p, 1, Collections.frequency(paths, p));
    }

    /**
     * Drains every activity started on the application and returns the last one of the given
     * class, or null; a later call only sees activities started after this one.
     */
    private Intent started(Class<?> c) {
        Intent found = null;
        for (Intent x; (x = shadowOf(app).getNextStartedActivity()) != null; )
            if (x.getComponent().getClassName().equals(c.getName()))
                found = x;
        return found;
    }

    @Test
    public void aPushOpensItsEditionOnceAfterTheUpdate() throws Exception {
        backend.on("/api/labels", "[{\"name\":\"TipoAcesso\",\"value\":\"L\"}]");
        repo.setConfig("TUTORIAL_READ", "true");
        // The stored timestamp is one minute old, and the check below expects the update to
        // replace it with a newer one.
        long before = System.currentTimeMillis() - 60000;
        repo.setConfig("LASTIMESTAMP", String.valueOf(before));
        Intent push = new Intent(app, SplashActivity.class).putExtra("message", "Nova").putExtra("cd", "JOR").putExtra("ed", "11");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        // Each round advances the looper by 500 ms so the splash's delayed steps run, until it
        // starts its next activity.
        TestBackend.waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        // The intent the splash started carries the push extras into PosSplashActivity.
        PosSplashActivity pos = Robolectric.buildActivity(PosSplashActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        TestBackend.waitFor(() -> !app.loadingIssues);
        // One more second lets the delayed opening of the pushed edition run after the update.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The push's cd and ed are expected to resolve to the stored JOR 11 row, passed on as
        // issueId.
        assertEquals(repo.getIssueByCdEd("JOR", "11").getDbId(), started(IssueDetailActivity.class).getLongExtra("issueId", -1));
        assertTrue(Long.parseLong(repo.getConfig("LASTIMESTAMP")) > before + 30000);
        // Handling the push a second time is expected to open nothing, so a push is acted on only
        // once.
        pos.tratarOpenPush();
        shadowOf(getMainLooper()).idle();
        assertNull(started(Object.class));

        // A url push given to the splash through onNewIntent is expected to open
        // GenericWebActivity once, even when the push is handled twice.
        splash.onNewIntent(new Intent().putExtra("url", H + "p"));
        pos.tratarOpenPush();
        pos.tratarOpenPush();
        shadowOf(getMainLooper()).idle();
        assertEquals(H + "p", started(GenericWebActivity.class).getStringExtra("url"));
        assertNull(started(Object.class));
    }

    @Test
    public void onePublicationTakesItsIssuesFromPublishXmlAndBadInputIsSkipped() throws Exception {
        // A catalogue with a single publication carries that publication's editions, so no per-cd
        // request is made; the relative theme URL leaves no background, while corLinha still sets
        // the line color to green.
        backend.on("/flip/publish", "<banca><tema url=\"tema.zip\" corLinha=\"#00FF00\"/>" + REV + "</banca>");
        // Runs the task body on the test thread, so its results can be checked right afterwards
        // without waiting.
        new UpdateDataDownloader(app).doInBackground(new Void[0]);
        assertEquals(repo.getPublishByCd("REV").getDbId(), repo.getIssueByCdEd("REV", "102").getPublishDbId());
        assertTrue(paths.stream().noneMatch(p -> p.startsWith("/flip/publish?cd=")));
        assertNull(app.background);
        assertEquals(Color.GREEN, app.mavenTheme.getColorLineColor());

        // no catalogue answer: the stored one stays and the loading flags are cleared
        backend.on("/flip/publish", new MockResponse().setResponseCode(404));
        app.loadingPublishs = app.loadingIssues = true;
        new UpdateDataDownloader(app).doInBackground(new Void[0]);
        assertFalse(app.loadingPublishs || app.loadingIssues);
        assertNotNull(repo.getIssueByCdEd("REV", "101"));
    }
}
