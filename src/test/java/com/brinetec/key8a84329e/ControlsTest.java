/*
 * Opens screens of the test configuration through the base class's helpers and checks what the
 * engine builds from them: each control type's view and styling, select actions and the slide
 * menu, data-source repetition in scrolls, galleries and lists, the paged text screen's arrows,
 * screens without a main control, and weighted table cells. byId and first walk the runtime
 * control tree, and collect walks the view tree. All three search in pre-order, so the first match
 * is the topmost, leftmost one.
 */
package com.brinetec.key8a84329e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.agimind.widget.SlideHolder;
import com.brinetec.key8a84329e.activities.DisplayTextActivity;
import com.brinetec.key8a84329e.activities.DynamicListActivity;
import com.brinetec.key8a84329e.activities.FreeLayoutActivity;
import com.brinetec.key8a84329e.controls.MMDCompoundWebView;
import com.brinetec.key8a84329e.controls.MMDCustomGallery;
import com.brinetec.key8a84329e.controls.MMDImageView;
import com.brinetec.key8a84329e.controls.MMDTableLayout;
import com.brinetec.key8a84329e.controls.MMDSeparator;
import com.brinetec.key8a84329e.controls.MMDWebViewGallery;
import com.brinetec.key8a84329e.controls.ct.ContainerCT;
import com.brinetec.key8a84329e.controls.ct.ControlCT;
import com.brinetec.key8a84329e.controls.ct.HBarCT;
import com.brinetec.key8a84329e.controls.ct.VScrollCT;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class ControlsTest extends EngineTestBase {
	/** The runtime control of the configured id, in the screen's control tree */
	private static ControlCT byId(ControlCT ct, String id) {
		// Pre-order search by configured id: the control itself, then each child subtree in order,
		// with null when nothing matches. Every control reached needs a non-null id, since equals
		// is called on it.
		if (ct.control.id.equals(id))
			return ct;
		if (ct instanceof ContainerCT)
			for (ControlCT child : ((ContainerCT) ct).children) {
				ControlCT found = byId(child, id);
				if (found != null) return found;
			}
		return null;
	}

	private static <T extends ControlCT> T first(ControlCT ct, Class<T> type) {
		// The same pre-order walk as byId, matching by runtime type instead, with the control
		// itself included.
		if (type.isInstance(ct))
			return type.cast(ct);
		if (ct instanceof ContainerCT)
			for (ControlCT child : ((ContainerCT) ct).children) {
				T found = first(child, type);
				if (found != null) return found;
			}
		return null;
	}

	/**
	 * Walks the controls screen one control type at a time, checking the view each configured
	 * control became.
	 */
	@Test
	public void aFreeLayoutScreenShowsEachControlType() throws Exception {
		FreeLayoutActivity home = home();
		FreeLayoutActivity screen = open(home, "controls");
		ControlCT root = screen.getMainControl();

		TextView plain = (TextView) byId(root, "plain").getView();
		assertEquals(2, plain.getMaxLines());
		TextView styled = (TextView) withText(root.getView(), "Italic underlined text on the right");
		assertEquals(Typeface.ITALIC, styled.getTypeface().getStyle());
		// The underline is a span on the text, checked over its first five characters.
		assertEquals(1, ((Spanned) styled.getText()).getSpans(0, 5, UnderlineSpan.class).length);
		assertEquals(Gravity.RIGHT, styled.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(0xFFA02020, styled.getCurrentTextColor());
		TextView title = (TextView) withText(home.getMainControl().getView(), "Every screen of the engine");
		assertNotSame(Typeface.DEFAULT_BOLD, title.getTypeface());
		assertEquals(Gravity.CENTER, title.getGravity());

		EditText single = (EditText) byId(root, "single").getView();
		EditText notes = (EditText) byId(root, "notes").getView();
		EditText secret = (EditText) byId(root, "secret").getView();
		assertEquals(1, single.getLineCount() <= 1 ? 1 : 0);
		assertTrue((notes.getInputType() & android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
		assertTrue(secret.getTransformationMethod() instanceof PasswordTransformationMethod);
		single.setText("typed");
		// getFormField returns what was typed into the view.
		assertEquals("typed", byId(root, "single").getFormField());

		ImageView logo = (ImageView) byId(root, "logo").getView();
		assertNotNull(logo.getDrawable());
		assertEquals(ImageView.ScaleType.FIT_XY, logo.getScaleType());
		// With integer division, a 1080-pixel-wide screen gives a logo measured at 540.
		assertEquals(Utils.getScreenWidth(screen) / 2, logo.getMeasuredWidth());
		// Re-adding the logo at its old index keeps the layout unchanged for the later checks.
		ViewGroup holder = (ViewGroup) logo.getParent();
		int at = holder.indexOfChild(logo);
		holder.removeView(logo);
		holder.addView(logo, at);
		assertNotNull("shown again once attached again", logo.getDrawable());
		// An image view with no picture and fading edges turned on must still draw without
		// throwing.
		MMDImageView noPicture = new MMDImageView(screen);
		noPicture.setDrawFadingEdges();
		noPicture.layout(0, 0, 10, 10);
		noPicture.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));

		java.util.ArrayList<View> webViews = new java.util.ArrayList<View>();
		// Three compound web views in tree order: the first gets inline HTML through
		// loadDataWithBaseURL, and the other two load their URLs.
		collect(root.getView(), MMDCompoundWebView.class, webViews);
		assertEquals(3, webViews.size());
		assertEquals("<b>Inline</b> HTML", shadowOf(((MMDCompoundWebView) webViews.get(0)).webView()).getLastLoadDataWithBaseURL().data);
		assertEquals("http://127.0.0.1:8642/pages/info.html", shadowOf(((MMDCompoundWebView) webViews.get(1)).webView()).getLastLoadedUrl());
		assertEquals("http://127.0.0.1:8642/pages/video.html", shadowOf(((MMDCompoundWebView) webViews.get(2)).webView()).getLastLoadedUrl());

		java.util.ArrayList<View> separators = new java.util.ArrayList<View>();
		collect(root.getView(), MMDSeparator.class, separators);
		// The separator's 2 dp height is converted to pixels, so the check holds at any screen
		// density.
		assertEquals(Utils.convertDpToPx(screen, 2), separators.get(0).getMeasuredHeight());

		TextView over = (TextView) withText(root.getView(), "Text over a picture");
		// Exactly two children: the text and the picture it sits over share one parent.
		assertEquals(2, ((ViewGroup) over.getParent()).getChildCount());

		HBarCT hbar = first(root, HBarCT.class);
		int[] gravities = {Gravity.TOP, Gravity.CENTER, Gravity.BOTTOM};
		// The first three children of the horizontal bar get TOP, CENTER and BOTTOM, in that
		// order.
		for (int i = 0; i < 3; i++)
			assertEquals(gravities[i], ((LinearLayout.LayoutParams) hbar.children.get(i).getView().getLayoutParams()).gravity);
		assertEquals(Gravity.LEFT, ((LinearLayout.LayoutParams) withText(root.getView(), "left").getLayoutParams()).gravity);
		assertEquals(Gravity.RIGHT, ((LinearLayout.LayoutParams) withText(root.getView(), "right").getLayoutParams()).gravity);

		View gallery = byId(root, "gallery").getView();
		MMDCustomGallery slides = gallery.findViewById(R.id.gallery);
		assertEquals("First slide", ((TextView) slides.getChildAt(0)).getText().toString());
		tap(gallery.findViewById(R.id.right));
		assertEquals("Second slide", ((TextView) slides.getChildAt(0)).getText().toString());
		tap(gallery.findViewById(R.id.left));
		tap(gallery.findViewById(R.id.left));
		assertEquals("First slide", ((TextView) slides.getChildAt(0)).getText().toString());
		// With no taps for 3 seconds of looper time, the gallery moves on by itself to the second
		// slide.
		ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals("Second slide", ((TextView) slides.getChildAt(0)).getText().toString());

		assertNotNull(withText(root.getView(), "Monday"));
		assertNotNull(withText(root.getView(), "9 - 18"));

		// On this screen the left header image goes back and finishes the screen, while on home
		// the same id opens the slide menu; the header shows its image and hides its text.
		ImageView back = screen.findViewById(R.id.leftimg);
		assertNotNull(((ImageView) screen.findViewById(R.id.headerimg)).getDrawable());
		assertEquals(View.GONE, screen.findViewById(R.id.headertext).getVisibility());
		tap(back);
		assertTrue(screen.isFinishing());
	}

	/**
	 * On home, the left header image opens the slide menu instead of going back, and an entry
	 * tapped inside the menu leads to its state, here news.
	 */
	@Test
	public void selectActionsRunThroughTheStateMachineAndOpenTheSlideMenu() throws Exception {
		FreeLayoutActivity home = home();
		SlideHolder holder = (SlideHolder) home.findViewById(R.id.slideHolder);
		assertFalse(holder.isOpened());
		tap(home.findViewById(R.id.leftimg));
		assertTrue(holder.isOpened());
		tap(withText(holder.getChildAt(0), "News"));
		assertEquals("news", follow(home).getIntent().getStringExtra("stateid"));

		// The right header image and the logo's select action each lead to a DisplayTextActivity.
		tap(home.findViewById(R.id.rightimg));
		assertTrue(follow(home) instanceof DisplayTextActivity);
		FreeLayoutActivity controls = open(home, "controls");
		tap(byId(controls.getMainControl(), "logo").getView());
		assertTrue(follow(controls) instanceof DisplayTextActivity);
	}

	/**
	 * A data source repeats the first child of the vertical scroll and of the gallery once per
	 * item, three items here, and fills each copy from that item's fields.
	 */
	@Test
	public void dataSourceScrollsAndGalleryRepeatTheirFirstChildForEachItem() throws Exception {
		FreeLayoutActivity screen = open(home(), "datasources");
		ControlCT root = screen.getMainControl();
		VScrollCT list = first(root, VScrollCT.class);
		LinearLayout rows = list.getView().findViewById(R.id.container);
		// The rows are waited for rather than read at once; the condition also requires the first
		// row to be a TextView, not just three children.
		waitFor(() -> rows.getChildCount() == 3 && rows.getChildAt(0) instanceof TextView);
		// The scroll rows read "name - price", while the gallery's copies of the same items read
		// "name: price".
		assertEquals("Blue mug - 8.50", ((TextView) rows.getChildAt(0)).getText().toString());
		assertEquals("Green cap - 12.00", ((TextView) rows.getChildAt(2)).getText().toString());

		assertNotNull(withText(root.getView(), "Spring sale"));
		assertNotNull(withText(root.getView(), "New opening hours"));
		MMDCustomGallery gallery = root.getView().findViewById(R.id.gallery);
		assertEquals("Blue mug: 8.50", ((TextView) gallery.getChildAt(0)).getText().toString());
		gallery.moveNext();
		assertEquals("Red scarf: 19.00", ((TextView) gallery.getChildAt(0)).getText().toString());

		// Tapping the second row opens the product screen for that item, and its header and text
		// take the item's fields.
		tap(rows.getChildAt(1));
		FreeLayoutActivity product = follow(screen);
		assertEquals("Red scarf", ((TextView) product.findViewById(R.id.headertext)).getText().toString());
		assertNotNull(withText(product.getMainControl().getView(), "Red scarf costs 19.00"));
	}

	/**
	 * The paged text screen hides the left arrow on the first page and the right arrow on the
	 * last, and a tap past the end leaves the page unchanged.
	 */
	@Test
	public void displayTextPagesMoveWithTheArrowsThatHideAtTheEnds() throws Exception {
		DisplayTextActivity pages = open(home(), "pages");
		MMDWebViewGallery gallery = pages.findViewById(R.id.gallery);
		View left = pages.findViewById(R.id.left), right = pages.findViewById(R.id.right);
		// Idled first so posted work runs before the count and the arrow checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(3, gallery.getCount());
		assertNotEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		View first = gallery.getAdapter().getView(0, null, gallery);
		assertEquals("First page<br/>of raw text.", shadowOf(((MMDCompoundWebView) first.findViewById(R.id.webview)).webView()).getLastLoadDataWithBaseURL().data);
		View picture = gallery.getAdapter().getView(2, null, gallery);
		assertEquals(View.GONE, picture.findViewById(R.id.webview).getVisibility());
		assertNotNull(((ImageView) picture.findViewById(R.id.picture)).getDrawable());

		tap(right);
		tap(right);
		// After two right taps the gallery is at index 2, the last of three pages, and a third tap
		// keeps it there.
		assertEquals(2, gallery.getSelectedItemPosition());
		assertEquals(View.VISIBLE, left.getVisibility());
		assertNotEquals(View.VISIBLE, right.getVisibility());
		tap(right);
		assertEquals(2, gallery.getSelectedItemPosition());
		tap(left);
		assertEquals(1, gallery.getSelectedItemPosition());

		// The about screen shows neither arrow at all: both are GONE, not just not visible.
		DisplayTextActivity about = open(home(), "about");
		assertEquals(View.GONE, about.findViewById(R.id.left).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.right).getVisibility());
	}

	/**
	 * The product list fills from its data source; the test waits for three rows and taps the
	 * third, Green cap, which opens its product screen.
	 */
	@Test
	public void aDynamicListShowsItsDataSourceAndAnItemOpensItsScreen() throws Exception {
		DynamicListActivity products = open(home(), "products");
		products.onWindowFocusChanged(true);
		android.widget.ListView list = products.findViewById(R.id.dynlist);
		waitFor(() -> list.getAdapter().getCount() == 3);
		View row = list.getAdapter().getView(2, null, list);
		assertNotNull(withText(row, "Green cap"));
		tap(withText(row, "Green cap"));
		FreeLayoutActivity product = follow(products);
		assertEquals("Green cap", ((TextView) product.findViewById(R.id.headertext)).getText().toString());
	}

	/**
	 * States without a main control are added to the configuration at run time, one free layout
	 * and one dynamic list. Each screen must finish itself during create, and home must still open
	 * other screens afterwards.
	 */
	@Test
	public void aScreenWithoutAMainControlClosesAndNavigationGoesOn() throws Exception {
		FreeLayoutActivity home = home();
		for (Configuration.ControlState state : new Configuration.ControlState[] {new Configuration.FreeLayoutState(), new Configuration.DynamicListState()}) {
			// The id joins "empty" with the state type, so the two added states get distinct ids.
			state.id = "empty" + state.type;
			gs.getConfiguration().states.add(state);
			gs.getStateMachine().browse(home, "state:" + state.id, null, null, null);
			Intent next = shadowOf(home).getNextStartedActivity();
			org.robolectric.android.controller.ActivityController<? extends Activity> screen =
					Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).create();
			assertTrue(state.id, screen.get().isFinishing());
			// The controller is destroyed so the finished screen is released before the next
			// state.
			screen.destroy();
		}
		assertNotNull(open(home, "controls"));
	}

	/**
	 * A 2×2 table measured at exactly 300×200 px and filled row by row: children 0 and 1 form the
	 * first row, and children 2 and 3 the second.
	 */
	@Test
	public void weightedTableCellsShareOnlyTheRoomTheStableCellsLeave() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		MMDTableLayout table = new MMDTableLayout(a, 2, 2);
		table.setControl(new Configuration.FreeLayoutState.SeparatorControl().makeCT(a));
		// row by row: smallest width, height, weight
		for (int[] cell : new int[][] {{50, 20, 0}, {10, 40, 1}, {100, 10, 1}, {10, 10, 0}}) {
			View view = new View(a);
			view.setMinimumWidth(cell[0]);
			view.setMinimumHeight(cell[1]);
			table.addView(view, new MMDTableLayout.TableLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, cell[1], cell[2]));
		}
		table.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		// Child 2 has weight 1 and shares its row with stable child 3, which is 10 wide, so it
		// gets 300 − 10 = 290, even though its own minimum is 100.
		assertEquals(300 - 10, table.getChildAt(2).getMeasuredWidth());
		// Child 1 has weight 1 and shares its column with stable child 3, which is 10 high, so it
		// gets 200 − 10 = 190.
		assertEquals(200 - 10, table.getChildAt(1).getMeasuredHeight());
	}

	/**
	 * Pre-order collection of every view of the type, with the view itself included and nested
	 * matches kept too.
	 */
	private static void collect(View view, Class<?> type, java.util.List<View> found) {
		if (type.isInstance(view))
			found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, found);
	}
}
