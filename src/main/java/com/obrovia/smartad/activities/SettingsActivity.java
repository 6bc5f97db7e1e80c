/*
 * Shows the settings screen, filled from the Settings object that SettingsMgr returns, and writes
 * each change back into that object before calling SettingsMgr.saveSettings. Changes to sort order
 * and category filters set needToReloadAdsList, and onPause turns that flag into one StateMachine
 * reload request. A change to the update delay reschedules the timed check instead. The two
 * toggles only save. When stopped, the activity returns RESULT_CLOSE_ALL and finishes, and the
 * activity that started it reacts to that result.
 */
package com.obrovia.smartad.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obrovia.smartad.R;
import com.obrovia.smartad.model.AdsList;
import com.obrovia.smartad.model.AdsMgr;
import com.obrovia.smartad.model.CategoryFilter;
import com.obrovia.smartad.model.CategoryMgr;
import com.obrovia.smartad.model.Settings;
import com.obrovia.smartad.model.SettingsMgr;
import com.obrovia.smartad.model.StateMachine;
import com.obrovia.smartad.model.UIHelper;
import com.obrovia.smartad.model.Utils;

import java.util.ArrayList;

public class SettingsActivity extends Activity {

	/**
	 * Set only by the sort order listener and the category checkbox listeners, and read in
	 * onPause, so several changes in one visit still cause a single reload request.
	 */
	private boolean needToReloadAdsList = false;
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        
        Log.v("ObroVia", "Settings activity running.");
        
        // Every listener below changes fields on this one instance and then calls saveSettings, so
        // what gets saved is whatever this object holds at that moment.
        final Settings settings = SettingsMgr.getSettings(this, false);
                
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.smad_settings);
		
		TextView serviceProvidedBy = (TextView) findViewById(R.id.serviceProvidedBy);
		serviceProvidedBy.setText(R.string.app_name);
		
		final Spinner sortOrder = (Spinner)findViewById(R.id.sortorder);
		// Selection and listener are set inside post() so the listener is attached only after the
		// initial setSelection; the listener also skips the restored position, which the spinner
		// still reports once, so opening the screen saves nothing and flags no reload.
		sortOrder.post(new Runnable() {
			@Override
			public void run() {
				if (settings.sortOrder == Settings.SortOrder.SORT_BY_PROXIMITY) {
		    		// Position 0 means proximity and 1 means expiration date, both here and in the
		    		// listener, so the order of the spinner's entries must match this mapping.
		    		sortOrder.setSelection(0);
		    	}
				else {
					sortOrder.setSelection(1);
				}
				sortOrder.setOnItemSelectedListener(new OnItemSelectedListener() {
		    		 private int shownPos = sortOrder.getSelectedItemPosition();
		    		 public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
		    			 if (pos == shownPos) return;
		    			 shownPos = pos;
		    			 if (pos == 0) {
		    				 settings.sortOrder = Settings.SortOrder.SORT_BY_PROXIMITY;
		    			 }
		    			 else {
		    				 settings.sortOrder = Settings.SortOrder.SORT_BY_EXPIRATION_DATE;
		    			 }
		    			 SettingsMgr.saveSettings();
		    			 needToReloadAdsList = true;
		    	     }
		    	     public void onNothingSelected(AdapterView<?> parent) {}
		    	});
			}
			
		});
		
		final Spinner updateDelay = (Spinner)findViewById(R.id.updateDelay);		
		updateDelay.post(new Runnable() {
			@Override
			public void run() {
				// Delays in seconds: one day, a quarter of an hour, one hour
				if (settings.updatesDelay == 86400L) {
		    		updateDelay.setSelection(2);
		    	}
		    	else if (settings.updatesDelay == 900L) {
		    		updateDelay.setSelection(0);
		    	}
		    	else {
		    		updateDelay.setSelection(1);
		    	}
		    	updateDelay.setOnItemSelectedListener(new OnItemSelectedListener() {
		    		 private int shownPos = updateDelay.getSelectedItemPosition();
		    		 public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
		    			 if (pos == shownPos) return;
		    			 shownPos = pos;
		    			 if (pos == 0) {
		    				 settings.updatesDelay = 900L;
		    			 }
		    			 else if (pos == 1){
		    				 settings.updatesDelay = 3600L;
		    			 }
		    			 else {
		    				 settings.updatesDelay = 86400L;
		    			 }
		    			 SettingsMgr.saveSettings();
		    			 // A delay change reschedules the timed check rather than flagging a list
		    			 // reload.
		    			 StateMachine.scheduleNextTimedCheck(SettingsActivity.this, true);
		    	     }
		    	     public void onNothingSelected(AdapterView<?> parent) {}
		    	});
			}
			
		});
		
		ToggleButton automaticUpdates = (ToggleButton)findViewById(R.id.automaticUpdates);
    	// The saved state is applied before the listener is attached, so this initial setChecked
    	// does not call saveSettings. The same order is used for every toggle and checkbox in this
    	// method.
    	automaticUpdates.setChecked(settings.automaticUpdates);
    	automaticUpdates.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.automaticUpdates = isChecked;
				SettingsMgr.saveSettings();
			}
		});
    	
    	ToggleButton newDealsNotifications = (ToggleButton)findViewById(R.id.newDealsNotifications);
    	newDealsNotifications.setChecked(settings.newDealsNotifications);
    	newDealsNotifications.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.newDealsNotifications = isChecked;
				SettingsMgr.saveSettings();
			}
		});
		
		LinearLayout categoryFiltersList = (LinearLayout) findViewById(R.id.categoriesToShowList);
		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		final ArrayList<CategoryFilter> catFilters = CategoryMgr.getFilters(this);
		// The ads list is used here only for category names. A filter gets no row if canFilter is
		// false or if the current list gives an empty name for its id.
		AdsList ads = AdsMgr.getLatestAds(false);
		
		for(int i=0; (i<catFilters.size()); i++) {
			final CategoryFilter filter = catFilters.get(i);
			final String catName = ads.getCategoryName(filter.id);
			
			if (filter.canFilter == false || catName.equals("")) continue;
			
			View catFilter = vi.inflate(R.layout.smad_category_filter_item, null);
	
			CheckBox check = (CheckBox)catFilter.findViewById(R.id.catcheck);
			if (filter.enabled == true) {
				check.setChecked(true);
			}
			else {
				check.setChecked(false);
			}
			check.setText(catName);
			check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The change is written to the CategoryFilter taken from getFilters, and then
					// saveSettings is called in the same way as for the other options.
					filter.enabled = isChecked;
					SettingsMgr.saveSettings();
					needToReloadAdsList = true;
				}
			});
			
			categoryFiltersList.addView(catFilter);
		}
		
		// This reset runs before the posted spinner runnables. The spinner listeners are kept from
		// setting the flag at startup by their own shownPos check, not by this line.
		needToReloadAdsList = false;
		UIHelper.setActivityAnimation(this, R.anim.slideinright, R.anim.slideoutleft);
	}
	
	@Override
    public void onPause() {		
		
		// The request goes out once per pause, no matter how many options changed.
		if (needToReloadAdsList == true) {
			StateMachine.requestAdsListReload(this);
		}
		
		super.onPause();
    }
    
	@Override
    public void onStop() {		 
		 System.out.println("Stopping SettingsActivity");
		 
		 super.onStop();
		 
		 // Called from this activity to ask the parent activity (the one that created this activity)
		 // to close itself so that the app closes when the user presses the Back button.
		 this.setResult(Utils.RESULT_CLOSE_ALL);
		 // Because the activity finishes in onStop, leaving the screen in any way, not only with
		 // Back, closes it and sends RESULT_CLOSE_ALL.
		 finish();
	 }
    
	@Override
    public void onDestroy() {		 
		 super.onDestroy();		 
    }
}
