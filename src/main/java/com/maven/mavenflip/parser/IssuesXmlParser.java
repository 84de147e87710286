/*
 * Turns a catalogue XML stream into one flat list of Issue objects that covers every publication.
 * It looks only at start tags and remembers the cd of the last publicacao it saw, so each later
 * edicao without its own cd inherits that code. The stream is closed whether parsing succeeds or
 * throws.
 */
package com.maven.mavenflip.parser;

import android.util.Xml;

import com.maven.mavenflip.model.Issue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** Reads every edicao element of a catalogue XML; each issue takes its cd from the enclosing publicacao. */
public class IssuesXmlParser {

	public ArrayList<Issue> parseXml(InputStream in) throws XmlPullParserException, IOException {
		ArrayList<Issue> issues = new ArrayList<Issue>();
		// End tags are ignored, so an edicao that appears after a publicacao has closed still
		// inherits that publication's cd.
		String cd = "";
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, null);
			for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				if (ev != XmlPullParser.START_TAG)
					continue;
				if ("publicacao".equals(p.getName())) {
					cd = PublishsXmlParser.attr(p, "cd");
				} else if ("edicao".equals(p.getName())) {
					Issue i = new Issue();
					String ownCd = PublishsXmlParser.attr(p, "cd");
					// The edition's own cd wins: with publicacao cd="A", an edicao with no cd gets
					// A, and one with cd="B" gets B.
					i.setCd(ownCd.isEmpty() ? cd : ownCd);
					i.setEd(PublishsXmlParser.attr(p, "ed"));
					i.setTitle(PublishsXmlParser.attr(p, "titulo"));
					i.setDate(PublishsXmlParser.attr(p, "data"));
					i.setCover(PublishsXmlParser.attr(p, "capa"));
					i.setPrice(PublishsXmlParser.attr(p, "preco"));
					i.setSku(PublishsXmlParser.attr(p, "sku"));
					// Only the text true, in any letter case, makes an issue free; "1" or "yes"
					// leave it false.
					i.setFree("true".equalsIgnoreCase(PublishsXmlParser.attr(p, "gratis")));
					i.setAdMagSmart(PublishsXmlParser.attr(p, "adMagSmart"));
					issues.add(i);
				}
			}
		} finally {
			in.close();
		}
		return issues;
	}
}
