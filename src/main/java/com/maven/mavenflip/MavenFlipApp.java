/*
 * Holds process-wide state and runs start-up. onCreate reads settings from the SQLite Repository
 * (start year, text scale, login flag), the saved theme and its images, takes mService from
 * PlayBilling.connect, starts tracking activities and starts RegistrationService. The same
 * repository backs a registration chain: registerInMavenFlip stores MAVEN_ID from the install
 * service, then registerInstallMavenId trades MAVEN_ID and REG_ID for TOKEN_ID, while
 * sendRegistrationIdToBackend stores DEVICE_ID. All three use the blocking httpGet, so they must
 * run off the main thread. Downloaded issues live in files/cd/ed and theme images in files/Theme.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayBilling;
import com.google.android.gms.analytics.Tracker;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Theme;
import com.maven.mavenflip.parser.PublishsXmlParser;
import com.maven.mavenflip.util.LoginUtil;
import com.maven.noticias.NewsActivity;
import com.maven.noticias.model.Labels;
import com.maven.noticias.service.NewsService;
import com.maven.noticias.util.ScalableTextView;
import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import co.mobiwise.fastgcm.RegistrationService;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

public class MavenFlipApp extends Application {

	public static final String API_KEY = "mavenflip-local-key";
	/**
	 * Filled in onCreate from a resource; relative cover paths are appended to it.
	 */
	public static String ROOT_URL_CONTENT = "";
	public static boolean OPENAPPFROMPUSH = false;

	public enum TrackerName { CLIENT_TRACKER }

	private static NewsService service;
	/**
	 * Set once from config TEXT_SCALE at start; static so addTV needs no instance.
	 */
	private static float textScale = 1f;

	public String openEdFromPush = "", openCdFromPush = "", openUrlFromPush = "", openFromPush = "";
	public Publish actualPublish;
	public Drawable background, backgroundLand;
	public Theme mavenTheme;
	public int year;
	public String lastcd = "";
	public boolean isPermission, allowRegister, allowForget, isLogin;
	public String contactUrl = "";
	/**
	 * volatile, so a write made on one thread is seen by the others without locking.
	 */
	public volatile boolean loadingPublishs, loadingIssues;
	public IInAppBillingService mService;

	private Repository repository;
	private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();
	/**
	 * Weak references let a destroyed activity be collected even if ActivityTracker has not
	 * cleared it.
	 */
	private WeakReference<Activity> currentActivity = new WeakReference<>(null);
	private WeakReference<NewsActivity> newsActivity = new WeakReference<>(null);

	@Override
	public void onCreate() {
		super.onCreate();
		ROOT_URL_CONTENT = getString(R.string.urlContent);
		repository = new Repository(this);
		// Defaults to the current year; a padded number in filtro_ano_inicial is trimmed and used
		// instead, and one that does not parse is logged and ignored.
		year = Calendar.getInstance().get(Calendar.YEAR);
		String filtro = getString(R.string.filtro_ano_inicial);
		if (!filtro.isEmpty()) {
			try {
				year = Integer.parseInt(filtro.trim());
			} catch (NumberFormatException e) {
				Log.e("maven", "filtro_ano_inicial invalido: " + filtro);
			}
		}
		try {
			// A missing key makes getConfig return "", which Float.parseFloat rejects, so a fresh
			// install gets scale 1.
			textScale = Float.parseFloat(repository.getConfig("TEXT_SCALE"));
		} catch (NumberFormatException e) {
			textScale = 1f;
		}
		// Compared ignoring case, so "true" and "TRUE" both mean logged in; a missing key gives
		// false.
		isLogin = "TRUE".equalsIgnoreCase(repository.getConfig("LOGIN"));
		SharedPreferences themePrefs = getSharedPreferences("theme", MODE_PRIVATE);
		// A theme object exists only once a theme URL has been saved; otherwise mavenTheme stays
		// null.
		if (themePrefs.contains("urlTheme")) {
			mavenTheme = new Theme();
			mavenTheme.setUrlTheme(themePrefs.getString("urlTheme", ""));
			mavenTheme.setLineColor(themePrefs.getString("lineColor", ""));
		}
		loadThemeImages();
		mService = PlayBilling.connect(this);
		// Registered before any activity can be created, so currentActivity and newsActivity
		// follow every screen.
		registerActivityLifecycleCallbacks(new ActivityTracker());
		try {
			startService(new Intent(this, RegistrationService.class));
		} catch (IllegalStateException e) {
			// a process started in the background may not start services (Android 8+)
			Log.w("maven", "RegistrationService nao iniciado", e);
		}
	}

	/** The news service; built once. */
	public static synchronized NewsService getService(int which, Context context) {
		// Built on the first call only, with the timeouts and base URL of that call's context;
		// later calls get the same instance whatever their arguments.
		if (service == null) {
			OkHttpClient client = new OkHttpClient();
			client.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout), TimeUnit.MILLISECONDS);
			client.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout), TimeUnit.MILLISECONDS);
			service = new Retrofit.Builder()
					.baseUrl(context.getString(R.string.urlWebserviceNoticias))
					.addConverterFactory(GsonConverterFactory.create())
					.client(client)
					.build().create(NewsService.class);
		}
		return service;
	}

	/** Applies the app's text size setting (config TEXT_SCALE, 1 = layout size) to a text view. */
	public static void addTV(ScalableTextView tv) {
		if (tv != null)
			tv.setScale(textScale);
	}

	/**
	 * Both accessors return the same Repository instance.
	 */
	public Repository getDatasourceWrite() {
		return repository;
	}

	public Repository getDatasourcereadonly() {
		return repository;
	}

	public synchronized Tracker getTracker(TrackerName name) {
		// One tracker per name, made on first request; the lock keeps two threads from creating
		// two trackers.
		Tracker t = trackers.get(name);
		if (t == null) {
			t = new Tracker(getString(R.string.GA));
			trackers.put(name, t);
		}
		return t;
	}

	/** Registers the push token in the backend and stores the device id it answers. */
	public void sendRegistrationIdToBackend(String token) throws IOException {
		// A pushURL in config overrides the resource address.
		String pushUrl = repository.getConfig("pushURL");
		if (pushUrl.isEmpty())
			pushUrl = getString(R.string.urlWebservicePush);
		// Each value goes through enc, so a token such as "a b/c" is sent as "a+b%2Fc".
		String deviceId = httpGet(pushUrl + "?regId=" + enc(token) + "&device=" + enc(getAndroidDeviceId()));
		// An empty body counts as a failure, so DEVICE_ID is never set to "".
		if (deviceId.isEmpty())
			throw new IOException("Resposta vazia do registro de push");
		repository.setConfig("DEVICE_ID", deviceId);
	}

	/** Registers this install (MAVEN_ID), then its push token. */
	public void registerInMavenFlip() {
		String installUrl = repository.getConfig("installURL");
		// Without installURL nothing is sent, not even the token link step.
		if (installUrl.isEmpty())
			return;
		String cd = getString(R.string.cd);
		if (cd.isEmpty())
			cd = getString(R.string.ep);
		try {
			String mavenId = httpGet(installUrl + "?cd=" + enc(cd) + "&device=" + enc(getAndroidDeviceId()));
			if (!mavenId.isEmpty())
				repository.setConfig("MAVEN_ID", mavenId);
		} catch (IOException e) {
			Log.e("maven", "Erro ao registrar a instalacao", e);
		}
		// Runs even when the request above failed, using any MAVEN_ID stored by an earlier run.
		registerInstallMavenId();
	}

	/** Links the maven id with the push token once (TOKEN_ID). */
	public void registerInstallMavenId() {
		String mavenId = repository.getConfig("MAVEN_ID"), regId = repository.getConfig("REG_ID");
		String registerUrl = repository.getConfig("registerUrl");
		// A stored TOKEN_ID marks the link as done, so after one success later calls send nothing.
		if (mavenId.isEmpty() || regId.isEmpty() || !repository.getConfig("TOKEN_ID").isEmpty() || registerUrl.isEmpty())
			return;
		try {
			String tokenId = httpGet(registerUrl + "?mavenId=" + enc(mavenId) + "&regId=" + enc(regId));
			if (!tokenId.isEmpty())
				repository.setConfig("TOKEN_ID", tokenId);
		} catch (IOException e) {
			Log.e("maven", "Erro ao registrar o maven id", e);
		}
	}

	/** Deletes the downloaded issue folders (files/cd/ed) whose issue left the catalogue. */
	public void deleteAutoDownloads() {
		File[] pubs = getFilesDir().listFiles();
		if (pubs == null)
			return;
		for (File pub : pubs) {
			// Plain files and the Theme and Zip folders are skipped; every other folder is taken
			// as a publication cd.
			if (!pub.isDirectory() || pub.getName().equals("Theme") || pub.getName().equals("Zip"))
				continue;
			File[] eds = pub.listFiles();
			if (eds == null)
				continue;
			// An edition folder goes when the repository has no issue with that cd and ed, e.g.
			// files/X/12 is removed when cd X has no edition 12.
			for (File ed : eds)
				if (ed.isDirectory() && repository.getIssueByCdEd(pub.getName(), ed.getName()) == null)
					deleteRecursive(ed);
		}
	}

	/** With config AUTO_DOWNLOAD "true", keeps the cover of each publication's newest issue in files/cd/ed. */
	public void autoDownloadIssues() {
		// Any value other than exactly "true" turns this off; the check is case-sensitive.
		if (!"true".equals(repository.getConfig("AUTO_DOWNLOAD")))
			return;
		for (String cd : getCatalogueCds()) {
			Publish p = repository.getPublishByCd(cd);
			if (p == null)
				continue;
			ArrayList<Issue> issues = repository.getIssuesOfPublish(p.getDbId());
			if (issues.isEmpty() || issues.get(0).getCover().isEmpty())
				continue;
			// getIssuesOfPublish sorts newest first, so index 0 is the newest issue.
			Issue issue = issues.get(0);
			File dir = new File(getFilesDir(), issue.getCd() + "/" + issue.getEd());
			File cover = new File(dir, "capa.png");
			// An existing capa.png means the cover was fetched before, so nothing is downloaded
			// again.
			if (cover.exists())
				continue;
			dir.mkdirs();
			try {
				HttpURLConnection con = open(issue.getCover());
				try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(cover)) {
					copy(in, out);
				} finally {
					con.disconnect();
				}
			} catch (IOException e) {
				// Removes the partly written file so the exists check does not skip this issue on
				// the next run.
				cover.delete();
				Log.e("maven", "Erro ao baixar " + issue.getCover(), e);
			}
		}
	}

	/** The cds of the last downloaded catalogue (files/publish.xml), else the configured cd. */
	public ArrayList<String> getCatalogueCds() {
		ArrayList<String> cds = new ArrayList<>();
		// Any failure, from a missing file to a parse error, is logged and leaves the list empty.
		try (InputStream in = openFileInput("publish.xml")) {
			for (Publish p : new PublishsXmlParser(this).parseXml(in))
				cds.add(p.getCd());
		} catch (Exception e) {
			Log.d("maven", "Sem catalogo: " + e.getMessage());
		}
		// The fallback applies when the catalogue gave no cds; the result is still empty if the cd
		// resource is empty too.
		if (cds.isEmpty() && !getString(R.string.cd).isEmpty())
			cds.add(getString(R.string.cd));
		return cds;
	}

	public Activity getCurrentActivity() {
		return currentActivity.get();
	}

	public NewsActivity getNewsActivity() {
		return newsActivity.get();
	}

	/** Checks the stored user against the permission service, granting the issues it lists. */
	public void DownloadPermission(Context context) {
		String user = repository.getConfig("USER");
		if (user.isEmpty())
			return;
		LoginUtil util = new LoginUtil(context, this);
		util.setUser(user);
		util.setPassword(repository.getConfig("PASSWORD"));
		// The email is stored only when the login succeeds and returns a non-empty one.
		if (util.login(true) && util.getEmail() != null && !util.getEmail().isEmpty())
			repository.setConfig("EMAIL", util.getEmail());
	}

	public void loadThemeImages() {
		File dir = new File(getFilesDir(), "Theme");
		File bg = new File(dir, "background.png"), bgLand = new File(dir, "background_land.png");
		// Missing files leave the drawables null; calling this again after new theme images are
		// saved reloads them.
		background = bg.exists() ? Drawable.createFromPath(bg.getAbsolutePath()) : null;
		backgroundLand = bgLand.exists() ? Drawable.createFromPath(bgLand.getAbsolutePath()) : null;
	}

	public boolean isNewspaper() {
		// The config value wins; otherwise the first label named layout, in any case, decides, and
		// no such label gives false.
		if ("jornal".equalsIgnoreCase(repository.getConfig("layout")))
			return true;
		for (Labels l : repository.getAllLabels())
			if ("layout".equalsIgnoreCase(l.getName()))
				return "jornal".equalsIgnoreCase(l.getValue());
		return false;
	}

	public boolean isCommAvailable() {
		return "true".equalsIgnoreCase(repository.getConfig("comentarios"));
	}

	public void clearLoginUser() {
		isLogin = false;
		// Keys are overwritten with "" rather than deleted; getConfig returns "" either way.
		for (String key : new String[]{"LOGIN", "USER", "PASSWORD", "EMAIL", "TIPO", "LOGIN_USER", "LOGIN_TOKEN",
				"LOGIN_EMAIL", "LOGIN_NAME", "LOGIN_TIPO", "LOGGED"})
			repository.setConfig(key, "");
	}

	public void saveLoginUser(LoginUser user) {
		repository.setConfig("LOGGED", user.isLogged() ? "true" : "false");
		repository.setConfig("LOGIN_USER", nn(user.getUser()));
		repository.setConfig("LOGIN_TOKEN", nn(user.getToken()));
		repository.setConfig("LOGIN_EMAIL", nn(user.getEmail()));
		repository.setConfig("LOGIN_NAME", nn(user.getName()));
		repository.setConfig("LOGIN_TIPO", nn(user.getTipo()));
	}

	/** ANDROID_ID, or an id made once for this install when there is none. */
	public String getAndroidDeviceId() {
		String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// Falls back to a random UUID stored as INSTALL_ID, so the id stays the same for this
		// install.
		if (id != null && !id.isEmpty())
			return id;
		id = repository.getConfig("INSTALL_ID");
		if (id.isEmpty()) {
			id = UUID.randomUUID().toString();
			repository.setConfig("INSTALL_ID", id);
		}
		return id;
	}

	/** Blocking GET of a plain-text body (trimmed); an HTTP error is an IOException. */
	public String httpGet(String url) throws IOException {
		HttpURLConnection con = open(url);
		try {
			// Only 200 is accepted; any other code, other 2xx codes included, throws.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + con.getResponseCode() + " em " + url);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = con.getInputStream()) {
				copy(in, out);
			}
			// Decoded as UTF-8 and trimmed, so a trailing newline in the body is dropped.
			return out.toString("UTF-8").trim();
		} finally {
			// Disconnects on every path, the error throw above included.
			con.disconnect();
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Timeouts come from integer resources in milliseconds; caching is off so each request
		// reaches the server.
		con.setConnectTimeout(getResources().getInteger(R.integer.conntimeout));
		con.setReadTimeout(getResources().getInteger(R.integer.readtimeout));
		con.setUseCaches(false);
		return con;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[16 * 1024];
		int n;
		// Reads until read returns -1; neither stream is closed here, the caller does that.
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}

	private static void deleteRecursive(File f) {
		// Children go first because File.delete fails on a non-empty folder; listFiles is null for
		// a plain file, which is then deleted directly.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteRecursive(c);
		f.delete();
	}

	public static String enc(String s) {
		try {
			// null becomes an empty value; UTF-8 is always supported, so the catch only turns a
			// checked exception into an unchecked one.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}

	/** Keeps the resumed activity and the running NewsActivity. */
	private class ActivityTracker implements ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity a, Bundle b) {
			if (a instanceof NewsActivity)
				newsActivity = new WeakReference<>((NewsActivity) a);
		}

		@Override
		public void onActivityResumed(Activity a) {
			currentActivity = new WeakReference<>(a);
		}

		@Override
		public void onActivityDestroyed(Activity a) {
			// Cleared only when the destroyed activity is still the one held, so a newer activity
			// is not dropped.
			if (currentActivity.get() == a)
				currentActivity = new WeakReference<>(null);
			if (newsActivity.get() == a)
				newsActivity = new WeakReference<>(null);
		}

		@Override
		public void onActivityStarted(Activity a) {
		}

		@Override
		public void onActivityPaused(Activity a) {
		}

		@Override
		public void onActivityStopped(Activity a) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity a, Bundle b) {
		}
	}
}
