package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.controls.MMDImageView;
import com.brinetec.key8a84329e.model.Configuration.FreeLayoutState;
import com.brinetec.key8a84329e.model.Configuration.FreeLayoutState.PictureControl.BorderEffect;
import com.brinetec.key8a84329e.model.DataSourceMng;
import com.brinetec.key8a84329e.model.DataSourceMng.DataSourceItem;
import com.brinetec.key8a84329e.model.GlobalState;
import com.brinetec.key8a84329e.model.RemoteStorageMng;
import com.brinetec.key8a84329e.model.UIHelper;
import com.brinetec.key8a84329e.model.Utils;

import java.io.File;

public class PictureCT extends ControlCT {
	/**
	 * Set only by setPreview. Once it is non-null it wins over the configured path in
	 * setPictureBitmap and keeps onStop from clearing the image.
	 */
	protected Bitmap previewBitmap = null;
	public Uri pictureUriToCompute = null;
	
	/**
	 * Same object as view, typed as MMDImageView, and set only once initLayout has run.
	 */
	protected MMDImageView iv = null;
	protected FreeLayoutState.PictureControl pcControl;
	
	
	public PictureCT(Context context, FreeLayoutState.Control cControl) {
		super(context, cControl);
		
		// The configuration passed in must be a PictureControl, or this cast throws
		// ClassCastException.
		pcControl = (FreeLayoutState.PictureControl)cControl;
	}
	
	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ctpicture, parent, false);
		iv = (MMDImageView)view;
		iv.setControl(this);
		iv.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		iv.setBorder(control.borderColor, control.borderSize);
		
	    // MATCH_INSIDE fits the image while keeping its aspect ratio and FILL stretches it to the
	    // bounds. Any other mode uses CENTER_INSIDE, which shrinks large images but never enlarges
	    // small ones.
	    if (pcControl.stretchMode == FreeLayoutState.PictureControl.StretchMode.MATCH_INSIDE) {
	        iv.setScaleType(ScaleType.FIT_CENTER);
	    } else if (pcControl.stretchMode == FreeLayoutState.PictureControl.StretchMode.FILL) {
	        iv.setScaleType(ScaleType.FIT_XY);
	    } else {
	        iv.setScaleType(ScaleType.CENTER_INSIDE);
	    }

		setPictureBitmap();
		
		// Attached only when an onselect target is set. The data source item is looked up at tap
		// time and stored in the global state before browsing.
		if (!control.onselect.equals("")) {
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
			        GlobalState gs = Utils.getApplication(context);
					DataSourceItem localDSI = DataSourceMng.getDataSourceItemForControl(PictureCT.this);
					gs.setDataSourceItem(localDSI);
					gs.getStateMachine().browse(context, control.onselect, UIHelper.getControlCapableStateFromContext(context), localDSI, control.state);
				}
			});
		}
		
		UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloads the picture because onStop may have set the image to null.
		setPictureBitmap();
	}
	
	@Override
	public void onStop() {
		// Only images loaded from the path are dropped. A preview bitmap stays on screen.
		if (previewBitmap == null) {
			((ImageView)view).setImageBitmap(null);
		}
		
		super.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
    }
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void setPictureBitmap() {
		GlobalState gs = Utils.getApplication(context);
		if (previewBitmap != null) {
			setPreview(previewBitmap);
		}
		else if (!pcControl.path.startsWith("ds://")) {
			String appkey = context.getString(R.string.app_key);
			// The path is appended as-is to the folder string. For example, path img/logo.png is
			// read from the folder string followed by img/logo.png.
			String filePath = Utils.getAppConfigurationFolder(appkey) + pcControl.path;
			try {
				// FADING loads the same image and also turns on fading edges on the view.
				if (pcControl.borderEffect == BorderEffect.FADING) {
					((ImageView)view).setImageBitmap(gs.getImageCache().loadImageFromPath(filePath));
					((MMDImageView)view).setDrawFadingEdges();
				} else {
					((ImageView)view).setImageBitmap(gs.getImageCache().loadImageFromPath(filePath));
				}
			} catch (OutOfMemoryError e) {
				// A failed decode for lack of memory only prints the trace and leaves the previous
				// image in place.
				e.printStackTrace();
			}
		} else {
			DataSourceItem currentDSI = DataSourceMng.getDataSourceItemForControl(this);
			if (currentDSI != null) 
			{
				String picturePath = currentDSI.getValueFromDSReference(pcControl.path);
				if (picturePath != null)
				{
					if (picturePath.startsWith("mmdrst://")) 
					{
						String pictureURL = RemoteStorageMng.getStoredFileURL(context, picturePath);
						if (pictureURL != null) {
							// R.drawable.loading is passed as the placeholder. The boolean
							// argument is true only for the FADING border effect.
							UrlImageViewHelper.setUrlDrawable(((ImageView)view), pictureURL, R.drawable.loading, pcControl.borderEffect == BorderEffect.FADING);
						}
					} else if (picturePath.startsWith("http://")) {   // Direct URLs are supported too
						UrlImageViewHelper.setUrlDrawable(((ImageView)view), picturePath, R.drawable.loading, pcControl.borderEffect == BorderEffect.FADING);
					}
				}
			}
		}
	}
	
	@Override
	public void setPreview(Object previewObject) {
		ImageView imView = (ImageView)view;
		Log.e("BrineTec", "PictureCT setPreview()");
		// Objects other than a Bitmap are ignored, leaving the current image and previewBitmap
		// unchanged.
		if (previewObject instanceof Bitmap) {
			previewBitmap = (Bitmap)previewObject;
			imView.setImageBitmap(previewBitmap);
		}
	}
	
	/** No picture attached: the form gets an empty value, which an attached picture's path replaces */
	@Override
	public Object getFormField() {
		// Always returns an empty string, whatever picture is shown.
		return "";
	}

	@Override
	public Uri getOpenFileUri() {
		Uri ret = null;
		if (!pcControl.path.startsWith("ds://")) {
			String appkey = context.getString(R.string.app_key);
			String filePath = Utils.getAppConfigurationFolder(appkey) + pcControl.path;
			ret = Uri.fromFile(new File(filePath));
		}
		return ret;
	}	
}
