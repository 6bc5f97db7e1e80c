/*
 * Shows a screen whose only way out is the cancel button, which asks the state machine to exit the
 * application, while every key press is consumed. The header and footer heights come from the
 * shared configuration. A child's RESULT_CLOSE_ALL result is passed on through the state machine,
 * so a cascade close also reaches this screen.
 */
package com.brinetec.key8a84329e.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.CustomizationHelper;
import com.brinetec.key8a84329e.model.GlobalState;
import com.brinetec.key8a84329e.model.StateMachine;
import com.brinetec.key8a84329e.model.Utils;

public class BlockedApplicationActivity extends Activity {

	
	/**
	 * Set in onCreate before the cancel listener can run, since the listener reads it.
	 */
	protected GlobalState gs;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        setContentView(R.layout.blockedapplication);
        
        gs = Utils.getApplication (this);        
        
        
        
        Button buttoncancel =  (Button) findViewById (R.id.buttoncancel);        
        
        buttoncancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				gs.getStateMachine().exitApplication(BlockedApplicationActivity.this);
				
			}        	
        });
        
        Configuration config  = gs.getConfiguration();
        CustomizationHelper.setHeaderHeight(findViewById (R.id.stateheader), 
        	config.customization.topBar.height);    
        CustomizationHelper.setFooterHeight(findViewById (R.id.bottombar), 
        		config.customization.bottomBar.height);

    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// RESULT_CLOSE_ALL means a child asked for a cascade close; this activity passes it on
    	// through the state machine. Any other code is ignored.
    	switch (resultCode) {
    	case StateMachine.RESULT_CLOSE_ALL:
	    	Log.v("Make me Droid", "Cascade close: activity " + this);
			GlobalState gs = Utils.getApplication(this);
			// There is no break, but this is the last case, so control goes straight on to the
			// superclass call.
			gs.getStateMachine().finishActivityForResult(this);
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Returning true marks each key event as handled, so the Back key doesn't finish this activity
     * either.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallow every key so the blocked screen can't be left
		return true;
    	
    }	 
}
