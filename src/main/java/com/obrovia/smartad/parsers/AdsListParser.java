/*
 * Builds an AdsList from an XML stream by acting as its own SAX handler: readAdItems hands the
 * stream to a namespace-aware JAXP parser, which then calls startElement, characters and
 * endElement in document order. startElement reads attributes and creates the ad, category and
 * price objects, linking each one into the list or the current ad at once. endElement turns the
 * collected text of leaf elements into fields of whichever object is current. The fields
 * currentAdItem, currentCategory, currentPrice and buffer carry that state between callbacks, and
 * malformed numbers are logged, leaving the field at its prior value.
 */
package com.obrovia.smartad.parsers;

import android.util.Log;

import com.obrovia.smartad.model.AdItem;
import com.obrovia.smartad.model.AdsList;
import com.obrovia.smartad.model.Category;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * AdsListParser
 */
public class AdsListParser extends DefaultHandler {
	/**
	 * Possible parser states
	 */
	protected enum ParserState {
		UNDEFINED_STATE
	}
	/**
	 * Reference to the list of ads
	 */
	private AdsList adsList;
	/**
	 * Reference to the currently parsed ad item
	 */
	private AdItem currentAdItem;
	/**
	 * Reference to the currently parsed category
	 */
	private Category currentCategory;
	/**
	 * Reference to the currently parsed price (standard or real)
	 */
	private AdItem.Price currentPrice;
	/**
	 * Text content of the element currently being parsed
	 */
	private StringBuffer buffer;

	/**
	 * Ads List Parser Constructor
	 */
	public AdsListParser() {
		super();
		// The list is created once per instance and readAdItems never replaces it, so a second
		// call on the same parser appends to the ads and categories of the first; each stream
		// needs its own parser to get a separate list.
		adsList=new AdsList();
		currentAdItem = null;
		currentCategory=null;
		currentPrice=null;
	}

	/**
	 * Reads ads from XML
	 * @param is inputstream
	 * @return AdsList of ads scanned from XML
	 */
    public AdsList readAdItems(InputStream is) {

    	// A null stream yields null rather than an empty list, so callers see two different
    	// "nothing" results.
    	if (is == null) {
    		return null;
    	}
    	// initialize the parser using the standard JAXP APIs
    	SAXParserFactory spf = null;
    	// Parse failures are only printed, and the list is still returned with whatever ads and
    	// categories were reached before the error, so a truncated document gives a partial result
    	// instead of an exception.
    	try {
    		spf = SAXParserFactory.newInstance();
    		// Every element test below compares localName, which SAX fills in reliably only when
    		// namespace processing is on.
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
    	return adsList;
    }

    /**
     * processingInstruction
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
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
		// Each opening tag starts a fresh buffer and endElement discards it, so only text directly
		// inside a leaf element is kept; text after a nested child's closing tag is dropped
		// because the buffer is already null.
		buffer=new StringBuffer();
    	
    	if(localName.equalsIgnoreCase("ad")) {
    		currentAdItem=new AdItem();
    		
    		if(attrs.getValue("cannotify")!=null) {
    			try {
    				// The flag is true only for the integer 1, so "0" or "2" give false;
    				// non-integer text is logged and leaves the AdItem default.
    				currentAdItem.canNotify=(Integer.parseInt(attrs.getValue("cannotify"))==1)?true:false;
    				
    			} catch (NumberFormatException nfe) {
    				Log.e("ObroVia","Wrong format for canNotify: "+attrs.getValue("cannotify"));
    			}
    		}
    		
    		if(attrs.getValue("notifypriority")!=null) {
    			try {
    				currentAdItem.notificationPriority=(Integer.parseInt(attrs.getValue("notifypriority")));
    				
    			} catch (NumberFormatException nfe) {
    				Log.e("ObroVia","Wrong format for notifypriority: "+attrs.getValue("notifypriority"));
    			}
    		}
    		
    		if(attrs.getValue("type")!=null) {
    			// Any present type other than exactly "web", e.g. "Web" or "geo", becomes GEO,
    			// since equals is case-sensitive; with no attribute the AdItem default stays.
    			if(attrs.getValue("type").equals("web")) {
    				currentAdItem.type=AdItem.AdType.WEB;
    			} else {
    				currentAdItem.type=AdItem.AdType.GEO;
    			}
    		}
    		
    		if(attrs.getValue("format")!=null) {
    			// As with type, any value but exactly "small" gives LARGE.
    			if(attrs.getValue("format").equals("small")) {
    				currentAdItem.format=AdItem.AdFormat.SMALL;
    			} else {
    				currentAdItem.format=AdItem.AdFormat.LARGE;
    			}
    		}
    		
    		
    		if(attrs.getValue("cdate")!=null) {
    			try {
    				currentAdItem.creationdate=Long.parseLong((attrs.getValue("cdate")));
    				
    			} catch (NumberFormatException nfe) {
    				Log.e("ObroVia","Wrong format for cdate: "+attrs.getValue("cdate"));
    			}
    		}
    		
    		// The ad joins the list as soon as its tag opens, so the child elements handled in
    		// endElement fill an object already in the list; currentAdItem is not cleared at the
    		// ad's end, so item-level tags after it still write into that last ad.
    		adsList.adItems.add(currentAdItem);
    		
    	} else if(localName.equalsIgnoreCase("cat")) {
    		currentCategory=new Category();
    		// The category is listed before its attributes are read, so one with a malformed id
    		// still appears, keeping its default id.
    		adsList.categories.add(currentCategory);
    		
    		if(attrs.getValue("id")!=null) {
    			try {
    				currentCategory.id=Integer.parseInt(attrs.getValue("id"));
    				
    			} catch (NumberFormatException nfe) {
    				Log.e("ObroVia","Wrong format for cat id: "+attrs.getValue("id"));
    			}
    		}
    		
    		if(attrs.getValue("canfilter")!=null) {
    			try {
    				currentCategory.canFilter=(Integer.parseInt(attrs.getValue("canfilter"))==1)?true:false;
    				
    			} catch (NumberFormatException nfe) {
    				Log.e("ObroVia","Wrong format for cat canfilter: "+attrs.getValue("canfilter"));
    			}
    		}

    	} else if(localName.equalsIgnoreCase("pricestd")) {
    		// Price tags outside any ad are ignored; inside one, the new Price is attached at once
    		// and kept in currentPrice so endElement can store its text value there.
    		if(currentAdItem!=null) {
    			currentPrice=new AdItem.Price();
    			currentAdItem.pricestd=currentPrice;
    			
        		if(attrs.getValue("currency")!=null) {
        			currentPrice.currency=attrs.getValue("currency");
        		}
        		if(attrs.getValue("currencybefore")!=null) {
        			try {
        				currentPrice.showCurrencyBefore=(Integer.parseInt(attrs.getValue("currencybefore"))==1)?true:false;
        				
        			} catch (NumberFormatException nfe) {
        				Log.e("ObroVia","Wrong format for currencybefore: "+attrs.getValue("currencybefore"));
        			}
        		}
    		}
	
		} else if(localName.equalsIgnoreCase("pricereal")) {
			if(currentAdItem!=null) {
		    	currentPrice=new AdItem.Price();
				currentAdItem.pricereal=currentPrice;
				
	    		if(attrs.getValue("currency")!=null) {
	    			currentPrice.currency=attrs.getValue("currency");
	    		}
	    		if(attrs.getValue("currencybefore")!=null) {
	    			try {
	    				// As for the standard price, only 1 puts the currency symbol first.
	    				currentPrice.showCurrencyBefore=(Integer.parseInt(attrs.getValue("currencybefore"))==1)?true:false;
	    				
	    			} catch (NumberFormatException nfe) {
	    				Log.e("ObroVia","Wrong format for currencybefore: "+attrs.getValue("currencybefore"));
	    			}
	    		}
			}
				
		} else if(localName.equalsIgnoreCase("actionbutton")) {
			if(currentAdItem!=null) {
				try {
					// A missing type attribute passes null to parseInt, which throws
					// NumberFormatException, so it is logged like a malformed value.
					currentAdItem.actionButton.type=Integer.parseInt(attrs.getValue("type"));
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for actionbutton type: "+attrs.getValue("type"));
				}
			}
		}
    }

    /**
     * End element
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    
    	// Each branch converts the text gathered since the matching opening tag; the buffer null
    	// checks cover a closing tag that follows a nested child's end, where the buffer was
    	// already discarded.
    	if (localName.equalsIgnoreCase("gendate")){
			if((adsList!=null) && (buffer!=null)) {
				try {
					// Long.parseLong accepts only bare digits with an optional sign, so text with
					// surrounding whitespace or newlines, e.g. " 1700", is logged and the date is
					// left unchanged.
					adsList.updatedDate=Long.parseLong(buffer.toString());
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for gendate: "+buffer.toString());
				}
			}
			
    	} else if (localName.equalsIgnoreCase("readablelocation")){
			if(buffer!=null) {
				adsList.readableLocation=buffer.toString();
			}
				
    	} else if (localName.equalsIgnoreCase("minuserpauseduration")){
			if((adsList!=null) && (buffer!=null)) {
				try {
					adsList.minUserPauseDuration=Long.parseLong(buffer.toString());
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for minuserpauseduration: "+buffer.toString());
				}
			}
			
    	} else if (localName.equalsIgnoreCase("maxuserpauseduration")){
			if((adsList!=null) && (buffer!=null)) {
				try {
					adsList.maxUserPauseDuration=Long.parseLong(buffer.toString());
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for maxuserpauseduration: "+buffer.toString());
				}
			}
				
    	} else if(localName.equalsIgnoreCase("cat")){
			if(currentCategory!=null) {
				currentCategory.name=buffer.toString();
			}
    		
    	} else if(localName.equalsIgnoreCase("id")){
			if((currentAdItem!=null) && (buffer!=null)) {
				currentAdItem.id=buffer.toString();
			}
    		
    	} else if(localName.equalsIgnoreCase("advertiser")){
			if((currentAdItem!=null) && (buffer!=null)) {
				currentAdItem.advertiser=buffer.toString();
			}
    		
    	} else if(localName.equalsIgnoreCase("phonenumber")){
			if((currentAdItem!=null) && (buffer!=null)) {
				currentAdItem.phonenumber=buffer.toString();
			}
    		
    	} else if(localName.equalsIgnoreCase("websitedisplay")){
			if((currentAdItem!=null) && (buffer!=null)) {
				currentAdItem.websitedisplay=buffer.toString();
			}
			
    	} else if(localName.equalsIgnoreCase("website")){
			if((currentAdItem!=null) && (buffer!=null)) {
				currentAdItem.website=buffer.toString();
			}
			
    	} else if(localName.equalsIgnoreCase("shareurl")){
			if((currentAdItem!=null) && (buffer!=null)) {
				currentAdItem.shareurl=buffer.toString();
			}
    		
    	} else if(localName.equalsIgnoreCase("actionbutton")){
			if((currentAdItem!=null) && (buffer!=null)) {
				// The element text goes to actionButton.text, alongside the type read from the
				// same element's attribute in startElement.
				currentAdItem.actionButton.text=buffer.toString();
			}
			
    	} else if(localName.equalsIgnoreCase("offer")){
			if((currentAdItem!=null) && (buffer!=null)) {
				currentAdItem.offer=buffer.toString();
			}
			
    	} else if(localName.equalsIgnoreCase("offerlong")){
			if((currentAdItem!=null) && (buffer!=null)) {
				currentAdItem.offerlong=buffer.toString();
			}
		
    	} else if(localName.equalsIgnoreCase("catid")){
			if((currentAdItem!=null) && (buffer!=null)) {
				try {
					currentAdItem.catid=Integer.parseInt(buffer.toString());
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for catid: "+buffer.toString());
				}
			}
    		
    	} else if(localName.equalsIgnoreCase("city")){
			if((currentAdItem!=null) && (buffer!=null)) {
				currentAdItem.city=buffer.toString();
			}
    		
    	} else if(localName.equalsIgnoreCase("address")){
			if((currentAdItem!=null) && (buffer!=null)) {
				currentAdItem.address=buffer.toString();
			}
    		
    	} else if(localName.equalsIgnoreCase("barcode")){
			if((currentAdItem!=null) && (buffer!=null)) {
				currentAdItem.barcode=buffer.toString();
			}
    		
    	} else if(localName.equalsIgnoreCase("distance")){
			if((currentAdItem!=null) && (buffer!=null)) {
				try {
					// A fixed '.' decimal separator makes "2.75" parse as 2.75 whatever the device
					// locale; parse reads from the start of the text and may stop early, so "2.75
					// km" also gives 2.75, and only text with no leading number raises
					// ParseException. doubleValue is needed because parse can return a Long for
					// whole numbers such as "3".
					DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
					otherSymbols.setDecimalSeparator('.');
					DecimalFormat decimalFormat = new DecimalFormat("#.##");
					decimalFormat.setDecimalFormatSymbols(otherSymbols);
					currentAdItem.distance=decimalFormat.parse(buffer.toString()).doubleValue();

				} catch (ParseException nfe) {
						Log.e("ObroVia","Wrong format for distance: "+buffer.toString());
				}
			}
    		
    	} else if(localName.equalsIgnoreCase("latitude")){
			if((currentAdItem!=null) && (buffer!=null)) {
				try {
					// Double.parseDouble trims surrounding whitespace, so coordinates tolerate
					// padding that the integer and long fields do not.
					currentAdItem.latitude=Double.parseDouble(buffer.toString());
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for latitude: "+buffer.toString());
				}
			}
     		
    	} else if(localName.equalsIgnoreCase("longitude")){
			if((currentAdItem!=null) && (buffer!=null)) {
				try {
					currentAdItem.longitude=Double.parseDouble(buffer.toString());
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for longitude: "+buffer.toString());
				}
			}
    		
    	} else if(localName.equalsIgnoreCase("validitystart")){
			if((currentAdItem!=null) && (buffer!=null)) {
				try {
					// Validity bounds are read as ints, so a value beyond the int range is logged
					// and skipped like malformed text.
					currentAdItem.validitystart=Integer.parseInt(buffer.toString());
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for validitystart: "+buffer.toString());
				}
			}
    		
    	} else if(localName.equalsIgnoreCase("validityend")){
			if((currentAdItem!=null) && (buffer!=null)) {
				try {
					currentAdItem.validityend=Integer.parseInt(buffer.toString());
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for validityend: "+buffer.toString());
				}
			}
    		
    	} else if(localName.equalsIgnoreCase("background")){
			if((currentAdItem!=null) && (buffer!=null)) {
				currentAdItem.background=buffer.toString();
			}
    		
    	} else if(localName.equalsIgnoreCase("bookingurl")){
			if((currentAdItem!=null) && (buffer!=null)) {
				currentAdItem.bookingurl=buffer.toString();
			}
    		
    	} else if(localName.equalsIgnoreCase("pricestd") || localName.equalsIgnoreCase("pricereal")){
			// An empty price element leaves the value unset without logging; text such as "9.99"
			// becomes 9.99f. The value goes to whichever Price startElement last created, standard
			// or real.
			if((currentPrice!=null) && (buffer!=null) && !buffer.toString().equals("")) {
				try {
					currentPrice.value=Float.parseFloat(buffer.toString());
					
				} catch (NumberFormatException nfe) {
					Log.e("ObroVia","Wrong format for pricestd/pricereal value: -"+buffer.toString()+"-");
				}
			}

		} else if(localName.equalsIgnoreCase("coupon")){
			if((currentAdItem!=null) && (buffer!=null)) {
				currentAdItem.coupon=buffer.toString();
			}
    		
    	}
  
    	// Clearing the buffer stops characters from collecting whitespace between this closing tag
    	// and the next opening tag.
    	buffer=null;
    }

    /**
     * Characters
     */
    public void characters(char[] chars, int start, int length) throws SAXException {
    	// SAX may split one element's text across several calls, so the pieces are appended rather
    	// than assigned; text that arrives while no buffer is open is dropped.
    	String readString=new String(chars, start, length);
		if(buffer!=null) {
			buffer.append(readString);
		}
	}
}
