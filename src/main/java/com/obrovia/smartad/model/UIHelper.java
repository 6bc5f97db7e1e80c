/*
 * Fills an ad view from an AdItem. It chooses the small or large layout, loads the background
 * image by URL and formats the offer, location, validity, category, advertiser and prices, showing
 * or hiding each part as the item's data requires. setupAdItem needs the view to contain every id
 * it looks up. It takes category names from AdsMgr's latest ads. The Activity transition method is
 * looked up once by reflection when the class loads, and setActivityAnimation calls it only if
 * that lookup succeeded.
 */
package com.obrovia.smartad.model;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrovia.smartad.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UIHelper {

	/**
	 * Null when the method is absent or access is denied; setActivityAnimation then does nothing.
	 */
	private static final Method sOverridePendingTransitionMethod = findOverridePendingTransitionMethod();
	
	/** Fills all the appropriate parts. Images/text with and without backgrounds are set here as well as the size/visibility of several elements */
	public static void setupAdItem(View v, AdItem item, boolean showTypePicture) {
		// Big or small deal area
		View smalldealarea = v.findViewById(R.id.smalldealarea);
		View largedealarea = v.findViewById(R.id.largedealarea);
		// Only SMALL selects the small area; any other format shows the large one.
		if(item.format == AdItem.AdFormat.SMALL) {
			smalldealarea.setVisibility(View.VISIBLE);
			largedealarea.setVisibility(View.GONE);
		} else {
			smalldealarea.setVisibility(View.GONE);
			largedealarea.setVisibility(View.VISIBLE);
		}
		
		// Apply the background
        ImageView background = (ImageView)v.findViewById(R.id.backgroundLogo);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) background.getLayoutParams();
        // Aligns the background's bottom edge with middleRow's bottom edge. The layout params are
        // changed in place and then set back on the view.
        params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.middleRow);
        background.setLayoutParams(params);

        // Clears the image first, so that when item.background is empty the view shows no image
        // instead of the one it held before.
        UrlImageViewHelper.setUrlDrawable(background, null, false);
		if(!item.background.equals("")) {
			UrlImageViewHelper.setUrlDrawable(background, item.background, false);
		} 
		
		
		TextView offer = (TextView)v.findViewById(R.id.offer);
        TextView smalloffer = (TextView)v.findViewById(R.id.smalloffer);
        offer.setText(item.offer);
        smalloffer.setText(item.offer);
        
        TextView city = (TextView)v.findViewById(R.id.city);
        city.setText(item.city);
        
        TextView smalllocation = (TextView)v.findViewById(R.id.smalllocation);
        // Example: a GEO ad in Paris at distance 3.456 shows "Paris - 3.46 km", with no city it
        // shows "3.46 km", and any non-GEO ad shows the online-deal string.
        if(item.type == AdItem.AdType.GEO) {
        	if(!item.city.equals("")) {
        		smalllocation.setText(item.city + " - " + Utils.getTwoDecimalsDoubleString(item.distance) + " km");	
        	} else {
        		smalllocation.setText(Utils.getTwoDecimalsDoubleString(item.distance) + " km");
        	}
        } else {
        	smalllocation.setText(R.string.smad_online_deal);
        }
        
        TextView distance = (TextView)v.findViewById(R.id.distance);
    	distance.setText(Utils.getTwoDecimalsDoubleString(item.distance) + " km");
        // A distance of exactly 0 hides the text; INVISIBLE keeps its space so the layout does not
        // shift.
        if(item.distance == 0) {
        	distance.setVisibility(View.INVISIBLE);
        } else {
        	distance.setVisibility(View.VISIBLE);
        }
        
        ImageView locpic = (ImageView)v.findViewById(R.id.locpic);
        View locarea = v.findViewById(R.id.locArea);
        // Show the location area only if the ad is not a web ad and there is a valid location
        if((item.type != AdItem.AdType.WEB) && !(item.distance == 0 && item.city.equals(""))) {
			if(showTypePicture) {
				 locpic.setVisibility(View.VISIBLE);
			 } else {
				 locpic.setVisibility(View.GONE);
			 }
        	locarea.setVisibility(View.VISIBLE);
        } else {
        	locpic.setVisibility(View.GONE);
        	locarea.setVisibility(View.GONE);
        }
        
        
        ImageView webpic = (ImageView)v.findViewById(R.id.webpic);
        // The web picture never shows for GEO ads; for other types it follows showTypePicture.
        if(item.type == AdItem.AdType.GEO) {
        	webpic.setVisibility(View.GONE);
        } else if(showTypePicture) {
        	webpic.setVisibility(View.VISIBLE);
        
        } else {
        	webpic.setVisibility(View.GONE);
        }
        
        TextView validityStart = (TextView)v.findViewById(R.id.validityStart);
        validityStart.setText(Utils.GMTTimeStampToReadableLocalDate(item.validitystart, true));
        
        TextView validityEnd = (TextView)v.findViewById(R.id.validityEnd);
        validityEnd.setText(Utils.GMTTimeStampToReadableLocalDate(item.validityend, true));
        
        LinearLayout validityArea = (LinearLayout)v.findViewById(R.id.validityArea);
        // Show the validity area only if we have something in it
        if(item.validitystart == 0 && item.validityend == 0) {
        	validityArea.setVisibility(View.INVISIBLE);
        } else {
        	validityArea.setVisibility(View.VISIBLE);
        }
        
        
        TextView category = (TextView)v.findViewById(R.id.category);
        // A catid of -99 gets the localized sample-ad category; any other id is resolved through
        // the latest ads.
        if(item.catid == -99) {
        	category.setText(v.getContext().getString(R.string.smad_sample_ad_category));
        } else {
			category.setText(AdsMgr.getLatestAds(false).getCategoryName(item.catid));
        }
        
        TextView advertiser = (TextView)v.findViewById(R.id.advertiser);
        TextView smalladvertiser = (TextView)v.findViewById(R.id.smalladvertiser);
        advertiser.setText(item.advertiser);
        smalladvertiser.setText(item.advertiser);
        
        TextView pricestd = (TextView)v.findViewById(R.id.pricestd);
        // A value of -1 means no standard price. Otherwise it is shown with strike-through, with
        // the currency before or after the value and separated by a space.
        if(item.pricestd.value != -1) {
        	pricestd.setVisibility(View.VISIBLE);
        	// OR keeps the existing paint flags and only adds strike-through.
        	pricestd.setPaintFlags(pricestd.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        	if(item.pricestd.showCurrencyBefore) { 
	        	pricestd.setText(item.pricestd.currency + " " + item.pricestd.value);
        	} else {
        		pricestd.setText(item.pricestd.value + " " + item.pricestd.currency);
        	}
        } else {
        	pricestd.setVisibility(View.GONE);
        }
        
        TextView pricereal = (TextView)v.findViewById(R.id.pricereal);
        // Same -1 rule and currency placement as the standard price, without strike-through.
        if(item.pricereal.value != -1) {
        	pricereal.setVisibility(View.VISIBLE);
        	if(item.pricereal.showCurrencyBefore) { 
	        	pricereal.setText(item.pricereal.currency + " " + item.pricereal.value);
        	} else {
        		pricereal.setText(item.pricereal.value + " " + item.pricereal.currency);
        	}
        } else {
        	pricereal.setVisibility(View.GONE);
        }
        // Values are raw pixels, not density-independent units.
        v.setPadding(5, 5, 5, 5);
	}
	
	/**
	  * Looks up Activity.overridePendingTransition through reflection
	  */
	 public static Method findOverridePendingTransitionMethod() {
		 Method method;
		 try {
			 // Looks up the public method that takes two int parameters; it returns null instead
			 // of throwing when the method is unavailable.
			 method = Activity.class.getMethod("overridePendingTransition", new Class[] { Integer.TYPE, Integer.TYPE });	 } 
		 catch (SecurityException e) { method = null; } 
		 catch (NoSuchMethodException e) { method = null; }
		 
		 return method;
	 }
	 
	 public static void setActivityAnimation(Activity activity, int in, int out) {
		 if (sOverridePendingTransitionMethod != null) {
			 try {
				 // Boxes the enter and exit animation ids; invocation errors are printed, not
				 // rethrown.
				 sOverridePendingTransitionMethod.invoke(activity, new Object[] { Integer.valueOf(in), Integer.valueOf(out) });
				 } 
			 catch (IllegalArgumentException e) { e.printStackTrace(); } 
			 catch (IllegalAccessException e) { e.printStackTrace(); } 
			 catch (InvocationTargetException e) { e.printStackTrace(); }
		 } }
}
