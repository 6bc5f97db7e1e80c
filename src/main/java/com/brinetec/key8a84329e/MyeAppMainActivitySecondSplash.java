/*
 * Shows the configured welcome text on its own screen, with a shadow in the configured text colour
 * and an optional background colour. After screen2Duration seconds, a Timer thread starts the
 * application's state machine from this activity. The first splash opens this screen when the
 * welcome text is non-empty.
 */
package com.brinetec.key8a84329e;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.GlobalState;
import com.brinetec.key8a84329e.model.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class MyeAppMainActivitySecondSplash extends Activity {

	Timer splashScreenTimer = null;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("Main activity second: showing second splash");
	        
	
	        
	        requestWindowFeature(Window.FEATURE_NO_TITLE);        
	        setContentView(R.layout.mainsecond);

	        
	        GlobalState gs = Utils.getApplication(this);
	        Configuration config = gs.getConfiguration();
	       
	        TextView welcometext = ( TextView) findViewById(R.id.welcometext);
	        welcometext.setText( config.welcome.text);
	        // A text colour that Color.parseColor rejects leaves the text without its shadow,
	        // because the exception is swallowed.
	        try {
	        	welcometext.setShadowLayer( 1.5f, 0, 0, Color.parseColor(config.welcome.textcolor));
        	}
        	catch (IllegalArgumentException e) {
        		
        	}
	        
	        
	        if (config.welcome.bgcolor != null) {
	        	View welcomebg = findViewById(R.id.welcomebg);
	        	try {
		        	welcomebg.setBackgroundColor( Color.parseColor(config.welcome.bgcolor));
		        	
	        	}
	        	catch (IllegalArgumentException e) {
	        		
	        	}
	        }
	        
	        // onCreate always creates this timer, so onDestroy cancels it without a null check.
	        splashScreenTimer = new Timer();
	        // The duration is in seconds; for example 2 gives a delay of 2000 ms.
	        splashScreenTimer.schedule(new SplashTimer(), 
	        		config.customization.welcome.screen2Duration * 1000);
       
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// A splash left before its delay starts nothing, and the timer's thread ends.
    	splashScreenTimer.cancel();
    }
    protected class SplashTimer extends TimerTask {

		@Override
		public void run() {
            GlobalState gs = Utils.getApplication(MyeAppMainActivitySecondSplash.this);
            
            // This task runs off the UI thread, and nothing in it finishes this activity after the
            // state machine starts.
            gs.getStateMachine().start(MyeAppMainActivitySecondSplash.this);
            
        	Log.v("BrineTec", "Exiting second splash timer task");
		}
    	
    }
}
