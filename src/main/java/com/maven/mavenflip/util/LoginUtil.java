/*
 * Runs the kiosk login: call setUser and setPassword first, then login sends them to the
 * configured permission URL once for each publication code, and parse reads each XML reply. An
 * accepted reply records the email and userLogin, and every edition it lists is marked in the
 * repository with buy value 2. Login therefore changes the stored purchase state as a side effect.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/** Checks a kiosk user against the publication's permission service; the issues it lists become the reader's. */
public class LoginUtil {

	private final MavenFlipApp app;
	private String user = "", password = "", email = "", userLogin = "";

	public LoginUtil(Context context, MavenFlipApp app) {
		// With no app given, the application context is used instead, and the cast throws if that
		// context is not a MavenFlipApp.
		this.app = app != null ? app : (MavenFlipApp) context.getApplicationContext();
	}

	/**
	 * Blocking: one request per publication (the actual one, or each of the catalogue). True when the
	 * service accepts the user; a network error gives false.
	 */
	public boolean login(boolean silent, String... args) {
		Repository repo = app.getDatasourceWrite();
		String permissionUrl = repo.getConfig("permissionUrl");
		// Returns false without sending any request when no permission URL is configured or the
		// user is empty; an empty password does not stop the request.
		if (permissionUrl.isEmpty() || user == null || user.isEmpty())
			return false;
		ArrayList<String> cds = new ArrayList<>();
		if (app.actualPublish != null && !app.actualPublish.getCd().isEmpty())
			cds.add(app.actualPublish.getCd());
		else
			cds.addAll(app.getCatalogueCds());
		// When there are no publication codes, one request with an empty cd is still sent.
		if (cds.isEmpty())
			cds.add("");
		boolean ok = false;
		for (String cd : cds) {
			try {
				// The parameters are joined with & when the URL already has a query, so
				// "…/perm?key=1" becomes "…/perm?key=1&username=…".
				String body = app.httpGet(permissionUrl + (permissionUrl.contains("?") ? "&" : "?")
						+ "username=" + MavenFlipApp.enc(user) + "&password=" + MavenFlipApp.enc(password)
						+ "&cd=" + MavenFlipApp.enc(cd));
				// The OR keeps any success, so a rejection or error for one code does not undo an
				// acceptance for another, and the loop goes on after exceptions.
				ok |= parse(body, cd, repo);
			} catch (Exception e) {
				Log.e("maven", "Erro na verificacao de permissao", e);
			}
		}
		return ok;
	}

	private boolean parse(String body, String cd, Repository repo) throws Exception {
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new StringReader(body));
		boolean ok = false;
		for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
			if (ev != XmlPullParser.START_TAG)
				continue;
			if ("permissao".equals(p.getName())) {
				// A permissao without status OK ends parsing at once and returns false, so any
				// editions after it are ignored.
				ok = "OK".equalsIgnoreCase(p.getAttributeValue(null, "status"));
				if (!ok)
					return false;
				email = attr(p, "email");
				userLogin = attr(p, "userLogin");
			} else if (ok && "edicao".equals(p.getName())) {
				String ecd = attr(p, "cd");
				repo.setIssueBuy(ecd.isEmpty() ? cd : ecd, attr(p, "ed"), 2);
			}
		}
		return ok;
	}

	private static String attr(XmlPullParser p, String name) {
		String v = p.getAttributeValue(null, name);
		return v != null ? v : "";
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getEmail() {
		return email;
	}

	public String getUserLogin() {
		return userLogin;
	}
}
