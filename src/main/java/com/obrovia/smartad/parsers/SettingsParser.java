/*
 * Builds a Settings object from an XML stream with itself as the SAX handler: readSettings starts
 * a namespace-aware JAXP parse, then the parser drives startElement, characters and endElement in
 * document order. startElement turns each catfilter element's attributes into a CategoryFilter
 * appended to the settings, and endElement converts the collected text of leaf elements into
 * settings fields. A shared buffer, opened at each start tag and dropped at each end tag, carries
 * element text between the callbacks. Malformed numbers are logged and leave the affected field
 * unchanged.
 */
package com.obrovia.smartad.parsers;

import android.util.Log;

import com.obrovia.smartad.model.CategoryFilter;
import com.obrovia.smartad.model.Settings;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Settings Parser
 */
public class SettingsParser extends DefaultHandler {
	/**
	 * Possible parser states
	 */
	protected enum ParserState {
		UNDEFINED_STATE
	}
	/**
	 * Reference to settings
	 */
	private Settings settings;
	/**
	 * Text content of the element currently being parsed
	 */
	private StringBuffer buffer;

	/**
	 * Settings parser constructor
	 */
	public SettingsParser() {
		super();
		// Settings is created once per instance, so calling readSettings twice on one parser adds
		// the second stream's category filters to the same object.
		settings = new Settings();
	}

    /**
     * Read settings from XML input stream
     * @param is inputstream from which to read the settings
     * @return settings
     */
	public Settings readSettings(InputStream is) {
    	// A null stream yields null, not a default Settings.
    	if (is == null) {
    		return null;
    	}
    	// initialize the parser using the standard JAXP APIs
    	SAXParserFactory spf = null;
    	// Errors are printed rather than thrown, so a document that breaks midway returns the
    	// fields read up to that point.
    	try {
    		spf = SAXParserFactory.newInstance();
    		spf.setNamespaceAware(true);
    		SAXParser sp = spf.newSAXParser();
    		// Parse the input
    		sp.parse(is, this);
    	}catch (ParserConfigurationException e) {
    		System.out.println(e);
    	} catch (SAXException e) {
    		System.out.println(e);
    	} catch (IOException e) {
    		System.out.println(e);
    	}
    	return settings;
    }

    /**
     * Processing Instruction
     * @param target target
     * @param data data
     * @throws SAXException SAX Exception
     */
    public void processingInstruction(String target, String data) throws SAXException {
        super.processingInstruction(target, data);
    }

    /**
     * Start Document
     */
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    /**
     * Start Element
     * @param namespaceURI name space URI
     * @param localName local name
     * @param qName q name
     * @param attrs attributes
     * @throws SAXException SAX Exception
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
		// A fresh buffer per opening tag means only the direct text of leaf elements reaches
		// endElement.
		buffer=new StringBuffer();
    	
    	if(localName.equalsIgnoreCase("catfilter")) {
    		CategoryFilter currentCategoryFilter=new CategoryFilter();
    		
    		// One try covers all three attributes, so a bad id, e.g. id="x" enabled="1", also
    		// skips the enabled and canfilter parses and leaves them at their defaults; all three
    		// raw values are logged because the failing one is not known. The filter is added
    		// either way.
    		try {
        		if(attrs.getValue("id")!=null) {
        			currentCategoryFilter.id=Integer.parseInt(attrs.getValue("id"));
        		}
        		if(attrs.getValue("enabled")!=null) {
	    			int readInt=Integer.parseInt(attrs.getValue("enabled"));
					currentCategoryFilter.enabled=(readInt==1);
        		}
        		if(attrs.getValue("canfilter")!=null) {
	    			int readInt=Integer.parseInt(attrs.getValue("canfilter"));
					currentCategoryFilter.canFilter=(readInt==1)?true:false;
        		}
			} catch (NumberFormatException nfe) {
				Log.e("ObroVia","Wrong format for catfilter id (?): "+attrs.getValue("id"));
				Log.e("ObroVia","Wrong format for catfilter enabled (?): "+attrs.getValue("enabled"));
				Log.e("ObroVia","Wrong format for catfilter canfilter (?): "+attrs.getValue("canfilter"));
			}
    		
    		settings.categoryFilters.add(currentCategoryFilter);
    	}	
    }

    /**
     * End element
     * @param namespaceURI name space URI
     * @param localName local name
     * @param qName q name
     * @throws SAXException SAX Exception
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    
    	// Each branch reads the text gathered since the matching opening tag; the null checks skip
    	// closing tags whose buffer was already dropped by a nested child's end.
    	if (localName.equalsIgnoreCase("deviceid")){
			if(buffer!=null) {
				settings.deviceId=buffer.toString();
			}
    	} else if (localName.equalsIgnoreCase("controllingpackage")){
			if(buffer!=null) {
				settings.controllingPackage=buffer.toString();
			}
    	} else if (localName.equalsIgnoreCase("latestservicechecktime")){
			if(buffer!=null) {
				try {
					settings.latestServiceCheckTime=Long.parseLong(buffer.toString());
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for latestservicechecktime: "+buffer.toString());
				}
			}
    	} else if (localName.equalsIgnoreCase("nextperiodiccheck")){
			if(buffer!=null) {
				try {
					settings.nextPeriodicCheck=Long.parseLong(buffer.toString());
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for nextperiodiccheck: "+buffer.toString());
				}
			}
    	} else if (localName.equalsIgnoreCase("sortorder")){
			if(buffer!=null) {
				String readString=buffer.toString();
				// Only text exactly equal to the proximity sort-order string selects proximity;
				// any other text, including an empty element or a case variant, falls back to
				// expiration-date order.
				if(readString.equals(Settings.getSortOrderString(Settings.SortOrder.SORT_BY_PROXIMITY))) {
					settings.sortOrder=Settings.SortOrder.SORT_BY_PROXIMITY;
				} else {
					settings.sortOrder=Settings.SortOrder.SORT_BY_EXPIRATION_DATE;
				}
			}
		} else if (localName.equalsIgnoreCase("automaticupdates")){
			if(buffer!=null) {
				try {
					// Only 1 enables automatic updates and any other integer disables them;
					// non-integer text, including padded digits, is logged and keeps the previous
					// value.
					int readInt=Integer.parseInt(buffer.toString());
					settings.automaticUpdates=(readInt==1);
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for automaticupdates: "+buffer.toString());
				}
			}
		} else if (localName.equalsIgnoreCase("updatesdelay")){
			if(buffer!=null) {
				try {
					// Parsed as a plain int with no range check, so zero or negative delays are
					// stored as given.
					settings.updatesDelay=Integer.parseInt(buffer.toString());
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for updatesdelay: "+buffer.toString());
				}
			}
		} else if (localName.equalsIgnoreCase("newdealsnotifications")){
			if(buffer!=null) {
				try {
					int readInt=Integer.parseInt(buffer.toString());
					settings.newDealsNotifications=(readInt==1);
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for newdealsnotifications: "+buffer.toString());
				}
			}
		} else if (localName.equalsIgnoreCase("userpausetime")){
			if(buffer!=null) {
				try {
					settings.userPauseTime=Long.parseLong(buffer.toString());
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for userpausetime: "+buffer.toString());
				}
			}
    	} else if (localName.equalsIgnoreCase("minuserpauseduration")){
			if(buffer!=null) {
				try {
					settings.minUserPauseDuration=Long.parseLong(buffer.toString());
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for minuserpauseduration: "+buffer.toString());
				}
			}
		
    	} else if (localName.equalsIgnoreCase("maxuserpauseduration")){
			if(buffer!=null) {
				try {
					settings.maxUserPauseDuration=Long.parseLong(buffer.toString());
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for maxuserpauseduration: "+buffer.toString());
				}
			}
    	} else if (localName.equalsIgnoreCase("instantnotificationsoptindone")){
			if(buffer!=null) {
				try {
					int readInt=Integer.parseInt(buffer.toString());
					settings.instantNotificationsOptInDone=(readInt==1);
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for instantnotificationsoptindone: "+buffer.toString());
				}
			}
    	} else if (localName.equalsIgnoreCase("latestinstantnotification")){
			if(buffer!=null) {
				try {
					settings.latestInstantNotification=Long.parseLong(buffer.toString());
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for latestinstantnotification: "+buffer.toString());
				}
			}
    	}
  
    	// Dropping the buffer keeps text between this closing tag and the next opening tag out of
    	// any field.
    	buffer=null;
    }

    /**
     * Characters
     * @param chars char data array
     * @param start start index
     * @param length length
     * @throws SAXException SAX Exception
     */
    public void characters(char[] chars, int start, int length) throws SAXException {
    	// Text may come in several chunks per element, so chunks are appended; when no buffer is
    	// open they are ignored.
    	String readString=new String(chars, start, length);
		if(buffer!=null) {
			buffer.append(readString);
		}
	}
}
