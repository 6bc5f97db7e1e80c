/*
 * Shows one ad in full, taken as a serialized AdItem from the launching intent under the
 * "com.obrovia.smartad.aditem" extra. onCreate records the view with StatsMgr, fills each text
 * field from the item, and hides every area whose source field is empty, zero or -1. It wires the
 * clickable areas through the set...Action helpers, each of which attaches a listener that hands
 * the item to one StateMachine action. When stopped, the activity returns RESULT_CLOSE_ALL to its
 * caller and finishes itself, so it does not remain behind any screen that covers it.
 */
package com.obrovia.smartad.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrovia.smartad.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.obrovia.smartad.model.AdItem;
import com.obrovia.smartad.model.AdsMgr;
import com.obrovia.smartad.model.FavoritesMgr;
import com.obrovia.smartad.model.StateMachine;
import com.obrovia.smartad.model.StatsMgr;
import com.obrovia.smartad.model.UIHelper;
import com.obrovia.smartad.model.Utils;

public class AdDetailsActivity extends Activity {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("ObroVia","Ad details activity running.");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.smad_ad_details);

        Intent intent = getIntent();
        // Null when the extra is absent. The item's string fields (address, city, coupon, website
        // and others) are later read with equals and no null check, so they must be non-null,
        // using an empty string when unset.
        final AdItem adItem = (AdItem) intent.getSerializableExtra("com.obrovia.smartad.aditem");
        // Without an item nothing can be shown, so the activity finishes at once, and the else
        // branch keeps the setup code from running.
        if (adItem == null) {
        	Log.e("ObroVia","Failed to get ad item information in AdDetailsActivity");
        	finish();         
        }
        else {
        	
        	
			View back = findViewById(R.id.leftback);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

        	
	        // Improve state and track app stats
			StatsMgr.addDetailsViewed(adItem.id);				        	
			
			// Set advertiser
			TextView tvAdvertiser = (TextView)findViewById(R.id.advertiser);
			tvAdvertiser.setText(adItem.advertiser);			

			// Set category
			TextView tvCategory = (TextView)findViewById(R.id.category);
			// The category name is not stored in the item; it is looked up by catid in the latest
			// ads list held by AdsMgr.
			tvCategory.setText(AdsMgr.getLatestAds(false).getCategoryName(adItem.catid));
			
			// Set address			
			TextView tvAddress = (TextView)findViewById(R.id.address);
			tvAddress.setText(adItem.address);			
			// Set city
			TextView tvCity = (TextView)findViewById(R.id.city);
			tvCity.setText(adItem.city);
			// Hide the address area if no address, no city
			View addressArea = findViewById(R.id.addressArea);
			// The area is hidden only when both are empty; with just one of them set, the other
			// TextView simply shows an empty string.
			if (adItem.address.equals("") && adItem.city.equals("")) {
				addressArea.setVisibility(View.GONE);
			}

			// Set phone number
			TextView tvPhonenumber = (TextView)findViewById(R.id.phoneNumber);
			tvPhonenumber.setText(adItem.phonenumber);
			
			// Set website 
			TextView tvWebsite = (TextView)findViewById(R.id.website);
			// A non-empty websitedisplay is shown as the label instead of the raw website URL;
			// clicks still pass the whole item on.
			if (adItem.websitedisplay.equals(""))
				tvWebsite.setText(adItem.website);
			else
				tvWebsite.setText(adItem.websitedisplay);
			
	    	// Set offer long
	    	TextView tvOfferLong = (TextView)findViewById(R.id.offerLong);
			tvOfferLong.setText(adItem.offerlong);

			// Set view website action if ad is a web ad with a web site url
			if (adItem.type == AdItem.AdType.WEB && !adItem.website.equals("")) {
				tvOfferLong.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StateMachine.showWebsite(AdDetailsActivity.this, adItem);
					}
				});
			}
			
			// Set coupon area
			LinearLayout layoutCoupon = (LinearLayout) this.findViewById(R.id.couponarea);
			TextView tvCouponCode = (TextView) this.findViewById(R.id.couponcode);
			if (adItem.coupon.equals("")) {
				layoutCoupon.setVisibility(View.GONE);
			} else {
				layoutCoupon.setVisibility(View.VISIBLE);
				tvCouponCode.setText(adItem.coupon);
			}
				
			// Set distance
			TextView tvDistance = (TextView)findViewById(R.id.distance);
			// The distance is rounded to two decimals by Utils and inserted into the
			// distance_from_here string resource.
			tvDistance.setText(this.getString(R.string.distance_from_here,Utils.getTwoDecimalsDoubleString(adItem.distance)));
			
			// Show validity start and end if set
			TextView tvValidityStart = (TextView)findViewById(R.id.validityStart);
			LinearLayout llValidityStart = (LinearLayout)findViewById(R.id.validityStartArea);			
	    	// A validity time of 0 means unset and hides its row; non-zero values are GMT
	    	// timestamps shown as local dates.
	    	if (adItem.validitystart != 0) {
	    		tvValidityStart.setText(Utils.GMTTimeStampToReadableLocalDate(adItem.validitystart, true));	    		
	    	} else {
	    		llValidityStart.setVisibility(View.GONE);
	    	}	    	
			TextView tvValidityEnd = (TextView)findViewById(R.id.validityEnd);
			tvValidityEnd.setText(Utils.GMTTimeStampToReadableLocalDate(adItem.validityend, true));						
			LinearLayout llValidityEnd = (LinearLayout)findViewById(R.id.validityEndArea);			
	    	if (adItem.validityend != 0)
	    		tvValidityEnd.setText(Utils.GMTTimeStampToReadableLocalDate(adItem.validityend, true));	    		
	    	else
	    		llValidityEnd.setVisibility(View.GONE);	    				
	    			
	    	// Set latitude and longitude if available
			TextView tvLatitude = (TextView)findViewById(R.id.latitude);
			LinearLayout llLatitude = (LinearLayout)findViewById(R.id.latitudeArea);
			// A coordinate of exactly 0.0 counts as absent and hides its own row, each coordinate
			// checked on its own.
			if (adItem.latitude != 0.0)
				tvLatitude.setText(""+adItem.latitude);	    		
			else
				llLatitude.setVisibility(View.GONE);
			TextView tvLongitude = (TextView)findViewById(R.id.longitude);
			LinearLayout llLongitude = (LinearLayout)findViewById(R.id.longitudeArea);
			if (adItem.longitude != 0.0)
				tvLongitude.setText(""+adItem.longitude);	    		
			else
				llLongitude.setVisibility(View.GONE);
			
			// Set adItem background
			ImageView ivBackground = (ImageView)findViewById(R.id.background);
			if (!adItem.background.equals("")) {
				// The URL always ends up with a dummy parameter: "bg.png" becomes "bg.png?dummy",
				// and "bg.png?s=2" becomes "bg.png?s=2&dummy".
				String newBackgroundUrl = adItem.background;
				// Append a dummy parameter to the URL
				if(newBackgroundUrl.contains("?"))
					newBackgroundUrl = newBackgroundUrl + "&dummy";
				else
					newBackgroundUrl = newBackgroundUrl + "?dummy";
				UrlImageViewHelper.setUrlDrawable(ivBackground,newBackgroundUrl,false);
			}
			// Set special for browsing web site for ad if needed on image click
			if (adItem.type == AdItem.AdType.WEB && !adItem.website.equals("")) {
				ivBackground.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StateMachine.showWebsite(AdDetailsActivity.this, adItem);
					}
				});
			}

			// Set action button
			Button actionButton = (Button) findViewById(R.id.actionbutton);
			LinearLayout actionButtonArea = (LinearLayout) findViewById(R.id.actionbuttonarea);
			// Only the share, call, directions, website and booking types show the button; any
			// other value hides the area.
			if (adItem.actionButton.type == AdItem.DEAL_ACTION_UNDEFINED) {
				actionButtonArea.setVisibility(View.GONE);				
			} else {
				// The label comes from the item rather than from resources, and it is set before
				// the type decides whether the area stays visible.
				actionButton.setText(adItem.actionButton.text);
				// Set action for button
				boolean showButton = true;
				// Each branch reuses the same set...Action helper as the icon areas below, so the
				// button and its matching area make the same StateMachine call.
				if (adItem.actionButton.type == AdItem.DEAL_ACTION_SHARE)
					setShareAction(actionButton,adItem);
				else if (adItem.actionButton.type == AdItem.DEAL_ACTION_CALL)
					setCallAction(actionButton,adItem);
				else if (adItem.actionButton.type == AdItem.DEAL_ACTION_DIRECTIONS)
					setDirectionsAction(actionButton,adItem);
				else if (adItem.actionButton.type == AdItem.DEAL_ACTION_VIEW_WEBSITE)
					setViewWebsiteAction(actionButton,adItem);
				else if (adItem.actionButton.type == AdItem.DEAL_ACTION_BOOK_ONLINE)
					setBookOnlineAction(actionButton,adItem);
				else 
					showButton = false;

				if (showButton)
					actionButtonArea.setVisibility(View.VISIBLE);
				else
					actionButtonArea.setVisibility(View.GONE);
			}
			
			// Set barcode if available 
			ImageView ivBarcode = (ImageView)findViewById(R.id.barcode);
			// The barcode is loaded as an image from the URL in the field; when the field is
			// empty, the view is set to GONE.
			if (!adItem.barcode.equals("")) {
				UrlImageViewHelper.setUrlDrawable(ivBarcode,adItem.barcode,false);
			}
			else
				ivBarcode.setVisibility(View.GONE);
			
			// Set book online button
			LinearLayout bookArea = (LinearLayout)findViewById(R.id.bookArea);
			// The listener is attached before the visibility check, so a hidden area keeps a
			// listener that can never be tapped.
			setBookOnlineAction(bookArea,adItem);			
			
			if (adItem.bookingurl.equals(""))
				bookArea.setVisibility(View.GONE);
			
			// Set favorites area
			final LinearLayout favoriteArea = (LinearLayout)findViewById(R.id.favoriteArea);	    		
			favoriteArea.setOnClickListener(new LinearLayout.OnClickListener() {
			    public void onClick(View v) {
			    	// Whether the save succeeds or fails, a dialog shows the matching message, and
			    	// the area is then hidden so the tap cannot be repeated on this screen.
			    	if (FavoritesMgr.saveAsFavorite(AdDetailsActivity.this,adItem)) {
			        	AlertDialog alertDialog = new AlertDialog.Builder(AdDetailsActivity.this).create();
			        	alertDialog.setTitle(R.string.smad_save_to_favorites);
			        	alertDialog.setMessage(AdDetailsActivity.this.getString(R.string.smad_save_to_favorites_success));
			        	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			        	   public void onClick(DialogInterface dialog, int which) {return;}});	
			        	alertDialog.show();
			    	} else {
			        	AlertDialog alertDialog = new AlertDialog.Builder(AdDetailsActivity.this).create();
			        	alertDialog.setTitle(R.string.smad_save_to_favorites);
			        	alertDialog.setMessage(AdDetailsActivity.this.getString(R.string.smad_save_to_favorites_failure));
			        	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			        	   public void onClick(DialogInterface dialog, int which) {return;}});	
			        	alertDialog.show();
			    	}

			    	// Hide the favorites button
			    	favoriteArea.setVisibility(View.GONE);
			    }});
			// The area is hidden from the start when FavoritesMgr rules out adding this item.
			if (!FavoritesMgr.canAddAsFavorite(adItem))
				favoriteArea.setVisibility(View.GONE);
	    	
			// Set call button
			LinearLayout callArea = (LinearLayout)findViewById(R.id.callArea);
			setCallAction(callArea,adItem);
			if (adItem.phonenumber.equals(""))
				callArea.setVisibility(View.GONE);
			
			// Set share button
			LinearLayout shareArea = (LinearLayout)findViewById(R.id.shareArea);
			if (adItem.shareurl.equals(""))
				shareArea.setVisibility(View.GONE);
			else
				setShareAction(shareArea,adItem);
			
			// Set directions button
			LinearLayout directionsArea = (LinearLayout)findViewById(R.id.directionsArea);
			setDirectionsAction(directionsArea,adItem);
			// Directions need at least one non-zero coordinate; the area is hidden only when both
			// are 0.0.
			if (adItem.latitude == 0.0 && adItem.longitude == 0.0)
				directionsArea.setVisibility(View.GONE);
			
			// Set view website button for ad
			LinearLayout websiteArea = (LinearLayout)findViewById(R.id.websiteArea);
			setViewWebsiteAction(websiteArea,adItem);
			if (adItem.website.equals(""))
				websiteArea.setVisibility(View.GONE);						
			
			// Set the price
			LinearLayout pricearea = (LinearLayout)findViewById(R.id.priceArea);
			// A price value of -1 marks that price as absent; the whole area is hidden only when
			// both prices are absent.
			if (adItem.pricereal.value == -1 && adItem.pricestd.value == -1)
				pricearea.setVisibility(View.GONE);
			TextView pricestd = (TextView)findViewById(R.id.pricestd);
			if (adItem.pricestd.value != -1) {
				pricestd.setVisibility(View.VISIBLE);
				// The standard price is drawn struck through; the flag is OR-ed onto the current
				// paint flags so that any other flags are kept.
				pricestd.setPaintFlags(pricestd.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				// showCurrencyBefore picks the order, either currency then value or value then
				// currency, with one space between them.
				if (adItem.pricestd.showCurrencyBefore)
					pricestd.setText(adItem.pricestd.currency+" "+adItem.pricestd.value);
				else
					pricestd.setText(adItem.pricestd.value+" "+adItem.pricestd.currency);				
			}
			else
				pricestd.setVisibility(View.GONE);
			
			TextView pricereal = (TextView)findViewById(R.id.pricereal);
			if (adItem.pricereal.value != -1) {
				pricereal.setVisibility(View.VISIBLE);
				if (adItem.pricereal.showCurrencyBefore)
					pricereal.setText(adItem.pricereal.currency+" "+adItem.pricereal.value);
				else
					pricereal.setText(adItem.pricereal.value+" "+adItem.pricereal.currency);
			}
			else 
				pricereal.setVisibility(View.GONE);

			// Set activity transitions
			UIHelper.setActivityAnimation(this,R.anim.slideinright,R.anim.slideoutleft);
			
        }		
        
	}
	
    /**
     * Runs each time the screen stops being visible. The result is set before finish so that it
     * reaches any caller that started this screen for a result.
     */
    @Override
    public void onStop() {
        System.out.println("Stopping AdDetailsActivity");
        super.onStop();
        setResult(Utils.RESULT_CLOSE_ALL);
        finish();
        return;
    }
    
	/**
	 * Each set...Action helper replaces the view's click listener with one that passes the
	 * captured item to a single StateMachine call; here that call is callAdPhoneNumber.
	 */
	public void setCallAction(View v,final AdItem adItem) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StateMachine.callAdPhoneNumber(AdDetailsActivity.this, adItem);
			}});		
	}
	
	public void setDirectionsAction(View v,final AdItem adItem) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StateMachine.showDirections(AdDetailsActivity.this, adItem);
			}});		
	}

	public void setShareAction(View v,final AdItem adItem) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StateMachine.shareAd(AdDetailsActivity.this, adItem);
			}});		
	}

	public void setViewWebsiteAction(View v,final AdItem adItem) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StateMachine.showWebsite(AdDetailsActivity.this, adItem);
			}});		
	}
	
	/**
	 * Used both for the action button and for the book area; bookOffer receives the whole item,
	 * which includes its bookingurl.
	 */
	public void setBookOnlineAction(View v,final AdItem adItem) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StateMachine.bookOffer(AdDetailsActivity.this, adItem);
			}});		
	}
	

	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
}
