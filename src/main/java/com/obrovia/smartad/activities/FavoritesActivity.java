/*
 * Lists the saved favorite ads. When the device is online and there is at least one favorite, it
 * first refreshes their distances from a server in a background task, behind a progress dialog.
 * The task posts the favorite ids together with the locale and last known location, copies any
 * returned distances into the matching items, and saves them when the server returned any ads. It
 * then publishes progress so that fillAdsList builds the list on the UI thread; when offline, or
 * with no favorites, fillAdsList is called directly. Tapping an item opens AdDetailsActivity, a
 * long press offers removal, and an empty list shows a sample ad.
 */
package com.obrovia.smartad.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.obrovia.smartad.R;
import com.obrovia.smartad.model.AdItem;
import com.obrovia.smartad.model.AdsList;
import com.obrovia.smartad.model.AdsMgr;
import com.obrovia.smartad.model.FavoritesMgr;
import com.obrovia.smartad.model.LocationMgr;
import com.obrovia.smartad.model.StatsMgr;
import com.obrovia.smartad.model.UIHelper;
import com.obrovia.smartad.model.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesActivity extends Activity {
	
	/**
	 * Kept so that onDestroy can cancel a refresh that is still running.
	 */
	private UpdateFavoritesTask task = null;
	/**
	 * Null unless a refresh dialog was opened; it is cleared once the task reports back.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * The favorites loaded in onCreate; the task updates distances in these items, and fillAdsList
	 * shows them.
	 */
	private AdsList adsList = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("ObroVia","Favorites activity running.");

	    requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView(R.layout.smad_favorites);

		ListView list = (ListView)findViewById(R.id.list);
		ScrollView nocontent = (ScrollView)findViewById(R.id.nocontent);
		
		// Add mgd site click		
		View mgdpromo = findViewById(R.id.mgdpromo);
		mgdpromo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setData(Uri.parse("http://www.adnetwork.example/mobile/marketing/"));
		        startActivity(i);
			}
		});
		
		// Both views start hidden, and fillAdsList later makes exactly one of them visible.
		list.setVisibility(View.GONE);
		nocontent.setVisibility(View.GONE);

		// Fetch favorite ads
		adsList = FavoritesMgr.getAds();
		// Update ads if we have access to the network
		if (Utils.deviceOnline(this) && adsList != null && adsList.adItems.size() > 0) {
			// The dialog is indeterminate and the user can cancel it; cancelling the dialog does
			// not stop the task.
			progressDialog = ProgressDialog.show(this,"",getString(R.string.smad_updating_favorites), true, true);			
			task = new UpdateFavoritesTask();
	        task.execute();
		}
        else
        	// If no access to network show the favorites we have
        	fillAdsList();
        
		// Set activity transitions
		UIHelper.setActivityAnimation(this,R.anim.slideinright,R.anim.slideoutleft);
        
	}
	
	@Override
	public void onDestroy() {
		if (task != null)
			task.cancel(true);
		// The cancelled task no longer dismisses the dialog.
		if (progressDialog != null)
			progressDialog.dismiss();
	    super.onDestroy();
	}
	
	// Display the favorites
	private void fillAdsList() {
		
		ListView list = (ListView)findViewById(R.id.list);
		ScrollView nocontent = (ScrollView)findViewById(R.id.nocontent);
		
		final AdListAdapter adapter;
		
		// With a list present, the adapter is set even when the list is empty; the emptiness check
		// below then decides which view to show.
		if (adsList != null) {
			// Initialize the items we are showing
			adapter = new AdListAdapter(getBaseContext(), 0, adsList.adItems);
			list.setAdapter(adapter);	
			// Set list event handler
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    	Intent intent = new Intent(FavoritesActivity.this, AdDetailsActivity.class);
					// The AdItem is passed as a serializable extra under the key AdDetailsActivity
					// reads. It is taken from the adapter's current items, so earlier removals are
					// taken into account.
					intent.putExtra("com.obrovia.smartad.aditem", adapter.getItems().get(position));			    					    	
					startActivityForResult(intent, 0);
			    }
			});
			
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			    @Override
			    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			    	AlertDialog dlg = new AlertDialog.Builder(FavoritesActivity.this).setTitle(FavoritesActivity.this.getString(R.string.smad_remove_from_favorites))
			    		.setMessage(FavoritesActivity.this.getString(R.string.smad_remove_from_favorites_confirm))
			    		.setPositiveButton(FavoritesActivity.this.getString(R.string.smad_remove), new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dlg, int arg1) {
			    				// The item is removed by its id, and the adapter's items are then
			    				// replaced with the list FavoritesMgr now returns and redrawn. The
			    				// position is the one pressed before the removal.
			    				FavoritesMgr.removeAd(adapter.getItems().get(position).id);
			    				adapter.setItems(FavoritesMgr.getAds().adItems);
			    				adapter.notifyDataSetChanged();
			    			}
			    	}).setNegativeButton(FavoritesActivity.this.getString(R.string.smad_cancel), 
			    		new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int which) {
			    	                return;
			    			}
						}).create();
			    	dlg.show();
			        // Returning true consumes the long press, so no normal click follows it.
			        return true;
			    }
			});
		} 			
		
		// A null or empty favorites list shows the no-content view, with one sample ad built by
		// the same setupAdItem call used for real rows.
		if (adsList == null || adsList.adItems.size() == 0) {
			LinearLayout adSample = (LinearLayout)findViewById(R.id.adSample);
    		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            View v = vi.inflate(R.layout.smad_ad_list_item, null);
            
            AdItem item = AdsMgr.getSampleAd(this);
            UIHelper.setupAdItem(v,item,true);

			adSample.addView(v);
			nocontent.setVisibility(View.VISIBLE);
		} else {
			list.setVisibility(View.VISIBLE);			
		}
	}
	
	// Custom adapter for ad list items
	private class AdListAdapter extends ArrayAdapter<AdItem> {
	
		/**
		 * setItems swaps only this field, which getView and the click handlers read; the list
		 * passed to the superclass constructor is held separately by ArrayAdapter.
		 */
		private ArrayList<AdItem> items;

	    public AdListAdapter(Context context, int textViewResourceId, ArrayList<AdItem> items) {
	            super(context, textViewResourceId, items);
	            this.items = items;
	    }
	    
	    public void setItems(ArrayList<AdItem> items) {
	        this.items = items;
	    }
	    
	    public ArrayList<AdItem> getItems() {
	        return items;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	            View v = convertView;
	            
	            // Rows are recycled: a new row is inflated only when no old row is handed in, and
	            // every row is refilled by setupAdItem.
	            if (v == null) {
	            	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.smad_ad_list_item, null);
	            }
	            
	            // Every bind counts as a view in StatsMgr, so scrolling back over a row counts it
	            // again.
	            AdItem item = items.get(position);
	            
	   		    // Improve app stats and state
   		    	StatsMgr.addViewedAd(item.id);
	            
	            UIHelper.setupAdItem(v,item,true);

	            return v;
	    }
	}	
	
	// Task for updating the favorites
	class UpdateFavoritesTask extends AsyncTask<Void, Integer, Void> {
		
		public UpdateFavoritesTask() {
		}

		/**
		 * Runs off the UI thread. It must end in publishProgress rather than a return value,
		 * because onProgressUpdate, not onPostExecute, dismisses the dialog and fills the list.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// call update service in background
			Log.v("ObroVia","Updating favorites.");
			// Guards against an empty list; the UI still gets its callback so that the dialog
			// closes.
			if (adsList == null || adsList.adItems.size() == 0) {
				publishProgress(0);
				return null;
			}
				
			// The server base URL can be overridden with the smartad.favserver system property;
			// otherwise the default host is used.
			String url = System.getProperty("smartad.favserver", "https://adv.adnetwork.example") + "/remoting/favupdate.php";			
			
			HttpPost httppost = new HttpPost(url);
			HttpClient httpclient = new DefaultHttpClient();
	    	
	    	try {    		
	    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	    		Location loc = LocationMgr.getLastKnownLocation(FavoritesActivity.this);
	            // The request body holds version 1, lat and long only when a last known location
	            // exists, the default locale's language and country, and an ads array of {id}
	            // objects. It is sent as the single form field "input".
	            JSONObject json = new JSONObject();		
	    		try {
	    			json.put("version", 1);
	    			if (loc != null) {
	    				json.put("lat", loc.getLatitude());
	    				json.put("long", loc.getLongitude());
	    			}
	    			json.put("lang", Locale.getDefault().getLanguage());
	    			json.put("country", Locale.getDefault().getCountry());
	    			JSONArray ads = new JSONArray();
	    			for (int i = 0;i < adsList.adItems.size();i++) {
	    				JSONObject ad = new JSONObject();
	    				ad.put("id", adsList.adItems.get(i).id);
	    				ads.put(ad);
	    			}
	    			json.put("ads", ads);
	    			
	    			String jsonString = json.toString();
	    			nameValuePairs.add(new BasicNameValuePair("input",jsonString));
	    			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    			// Execute HTTP Post Request
	            	HttpResponse response = httpclient.execute(httppost);
	            	
	            	// Only a 200 answer is read; other statuses leave the items unchanged but
	            	// still reach publishProgress below.
	            	if (response.getStatusLine().getStatusCode() == 200) {
		            	String jsonRespString = Utils.streamToString(response.getEntity().getContent());
		            	JSONObject jsonResp = new JSONObject(jsonRespString);
		            	JSONArray adsResp = jsonResp.getJSONArray("ads");
		            	for (int i = 0;i < adsResp.length();i++) {
		            		JSONObject ad = adsResp.getJSONObject(i);
		            		String adId = ad.getString("id");
		            		// Each returned ad is matched by id against every favorite; entries
		            		// without a distance, or with unknown ids, change nothing. For
		            		// example, {id:"7", distance:1.5} sets distance 1.5 on the favorite
		            		// whose id is "7".
		            		for (int j = 0;j < adsList.adItems.size();j++)
		            			if (adsList.adItems.get(j).id.equals(adId) && ad.has("distance")) {
		            				adsList.adItems.get(j).distance = ad.getDouble("distance");
		            			}
		            	}
		            	// Save the changed ads to favorites file
		            	if (adsResp.length() != 0)
		            		FavoritesMgr.saveFavorites();
	            	}
	            	
	    		} catch (JSONException e) {
	    			Log.e("ObroVia","Failed update favorites.");
	    			e.printStackTrace();	    								
				}
	            
	        } catch (ClientProtocolException e) {
    			Log.e("ObroVia","Failed update favorites.");
	            e.printStackTrace();    			
	        } catch (IOException e) {
    			Log.e("ObroVia","Failed update favorites.");
	            e.printStackTrace();
	        } finally {
	        	// Releases the client's connection, whatever the answer
	        	httpclient.getConnectionManager().shutdown();
	        }
			
	   		// Reached both after success and after each caught exception, so the dialog is closed
	   		// and the list is shown with whatever distances the items hold.
	   		publishProgress(0);
	   		return null;
		}
		
	    @Override
	    protected void onProgressUpdate(Integer... result) {
	    	// Runs on the UI thread; progressDialog is non-null here because the task is started
	    	// only right after the dialog is created.
	    	progressDialog.dismiss();
	    	progressDialog = null;

	    	// When done we display the ads
	    	fillAdsList();
	    }
	}
}
