/*
 * Builds one runtime control per configured child, in configuration order, and passes each
 * lifecycle call on to them. Start, stop, pause and resume skip children whose view has not been
 * built yet, while release and state saving reach every child. Files attached to the form are kept
 * by their id in a map created on first use.
 */
package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.os.Bundle;

import com.brinetec.key8a84329e.model.Configuration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Control holding the runtime controls of its configured children, and the files attached to the
 * form it holds.
 */
public abstract class ContainerCT extends ControlCT {
	public enum AttachedFormItemType { PICTURE, BITMAP }

	public static class AttachedFormItem {
		public AttachedFormItemType type;
		/** a Uri for PICTURE, a Bitmap for BITMAP */
		public Object value;

		public AttachedFormItem(AttachedFormItemType type, Object value) {
			this.type = type;
			this.value = value;
		}
	}

	public ArrayList<ControlCT> children = new ArrayList<ControlCT>();
	/**
	 * Null until the first setAdditionalFormData call.
	 */
	public HashMap<String, AttachedFormItem> attachedFormItems;

	public ContainerCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
		// The cast requires the configured control to be a Container; each child records this
		// container as its parentCT.
		for (Configuration.FreeLayoutState.Control child : ((Configuration.FreeLayoutState.Container) control).children) {
			ControlCT ct = child.makeCT(context);
			ct.parentCT = this;
			children.add(ct);
		}
	}

	public void setAdditionalFormData(String idInForm, AttachedFormItemType type, Object value) {
		if (attachedFormItems == null)
			attachedFormItems = new HashMap<String, AttachedFormItem>();
		// A second value for the same id replaces the first.
		attachedFormItems.put(idInForm, new AttachedFormItem(type, value));
	}

	@Override
	public void onStart() {
		for (ControlCT child : children)
			if (child.getView() != null) child.onStart();
	}

	@Override
	public void onStop() {
		for (ControlCT child : children)
			if (child.getView() != null) child.onStop();
	}

	@Override
	public void onPause() {
		for (ControlCT child : children)
			if (child.getView() != null) child.onPause();
	}

	@Override
	public void onResume() {
		for (ControlCT child : children)
			if (child.getView() != null) child.onResume();
	}

	@Override
	public void release() {
		for (ControlCT child : children)
			child.release();
	}

	@Override
	public boolean backKeyPressed() {
		// Stops at the first child that used the back key, so later children are not asked; false
		// when none did or there are no children.
		for (ControlCT child : children)
			if (child.backKeyPressed()) return true;
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		for (ControlCT child : children)
			child.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		for (ControlCT child : children)
			child.onRestoreInstanceState(savedInstanceState);
	}
}
