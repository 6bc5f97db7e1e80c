/*
 * Shows the first welcome screen. If the storage check passes, it loads the shared configuration,
 * sets the welcome picture, its scaling and the background colour, plays the optional welcome
 * sound and arms a timer. When the timer fires after screen1Duration seconds, it opens the second
 * splash if the welcome text is non-empty, or else starts the application's state machine from
 * this activity. If the storage check fails, it shows a dialog that can't be cancelled instead,
 * and its button finishes the activity, so no timer is made.
 */
package com.brinetec.key8a84329e;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.obrovia.smartad.MMDSmartAd;
import com.brinetec.key8a84329e.model.AdsMng;
import com.brinetec.key8a84329e.model.AudioMng;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.GlobalState;
import com.brinetec.key8a84329e.model.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class MyeAppMainActivity extends Activity {

	Configuration config = null;
	/**
	 * Stays null when the storage dialog was shown, which is why onDestroy checks it before
	 * cancelling.
	 */
	Timer splashScreenTimer = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
// SMARTAD
        if (AdsMng.getShowAds(this)) {
	    	new MMDSmartAd(this);
	    } else {
	    	MMDSmartAd.cancel(this);
	    }
// SMARTAD

    	if (!Utils.SDCardNeededAndAccessible()) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.mmc_not_found)
    	       .setCancelable(false)
    	       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                MyeAppMainActivity.this.finish();
    	           }
    	       });
    		AlertDialog alert = builder.create();
    		alert.show();    		
    	} else {
	        
	
	        // The title feature must be requested before setContentView, or the framework throws.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);        
	        setContentView(R.layout.main);
	        
	        GlobalState gs = Utils.getApplication(this);
	        config = gs.getConfiguration();   
	        

 	        System.out.println("Main activity: ready to show welcome screen");

	       
	        ImageView image = (ImageView) findViewById(R.id.welcomepicture );
	        
	        Utils.setConfigIconToImage(this, config.welcome.picture, image, false);

            // Any stretch mode other than MATCH_INSIDE and FILL falls back to CENTER_INSIDE, which
            // scales a picture down but never enlarges it.
            if (config.welcome.stretchMode
                    == Configuration.FreeLayoutState.PictureControl.StretchMode.MATCH_INSIDE)
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else if (config.welcome.stretchMode
                    == Configuration.FreeLayoutState.PictureControl.StretchMode.FILL)
                image.setScaleType(ImageView.ScaleType.FIT_XY);
            else
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

	        if (config.welcome.bgcolor != null) {
	        	View welcomebg = findViewById(R.id.welcomebg);
	        	// Color.parseColor throws IllegalArgumentException for a string it can't read; the
	        	// exception is swallowed so the layout keeps its default background.
	        	try {
		        	welcomebg.setBackgroundColor( Color.parseColor(config.welcome.bgcolor));		        	
		        	
	        	}
	        	catch (IllegalArgumentException e) {
	        		
	        	}
	        }
	        
	        
	        // An empty sound name means no sound; otherwise the name is joined to the
	        // configuration folder returned for the app_key string.
	        if (!config.customization.welcome.sound.equals("")) {
		        String soundPath =Utils.getAppConfigurationFolder(getString(R.string.app_key)) 
		        + "/"+ config.customization.welcome.sound ;        
		        AudioMng.sendPlaySoundRequest(soundPath);
	        }
	        
	        
	        splashScreenTimer = new Timer();
	        // The duration is in seconds, so for example 3 becomes a delay of 3000 ms.
	        splashScreenTimer.schedule(new SplashTimer(), 
	        		config.customization.welcome.screen1Duration * 1000);        
    	}
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// A splash left before its delay starts nothing, and the timer's thread ends.
    	if (splashScreenTimer != null)
    		splashScreenTimer.cancel();
    	
    }
    protected class SplashTimer extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer's own thread, not the UI thread, and reads the configuration again
			// from the application state.
			GlobalState gs = Utils.getApplication(MyeAppMainActivity.this);
			String welcomeText = gs.getConfiguration().welcome.text;
			if ((welcomeText != null) &&  (!welcomeText.equals(""))) {
				Intent intent = new Intent(MyeAppMainActivity.this,
						MyeAppMainActivitySecondSplash.class);
				Log.v("BrineTec", "Launching second splash");
				
				startActivity(intent);
				// Finishing here removes the first splash, so Back from the second splash doesn't
				// return to it.
				finish();
			} else {
				// Without welcome text the state machine starts from this activity, and this
				// branch doesn't finish it.
				gs.getStateMachine().start(MyeAppMainActivity.this);
				Log.v("BrineTec", "Exiting first splash timer task");						
		}
	}
    
    }
  
}
