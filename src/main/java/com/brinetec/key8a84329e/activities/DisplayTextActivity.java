/*
 * Shows one configured display-text state as a swipeable gallery of pages. Each page is either
 * text rendered as HTML in a web view or an image loaded from the app's folder on storage.
 * onCreate reads the state id from the launching intent and looks the state up in the shared
 * configuration. It then reports the state to the state machine and builds the dock, title, arrow
 * buttons and gallery. The adapter reads currentState.pages on every call, so currentState must be
 * set before the adapter is attached. The back key, a close-all result from a child screen and the
 * restart broadcast all end this screen through the state machine rather than by calling finish
 * directly.
 */
package com.brinetec.key8a84329e.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.controls.MMDCompoundWebView;
import com.brinetec.key8a84329e.controls.MMDDock;
import com.brinetec.key8a84329e.controls.MMDWebViewGallery;
import com.brinetec.key8a84329e.model.AnimationMng;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.CustomizationHelper;
import com.brinetec.key8a84329e.model.GlobalState;
import com.brinetec.key8a84329e.model.StateMachine;
import com.brinetec.key8a84329e.model.UIManager;
import com.brinetec.key8a84329e.model.Utils;

import java.io.File;

public class DisplayTextActivity extends Activity {
    protected int currentPage = 0;
    protected Configuration config;
    protected Configuration.DisplayTextState currentState;
    MMDWebViewGallery gallery;
    private GestureDetector gestureScanner;
    private GlobalState gs;
    Receiver broadcastReceiver;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
       
        setContentView(R.layout.displaytext);
        
        
        gs = Utils.getApplication(this);
        config = gs.getConfiguration();
        
        String stateId = getIntent().getStringExtra("stateid");
        // The cast assumes the state id names a display-text state; any other state type makes it
        // throw ClassCastException.
        Configuration.DisplayTextState state = (Configuration.DisplayTextState)config.getStateFromId(this, stateId);
        currentState = state;
        
        // The state machine is told of the state before any view is built.
        gs.getStateMachine().notifyNewState(this, currentState);
        
        
        MMDDock dock = new MMDDock(this, state);
        LinearLayout bottomBar = (LinearLayout) findViewById(R.id.bottombar);
        // The dock is stretched to fill the whole bottom bar in both directions.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        bottomBar.addView(dock, lp);
        
        TextView title = (TextView)findViewById(R.id.statetitle);
        title.setText(state.title);
        
        
        ImageView previouspage = (ImageView)findViewById(R.id.left);
        // The gallery field is only assigned further down in onCreate; the listener reads it at
        // click time, and clicks can only arrive after onCreate has returned.
        previouspage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Steps one page back, clamped at the first page: on page 0, max(-1, 0) keeps the
                // selection at 0. The true flag animates the move.
                gallery.setSelection(Math.max(gallery.getSelectedItemPosition() - 1, 0), true);
            }
            
        });
        ImageView nextpage = (ImageView)findViewById(R.id.right);
        nextpage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Steps one page forward, clamped at the last page: with 3 pages and page 2
                // selected, min(3, 2) leaves the selection on 2.
                gallery.setSelection(Math.min(gallery.getSelectedItemPosition() + 1, gallery.getCount() - 1), true);
            }
            
        });
        
        
        // With zero or one page there is nothing to step to, so both arrows are removed from the
        // layout rather than just hidden.
        if (currentState.pages.size() <= 1){
            previouspage.setVisibility(View.GONE);
            nextpage.setVisibility(View.GONE);
        }
        
        gallery = (MMDWebViewGallery) findViewById(R.id.gallery);
        gallery.setAdapter(new DisplayTextAdapter(this));
        
        
        
        
        // Header and footer heights are taken from the configuration's customization section.
        CustomizationHelper.setHeaderHeight(findViewById(R.id.stateheader), config.customization.topBar.height);
        CustomizationHelper.setFooterHeight(findViewById(R.id.bottombar), config.customization.bottomBar.height);
        
        broadcastReceiver = new Receiver();
        // Any "com.brinetec.Restart" broadcast closes this screen through the state machine;
        // unregistered in onDestroy.
        registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));
        
        AnimationMng.activityStarting(this);
        
        
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Runs for every result code, not only for the close-all case.
        AnimationMng.activityExited(this);
        // RESULT_CLOSE_ALL means a cascade close: the child screen finished and this one finishes
        // too, passing the close up the stack.
        switch (resultCode) {
        case StateMachine.RESULT_CLOSE_ALL:
            Log.v("Make me Droid", "Cascade close: activity "+this);
            GlobalState gs = Utils.getApplication(this);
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
        // processed starts true, so the back key is reported as consumed whatever the state
        // machine does; every other key gets the default handling.
        boolean processed = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            GlobalState gs = Utils.getApplication(this);
            // Back goes to the state machine with the current state instead of the default
            // Activity back behaviour.
            gs.getStateMachine().backPressed(this, currentState);
            break;
        default:
            processed = super.onKeyDown(keyCode, msg);
        }
        return processed;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("BrineTec", "DisplayTextActivity is being destroyed");
        
        // The receiver is registered unconditionally in onCreate, so one is always present to
        // unregister here.
        unregisterReceiver(broadcastReceiver);
    }
    
    /**
     * An inner class so it can reach gs and this activity; the contents of the received intent are
     * ignored.
     */
    private class Receiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            gs.getStateMachine().finishActivityForResult(DisplayTextActivity.this);
        }
        
    }
    
    
    
    /**
     * Serves currentState.pages to the gallery: the count is the page list size and each item id
     * is simply its position.
     */
    public class DisplayTextAdapter extends BaseAdapter {

        /**
         * The context argument is ignored; getView uses the outer activity's services instead.
         */
        public DisplayTextAdapter(Context context) {
        }

        public int getCount() {
            return currentState.pages.size();
        }

        public Object getItem(int position) {
            return currentState.pages.get(position);
        }

        public long getItemId(int position) {
            return position;
        }


        /**
         * Builds a page view from scratch on each call; convertView is not reused, so every page
         * shown inflates and configures a new web view and image view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.displaytextitem, null);
            Gallery.LayoutParams glp = new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            v.setLayoutParams(glp);
            
            MMDCompoundWebView wv = (MMDCompoundWebView) v.findViewById(R.id.webview);
            ImageView iv = (ImageView) v.findViewById(R.id.picture);
            
            // The web view is set up for plain reading: single-column layout, no scroll bars, no
            // progress bar and no zoom.
            WebSettings settings = wv.webView().getSettings();
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            wv.webView().setHorizontalScrollBarEnabled(false);
            wv.webView().setVerticalScrollBarEnabled(false);
            // Colour 0 is fully transparent, letting the layout behind the page show through.
            wv.webView().setBackgroundColor(0);
            wv.setUseProgressBar(false);
            wv.setUseZoom(false);
            
            // Only the type "text" selects the web view; every other type value falls to the image
            // branch. The type must not be null, or equals throws NullPointerException.
            if (currentState.pages.get(position).type.equals("text")){
                System.out.println("setting text "+currentState.pages.get(position).text);
                iv.setVisibility(View.GONE);
                wv.setVisibility(View.VISIBLE);
                String text = currentState.pages.get(position).text;
                // Raw text has its newlines turned into HTML breaks so its lines survive
                // rendering: "a\nb" becomes "a<br/>b". Any other format is loaded as given, as
                // HTML.
                if (currentState.pages.get(position).textformat.equals("raw")){
                    text = text.replace("\n", "<br/>");
                }
                // Loaded as HTML with neither a base URL nor a history URL.
                wv.webView().loadDataWithBaseURL(null, text, "text/html", "UTF8", null);
            } else {
                wv.setVisibility(View.GONE);
                iv.setVisibility(View.VISIBLE);
                System.out.println("setting image "+Utils.getRootFolder()+File.separator+getString(R.string.app_key)+File.separator+currentState.pages.get(position).path);
                // The image path joins the storage root, the app_key string and the page path with
                // the platform separator: root "/r", key "k" and path "p.png" give "/r/k/p.png".
                iv.setImageURI(Uri.parse(Utils.getRootFolder()+File.separator+getString(R.string.app_key)+File.separator+currentState.pages.get(position).path));
                // CENTER_INSIDE shrinks a large image to fit the page without cropping and keeps
                // its aspect ratio.
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
           
            
            
            return v;
        }

      
        
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent pEvent) {
        // The touch is dispatched normally first; UIManager then receives that result and the
        // event, and its answer is what gets returned.
        boolean ret = super.dispatchTouchEvent(pEvent);
        return UIManager.handlePrimaryTouchEvent(ret,pEvent);
      }



}
