/*
 * Exercises the login-and-buy dialog that IssueDetailActivity shows, against TestBackend with URLs
 * built from H. setUp stores publication REV with issue 101, which has a price, and 102, whose
 * price is empty, and sets the permission and forgotten-password and forgotten-username URLs in
 * the config. open builds the detail screen for an issue and idles the main looper. v searches the
 * latest shown dialog, so login and clickAndGetUrl always act on whatever dialog is showing last.
 * The tests check the dialog's theme and texts, a failed then a successful login, link targets and
 * the store fallback.
 */
package com.maven.mavenflip;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Theme;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuyDialogTest {
    /**
     * Base of every configured URL, so expected link targets can be compared as plain strings.
     */
    static final String H = "http://127.0.0.1:8089/";
    private TestBackend backend;
    private MavenFlipApp app;
    private Repository repo;
    private final Publish pub = new Publish();

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend();
        app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        repo = app.getDatasourceWrite();
        pub.setCd("REV");
        // The publication is stored first because its issues are inserted under pub.getDbId().
        repo.updatePublish(pub);
        ArrayList<Issue> issues = new ArrayList<>();
        for (String ed : new String[]{"101", "102"}) {
            Issue i = new Issue();
            i.setEd(ed);
            i.setSku("rev_" + ed);
            // Only 101 is priced, so its buy button shows the price while 102's shows the generic
            // buy label.
            i.setPrice(ed.equals("101") ? "R$ 9,90" : "");
            issues.add(i);
        }
        repo.updateIssueFromXMLissues(pub.getDbId(), issues);
        repo.setConfig("permissionUrl", H + "flip/permission");
        repo.setConfig("forgetUrl", H + "senha");
        repo.setConfig("urlForgetUsername", H + "usuario");
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    private IssueDetailActivity open(String ed) {
        // The screen receives the issue by database id, looked up from code REV and the edition.
        IssueDetailActivity a = Robolectric.buildActivity(IssueDetailActivity.class, new Intent(app, IssueDetailActivity.class)
                .putExtra("issueId", repo.getIssueByCdEd("REV", ed).getDbId())).setup().get();
        // Runs pending main-looper work so the dialog is showing before v reads it.
        shadowOf(getMainLooper()).idle();
        return a;
    }

    private static View v(int id) {
        // Throws a NullPointerException when no dialog has been shown.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void login(String user, String password) {
        ((EditText) v(R.id.editLogin)).setText(user);
        ((EditText) v(R.id.editPassword)).setText(password);
        // Fills both fields of the latest dialog and presses its login button.
        v(R.id.login).performClick();
    }

    private static String clickAndGetUrl(IssueDetailActivity a, int id) {
        // The click must start an activity; otherwise getNextStartedActivity returns null and this
        // throws.
        v(id).performClick();
        return shadowOf(a).getNextStartedActivity().getStringExtra("url");
    }

    @Test
    public void loginInTheDialogMakesTheIssueTheReaders() throws Exception {
        // Theme and background are set before open, so the dialog picks up the line color and
        // background drawable from the app.
        app.mavenTheme = new Theme();
        app.mavenTheme.setLineColor("#C62828");
        app.background = new ColorDrawable(Color.RED);
        IssueDetailActivity a = open("101");
        assertEquals("R$ 9,90", ((Button) v(R.id.btn_buy)).getText().toString());
        assertSame(app.background, ((ImageView) v(R.id.fundo)).getDrawable());
        assertEquals(Color.parseColor("#C62828"), ((ColorDrawable) v(R.id.lineView).getBackground()).getColor());

        // An ERRO status is expected to leave the reader logged out.
        backend.on("/flip/permission", "<permissao status=\"ERRO\"/>");
        login("leitor", "errada");
        // Passes once the fragment tagged loginbuy owns the latest dialog and it is showing, that
        // is, the dialog is up again after the refusal.
        TestBackend.waitFor(() -> {
            DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag("loginbuy");
            return f != null && f.getDialog() == ShadowDialog.getLatestDialog() && f.getDialog().isShowing();
        });
        assertFalse(app.isLogin);

        // An OK status carries the email and lists the editions granted; REV 101 is among them.
        backend.on("/flip/permission", "<permissao status=\"OK\" email=\"l@x\"><edicao cd=\"REV\" ed=\"101\"/></permissao>");
        login("leitor", "certa");
        // The action button switching to the read label shows the grant reached the detail screen.
        TestBackend.waitFor(() -> a.getString(R.string.ler).equals(((Button) a.findViewById(R.id.issue_action)).getText().toString()));
        assertTrue(app.isLogin);
        assertEquals("certa", repo.getConfig("PASSWORD"));
        assertEquals("l@x", repo.getConfig("EMAIL"));
        // The granted issue's buy state must now be 2, with the password and email saved in the
        // config.
        assertEquals(2, repo.getIssueByCdEd("REV", "101").getBuy());
    }

    @Test
    public void linksAndBuyFollowTheConfigs() throws Exception {
        IssueDetailActivity a = open("102");
        assertEquals(a.getString(R.string.buy), ((Button) v(R.id.btn_buy)).getText().toString());
        assertEquals(H + "usuario", clickAndGetUrl(a, R.id.txtForgetUserName));
        assertEquals(H + "senha", clickAndGetUrl(a, R.id.txtForgetPassword));
        assertEquals(H + "assine", clickAndGetUrl(a, R.id.btn_assineby));
        // No price and no store URL: buying only shows the unavailable toast.
        v(R.id.btn_buy).performClick();
        assertEquals(a.getString(R.string.compra_indisponivel), ShadowToast.getTextOfLatestToast());
        // The failed purchase leaves the buy state at 0.
        assertEquals(0, repo.getIssueByCdEd("REV", "102").getBuy());

        // An empty forgetUrl hides only the forgot-password link, as INVISIBLE, so it keeps its
        // space.
        repo.setConfig("forgetUrl", "");
        // Pressing the action button shows the dialog again, which reads the configs anew.
        a.findViewById(R.id.issue_action).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.INVISIBLE, v(R.id.txtForgetPassword).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.txtForgetUserName).getVisibility());
        // With both forgot URLs empty the whole forgets row must be GONE.
        repo.setConfig("urlForgetUsername", "");
        // Once the publication has a store URL and the screen is updated, buy opens
        // WebStoreActivity instead of the toast.
        pub.setLojaProdutoUrl(H + "loja");
        repo.updatePublish(pub);
        a.update();
        a.findViewById(R.id.issue_action).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, v(R.id.LLForgets).getVisibility());
        v(R.id.btn_buy).performClick();
        assertEquals(WebStoreActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The app's current publication must hold the new store URL.
        assertEquals(H + "loja", app.actualPublish.getLojaProdutoUrl());
    }
}
