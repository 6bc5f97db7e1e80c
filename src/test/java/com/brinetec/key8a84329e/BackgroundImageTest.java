/*
 * Draws each of the four custom layouts with native graphics after giving it a background picture
 * from the configuration folder, at the picture's own size and stretched. It then checks that the
 * image cache's copy stays unrecycled and that clearing the picture leaves the layout transparent.
 */
package com.brinetec.key8a84329e;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.brinetec.key8a84329e.controls.MMDFrameLayout;
import com.brinetec.key8a84329e.controls.MMDLinearLayout;
import com.brinetec.key8a84329e.controls.MMDRelativeLayout;
import com.brinetec.key8a84329e.controls.MMDTableLayout;
import com.brinetec.key8a84329e.model.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The layouts' background image, drawn for real: a recycled bitmap fails to draw. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundImageTest {
	@Test
	public void backgroundImagesDrawAtAnySizeSpareTheCachedPictureAndGoOnceCleared() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		File file = new File(Utils.getConfigFileFullPath(a, "/red.png"));
		file.getParentFile().mkdirs();
		Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Loading the same file through the image cache first lets the test check later that no
		// layout recycles the cached bitmap.
		Bitmap cached = Utils.getApplication(a).getImageCache().loadImageFromPath(file.getPath());
		for (ViewGroup view : new ViewGroup[] {new MMDLinearLayout(a), new MMDRelativeLayout(a), new MMDTableLayout(a, 0, 0), new MMDFrameLayout(a)}) {
			java.lang.reflect.Method setBackgroundImage = view.getClass().getMethod("setBackgroundImage", String.class);
			setBackgroundImage.invoke(view, "/red.png");
			// at the picture's own size, then twice as large
			for (int scale = 1; scale <= 2; scale++) {
				// The sizes are 40×30, then 80×60; pixel (1,1) must be red at both, so the picture
				// is drawn stretched as well as at its own size.
				view.layout(0, 0, 40 * scale, 30 * scale);
				assertEquals(view.getClass().getSimpleName(), Color.RED, pixel(view));
			}
			assertFalse(cached.isRecycled());
			// An empty path clears the picture, after which the same pixel must be transparent.
			setBackgroundImage.invoke(view, "");
			view.layout(0, 0, 50, 50);
			assertEquals(Color.TRANSPARENT, pixel(view));
		}
	}

	/**
	 * A new ARGB_8888 bitmap starts fully transparent, so Color.TRANSPARENT means the view drew
	 * nothing at (1,1); the view needs a nonzero size from an earlier layout call.
	 */
	private static int pixel(View view) {
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		return drawn.getPixel(1, 1);
	}
}
