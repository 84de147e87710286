/*
 * Parses the catalogue XML in one pass and returns its publications, while keeping the banners and
 * the theme in fields that callers read through getters afterwards. Call parseXml first, because
 * each call resets those fields, so getBanners and getTheme reflect only the most recently parsed
 * document. The static attr helper is shared by the other parsers in this package.
 */
package com.maven.mavenflip.parser;

import android.content.Context;
import android.util.Xml;

import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Theme;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** Reads the tema, banners and publicacao elements of the catalogue XML (edicao elements are ignored). */
public class PublishsXmlParser {
	/**
	 * The same list object is cleared and refilled on every parse, so a list obtained from
	 * getBanners is emptied by the next parseXml.
	 */
	private final ArrayList<Banner> banners = new ArrayList<Banner>();
	private Theme theme;

	public PublishsXmlParser(Context context) {
	}

	public ArrayList<Publish> parseXml(InputStream in) throws XmlPullParserException, IOException {
		ArrayList<Publish> publishs = new ArrayList<Publish>();
		// The reset happens before parsing, so if the parse throws, the fields hold whatever was
		// read before the failure.
		banners.clear();
		theme = null;
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, null);
			for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				if (ev != XmlPullParser.START_TAG)
					continue;
				String tag = p.getName();
				// If the document has several tema elements, the last one replaces the earlier
				// ones.
				if ("tema".equals(tag)) {
					theme = new Theme();
					theme.setUrlTheme(attr(p, "url"));
					theme.setLineColor(attr(p, "corLinha"));
				} else if ("banner".equals(tag)) {
					Banner b = new Banner();
					b.setId(attr(p, "id"));
					b.setType(attr(p, "tipo"));
					b.setSrc(attr(p, "src"));
					b.setLink(attr(p, "link"));
					banners.add(b);
				} else if ("publicacao".equals(tag)) {
					Publish pub = new Publish();
					pub.setCd(attr(p, "cd"));
					pub.setName(attr(p, "nome"));
					pub.setCover(attr(p, "capa"));
					pub.setInstallUrl(attr(p, "installUrl"));
					pub.setPostItUrl(attr(p, "postItUrl"));
					pub.setPushUrl(attr(p, "pushUrl"));
					pub.setRegisterUrl(attr(p, "registerUrl"));
					pub.setCadastroUrl(attr(p, "cadastroUrl"));
					pub.setPermissionUrl(attr(p, "permissionUrl"));
					pub.setForgetUrl(attr(p, "forgetUrl"));
					pub.setUrlForgetUsername(attr(p, "urlForgetUsername"));
					pub.setAllowRegister("true".equalsIgnoreCase(attr(p, "allowRegister")));
					pub.setAllowForget("true".equalsIgnoreCase(attr(p, "allowForget")));
					pub.setContactUrl(attr(p, "contactUrl"));
					pub.setLojaProdutoUrl(attr(p, "lojaProdutoUrl"));
					publishs.add(pub);
				}
			}
		} finally {
			in.close();
		}
		return publishs;
	}

	/**
	 * Returns the live field, not a copy, so its contents change on the next parse.
	 */
	public ArrayList<Banner> getBanners() {
		return banners;
	}

	/** The theme of the last parsed document, null when it had no tema element. */
	public Theme getTheme() {
		return theme;
	}

	/** The attribute's value, "" when missing. */
	static String attr(XmlPullParser p, String name) {
		// A null namespace makes the lookup ignore namespaces, and a missing attribute becomes "",
		// so the models never receive null from it.
		String v = p.getAttributeValue(null, name);
		return v != null ? v : "";
	}
}
