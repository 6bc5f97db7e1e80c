/*
 * Shows a configured dynamic-list state through a main control built from configuration,
 * optionally wrapped in a sliding menu. onCreate looks up the state and builds the main control
 * and content view. It then wires a DataSourceMng between the list control and the state's
 * datasource; the data itself is read only once, on the first window focus. Lifecycle and
 * instance-state calls are forwarded to the main control and, when present, to the sliding-menu
 * control. Results from child screens go to the state machine, and a close-all result also cancels
 * downloads and cascades the close.
 */
package com.brinetec.key8a84329e.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.brinetec.key8a84329e.controls.ct.ControlCT;
import com.brinetec.key8a84329e.controls.ct.DynamicListCT;
import com.brinetec.key8a84329e.model.AnimationMng;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.CustomizationHelper;
import com.brinetec.key8a84329e.model.DataSourceMng;
import com.brinetec.key8a84329e.model.GlobalState;
import com.brinetec.key8a84329e.model.MMDDownloadManager;
import com.brinetec.key8a84329e.model.StateMachine;
import com.brinetec.key8a84329e.model.UIHelper;
import com.brinetec.key8a84329e.model.UIManager;
import com.brinetec.key8a84329e.model.Utils;

/**
 * Implementing ControlCapableState lets callers reach the main and sliding-menu controls through
 * the two getters near the end.
 */
public class DynamicListActivity extends Activity implements StateMachine.ControlCapableState {
    DynamicListCT dlc;
    protected Configuration.DynamicListState state;
    DataSourceMng dsm;
    protected Configuration config;
    GlobalState gs;
    /**
     * Set on the first window focus so the data source is read only once per activity instance.
     */
    protected boolean dsFetched = false;
    Receiver broadcastReceiver;
    private ControlCT mainControlCT;
    private ControlCT slidingMenuControlCT;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        gs = Utils.getApplication(this);
        config = gs.getConfiguration();

        String stateId = getIntent().getStringExtra("stateid");
        // The cast assumes the state id names a dynamic-list state; any other type throws
        // ClassCastException.
        state = (Configuration.DynamicListState) config.getStateFromId(this, stateId);

        gs.getStateMachine().notifyNewState(this, state);

        
        
        // Without a main control nothing is set up, so the screen closes at once: finishing in
        // onCreate skips the lifecycle methods below, which use mainControlCT unguarded.
        if (state.mainControl == null){
            Log.e("Make me Droid", "Dynamic List activity: no main control found");
            finish();
        } else {
            mainControlCT = state.mainControl.makeCT(this);
            // The layout is built with no parent and with the saved bundle, before the view is
            // placed in the window.
            mainControlCT.initLayout(null, savedInstanceState);
            View v = mainControlCT.getView();
            // The main control of a dynamic-list state is expected to be a DynamicListCT; any
            // other control type makes this cast throw.
            dlc = (DynamicListCT) mainControlCT;
            // Places the view and returns the sliding-menu control, which may be null; every
            // lifecycle method below checks for that.
            slidingMenuControlCT = UIHelper.setupContentViewWithSlideMenu(this, v, savedInstanceState);
            
            // The manager is wired both ways: it is built around the list control, and the control
            // keeps a reference back to it.
            dsm = new DataSourceMng(dlc, this);
            dsm.setDataSource(state.datasource);
            dlc.setDataSourceManager(dsm);
            
            broadcastReceiver = new Receiver();
            registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));
            
            AnimationMng.activityStarting(this);
        }
    }

   
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // The slide holder is hidden whenever any child screen returns.
        UIHelper.hideSlideHolder(this);
        GlobalState gs = Utils.getApplication(this);
        
        AnimationMng.activityExited(this);
        
        // Every result goes to the state machine first; RESULT_CLOSE_ALL then also triggers the
        // cascade close.
        gs.getStateMachine().handleActionResult(this, requestCode, resultCode, data);
        switch (resultCode) {
        case StateMachine.RESULT_CLOSE_ALL:
            Log.v("Make me Droid", "Cascade close: activity "+this);
            // Pending downloads are cancelled before the cascade close finishes this screen.
            MMDDownloadManager.cancel();
            gs.getStateMachine().finishActivityForResult(this);
            break;
            
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        boolean processed = true;
        switch (keyCode) {
        
        case KeyEvent.KEYCODE_BACK:
            // When the control returns false the back press goes to the state machine; when it
            // returns true the key is reported as not consumed.
            if (mainControlCT.backKeyPressed() == false){
                GlobalState gs = Utils.getApplication(this);
                gs.getStateMachine().backPressed(this, state);
            } else {
                processed = false;
            }
            break;
        
        default:
            processed = super.onKeyDown(keyCode, msg);
        }
        return processed;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent pEvent) {
        boolean ret = super.dispatchTouchEvent(pEvent);
        return UIManager.handlePrimaryTouchEvent(ret,pEvent);
      }


    @Override
    public void onDestroy() {
        Log.v("BrineTec", "DynamicListActivity is being destroyed");
        // A screen closed in onCreate has neither a data manager nor a receiver, so only the
        // superclass teardown runs.
        if (mainControlCT == null) {
            super.onDestroy();
            return;
        }
        // Data-source work is stopped before the control it feeds is released.
        dsm.terminateAll();
        mainControlCT.release();
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }
    
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The read waits for the window to have focus rather than running in onCreate; later focus
        // changes do not read again.
        if (hasFocus && !dsFetched){
            dsFetched = true;
            dlc.readDataSource();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mainControlCT.onPause();
        if (slidingMenuControlCT != null){
            slidingMenuControlCT.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mainControlCT.onResume();
        if (slidingMenuControlCT != null){
           slidingMenuControlCT.onResume();
        }
        
    }
        
    @Override
    public void onStart() {
        super.onStart();
        mainControlCT.onStart();
        if (slidingMenuControlCT != null){
            slidingMenuControlCT.onStart();
         }
        CustomizationHelper.onStart(mainControlCT.getView());
    }
    
    @Override
    public void onStop() {
        mainControlCT.onStop();
        if (slidingMenuControlCT != null){
            slidingMenuControlCT.onStop();
         }
        CustomizationHelper.onStop(mainControlCT.getView());
        // A garbage collection is requested every time the screen stops.
        Runtime.getRuntime().gc();
        super.onStop();
    }

    @Override
    public ControlCT getMainControl() {
        return mainControlCT;
    }
    
    @Override
    public ControlCT getSlidingMenuControl() {
        return slidingMenuControlCT;
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The main control alone writes to the bundle and, below, reads it back.
        mainControlCT.onSaveInstanceState(savedInstanceState);
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        mainControlCT.onRestoreInstanceState(savedInstanceState);
    }

       
    /**
     * Any broadcast matching the restart filter ends this screen through the state machine.
     */
    private class Receiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            gs.getStateMachine().finishActivityForResult(DynamicListActivity.this);
        }
        
    }
}
