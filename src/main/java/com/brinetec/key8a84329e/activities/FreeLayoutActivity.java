/*
 * Shows a configured free-layout state through a main control that can be bound to one data source
 * item. The state's datasource string is specialised with that item's keywords before loading. The
 * item comes from the saved bundle on re-creation or else from the shared global state, and is
 * saved again under "dsi". onCreate builds the control, data manager and sliding menu, then
 * notifies the state machine; data is fetched once, on the first window focus that finds the
 * network available. The back key, child results and the restart broadcast are handled like the
 * other control-based screens, delegating to the control and the state machine.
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
import android.view.Window;

import com.brinetec.key8a84329e.controls.ct.ControlCT;
import com.brinetec.key8a84329e.controls.ct.FreeLayoutCT;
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

public class FreeLayoutActivity extends Activity implements StateMachine.ControlCapableState {
    
    protected Configuration config;
    protected Configuration.FreeLayoutState currentState;
    private DataSourceMng dsm;
    /**
     * The item bound to this screen; stays null when neither the bundle nor the global state
     * provides one.
     */
    private DataSourceMng.DataSourceItem dsi  = null;
    
    private GlobalState gs;
    Receiver broadcastReceiver;
    private ControlCT mainControlCT;
    private ControlCT slidingMenuControlCT;
    protected FreeLayoutCT flc = null;
    /**
     * Guards the single data read done on window focus.
     */
    protected boolean dsFetched = false;
    
    
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        gs = Utils.getApplication(this);
        config = gs.getConfiguration();
        
        String stateId = getIntent().getStringExtra("stateid");
        // The cast assumes the state id names a free-layout state; any other type throws
        // ClassCastException.
        currentState = (Configuration.FreeLayoutState)config.getStateFromId(this, stateId);
                
        if (currentState.mainControl == null){
            Log.e("Make me Droid", "Free layout activity: no main control found");
            // Nothing to show: the screen closes at once, and the state machine is still told of
            // it so that navigation stays open.
            gs.getStateMachine().notifyNewState(this, currentState);
            finish();
        } else {
            mainControlCT = currentState.mainControl.makeCT(this);
            
            // instanceof is false for a missing or null entry, so a fresh start or a bundle
            // without "dsi" falls back to the item held in the global state.
            if (savedInstanceState != null && savedInstanceState.getSerializable("dsi") instanceof DataSourceMng.DataSourceItem){
                dsi = (DataSourceMng.DataSourceItem)savedInstanceState.getSerializable("dsi");
            } else {
                dsi = gs.getDataSourceItem();
            }
            // The control gets its item before the layout is built.
            mainControlCT.setDataSourceItem(dsi);
            // The main control of a free-layout state is expected to be a FreeLayoutCT; any other
            // control type makes this cast throw.
            flc = (FreeLayoutCT) mainControlCT;
                        
            dsm = new DataSourceMng(flc, this);
            String ds = currentState.datasource;
            // Keywords in the datasource string are replaced from the item; with no item the
            // configured string is used unchanged.
            if (dsi != null){
                ds = dsi.replaceTextKeywords(this, ds);
            }
            dsm.setDataSource(ds);
            
            flc.setDataSourceManager(dsm);
            // Here initLayout runs after the data manager is attached, the reverse of the order
            // the dynamic-list screen uses.
            mainControlCT.initLayout(null, savedInstanceState);
            slidingMenuControlCT = UIHelper.setupContentViewWithSlideMenu(this, mainControlCT.getView(), savedInstanceState);
                    
                        
            // Unlike the other screens, the state machine is told of the new state only after the
            // view exists.
            gs.getStateMachine().notifyNewState(this, currentState);
                        
            broadcastReceiver = new Receiver();
            registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));
            AnimationMng.activityStarting(this);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        UIHelper.hideSlideHolder(this);
        GlobalState gs = Utils.getApplication(this);
        AnimationMng.activityExited(this);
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
                gs.getStateMachine().backPressed(this, currentState);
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
    public void onDestroy() {
        super.onDestroy();
        Log.v("BrineTec", "FreeLayoutActivity is being destroyed");
        // A screen closed in onCreate for want of a main control has nothing to release.
        if (mainControlCT == null) return;
        mainControlCT.release();
        // The receiver is registered in the same branch that creates the main control, so it
        // exists here.
        unregisterReceiver(broadcastReceiver);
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
    public boolean dispatchTouchEvent(MotionEvent pEvent) {
        boolean ret = super.dispatchTouchEvent(pEvent);
        return UIManager.handlePrimaryTouchEvent(ret,pEvent);
      }

        
      @Override
      public void onWindowFocusChanged(boolean hasFocus) {
          super.onWindowFocusChanged(hasFocus);
          // With no network the flag stays false, so a later focus gain with the network up still
          // triggers the one read.
          if (Utils.isNetworkAvailable(this)){
              if (hasFocus && !dsFetched){
                  dsFetched = true;
                  flc.readDataSource();
              }
          }
      }


    @Override
    public ControlCT getMainControl() {
        return mainControlCT;
    }

    @Override
    public ControlCT getSlidingMenuControl() {
        return slidingMenuControlCT;
    }


    /**
     * Any broadcast matching the restart filter ends this screen through the state machine.
     */
    private class Receiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            gs.getStateMachine().finishActivityForResult(FreeLayoutActivity.this);
        }
        
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // dsi may be null; onCreate's instanceof check then treats the entry as absent and falls
        // back to the global item.
        savedInstanceState.putSerializable("dsi", dsi);
        
        mainControlCT.onSaveInstanceState(savedInstanceState);
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the field is updated; the control keeps the item it was given in onCreate.
        dsi   = (DataSourceMng.DataSourceItem) savedInstanceState.getSerializable("dsi");
        
        
        mainControlCT.onRestoreInstanceState(savedInstanceState);
    }

}
