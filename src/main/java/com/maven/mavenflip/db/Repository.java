/*
 * Keeps all local data in one SQLite database whose tables Helper.onCreate defines. Every read and
 * write goes through getWritableDatabase on a static helper that constructors share for the same
 * application context. Catalogue and news rows are matched on natural keys (publication cd, issue
 * cd with ed, news id), so a repeated save updates a row instead of adding one, and stored
 * purchase, read and favourite marks survive. Config and labels are name-value tables, and missing
 * or NULL text reads back as "".
 */
package com.maven.mavenflip.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.User;
import com.maven.noticias.model.DrawerItem;
import com.maven.noticias.model.Labels;
import com.maven.noticias.model.Media;
import com.maven.noticias.model.News;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store: settings, labels, kiosk catalogue (publications, issues, banners, categories),
 * the news service's user, news items and menu items. Every Repository of the process shares one connection.
 */
public class Repository {

	private static final String DB_NAME = "mavenflip.db";
	private static final int DB_VERSION = 1;
	/**
	 * Replaced only when a constructor sees a different application context; guarded by the class
	 * lock.
	 */
	private static Helper sharedHelper;

	/**
	 * Column order must match the indexes toPublish reads; the same holds for ISSUE_COLS and
	 * toIssue.
	 */
	private static final String PUBLISH_COLS = "_id, cd, name, cover, installUrl, postItUrl, pushUrl, registerUrl, "
			+ "cadastroUrl, permissionUrl, forgetUrl, urlForgetUsername, allowRegister, allowForget, contactUrl, lojaProdutoUrl";
	private static final String ISSUE_COLS = "_id, publishDbId, cd, ed, title, date, cover, price, sku, free, adMagSmart, buy";
	/**
	 * Newest first, with the higher id first when timestamps tie.
	 */
	private static final String NEWS_ORDER = "timestamp DESC, id DESC";

	private final Helper helper;

	private static class Helper extends SQLiteOpenHelper {
		final Context context;

		Helper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE config (name TEXT PRIMARY KEY, value TEXT)");
			db.execSQL("CREATE TABLE labels (name TEXT PRIMARY KEY, value TEXT)");
			db.execSQL("CREATE TABLE publish (_id INTEGER PRIMARY KEY AUTOINCREMENT, cd TEXT UNIQUE, name TEXT, cover TEXT, "
					+ "installUrl TEXT, postItUrl TEXT, pushUrl TEXT, registerUrl TEXT, cadastroUrl TEXT, permissionUrl TEXT, "
					+ "forgetUrl TEXT, urlForgetUsername TEXT, allowRegister INTEGER, allowForget INTEGER, contactUrl TEXT, "
					+ "lojaProdutoUrl TEXT)");
			// UNIQUE (cd, ed) backs the cd + ed matching in updateIssueFromXMLissues; buy starts
			// at 0.
			db.execSQL("CREATE TABLE issue (_id INTEGER PRIMARY KEY AUTOINCREMENT, publishDbId INTEGER, cd TEXT, ed TEXT, "
					+ "title TEXT, date TEXT, cover TEXT, price TEXT, sku TEXT, free INTEGER, adMagSmart TEXT, "
					+ "buy INTEGER DEFAULT 0, UNIQUE (cd, ed))");
			db.execSQL("CREATE TABLE banner (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, type TEXT, src TEXT, link TEXT, place TEXT)");
			db.execSQL("CREATE TABLE category (id TEXT, name TEXT)");
			db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY, name TEXT, email TEXT, token TEXT, lastLogin TEXT, "
					+ "type TEXT, avatar TEXT, status TEXT)");
			// read and fav start at 0; createNews sets them only when it inserts.
			db.execSQL("CREATE TABLE news (id INTEGER PRIMARY KEY, title TEXT, hook TEXT, summary TEXT, url TEXT, "
					+ "category TEXT, categoryId INTEGER, color TEXT, importance REAL, timestamp INTEGER, "
					+ "publicationDateLabel TEXT, permiteCompartilhar TEXT, commentsCount INTEGER, bloqueioPaywall INTEGER, "
					+ "videoCapa TEXT, caption TEXT, pathMedia TEXT, pathThumb TEXT, copyright TEXT, "
					+ "read INTEGER DEFAULT 0, fav INTEGER DEFAULT 0)");
			// position is the key, so each list index holds one menu item and the stored order is
			// the list order.
			db.execSQL("CREATE TABLE drawer_item (position INTEGER PRIMARY KEY, id INTEGER, name TEXT, type TEXT, "
					+ "environment TEXT, bgcolor TEXT, color TEXT, pageUrl TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public Repository(Context context) {
		// The application context is preferred so the helper does not hold an activity; a context
		// without one is used as given.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		synchronized (Repository.class) {
			// A helper is reused only for the identical context object; any other context replaces
			// the shared one for later constructors.
			if (sharedHelper == null || sharedHelper.context != app)
				sharedHelper = new Helper(app);
			helper = sharedHelper;
		}
	}

	private SQLiteDatabase db() {
		// Every operation, reads included, uses the writable database; the helper opens it once
		// and returns the same object afterwards.
		return helper.getWritableDatabase();
	}

	private Cursor query(String sql, String... args) {
		return db().rawQuery(sql, args);
	}

	private static String str(Cursor c, int i) {
		// SQL NULL reads as "", so text fields filled through this are never null.
		return c.isNull(i) ? "" : c.getString(i);
	}

	private static String nullToEmpty(String s) {
		return s != null ? s : "";
	}

	// ---- transactions

	public void beginTran() {
		// Transactions belong to the calling thread; pair each beginTran with an endTrans on the
		// same thread.
		db().beginTransaction();
	}

	public void endTrans() {
		SQLiteDatabase db = db();
		// Always marks the work successful before ending it; a call with no open transaction does
		// nothing.
		if (db.inTransaction()) {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	// ---- config and labels

	/** The stored value, "" when the key is missing. */
	public String getConfig(String key) {
		Cursor c = query("SELECT value FROM config WHERE name = ?", key);
		try {
			// A missing row and a NULL value both give "".
			return c.moveToFirst() ? str(c, 0) : "";
		} finally {
			c.close();
		}
	}

	public void setConfig(String key, String value) {
		ContentValues v = new ContentValues();
		v.put("name", key);
		v.put("value", nullToEmpty(value));
		// CONFLICT_REPLACE on the name key turns the insert into an upsert; a null value is stored
		// as "".
		db().insertWithOnConflict("config", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Stores the label, replacing the one of the same name. */
	public void saveLabel(Labels label) {
		ContentValues v = new ContentValues();
		v.put("name", label.getName());
		v.put("value", label.getValue());
		// The name key compares case-sensitively, so "Layout" and "layout" are two rows, while
		// doesLabelExists matches either.
		db().insertWithOnConflict("labels", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public ArrayList<Labels> getAllLabels() {
		ArrayList<Labels> list = new ArrayList<Labels>();
		Cursor c = query("SELECT name, value FROM labels ORDER BY name");
		try {
			while (c.moveToNext())
				list.add(new Labels(str(c, 0), str(c, 1)));
		} finally {
			c.close();
		}
		return list;
	}

	public boolean doesLabelExists(String name) {
		Cursor c = query("SELECT 1 FROM labels WHERE name = ? COLLATE NOCASE", name);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	// ---- publications

	/** Inserts or updates the publication by cd; returns it with its dbId. */
	public Publish updatePublish(Publish p) {
		ContentValues v = new ContentValues();
		v.put("cd", p.getCd());
		v.put("name", p.getName());
		v.put("cover", p.getCover());
		v.put("installUrl", p.getInstallUrl());
		v.put("postItUrl", p.getPostItUrl());
		v.put("pushUrl", p.getPushUrl());
		v.put("registerUrl", p.getRegisterUrl());
		v.put("cadastroUrl", p.getCadastroUrl());
		v.put("permissionUrl", p.getPermissionUrl());
		v.put("forgetUrl", p.getForgetUrl());
		v.put("urlForgetUsername", p.getUrlForgetUsername());
		v.put("allowRegister", p.getAllowRegister() ? 1 : 0);
		v.put("allowForget", p.getAllowForget() ? 1 : 0);
		v.put("contactUrl", p.getContactUrl());
		v.put("lojaProdutoUrl", p.getLojaProdutoUrl());
		// Looked up by cd first, so a stored publication keeps its _id and only its fields change;
		// a failed insert sets dbId to -1.
		Publish stored = getPublishByCd(p.getCd());
		if (stored != null) {
			db().update("publish", v, "_id = ?", new String[]{String.valueOf(stored.getDbId())});
			p.setDbId(stored.getDbId());
		} else {
			p.setDbId(db().insert("publish", null, v));
		}
		return p;
	}

	public Publish getPublish(long dbId) {
		return firstPublish("_id = ?", String.valueOf(dbId));
	}

	public Publish getPublishByCd(String cd) {
		return firstPublish("cd = ?", cd);
	}

	private Publish firstPublish(String where, String arg) {
		// No LIMIT is needed here because _id and cd are both unique, so at most one row matches.
		Cursor c = query("SELECT " + PUBLISH_COLS + " FROM publish WHERE " + where, arg);
		try {
			return c.moveToFirst() ? toPublish(c) : null;
		} finally {
			c.close();
		}
	}

	private static Publish toPublish(Cursor c) {
		Publish p = new Publish();
		p.setDbId(c.getLong(0));
		p.setCd(str(c, 1));
		p.setName(str(c, 2));
		p.setCover(str(c, 3));
		p.setInstallUrl(str(c, 4));
		p.setPostItUrl(str(c, 5));
		p.setPushUrl(str(c, 6));
		p.setRegisterUrl(str(c, 7));
		p.setCadastroUrl(str(c, 8));
		p.setPermissionUrl(str(c, 9));
		p.setForgetUrl(str(c, 10));
		p.setUrlForgetUsername(str(c, 11));
		// Flags are stored as 1 or 0; any other value reads as false.
		p.setAllowRegister(c.getInt(12) == 1);
		p.setAllowForget(c.getInt(13) == 1);
		p.setContactUrl(str(c, 14));
		p.setLojaProdutoUrl(str(c, 15));
		return p;
	}

	// ---- banners and categories

	public void deleteAllAppBanners() {
		// Removes only rows whose place is App; banners with any other place stay.
		db().delete("banner", "place = ?", new String[]{"App"});
	}

	/** Stores the banner; returns it with its dbId. */
	public Banner createBanner(Banner b) {
		ContentValues v = new ContentValues();
		v.put("id", b.getId());
		v.put("type", b.getType());
		v.put("src", b.getSrc());
		v.put("link", b.getLink());
		v.put("place", b.getPlace());
		// No duplicate check, so storing the same banner twice gives two rows.
		b.setDbId(db().insert("banner", null, v));
		return b;
	}

	public void deleteAllCategories() {
		// category has no key, so only this delete keeps repeated loads from duplicating rows.
		db().delete("category", null, null);
	}

	public void createCategory(Category cat) {
		ContentValues v = new ContentValues();
		v.put("id", cat.getId());
		v.put("name", cat.getName());
		db().insert("category", null, v);
	}

	// ---- issues

	/**
	 * Inserts or updates each issue of the publication by cd + ed. The stored buy value is kept; each issue
	 * object gets its dbId, publishDbId and stored buy value.
	 */
	public void updateIssueFromXMLissues(long publishDbId, ArrayList<Issue> issues) {
		// Looked up once for all issues; it supplies the cd of issues that arrive without one.
		Publish pub = getPublish(publishDbId);
		for (Issue i : issues) {
			if (i.getCd().isEmpty() && pub != null)
				i.setCd(pub.getCd());
			i.setPublishDbId(publishDbId);
			ContentValues v = new ContentValues();
			v.put("publishDbId", publishDbId);
			v.put("cd", i.getCd());
			v.put("ed", i.getEd());
			v.put("title", i.getTitle());
			v.put("date", i.getDate());
			v.put("cover", i.getCover());
			v.put("price", i.getPrice());
			v.put("sku", i.getSku());
			v.put("free", i.isFree() ? 1 : 0);
			v.put("adMagSmart", i.getAdMagSmart());
			// buy is left out of the update, so a purchase stays: a stored buy of 1 with an
			// incoming 0 leaves the row at 1 and sets the object to 1.
			Issue stored = getIssueByCdEd(i.getCd(), i.getEd());
			if (stored != null) {
				db().update("issue", v, "_id = ?", new String[]{String.valueOf(stored.getDbId())});
				i.setDbId(stored.getDbId());
				i.setBuy(stored.getBuy());
			} else {
				// Only new rows take the incoming buy value.
				v.put("buy", i.getBuy());
				i.setDbId(db().insert("issue", null, v));
			}
		}
	}

	public Issue getIssue(long dbId) {
		return firstIssue("_id = ?", String.valueOf(dbId));
	}

	public Issue getIssueByCdEd(String cd, String ed) {
		return firstIssue("cd = ? AND ed = ?", cd, ed);
	}

	public Issue getIssueBySku(String sku) {
		return firstIssue("sku = ?", sku);
	}

	/** The issues of a publication, newest date first. */
	public ArrayList<Issue> getIssuesOfPublish(long publishDbId) {
		ArrayList<Issue> list = new ArrayList<Issue>();
		// date is compared as text, not as a parsed date; ties go to the newer row id.
		Cursor c = query("SELECT " + ISSUE_COLS + " FROM issue WHERE publishDbId = ? ORDER BY date DESC, _id DESC",
				String.valueOf(publishDbId));
		try {
			while (c.moveToNext())
				list.add(toIssue(c));
		} finally {
			c.close();
		}
		return list;
	}

	/** Writes the issue's buy value and price to every stored issue of its sku. */
	public void updateIssuePricePlayBySku(Issue issue) {
		ContentValues v = new ContentValues();
		v.put("buy", issue.getBuy());
		v.put("price", issue.getPrice());
		// Several issues may share a sku; all of them get the same buy and price.
		db().update("issue", v, "sku = ?", new String[]{issue.getSku()});
	}

	public void setIssueBuy(String cd, String ed, int buy) {
		// Matches on cd and ed, a pair unique in the table, so at most one row changes.
		ContentValues v = new ContentValues();
		v.put("buy", buy);
		db().update("issue", v, "cd = ? AND ed = ?", new String[]{cd, ed});
	}

	private Issue firstIssue(String where, String... args) {
		// LIMIT 1 matters for sku, which is not unique: with several matches one of them is
		// returned.
		Cursor c = query("SELECT " + ISSUE_COLS + " FROM issue WHERE " + where + " LIMIT 1", args);
		try {
			return c.moveToFirst() ? toIssue(c) : null;
		} finally {
			c.close();
		}
	}

	private static Issue toIssue(Cursor c) {
		Issue i = new Issue();
		i.setDbId(c.getLong(0));
		// publishDbId links the issue to its publication's _id.
		i.setPublishDbId(c.getLong(1));
		i.setCd(str(c, 2));
		i.setEd(str(c, 3));
		i.setTitle(str(c, 4));
		i.setDate(str(c, 5));
		i.setCover(str(c, 6));
		i.setPrice(str(c, 7));
		i.setSku(str(c, 8));
		i.setFree(c.getInt(9) == 1);
		i.setAdMagSmart(str(c, 10));
		i.setBuy(c.getInt(11));
		return i;
	}

	// ---- user

	/** Stores the news service's user, replacing the one with the same id. */
	public void createUser(User u) {
		ContentValues v = new ContentValues();
		v.put("id", u.getId());
		v.put("name", u.getName());
		v.put("email", u.getEmail());
		v.put("token", u.getToken());
		v.put("lastLogin", u.getLastLogin());
		v.put("type", u.getType());
		v.put("avatar", u.getAvatar());
		v.put("status", u.getStatus());
		// Replaces the whole row with the same id, so fields null in u become NULL.
		db().insertWithOnConflict("user", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// ---- news

	/**
	 * Inserts the news item or replaces its content by id, keeping the stored read and favourite marks;
	 * returns the stored item.
	 */
	public News createNews(News n) {
		ContentValues v = new ContentValues();
		v.put("title", n.getTitle());
		v.put("hook", n.getHook());
		v.put("summary", n.getSummary());
		v.put("url", n.getUrl());
		v.put("category", n.getCategory());
		v.put("categoryId", n.getCategoryId());
		v.put("color", n.getColor());
		v.put("importance", n.getImportance());
		v.put("timestamp", n.getTimestamp());
		v.put("publicationDateLabel", n.getPublicationDateLabel());
		v.put("permiteCompartilhar", n.getPermiteCompartilhar());
		v.put("commentsCount", n.getCommentsCount());
		v.put("bloqueioPaywall", n.isBloqueioPaywall() ? 1 : 0);
		v.put("videoCapa", n.getVideoCapa());
		v.put("caption", n.getCaption());
		Media m = n.getThumb();
		v.put("pathMedia", m != null ? m.getPathMedia() : null);
		v.put("pathThumb", m != null ? m.getPathThumb() : null);
		v.put("copyright", m != null ? m.getCopyright() : null);
		// Update first and insert only when no row has this id: an existing item keeps its stored
		// read and fav, while a new one takes them from n. Both steps run in one transaction.
		String[] id = {String.valueOf(n.getId())};
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			if (db.update("news", v, "id = ?", id) == 0) {
				v.put("id", n.getId());
				v.put("read", n.isRead() ? 1 : 0);
				v.put("fav", n.isFavorite() ? 1 : 0);
				db.insert("news", null, v);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		ArrayList<News> stored = queryNews("id = ?", id);
		// Reading the row back returns the stored marks rather than those of n; n itself is
		// returned only when that read finds nothing.
		return stored.isEmpty() ? n : stored.get(0);
	}

	public boolean isNewsRead(long id) {
		return newsFlag("read", id);
	}

	public boolean isNewsFav(long id) {
		return newsFlag("fav", id);
	}

	public void setNewsAsRead(News n) {
		setNewsFlag(n, "read", true);
	}

	public void setNewsAsFav(News n) {
		setNewsFlag(n, "fav", true);
	}

	public void unsetNewsAsFav(News n) {
		setNewsFlag(n, "fav", false);
	}

	/** All stored news, newest first. */
	public ArrayList<News> getAllNews() {
		return queryNews(null);
	}

	/** Stored news of a category (by its name), newest first. */
	public ArrayList<News> getAllNewsTag(String categoryName) {
		// Matches the category name ignoring case; a null name is searched as "".
		return queryNews("category = ? COLLATE NOCASE", nullToEmpty(categoryName));
	}

	/** Favourite news, newest first. */
	public ArrayList<News> getAllFavNews() {
		return queryNews("fav = 1");
	}

	private boolean newsFlag(String column, long id) {
		Cursor c = query("SELECT " + column + " FROM news WHERE id = ?", String.valueOf(id));
		try {
			// A news item that is not stored counts as not set.
			return c.moveToFirst() && c.getInt(0) == 1;
		} finally {
			c.close();
		}
	}

	/** Sets a read / fav mark, storing the item first when it is not stored yet. */
	private void setNewsFlag(News n, String column, boolean on) {
		// Setting a mark on an unstored item first inserts it with its own marks, then writes the
		// column; clearing a mark on an unstored item changes nothing.
		if (on && !newsExists(n.getId()))
			createNews(n);
		ContentValues v = new ContentValues();
		v.put(column, on ? 1 : 0);
		db().update("news", v, "id = ?", new String[]{String.valueOf(n.getId())});
	}

	private boolean newsExists(long id) {
		Cursor c = query("SELECT 1 FROM news WHERE id = ?", String.valueOf(id));
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	private ArrayList<News> queryNews(String where, String... args) {
		ArrayList<News> list = new ArrayList<News>();
		// All columns; a null where returns every row, always in NEWS_ORDER.
		Cursor c = db().query("news", null, where, args, null, null, NEWS_ORDER);
		try {
			while (c.moveToNext())
				list.add(toNews(c));
		} finally {
			c.close();
		}
		return list;
	}

	private static News toNews(Cursor c) {
		News n = new News();
		// Columns are found by name here, and unlike str, getString leaves NULL text as null.
		n.setId(c.getLong(c.getColumnIndexOrThrow("id")));
		n.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
		n.setHook(c.getString(c.getColumnIndexOrThrow("hook")));
		n.setSummary(c.getString(c.getColumnIndexOrThrow("summary")));
		n.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
		n.setCategory(c.getString(c.getColumnIndexOrThrow("category")));
		n.setCategoryId(c.getInt(c.getColumnIndexOrThrow("categoryId")));
		n.setColor(c.getString(c.getColumnIndexOrThrow("color")));
		n.setImportance(c.getDouble(c.getColumnIndexOrThrow("importance")));
		n.setTimestamp(c.getLong(c.getColumnIndexOrThrow("timestamp")));
		n.setPublicationDateLabel(c.getString(c.getColumnIndexOrThrow("publicationDateLabel")));
		n.setPermiteCompartilhar(c.getString(c.getColumnIndexOrThrow("permiteCompartilhar")));
		n.setCommentsCount(c.getInt(c.getColumnIndexOrThrow("commentsCount")));
		n.setBloqueioPaywall(c.getInt(c.getColumnIndexOrThrow("bloqueioPaywall")) == 1);
		n.setVideoCapa(c.getString(c.getColumnIndexOrThrow("videoCapa")));
		n.setCaption(c.getString(c.getColumnIndexOrThrow("caption")));
		String media = c.getString(c.getColumnIndexOrThrow("pathMedia"));
		String thumb = c.getString(c.getColumnIndexOrThrow("pathThumb"));
		String copyright = c.getString(c.getColumnIndexOrThrow("copyright"));
		// A Media thumb is set only when at least one of its three columns is not NULL; otherwise
		// setThumb is not called.
		if (media != null || thumb != null || copyright != null)
			n.setThumb(new Media(media, thumb, copyright));
		n.setRead(c.getInt(c.getColumnIndexOrThrow("read")) == 1);
		n.setFavorite(c.getInt(c.getColumnIndexOrThrow("fav")) == 1);
		return n;
	}

	// ---- menu items

	/** Replaces the stored menu items, keeping their order. */
	public void saveDrawerItems(List<DrawerItem> items) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			// Delete and inserts share one transaction, so a failure part way leaves the old list
			// in place; an empty list clears the menu.
			db.delete("drawer_item", null, null);
			for (int pos = 0; pos < items.size(); pos++) {
				DrawerItem d = items.get(pos);
				ContentValues v = new ContentValues();
				v.put("position", pos);
				v.put("id", d.getId());
				v.put("name", d.getName());
				v.put("type", d.getType());
				v.put("environment", d.getEnvironment());
				v.put("bgcolor", d.getBgcolor());
				v.put("color", d.getColor());
				v.put("pageUrl", d.getPageUrl());
				db.insert("drawer_item", null, v);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public ArrayList<DrawerItem> getAllDrawerItems() {
		return queryDrawerItems(null);
	}

	/** The stored menu item with that id; one with an empty name when none is stored. */
	public DrawerItem getDrawerItem(int id) {
		ArrayList<DrawerItem> items = queryDrawerItems("id = ?", String.valueOf(id));
		// Falls back to a new item with that id and an empty name, so callers never get null.
		return items.isEmpty() ? new DrawerItem(id, "") : items.get(0);
	}

	private ArrayList<DrawerItem> queryDrawerItems(String where, String... args) {
		ArrayList<DrawerItem> list = new ArrayList<DrawerItem>();
		Cursor c = db().query("drawer_item", new String[]{"id", "name", "type", "environment", "bgcolor", "color", "pageUrl"},
				where, args, null, null, "position");
		try {
			while (c.moveToNext()) {
				// Text columns go through str, so NULL becomes ""; a NULL id reads as 0.
				DrawerItem d = new DrawerItem(c.getInt(0), str(c, 1));
				d.setType(str(c, 2));
				d.setEnvironment(str(c, 3));
				d.setBgcolor(str(c, 4));
				d.setColor(str(c, 5));
				d.setPageUrl(str(c, 6));
				list.add(d);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
