/*
 * Static helpers shared by the model classes: storage paths under external storage, folder
 * creation, a connectivity check, an HTTP GET that returns the body re-encoded as UTF-8, and time
 * and number formatting. Timestamps are seconds since the epoch and are multiplied by 1000
 * wherever Date or Calendar needs milliseconds. Dates are shown and compared in the device's
 * default time zone.
 */
package com.obrovia.smartad.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class Utils {	
	
	public static final String LOG_ID = "ObroVia";
	
	public static String getRootFolder() {
		// The path is rebuilt on each call, so it follows the current external storage directory.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.obrovia";
	}
	
	public static String getImageCacheFolder() {
		return Utils.getRootFolder() + "/imgcache";
	}
	
	public static void checkFolders() {
		initEnv();
	}
		
	public static int initEnv() {
		
		// Check if the cache directory exists and if not, create it
		if(!(new File(Utils.getRootFolder())).exists()) (new File(Utils.getRootFolder())).mkdirs();
	
		// Check if the images directory exists and if not, create it
		if(!(new File(Utils.getImageCacheFolder())).exists()) (new File(Utils.getImageCacheFolder())).mkdirs();
		
		return 0;
	}
	
	public static boolean deviceOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The device counts as online only when a service exists, there is an active network, and
		// that network is both available and connected.
		return ( cm != null && cm.getActiveNetworkInfo() != null && 
				cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected());
	}
	
	/**
	 * Returns null on a non-200 status or any exception; otherwise it returns the body as UTF-8
	 * bytes with the platform line separator after every line, the last one included. Example: a
	 * body of "a\nb" becomes "a", separator, "b", separator.
	 */
	public static ByteArrayOutputStream getRemoteUTF8File(String url) {
		ByteArrayOutputStream baos = null;
		
		System.out.println("Fetching file " + url);
		HttpClient httpClient = null;
		
        try {
			HttpGet httpGet = new HttpGet(url);
			
			httpGet.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/536.5 (KHTML, like Gecko) Chrome/19.0.1084.52 Safari/536.5");
			httpGet.addHeader("Accept-Encoding", "gzip");
			
			httpClient = new DefaultHttpClient();
	         
			// Create local HTTP context
			HttpContext localContext = new BasicHttpContext();
	         
			HttpResponse response = httpClient.execute(httpGet, localContext);
			
			System.out.println("Response status: " + response.getStatusLine().getStatusCode());
			
			if(response.getStatusLine().getStatusCode() == 200) {
				
				// The charset comes from the Content-Type parameter and falls back to UTF8 when
				// absent.
				String charset = getContentCharSet(response.getEntity());
				if(charset == null) {
					// Fallback to UTF8
					charset = "UTF8";
				}
				
				InputStream is = response.getEntity().getContent();
				
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				// Decompresses the body here when the server answers with gzip Content-Encoding,
				// which the Accept-Encoding header allows.
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                is = new GZIPInputStream(is);
	            }
				
				InputStreamReader streamReader = new InputStreamReader(is, charset);
				BufferedReader buffer = new BufferedReader(streamReader);
				
				baos = new ByteArrayOutputStream();
				String line;
				while ((line = buffer.readLine()) != null) {
					// readLine strips line terminators, so CRLF and LF input both end up with the
					// platform separator.
					line += System.getProperty("line.separator");
					baos.write(line.getBytes("UTF8"));
				}
				buffer.close();
				baos.close();
			} else {
				System.err.println("Failed to get remote file: " + url);
			}
		} catch (ClientProtocolException e) {
			System.err.println(e);
			baos = null;
		} catch (IOException e) {
			System.err.println(e);
			baos = null;
		} catch (IllegalArgumentException e) {
			System.err.println(e);
			baos = null;
		} catch (IllegalStateException e) {
			System.err.println(e);
			baos = null;
		} catch (Exception e) {
			System.err.println(e);
			baos = null;
		} finally {
			// Releases the connection and its stream on every path, an error or another status included
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
        
		return baos;
	}
	
	/**
	 * Reads the charset parameter of the first Content-Type element. It returns null when there is
	 * no content type or no charset, and throws IllegalArgumentException for a null entity.
	 */
	public static String getContentCharSet(final HttpEntity entity) throws ParseException {

        if (entity == null) {
        	throw new IllegalArgumentException("HTTP entity may not be null");
        }

        String charset = null;
        
        if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
	}

	
	/**
	 * Joins lines with no separator, so "a\nb" becomes "ab", decoded with the platform default
	 * charset.
	 */
	public static String streamToString(InputStream in) throws IOException {
	    String out = new String();
	    BufferedReader br = new BufferedReader(new InputStreamReader(in));
	    String line = br.readLine();
	    while(line != null){
	        out += line;
	        line = br.readLine();
	    }
	    br.close();
	    return out;
	}


    public static String GMTTimeStampToReadableLocalDate(long gmtTimeStamp, boolean dateOnly) {
    	String readableDate;
    	// Converts seconds to milliseconds for Date.
    	Date d = new Date(gmtTimeStamp*1000);
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTime(d);
    	// The timestamp is an instant; DateFormat shows it in the device's time zone.
         
    	if(dateOnly) {
    		readableDate = DateFormat.getDateInstance().format(calendar.getTime());
    	} else {
    		readableDate = DateFormat.getDateTimeInstance().format(calendar.getTime());
    	}
         
    	return readableDate;
    }

    /** Get a Unix/TimeStamp */
	public static long getCurrentTimestampGMT() {
		// Integer division truncates to whole seconds.
		return System.currentTimeMillis() / 1000;
	}
	
	public static boolean sameDay(long timeStamp1, long timeStamp2) {
		Calendar c1 = Calendar.getInstance();
		// Both values are read in the default time zone. Example: 0 falls on 1 Jan 1970 there (or
		// 31 Dec 1969 west of GMT), which never matches a current timestamp.
		c1.setTimeInMillis(timeStamp1 * 1000);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(timeStamp2 * 1000);
		return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) && (c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR));
	}

	/** Returns the provided double as a string with up to two decimals */
	public static String getTwoDecimalsDoubleString(double value) {
		// "#.##" drops trailing zeros, so 3.456 gives "3.46", 2.5 gives "2.5" and 2.0 gives "2".
		// The decimal separator follows the default locale.
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(value);
	}
	
	public static final int RESULT_CLOSE_ALL = 305414945;
}
