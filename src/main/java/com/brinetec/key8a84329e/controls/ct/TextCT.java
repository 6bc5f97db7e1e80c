/*
 * Shows configured text in an inflated MMDTextView. It applies colours, border, line limit, data
 * source keyword substitution, optional underline, size, colour, font or style, alignment and
 * padding, in that order. When an onselect target is set, a tap stores the control's data source
 * item in the global state and browses to that target.
 */
package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.controls.MMDTextView;
import com.brinetec.key8a84329e.model.Configuration.FreeLayoutState;
import com.brinetec.key8a84329e.model.DataSourceMng;
import com.brinetec.key8a84329e.model.DataSourceMng.DataSourceItem;
import com.brinetec.key8a84329e.model.GlobalState;
import com.brinetec.key8a84329e.model.UIHelper;
import com.brinetec.key8a84329e.model.Utils;

public class TextCT extends ControlCT {
	public TextCT(Context context, FreeLayoutState.Control cControl) {
		super(context, cControl);
	}
	
	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) 
	{		
		view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cttext, parent, false);

		// The configuration must be a TextControl, or this cast throws.
		FreeLayoutState.TextControl tc = (FreeLayoutState.TextControl)control;

		((MMDTextView)view).setControl(this);
		((MMDTextView)view).setCustomizable(false);
		((MMDTextView)view).setBackgroundColor(control.bgColor, control.bgColorTransparency);
		((MMDTextView)view).setBorder(control.borderColor, control.borderSize);

		// A value of 0 leaves the maximum line count unset.
		if(tc.lines != 0)
			((MMDTextView)view).setMaxLines(tc.lines);
		
		String modifiedText;
		
		// Keywords are replaced only when the control has a data source item. Otherwise the
		// configured text is shown unchanged.
		DataSourceItem dsi = DataSourceMng.getDataSourceItemForControl(this);
		if (dsi != null)
			modifiedText = dsi.replaceTextKeywords(context, tc.text);
		else
			modifiedText = tc.text;

		// The text is HTML-escaped before the <u> wrapper is added, so characters such as < or &
		// appear literally instead of being read as markup.
		if (tc.underline)
			((MMDTextView)view).setText(Html.fromHtml("<u>" + TextUtils.htmlEncode(modifiedText) + "</u>"));
		else 
			((MMDTextView)view).setText(modifiedText);

		((MMDTextView)view).setTextSize(tc.size);
		((MMDTextView)view).setTextColor(Color.parseColor(tc.color));   
		
		// A non-empty font names a file under the app configuration folder. When it is used, the
		// bold and italic flags are ignored, and createFromFile throws if the file cannot be read.
		Typeface tf = Typeface.DEFAULT;
		if (!tc.font.equals("")) {
			String appkey = context.getString(R.string.app_key);
			String filePath = Utils.getAppConfigurationFolder(appkey) + tc.font;	
			tf = Typeface.createFromFile(filePath);
			((MMDTextView)view).setTypeface(tf);
		} else {
	        // Without a custom font, bold and italic choose one of four styles on the default
	        // typeface.
	        if (tc.bold && tc.italic) {
	        	((MMDTextView)view).setTypeface(tf, Typeface.BOLD_ITALIC);
	        } else if (tc.bold) {
	        	((MMDTextView)view).setTypeface(tf, Typeface.BOLD);
	        } else  if (tc.italic) {
	        	((MMDTextView)view).setTypeface(tf, Typeface.ITALIC);
	        } else {
	        	((MMDTextView)view).setTypeface(tf);
	        }
		}

		// Any alignment other than LEFT or CENTER falls through to RIGHT.
		if (tc.alignment == FreeLayoutState.TextControl.Alignment.LEFT) {
			((MMDTextView)view).setGravity(Gravity.LEFT);
		} else if (tc.alignment == FreeLayoutState.TextControl.Alignment.CENTER) {
			((MMDTextView)view).setGravity(Gravity.CENTER);
		} else {
			((MMDTextView)view).setGravity(Gravity.RIGHT);
		}
		      
		// Add onSelect action
		if (!control.onselect.equals("")) {
			// The data source item is looked up again at tap time rather than reused from layout.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
			        GlobalState gs = Utils.getApplication(context);
					DataSourceItem localDSI = DataSourceMng.getDataSourceItemForControl(TextCT.this);
					gs.setDataSourceItem(localDSI);
					gs.getStateMachine().browse(context, control.onselect, UIHelper.getControlCapableStateFromContext(context), localDSI, control.state);
				}
			});
		}
		 
		UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);
   }
}
