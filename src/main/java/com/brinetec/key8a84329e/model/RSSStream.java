/*
 * Parses RSS text with a namespace-aware SAX parser into a list of items, filling each item from
 * the elements that follow its opening item tag. Text is gathered across character callbacks and
 * cleared at every element start and end, so each end tag sees only its own text. Parse errors
 * give null, and so does a document with no rss element.
 */
package com.brinetec.key8a84329e.model;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/** An RSS 2.0 channel: its items */
public class RSSStream {
	public List<Item> items = new ArrayList<Item>();

	public static class Item {
		public String title = "";
		public String description = "";
		public String content_encoded = "";
		public Date date;
		public String link;
		public String picture;
	}

	/** @return the channel read from the feed text, or null when it is not an RSS feed */
	public static RSSStream parse(String rss) {
		final RSSStream stream = new RSSStream();
		// A one-element array lets the anonymous handler set a flag that the enclosing method
		// reads after parsing.
		final boolean[] isRss = {false};
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.newSAXParser().parse(new InputSource(new StringReader(rss)), new DefaultHandler() {
				private Item item;
				private StringBuilder text = new StringBuilder();

				public void startElement(String uri, String localName, String qName, Attributes attrs) {
					text.setLength(0);
					// A new item becomes the target for every later field. An enclosure or
					// media:content url becomes its picture, and a later one replaces an earlier
					// one.
					if (qName.equals("rss"))
						isRss[0] = true;
					else if (qName.equals("item"))
						stream.items.add(item = new Item());
					else if (item != null && (qName.equals("enclosure") || qName.equals("media:content")) && attrs.getValue("url") != null)
						item.picture = attrs.getValue("url");
				}

				public void characters(char[] ch, int start, int length) {
					text.append(ch, start, length);
				}

				public void endElement(String uri, String localName, String qName) {
					String value = text.toString().trim();
					// the channel's own elements, before the first item, are not kept
					if (item == null)
						return;
					if (qName.equals("title")) {
						item.title = value;
					} else if (qName.equals("description")) {
						item.description = value;
					} else if (qName.equals("content:encoded")) {
						item.content_encoded = value;
					} else if (qName.equals("link")) {
						item.link = value;
					} else if (qName.equals("pubDate")) {
						try {
							// A date that does not match this pattern, read with US day and month
							// names, leaves the item undated instead of failing the whole feed.
							item.date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(value);
						} catch (java.text.ParseException e) {
							item.date = null;
						}
					}
					text.setLength(0);
				}
			});
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
		return isRss[0] ? stream : null;
	}
}
