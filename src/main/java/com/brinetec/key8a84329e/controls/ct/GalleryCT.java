/*
 * Builds a gallery control that pages either through its configured child controls or, when a data
 * source is set, through items fetched by a DataSourceMng. initLayout inflates the frame,
 * configures the inner MMDCustomGallery and, in data-source mode, adds a loading view and starts
 * the first fetch. handleDataSourceReceived stores the delivered list and refreshes the gallery.
 * GalleryAdapter then reads dataSourceMode and dsl to decide what each page shows, and it asks for
 * more data when the last loaded page is requested.
 */
package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.controls.MMDCustomGallery;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.DataSourceMng;
import com.brinetec.key8a84329e.model.UIHelper;

public class GalleryCT extends ContainerCT implements DataSourceMng.DataSourceReceiver {
    /**
     * Root view returned by getView; galleryView is the MMDCustomGallery found inside it, which
     * draws the pages and receives the background, border, padding and auto-scroll settings.
     */
    protected FrameLayout gallery;
    protected MMDCustomGallery galleryView;
    protected Configuration.FreeLayoutState.GalleryControl gc;
    /**
     * Placeholder shown inside galleryView while the first data-source fetch is pending; it is set
     * back to null once removed, so a later delivery does not remove it again.
     */
    protected View loading = null;
    protected DataSourceMng dsm = null;
    /**
     * Latest list delivered by handleDataSourceReceived; it stays null until then, which is why
     * getCount reports zero items in data-source mode before the first reply.
     */
    protected DataSourceMng.DataSourceList dsl = null;
    protected boolean dataSourceMode;
    protected DataSourceMng.DataSourceFetch dsFetch = new DataSourceMng.DataSourceFetch();
    
    public GalleryCT( Context ctx, Configuration.FreeLayoutState.Control control) {
        super( ctx, control );
    }

    @Override
    public void initLayout(final ViewGroup parent, Bundle savedInstanceState) {
        gc =  (Configuration.FreeLayoutState.GalleryControl)control;
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        gallery = (FrameLayout)vi.inflate(R.layout.ctgallery, parent, false);
        galleryView = (MMDCustomGallery)gallery.findViewById(R.id.gallery);
        galleryView.setIsGalleryCircular(false);
        galleryView.setControl(this);
        galleryView.setBackgroundImage(control.bgImg);
        galleryView.setBackgroundColor(control.bgColor, control.bgColorTransparency);
        galleryView.setBorder(control.borderColor, control.borderSize);
        
        // A data source counts as configured only when it is non-null and is neither the literal
        // text "null" nor empty; otherwise the static children are shown.
        if( gc.datasource != null && !gc.datasource.equals("null") && !gc.datasource.equals("") ) {
        	dataSourceMode = true;
        }
        else {
        	dataSourceMode = false;
        }
        
        if( dataSourceMode ) {
        	loading = vi.inflate(R.layout.loading, null);
        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    		lp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER;
    		loading.setLayoutParams(lp);
    		galleryView.addView(loading);
        	
        	dsm = new DataSourceMng(this, context);
        	dsm.setDataSource(gc.datasource);
        	// The fetch starts after the loading view is attached, so the placeholder is already
        	// in place before handleDataSourceReceived can remove it.
        	dsm.fetchSource(dsFetch, true);
        }
        
        ImageView goLeft = ((ImageView)gallery.findViewById(R.id.left));
        // Both arrows step the gallery only when showLR is set; otherwise they are hidden with
        // GONE so they take no space.
        if( gc.showLR ) {
            goLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    galleryView.movePrevious();
                }
            });
        }
        else {
            goLeft.setVisibility(View.GONE);
        }
        ImageView goRight = ((ImageView)gallery.findViewById(R.id.right));
        if( gc.showLR ) {
            goRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    galleryView.moveNext();
                }
            });
        }
        else {
            goRight.setVisibility(View.GONE);
        }
        
        // Auto-scroll receives 3000 when enabled and 0 otherwise, the same 0 that release passes
        // to stop it.
        if( gc.autoScroll ) {
            galleryView.setAutoScroll(3000);
        }
        else {
            galleryView.setAutoScroll(0);
        }
        
        galleryView.setAdapter(new GalleryAdapter(context, savedInstanceState));
        UIHelper.setPaddingDp(galleryView, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom );
    }
    
    /**
     * Adapter that gives one page per static child or one page per data-source item, chosen by
     * dataSourceMode each time it is queried.
     */
    public class GalleryAdapter extends BaseAdapter {
        private Bundle savedInstanceState = null;

        public GalleryAdapter(Context c, Bundle savedInstanceState) {
            this.savedInstanceState = savedInstanceState;
        }
        
        
        @Override
        public int getCount() {
            return dataSourceMode ? (dsl != null ?dsl.items.size() : 0)  : children.size();
        }

        @Override
        public Object getItem(int position) {
            return dataSourceMode ? dsl.items.get(position) : children.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View child = null;

        	// Positions at or past getCount yield a null view instead of throwing.
        	if( position < getCount() ) {
        		ControlCT ct = null;
        		if( dataSourceMode ) {
        			// A fresh control is built from the first configured child as a template on
        			// every call, bound to this position's item and laid out; it is not added to
        			// children, so the lifecycle loops below never reach it.
        			ct = gc.children.get(0).makeCT(context);
        			ct.parentCT = GalleryCT.this;
        			ct.setDataSourceItem(dsl.items.get(position));
        			ct.initLayout((ViewGroup)GalleryCT.this.view, null);
        			
        			// Paging: when the last loaded item is requested and fewer than totalItems are
        			// loaded, the next batch is requested. For example, with 20 of 50 loaded,
        			// showing position 19 calls fetchMore, and the reply comes back through
        			// handleDataSourceReceived.
        			if( position==getCount()-1 && getCount()<dsl.totalItems ) dsm.fetchMore();
        		}
        		else {
        			ct = children.get(position);
        			ct.initLayout(parent, savedInstanceState);
        		}
        		
        		child = ct.getView();

        		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        		
        		UIHelper.setMarginsDp(lp, child, ct.control.margin.left, ct.control.margin.top, ct.control.margin.right, ct.control.margin.bottom);

        		child.setLayoutParams(lp);
        		child.setFocusable(true);
        		child.setFocusableInTouchMode(true);
        	}
        	
            return child;
        }
    }
    
    @Override
    public void onStart() {
        // Restores the background image that onStop clears to null, then forwards to each child
        // that already has a view; children whose layout never ran are skipped.
        galleryView.setBackgroundImage(control.bgImg);
        for( int i =0; i<children.size(); i++ ) {
            if( children.get(i).getView() != null ) children.get(i).onStart();
        }
    }

    @Override
    public void onStop() {
        galleryView.setBackgroundImage(null);
        for( int i =0; i<children.size(); i++ ) {
            if( children.get(i).getView() != null ) children.get(i).onStop();
        }
    }

    @Override
    public void onPause() {
        for( int i =0; i<children.size(); i++ ) {
            if( children.get(i).getView() != null ) children.get(i).onPause();
        }
    }

    @Override
    public void onResume() {
        for( int i =0; i<children.size(); i++ ) {
            if( children.get(i).getView() != null ) children.get(i).onResume();
        }
    }

    
    @Override
    public View getView() {
    	return gallery;
    }
    
    @Override
    public void release() {
        galleryView.setAutoScroll(0);
    }
    
	@Override
	public void handleDataSourceReceived(DataSourceMng.DataSourceList ds) {
		// Each delivery replaces the whole list; the gallery is then told to query the adapter
		// again, so getCount and getView pick up the new items.
		dsl = ds;
		
		if( loading != null ) {
			galleryView.removeView(loading);
			loading = null;
		}
			
        galleryView.notifyChangeInAdapter();
	}
}
