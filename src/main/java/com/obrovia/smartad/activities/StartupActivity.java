/*
 * Runs the main screen: two ad lists (geo and web) with a tab for each, plus buttons for settings,
 * favorites, a quit dialog and an external promo page. loadAdsAndShow puts up a loading view. When
 * offline it shows the local list after two seconds; when online FetchAdsListTask fetches first.
 * Both paths end in fillAdsList, which sets the adapters, picks the panel to show, and fills the
 * update date and location labels. A receiver for StateMachine.ADS_LIST_RELOAD_MSG repeats this
 * load whenever a reload is requested. subActivityLaunched records whether a child screen is open,
 * and onStop finishes this activity unless one is.
 */
package com.obrovia.smartad.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrovia.smartad.R;
import com.obrovia.smartad.model.AdItem;
import com.obrovia.smartad.model.AdItem.AdType;
import com.obrovia.smartad.model.AdsHistoryMgr;
import com.obrovia.smartad.model.AdsList;
import com.obrovia.smartad.model.AdsMgr;
import com.obrovia.smartad.model.LocationMgr;
import com.obrovia.smartad.model.NotificationMgr;
import com.obrovia.smartad.model.Settings;
import com.obrovia.smartad.model.SettingsMgr;
import com.obrovia.smartad.model.StateMachine;
import com.obrovia.smartad.model.StatsMgr;
import com.obrovia.smartad.model.UIHelper;
import com.obrovia.smartad.model.Utils;

import java.util.ArrayList;

public class StartupActivity extends Activity {
    
	/**
	 * Kept so that onStop and the Back key can cancel a running fetch. It is set to null when
	 * cancelled.
	 */
	private FetchAdsListTask fetchTask = null;
	private BroadcastReceiver reloadAdsListReceiver = null;
	/**
	 * Set to true before every startActivityForResult call and cleared in onActivityResult. onStop
	 * uses it to tell a child screen covering this one apart from the user leaving.
	 */
	private boolean subActivityLaunched = false;
	
	public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        
        Log.v("ObroVia", "Startup activity running.");
        
        Utils.initEnv();
        
        SettingsMgr.getSettings(this, true);
                
        StatsMgr.addOpenedFromNotifications(); 
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);        
        this.setContentView(R.layout.smad_main);        
        
        View settingsButton = findViewById(R.id.settings);
        settingsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				subActivityLaunched = true;
				Intent intent = new Intent(StartupActivity.this, SettingsActivity.class);
		        // Every child screen uses request code 0, because onActivityResult only looks at
		        // the result code.
		        startActivityForResult(intent, 0);
			}
		});
   	
        View quit = findViewById(R.id.quit);
        quit.setOnClickListener(new OnClickListener() {		
        	public void onClick(View v) {  		
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(StartupActivity.this);
        		builder.setTitle(StartupActivity.this.getString(R.string.smad_popup_stop_service_title));
        		builder.setMessage(StartupActivity.this.getString(R.string.smad_popup_stop_service_info));
        		// Keep running only closes this screen. The other button also calls
        		// pauseSystemForAWhile first.
        		builder.setPositiveButton(StartupActivity.this.getString(R.string.smad_popup_stop_service_keep_running), new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, int which) {    
        		    	StartupActivity.this.finish();
        		    	dialog.dismiss();
        		    }
        		});
        		builder.setNegativeButton(StartupActivity.this.getString(R.string.smad_popup_stop_service_pause), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {    
        		    	SettingsMgr.pauseSystemForAWhile(StartupActivity.this);   		    	
        		    	StartupActivity.this.finish();
        		    	dialog.dismiss();
        		    }
        		});
        		
        		AlertDialog alert = builder.create();
        		alert.show();
            }
        });
        
        View geoMenu = findViewById(R.id.geoMenu);
        geoMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			    StartupActivity.this.showAdPanel(0);
            }
        });
        View webMenu = findViewById(R.id.webMenu);
        webMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			    StartupActivity.this.showAdPanel(1);
            }
        });
        
        View favorites = findViewById(R.id.favorites);
        favorites.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				subActivityLaunched = true;
				Intent intent = new Intent(StartupActivity.this, FavoritesActivity.class);
		        startActivityForResult(intent, 0);
            }
        });
        
        View mgdpromo = findViewById(R.id.mgdpromo);
        mgdpromo.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		Intent i = new Intent(Intent.ACTION_VIEW);
        		i.setData(Uri.parse("http://www.promo-site.example/mobile/marketing/"));
        		StartupActivity.this.startActivity(i);
        	}
        });
        
        // Clear scheduled info until we've started the background task
        ((TextView) findViewById(R.id.lastUpdated)).setText("");
        ((TextView) findViewById(R.id.readableLocation)).setText("");
        
        // The list is loaded first, the opt-in dialog then appears over the loading view, and the
        // reload receiver is registered last. Only after that can broadcasts trigger
        // loadAdsAndShow.
        loadAdsAndShow();
        checkPromptInstantNotifOptIn();
        registerAdsReload();        
    }
	
	/**
	 * Also called by the reload receiver, so each reload puts the screen back into the loading
	 * state until fillAdsList runs.
	 */
	public void loadAdsAndShow() {
		LinearLayout mainContainer = (LinearLayout) findViewById(R.id.mainContainer);
           
        ListView geolist = (ListView) findViewById(R.id.geolist);	
        ListView weblist = (ListView) findViewById(R.id.weblist);
        LinearLayout loading = (LinearLayout) findViewById(R.id.loading);
        ScrollView nocontent = (ScrollView) findViewById(R.id.nocontent);
        
        geolist.setVisibility(View.GONE);
        weblist.setVisibility(View.GONE);
        nocontent.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        
        if (Utils.deviceOnline(this) == false) {
        	// Offline: show the locally available ads after a short delay
        	mainContainer.postDelayed(new Runnable() {
			    public void run() {
			    	StartupActivity.this.fillAdsList();
				}
			}, 2000);
        }
        else {
    		fetchTask = new FetchAdsListTask();
    		fetchTask.execute();
        }
	}
	
	/**
	 * Both buttons set instantNotificationsOptInDone. If the dialog is closed without a button
	 * (AlertDialog is cancelable by default), the flag stays false and the prompt appears again on
	 * the next onCreate.
	 */
	private void checkPromptInstantNotifOptIn() {
		final Settings settings = SettingsMgr.getSettings(this, false);
		
		if (settings.instantNotificationsOptInDone == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(getString(R.string.smad_popup_instant_notif_optin_title));
    		builder.setMessage(getString(R.string.smad_popup_instant_notif_optin_info));
    		builder.setPositiveButton(getString(R.string.smad_popup_instant_notif_optin_accept), new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int which) {    
    		    	settings.instantNotificationsOptInDone = true;
    		    	settings.newDealsNotifications = true;
    		    	SettingsMgr.saveSettings();
    		    }
    		});
    		builder.setNegativeButton(getString(R.string.smad_popup_instant_notif_optin_disable), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {    
    				settings.instantNotificationsOptInDone = true;
    				settings.newDealsNotifications = false;
    		    	SettingsMgr.saveSettings();
    		    }
    		});
    		
    		AlertDialog alert = builder.create();
    		alert.show();
		}		
	}
	   
	@Override
    public void onPause() {
		 System.out.println("Pausing StartupActivity");
		 
		 super.onPause();
	}
	
	@Override
    public void onResume() {
		 System.out.println("Resuming StartupActivity");
		 
		 super.onResume();
	}
	 
	@Override
    public void onStop() {		 
		 System.out.println("Stopping StartupActivity");
		 
		 // cancel(true) interrupts the worker thread, so the sleep or the fetch can be
		 // interrupted. The catch in doInBackground absorbs the resulting exception.
		 if ((fetchTask != null)) {
			// Stop loading ads list, if task was running
			 fetchTask.cancel(true);
			 fetchTask = null;
		 }
		 
		 super.onStop();
		 
		 // When no child screen is open, being stopped (for example by pressing Home) finishes the
		 // main screen.
		 if (subActivityLaunched == false) {
			 finish();
		 }
	 }
	 
	@Override
    public void onDestroy() {
		 System.out.println("Destroying StartupActivity");
		 
		 // Matches the registration done in onCreate. The null check and reset make a second call
		 // do nothing.
		 unregisterAdsReload();
		 
		 super.onDestroy();		 
	}
	
	// This is called when a child activity has been closed
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Cleared before anything else so that a later onStop with no child open finishes the
	  // activity again.
	  subActivityLaunched = false;
	  UIHelper.setActivityAnimation(this, R.anim.slideinleft, R.anim.slideoutright);
	  
	  super.onActivityResult(requestCode, resultCode, data);
	 
	  // Only RESULT_CLOSE_ALL is acted on. Returning from favorites or ad details with any other
	  // result leaves this screen open.
	  switch(resultCode){
	    // The settings activity is stopping: close this one too
	    case Utils.RESULT_CLOSE_ALL:
	    	finish();
	    	break;
	  }
	}
	
	
	 /*
	  * Handle back button: stop loading the ads list and close the activity.
	  */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	 	// The fetch is cancelled before finishing, so onProgressUpdate cannot fill views after the
	 	// screen has closed. The event is still passed to super.
	 	if (keyCode == KeyEvent.KEYCODE_BACK) {
	 		if (fetchTask != null) {
	 			fetchTask.cancel(true);
	 			fetchTask = null;
	 		}
	 		
	 		finish();
        }

        return super.onKeyDown(keyCode, event);
    }
	
	/******************************************
	 * Broadcast receiver to receive requests to reload the ads list
	 */
	private void registerAdsReload() {		 	
		// A receiver registered this way runs onReceive on the main thread, so loadAdsAndShow can
		// touch views directly.
		reloadAdsListReceiver = new BroadcastReceiver() {
				
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.v("ObroVia", "Reloading ads list upon request...");
				loadAdsAndShow();
			}
			
		};
		
		IntentFilter filterSend = new IntentFilter();
		filterSend.addAction(StateMachine.ADS_LIST_RELOAD_MSG);		
		registerReceiver(reloadAdsListReceiver, filterSend);
	}
	 
	private void unregisterAdsReload() {
		 if (reloadAdsListReceiver != null) {
			 unregisterReceiver(reloadAdsListReceiver);
			 reloadAdsListReceiver = null;
		 }
	}
	 
	 /***********************************************************************************
	 *  Fetching ads list in background
	 ***********************************************************************************/
	 
	 class FetchAdsListTask extends AsyncTask<Void, Integer, Void> {
		    	
		 /**
		  * Waits one second, then fetches. publishProgress hands control to onProgressUpdate on
		  * the UI thread, so the lists are filled before the stats upload starts, and the upload
		  * stays off the UI thread. If fetchAdsList throws, publishProgress is skipped, and this
		  * task never calls fillAdsList.
		  */
		 protected Void doInBackground(Void... props) {
		    	
		     try {
		    	 Thread.sleep(1000);
		    	 
		    	 Log.v("ObroVia", "Fetching ads list");
			     
		    	 AdsMgr.fetchAdsList(StartupActivity.this, false);
			     
			     // The value 0 is ignored. The call only serves as the signal to fill the lists.
			     publishProgress(0);
			     
			     if (StatsMgr.canUploadStats(StartupActivity.this)) {
			    	 StatsMgr.uploadStatsToServer(StartupActivity.this);
			     }
			     else {
			    	 Log.v("ObroVia", "Not sending stats now.");
			     }
		     }
		     catch (Exception e) {
		    	 
		     }
		     
	    	 return null;
		 }
		    
		 /**
		  * Runs on the UI thread, which is why fillAdsList is called from here and not from
		  * doInBackground.
		  */
		 protected void onProgressUpdate(Integer... result) {
		     fillAdsList();
		 }
	}
	 
	/** 
	 * Fills the ad lists, last update date and location from the latest ads list.
	 */
    private void fillAdsList() {
    	ListView geolist = (ListView) findViewById(R.id.geolist);	
    	ListView weblist = (ListView) findViewById(R.id.weblist);

    	final AdsList adsList = AdsMgr.getLatestAds(true);
		
		// The permanent notification is refreshed every time the lists are filled, whether online,
		// offline or after a reload.
		NotificationMgr.showDealInPermanentNotification(this, AdsMgr.getHighlightAd(this));
		
		// Set up both lists; a click opens the details of the ad
    	if (adsList != null) {    		        
    		// The resource id 0 is never used, because AdListAdapter overrides getView and
    		// inflates its own layout.
    		AdListAdapter geoadapter = new AdListAdapter(getBaseContext(), 0, adsList.geoAdItems);
    		geolist.setAdapter(geoadapter);
    		geolist.setOnItemClickListener(new OnItemClickListener() {
	
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				subActivityLaunched = true;
    				Intent intent = new Intent(StartupActivity.this, AdDetailsActivity.class);
    			    // The clicked position indexes the same list the adapter was built from, so
    			    // the item handed to the details screen is the one shown in that row.
    			    intent.putExtra("com.obrovia.smartad.aditem", adsList.geoAdItems.get(position));
    			    startActivityForResult(intent, 0);
    			}
	
    		});
    		
	    	AdListAdapter webadapter = new AdListAdapter(getBaseContext(), 0, adsList.webAdItems);
	    	weblist.setAdapter(webadapter);
	    	weblist.setOnItemClickListener(new OnItemClickListener() {
	
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				subActivityLaunched = true;
    				Intent intent = new Intent(StartupActivity.this, AdDetailsActivity.class);
    			    intent.putExtra("com.obrovia.smartad.aditem", adsList.webAdItems.get(position));
    			    startActivityForResult(intent, 0);
    			}
	
    		});
    	}
    			
	    // Runs even when adsList is null. In that case showAdPanel shows the sample ad in the
	    // no-content view.
	    showAdPanel(getBestAdPanelToShow());
	    
	    TextView lastUpdated = (TextView) findViewById(R.id.lastUpdated);
	    lastUpdated.setText(getString(R.string.smad_never));
	    // An updatedDate of 0 is treated as never updated, so the label keeps the "never" text.
	    if (adsList != null && adsList.updatedDate != 0L) {
	    	lastUpdated.setText(Utils.GMTTimeStampToReadableLocalDate(adsList.updatedDate, false));
	    }

	    TextView readableLocation = (TextView) findViewById(R.id.readableLocation);

	    // Show the readable location name
	    // 1) From the ads list (if available)
	    // 2) From the city of the last known location
	    if (adsList != null && adsList.readableLocation.equals("") == false) {
		    readableLocation.setText(adsList.readableLocation);
	    }
	    else {
	    	String city = LocationMgr.getCityNameFromLocation(this, LocationMgr.getLastKnownLocation(this));
	    	if (city != null && city.equals("") == false) {
	    		readableLocation.setText(city);
	    	}
	    	else {
	    		readableLocation.setText(getString(R.string.smad_not_found_yet));
	    	}
	    }   
	    
	    // Show the Ad specified in this Activity's parameters
		AdItem adItemToShow = (AdItem)getIntent().getSerializableExtra("com.obrovia.smartad.showaditem");
		if (adItemToShow != null) {	
	    	subActivityLaunched = true;
	    
	    	// Make sure we don't handle this again
	    	getIntent().removeExtra("com.obrovia.smartad.showaditem");
			
	    	Intent intent = new Intent(this, AdDetailsActivity.class);
		    intent.putExtra("com.obrovia.smartad.aditem", adItemToShow);
		    startActivityForResult(intent, 0);
		}
	    
    }
    
    /**
     * @return The best ad panel to show first to the user (0 = geo, 1 = web)
     */
    private int getBestAdPanelToShow() {
    	// Geo is the default. Example: geo 3 items, web 0 gives 0; geo 0 items, web 2 gives 1;
    	// both non-empty with the newest geo deal created at 100 and the newest web deal at 200
    	// gives 1, because web is newer.
    	int res = 0;
    	
    	AdsList adsList = AdsMgr.getLatestAds(false);
    	
    	if (adsList != null) {
    		System.out.println("webAdItems size =" + adsList.webAdItems.size());
    		System.out.println("geoAdItems size =" + adsList.geoAdItems.size());
    	}
    	
    	if (adsList == null || adsList.webAdItems.size() == 0) {
    		res = 0;
    	}
    	else if (adsList.geoAdItems.size() == 0) {
    		res = 1;
    	}
    	else {
    		// A side whose deals carry no creation date has no most recent deal and counts as
    		// older.
    		AdItem geoLatest = adsList.getMostRecentDeal(AdType.GEO);
    		AdItem webLatest = adsList.getMostRecentDeal(AdType.WEB);
    		
    		// When both creation dates are equal, the geo panel stays selected.
    		if (webLatest != null && (geoLatest == null || geoLatest.creationdate < webLatest.creationdate)) {
    			res = 1;
    		}
    	}
    	
    	return res;
    }
    
    /**
     * Hides the loading view, the no-content view and both lists, then shows one of them. Called
     * from a tab click, it also hides a loading indicator that is still showing. The tab highlight
     * changes only when an ads list exists.
     */
    private void showAdPanel(int adPanel) {
    	LinearLayout loading = (LinearLayout) findViewById(R.id.loading);
        ScrollView nocontent = (ScrollView) findViewById(R.id.nocontent);
    	
    	ListView geolist = (ListView) findViewById(R.id.geolist);	
    	ListView weblist = (ListView) findViewById(R.id.weblist);
    	
		View geoMenu = findViewById(R.id.geoMenu);
        View webMenu = findViewById(R.id.webMenu); 
        
        AdsList adsList = AdsMgr.getLatestAds(false);
  	   
        nocontent.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
    	geolist.setVisibility(View.GONE);
    	weblist.setVisibility(View.GONE);
    	
    	ListView list = null;
    	ArrayList<AdItem> itemsList = null;
    	
    	if (adsList != null) {
	    	if (adPanel == 0) {
	    		itemsList = adsList.geoAdItems;
	    		list = geolist;
	    		geoMenu.setBackgroundResource(R.drawable.menuframeselected);
				webMenu.setBackgroundResource(R.drawable.menuframe);
	    	}
	    	else {
	    		itemsList = adsList.webAdItems;
	    		list = weblist;
	    		webMenu.setBackgroundResource(R.drawable.menuframeselected);
				geoMenu.setBackgroundResource(R.drawable.menuframe);
	    	}
    	}
	    
    	if (adsList == null || itemsList == null || itemsList.size() == 0) {
    		// Show the sample ad item in the empty list view
    		LinearLayout adSample = (LinearLayout) findViewById(R.id.adSample);
    		
    		// The sample row is inflated only once. Without this check, every empty-panel display
    		// would add another copy.
    		if (adSample.getChildCount() == 0) {
	    		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		View v = vi.inflate(R.layout.smad_ad_list_item, null);
	    		    		
	    		AdItem item = AdsMgr.getSampleAd(this);
	    		
	    		UIHelper.setupAdItem(v, item, false);
	    		
	    		adSample.addView(v);
    		}
    		
    		nocontent.setVisibility(View.VISIBLE);
    	}
    	else {
    		list.setVisibility(View.VISIBLE);
    	}
    }
    
	 /*********************************************************************
	  * Custom ListView Adapter
	  */
    
	private class AdListAdapter extends ArrayAdapter<AdItem> {

		/**
		 * Kept so that getView reads from the same list that was passed to the ArrayAdapter
		 * constructor.
		 */
		private ArrayList<AdItem> items;

		public AdListAdapter(Context context, int textViewResourceId, ArrayList<AdItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			// A recycled row is reused as it is, and setupAdItem overwrites its contents for the
			// new item.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.smad_ad_list_item, null);
			}
			
			// Set the contents of the list item
			AdItem item = items.get(position);
			
			// Log a view with the mobile stats system
	    	StatsMgr.addViewedAd(item.id); 
			
			// getView runs each time a row is drawn, including while scrolling and when rows are
			// recycled, so addViewedAd and markAsNotified can run several times for the same ad.
			UIHelper.setupAdItem(v, item, false);
			
			// Once user has seen the deal in the list (boolean passed to setupAdItem fn), 
            // mark it as "notified" to prevent notifying them again in the status bar
            
            AdsHistoryMgr.markAsNotified(item);    
			       
			return v;
		}
	}



}
