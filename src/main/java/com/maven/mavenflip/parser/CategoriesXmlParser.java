/*
 * Turns a categories XML stream into a list of Category objects, one per categoria start tag in
 * document order, and uses the shared attr helper of PublishsXmlParser so that missing attributes
 * become empty strings.
 */
package com.maven.mavenflip.parser;

import android.util.Xml;

import com.maven.mavenflip.model.Category;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** Reads {@code <categorias><categoria id=".." nome=".."/></categorias>}. */
public class CategoriesXmlParser {

	public ArrayList<Category> parseXml(InputStream in) throws XmlPullParserException, IOException {
		ArrayList<Category> categories = new ArrayList<Category>();
		try {
			XmlPullParser p = Xml.newPullParser();
			// A null encoding lets the pull parser detect the encoding from the XML declaration.
			p.setInput(in, null);
			for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				// The tag is matched at any depth, and duplicate ids are kept as separate entries.
				if (ev == XmlPullParser.START_TAG && "categoria".equals(p.getName())) {
					Category c = new Category();
					c.setId(PublishsXmlParser.attr(p, "id"));
					c.setName(PublishsXmlParser.attr(p, "nome"));
					categories.add(c);
				}
			}
		} finally {
			// The stream is closed even when parsing throws, so the caller must not read from it
			// afterwards.
			in.close();
		}
		return categories;
	}
}

