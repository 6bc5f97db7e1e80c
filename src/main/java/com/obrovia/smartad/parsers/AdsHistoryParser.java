package com.obrovia.smartad.parsers;

import com.obrovia.smartad.model.AdsHistory;
import com.obrovia.smartad.model.AdsHistoryItem;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Ads history parser: reads the adshistory.xml written by AdsHistoryMgr
 */
public class AdsHistoryParser extends DefaultHandler {
	/**
	 * Reference to the history being read
	 */
	private AdsHistory history;

	public AdsHistoryParser() {
		super();
		// One parser per read: a second readAdsHistory call on this instance appends to the same
		// history.
		history = new AdsHistory();
	}

	/**
	 * Read the ads history from XML input stream
	 * @param is inputstream from which to read the history
	 * @return history, or null for a null stream
	 */
	public AdsHistory readAdsHistory(InputStream is) {
		if (is == null) {
			return null;
		}
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which startElement matches on;
			// without it localName may be empty.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(is, this);
		} catch (ParserConfigurationException e) {
			System.out.println(e);
		} catch (SAXException e) {
			System.out.println(e);
		} catch (IOException e) {
			System.out.println(e);
		}
		// On a parse error the items read before it stay in the history, so a non-null stream
		// never gives null.
		return history;
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
		// Element names match in any case; every other element is ignored.
		if (localName.equalsIgnoreCase("lastnotification")) {
			history.lastNotification = readLong(attrs.getValue("date"), history.lastNotification);
		} else if (localName.equalsIgnoreCase("ad")) {
			AdsHistoryItem item = new AdsHistoryItem();
			if (attrs.getValue("id") != null) {
				item.id = attrs.getValue("id");
			}
			item.notificationDate = readLong(attrs.getValue("notified"), item.notificationDate);
			history.adsHistoryList.add(item);
		}
	}

	/**
	 * A null or non-numeric value gives the default, so "12a" keeps the current value.
	 */
	private static long readLong(String value, long defaultValue) {
		try {
			return value == null ? defaultValue : Long.parseLong(value);
		} catch (NumberFormatException e) {
			System.out.println(e);
			return defaultValue;
		}
	}
}
