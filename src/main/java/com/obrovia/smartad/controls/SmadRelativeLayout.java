/*
 * Lays out children like a RelativeLayout and paints bgImgBitmap at its top-left corner before
 * them. setBackgroundImage stores a non-empty image name in bgimg, drops any old bitmap and turns
 * drawing on; onDraw then calls prepareBackgroundImage, an empty hook a subclass can override to
 * fill bgImgBitmap.
 */
package com.obrovia.smartad.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SmadRelativeLayout extends RelativeLayout {

    protected Bitmap bgImgBitmap = null;
    protected String bgimg = "";

    public SmadRelativeLayout(Context context) {
        super(context);
    }

    public SmadRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        prepareBackgroundImage();
        if (bgImgBitmap != null) {
            canvas.drawBitmap(bgImgBitmap, 0, 0, null);
        }
        super.onDraw(canvas);
    }

    public void setBackgroundImage(String backgroundImage) {
        if (backgroundImage != null && !backgroundImage.equals("")) {
            if (bgImgBitmap != null) {
                bgImgBitmap.recycle();
                bgImgBitmap = null;
            }
            bgimg = backgroundImage;
            // ViewGroups skip onDraw by default, so without this the bitmap is never painted.
            this.setWillNotDraw(false);
        }
    }

    protected void prepareBackgroundImage() {
    }
}
