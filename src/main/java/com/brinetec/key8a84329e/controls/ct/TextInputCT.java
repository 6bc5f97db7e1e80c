/*
 * Builds a text field, single-line or multi-line, from a text input control's settings. The field
 * is prefilled from stored information when the control has an id. initLayout inflates the view
 * and applies size, color, font, input flags and optional masking. It then attaches a watcher that
 * copies every edit into text, which getFormField returns as this control's form value.
 */
package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.controls.MMDTextInputControl;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.LoginMng;
import com.brinetec.key8a84329e.model.UIHelper;
import com.brinetec.key8a84329e.model.Utils;

/**
 * Class to build Text Inputs
 */
public class TextInputCT extends ControlCT{

	/**
	 * Current field contents, empty by default, replaced by any stored value and then by each
	 * edit; this is the value getFormField hands out.
	 */
	protected String text = "";

	public TextInputCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		view = vi.inflate(R.layout.cttextinput, parent, false);

		MMDTextInputControl tiView = (MMDTextInputControl) view;
		Configuration.FreeLayoutState.TextInputControl tc = (Configuration.FreeLayoutState.TextInputControl) control;
		tiView.setControl(tc);

		// A non-empty id preloads the field with the value stored under that id, if any, replacing
		// the empty default.
		if (!tc.id.equals("")) {
			// A null result means nothing is stored under the id, so text stays empty.
			String cred = LoginMng.getStoredInformation(context, tc.id);
			if (cred != null)
				this.text = cred;
		}

		tiView.setText(this.text);
		tiView.setTextSize(tc.size);
		// Color.parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException
		// for one it cannot parse.
		tiView.setTextColor(Color.parseColor(tc.color));

		Typeface tf = Typeface.DEFAULT;

		// A non-empty font is a file name resolved inside the app configuration folder for the
		// app_key string; in this branch the bold and italic flags are not applied.
		if (!tc.font.equals("")) {
			String appkey = context.getString(R.string.app_key);
			String filePath = Utils.getAppConfigurationFolder(appkey) + tc.font;
			tf = Typeface.createFromFile(filePath);
			tiView.setTypeface(tf);
		} else {
			if (tc.bold && tc.italic)
				tiView.setTypeface(tf, Typeface.BOLD_ITALIC);
			else if (tc.bold)
				tiView.setTypeface(tf, Typeface.BOLD);
			else if (tc.italic)
				tiView.setTypeface(tf, Typeface.ITALIC);
			else
				tiView.setTypeface(tf);
		}	

		// The multi-line flag is OR-ed in or masked out of the inflated input type, so the other
		// flags from the layout are kept; single-line mode also limits the view to one line.
		if (tc.multiline) {
			tiView.setInputType(tiView.getInputType()
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		} else {
			tiView.setInputType(tiView.getInputType()
					& ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			tiView.setLines(1);
		}

		// Only the display is masked; text still receives the plain characters.
		if (tc.textHidden)
			tiView.setTransformationMethod(new PasswordTransformationMethod());

		tiView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// onTextChanged receives the whole new contents, so text mirrors the field after
				// every edit; setText above ran before this watcher was attached, and text already
				// held that value.
				TextInputCT.this.text = s.toString();
			}
		});

		UIHelper.setPaddingDp(view, control.padding.left, control.padding.top,
				control.padding.right, control.padding.bottom);
	}

	@Override
	public Object getFormField() {
		return this.text;
	}

}
