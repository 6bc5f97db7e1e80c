package com.brinetec.key8a84329e.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.brinetec.key8a84329e.controls.ct.ControlCT;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.ControlHelper;
import com.brinetec.key8a84329e.model.GlobalState;
import com.brinetec.key8a84329e.model.Utils;

/**
 * Table layout that lets weighted cells grow to eat up the available space.
 */
public class MMDTableLayout extends ViewGroup {
	
	/**
	 * Columns widths, accounting for weighted controls
	 */
    protected float[] colWidths;

    /**
     * Rows heights, accounting for weighted controls
     */
    protected float[] rowHeights;

    /**
     * Columns widths, ONLY accounting for NON weighted controls.
     * Meaning that weighted controls "eat up" the available space left.
     */
    protected float[] colAccurateWidths;

    /**
     * Rows heights, ONLY accounting for NON weighted controls.
     * Meaning that weighted controls "eat up" the available space left.
     */
    protected float[] rowAccurateHeights;
    
    /**
     * The app's context
     */
    protected Context mContext;
    
    /**
     * The referred MMDTableLayout CT
     */
    protected ControlCT ct = null;
    
    /**
     * The background image
     */
    protected String bgimg = "";
    
    /**
     * The background image bitmap, if any
     */
    protected Bitmap bgImgBitmap = null;
    
    /**
     * The background color paint to be used for the background
     */
    protected Paint bgColorPaint = null;

    /**
	 * The border color paint to be used for the border
	 */
	protected Paint borderColorPaint = null;
    
    /**
     * The number of columns
     */
    protected int cols = 0;
    
    /**
     * The number of rows
     */
    protected int rows = 0;
    
    public MMDTableLayout(Context context, int inCols, int inRows) {
        super(context);
        initLayout(context, inCols, inRows);
    }

    public MMDTableLayout(Context context, AttributeSet attrs, int inCols, int inRows) {
        super(context, attrs);
        initLayout(context, inCols, inRows);
    }
    
    /**
     * Children are addressed row-major at index cols * row + col, so the layout expects exactly
     * cols * rows children, each holding TableLayoutParams; fewer children or other params fail in
     * measure and layout.
     */
    protected void initLayout(Context context, int inCols, int inRows) {
    	mContext = context;
    	cols = inCols;
    	rows = inRows;
    	// Allocate space for remembering available dimensions
    	colWidths = new float[cols];
    	rowHeights = new float[rows];
    	colAccurateWidths = new float[cols];
    	rowAccurateHeights = new float[rows];

    }
    
    /**
     * Set the layout's associated CT.
     * @param inCT
     */
    public void setControl(ControlCT inCT) {
    	ct = inCT;
    }
    
    /**
     * Only if the reference CT control is passed in setControl, it takes over the ViewGroup's measurement on itself.
     */
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	

    	if (ct == null)
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	else {

    		// Without a CT the ViewGroup default measure runs and the size arrays stay zero, so
    		// onLayout then stacks every child at the padding origin.
    		int selfSizeW = MeasureSpec.getSize(widthMeasureSpec);
    		int selfSizeH = MeasureSpec.getSize(heightMeasureSpec);
    		int specWidthContraint = MeasureSpec.getMode(widthMeasureSpec);
    		int specHeightContraint = MeasureSpec.getMode(heightMeasureSpec);
    		
    		// A configured size of 0 means "not set"; a fixed size is applied only when the parent
    		// has not already imposed an exact size.
    		if (ct.control.width != 0 && specWidthContraint != MeasureSpec.EXACTLY) {
    			int manualWidth;
            	if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT)
            		manualWidth = ((ct.control.width * Utils.getScreenWidth((Activity)getContext())) / 100);                		
            	else
            		manualWidth = Utils.convertDpToPx(mContext, ct.control.width);
	    			
    			selfSizeW = resolveSize(manualWidth, widthMeasureSpec);
    			// From here on the width is treated as exact, so weighted children are later
    			// measured with EXACTLY specs against this size.
    			specWidthContraint = MeasureSpec.EXACTLY;
    			
	    		widthMeasureSpec = MeasureSpec.makeMeasureSpec(selfSizeW, specWidthContraint);
    		}
    		if (ct.control.height != 0 && specHeightContraint != MeasureSpec.EXACTLY) {
            	int manualHeight;
            	if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT)
            		manualHeight = ((ct.control.height * Utils.getScreenHeight((Activity)getContext())) / 100);                		
            	else
            		manualHeight = Utils.convertDpToPx(getContext(), ct.control.height);
            	
            	selfSizeH = resolveSize(manualHeight, heightMeasureSpec);
    			specHeightContraint = MeasureSpec.EXACTLY;
    			
	    		heightMeasureSpec = MeasureSpec.makeMeasureSpec(selfSizeH, specHeightContraint);
    		}

    		
    		int i, j, childIdx;

    		// Init pass #1: measure children with no restriction.    	
    		for (j = 0; j < rows; j++) {
    			for (i = 0; i < cols; i++) {
    				childIdx = cols * j + i;
    				View child = getChildAt(childIdx);
    				int childwm = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    				int childhm = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    	            child.measure(childwm, childhm);
    			}
    		}

    		float totalw = 0, totalh = 0;
    		float totalStableW = 0, totalStableH = 0;
    		float totalUnstableW = 0, totalUnstableH = 0;
    		
            // Compute row/col dimensions
	    	for (i = 0; i < cols; i++) {
	    		// Reset dimension reference
	    		colWidths[i] = 0;
	    		colAccurateWidths[i] = 0;
	    		// Accumulate column max width
	    		for (j = 0; j < rows; j++) {
	    			View child = getChildAt(cols * j + i);
	    			MMDTableLayout.TableLayoutParams tlp = (MMDTableLayout.TableLayoutParams)child.getLayoutParams();
	    			colWidths[i] = Math.max(colWidths[i], tlp.leftMargin + child.getMeasuredWidth() + tlp.rightMargin);
	    			// Weighted children widen colWidths but not colAccurateWidths, so the
	    			// difference per column is the width claimed only by weighted cells.
	    			if (tlp.weight == 0 ) { // control is "stable" (not maximizable)
	    				colAccurateWidths[i] = Math.max(colAccurateWidths[i], tlp.leftMargin + child.getMeasuredWidth() + tlp.rightMargin);
	    			}
	    		}
	    		float totalUnstableWi = colWidths[i] - colAccurateWidths[i];
	            // Total width for this col
	            totalw += colWidths[i]; 
	            totalStableW += colAccurateWidths[i];
	            totalUnstableW += totalUnstableWi;
	    	}
	    	// Account for parent padding
	    	totalw += (getPaddingLeft() + getPaddingRight());

        	// Account for available spare proportional room
        	float unscaledRemW = Math.max(0, resolveSize((int)totalw, widthMeasureSpec) - totalStableW - getPaddingLeft() - getPaddingRight());
        	float ratioW;
        	// With no weighted excess the ratio stays 1, so weighted cells keep their natural
        	// column width.
        	if (totalUnstableW != 0)
        		ratioW = unscaledRemW / totalUnstableW;
        	else
        		// Interpret as "...no leftover space available and behave accordingly"
        		ratioW = 1;
            // Remeasure weighted controls with their share of the available width
            for (i = 0; i < cols; i++) {
	    		for (j = 0; j < rows; j++) {
	    			View child = getChildAt(cols * j + i);
	    			MMDTableLayout.TableLayoutParams tlp = (MMDTableLayout.TableLayoutParams)child.getLayoutParams();
	    			if (tlp.weight > 0) {
	    				// A weighted cell's width is its column's stable width plus the column's
	    				// weighted excess scaled by the ratio, minus its margins, clamped at 0 below.
	    				float maxAvailW = (colAccurateWidths[i] + (colWidths[i] - colAccurateWidths[i]) * ratioW) - (tlp.leftMargin + tlp.rightMargin);
	    				int wm = MeasureSpec.makeMeasureSpec((int)Math.max(0, maxAvailW), specWidthContraint);
	    		        int hm = _childDimensionFromParentDimension(
	    		        		heightMeasureSpec, 
	    		        		child.getPaddingTop() + child.getPaddingBottom() + tlp.topMargin + tlp.bottomMargin,
	    		        		tlp.height
	    		        );
	    		        child.measure(wm, hm);
	    			}
	    			
	    		}
             }

	    	// Adjust columns with computed sizes
            totalw = 0;
            for (i = 0; i < cols; i++) {
            	// Reset dimensions
            	colWidths[i] = 0;
            	// Accumulate column max width
            	for (j = 0; j < rows; j++) {
            		View child = getChildAt(cols * j + i);
            		MMDTableLayout.TableLayoutParams tlp = (MMDTableLayout.TableLayoutParams)child.getLayoutParams();
            		colWidths[i] = Math.max(colWidths[i], tlp.leftMargin + child.getMeasuredWidth() + tlp.rightMargin);
            	}
            	// Accumulate
            	totalw += colWidths[i];
            }
        	// Account for parent padding
        	totalw += (getPaddingLeft() + getPaddingRight());
	    	
	    	// Same for rows
	    	for (j = 0; j < rows; j++) {
	    		// Reset dimension reference
	    		rowHeights[j] = 0;
	    		rowAccurateHeights[j] = 0;
	    		// Account MAX row
	    		for (i = 0; i < cols; i++) {
	    			View child = getChildAt(cols * j + i);
	    			MMDTableLayout.TableLayoutParams tlp = (MMDTableLayout.TableLayoutParams)child.getLayoutParams();
	    			rowHeights[j] = Math.max(rowHeights[j], tlp.topMargin + child.getMeasuredHeight() + tlp.bottomMargin);
	    			if (tlp.weight == 0 ) { // control is "stable" (not maximizable)
	    				rowAccurateHeights[j] = Math.max(rowAccurateHeights[j], tlp.topMargin + child.getMeasuredHeight() + tlp.bottomMargin);
	    			}
	    		}
	    		float totalUnstableHi = rowHeights[j] - rowAccurateHeights[j];
	            // Total height for this row
	            totalh += rowHeights[j];
	            totalStableH += rowAccurateHeights[j];
	            totalUnstableH += totalUnstableHi;
	    	}
	    	// Account for parent padding
	    	totalh += (getPaddingTop() + getPaddingBottom());

        	// Account for available spare proportional room
        	float unscaledRemH = Math.max(0, resolveSize((int)totalh, heightMeasureSpec) - totalStableH - getPaddingTop() - getPaddingBottom());
        	float ratioH;
        	if (totalUnstableH != 0)
        		ratioH = unscaledRemH / totalUnstableH;
        	else
        		// Interpret as "...no leftover space available and behave accordingly"
        		ratioH = 1;
       	
    		// Remeasure weighted controls with their share of the available height
            for (i = 0; i < cols; i++) {
	    		for (j = 0; j < rows; j++) {
	    			View child = getChildAt(cols * j + i);
	    			MMDTableLayout.TableLayoutParams tlp = (MMDTableLayout.TableLayoutParams)child.getLayoutParams();
	    			if (tlp.weight > 0) {
	    				float maxAvailW = child.getMeasuredWidth();
	    				// The width measured in the width pass is kept and only the height is
	    				// stretched.
	    				int wm = MeasureSpec.makeMeasureSpec((int)maxAvailW, specWidthContraint); // Same width
	    				float maxAvailH = (rowAccurateHeights[j] + (rowHeights[j] - rowAccurateHeights[j]) * ratioH) - (tlp.topMargin + tlp.bottomMargin);
	    				int hm = MeasureSpec.makeMeasureSpec((int)Math.max(0, maxAvailH), specHeightContraint);
	    		        child.measure(wm, hm);
	    			}
	    		}
             }

           	// Adjust rows with computed sizes
            totalh = 0;
        	for (j = 0; j < rows; j++) {
        		// Reset dimension reference
        		rowHeights[j] = 0;
        		// Account MAX row
        		for (i = 0; i < cols; i++) {
        			View child = getChildAt(cols * j + i);
        			MMDTableLayout.TableLayoutParams tlp = (MMDTableLayout.TableLayoutParams)child.getLayoutParams();
        			rowHeights[j] = Math.max(rowHeights[j], tlp.topMargin + child.getMeasuredHeight() + tlp.bottomMargin);
        		}
        		// Accumulate
                totalh += rowHeights[j];
        	}

        	// Account for parent padding
        	totalh += (getPaddingTop() + getPaddingBottom());

        	// Resolve against the parent's constraints
        	totalw = resolveSize((int)totalw, widthMeasureSpec);
        	// The final size is the sum of cells plus padding, clamped by the parent's spec; cells
        	// beyond it are still laid out but clipped.
        	totalh = resolveSize((int)totalh, heightMeasureSpec);

        	// Set resulting dimension
    		setMeasuredDimension((int)totalw, (int)totalh);
    	}

    }

    /**
     * Honor the computed col/row widths and place the upcoming left/top of each child accordingly. 
     */
    @Override 
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
     	
    	int j, i, childIdx;
    	
        // Place the lefts and tops
    	float currCellX, currCellY;
    	currCellY = getPaddingTop();
        for (j = 0; j < rows; j++) {
        	currCellX = getPaddingLeft();
        	for (i = 0; i < cols; i++) {
        		childIdx = cols * j + i;
        		View child = getChildAt(childIdx);
    			MMDTableLayout.TableLayoutParams tlp = (MMDTableLayout.TableLayoutParams)child.getLayoutParams();
	    		// Compute the child's origin within its cell according to its gravity
	    		int cmw = child.getMeasuredWidth(); 
	    	    int cmh = child.getMeasuredHeight();
	    	    int cx = 0, cy = 0;
	    	    // Centered placement ignores margins; right and left placement subtract or add the
	    	    // margin on their side only.
	    	    switch(tlp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
	    	    case Gravity.CENTER_HORIZONTAL:
	    	    	cx = (int)((colWidths[i] - cmw) / (float)2 + currCellX);
	    	    	break;
	    	    case Gravity.RIGHT:
	    	    	cx = (int)(colWidths[i] + currCellX - cmw - tlp.rightMargin);
	    	    	break;
	    	    case Gravity.LEFT:
	    	    default:
	    	    	cx = (int)currCellX + tlp.leftMargin;
	    	    	break;
	    	    }
	    	    switch(tlp.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
	    	    case Gravity.CENTER_VERTICAL:
	    	    	cy = (int)((rowHeights[j] - cmh) / (float)2 + currCellY);
	    	    	break;
	    	    case Gravity.BOTTOM:
	    	    	cy = (int)(rowHeights[j] + currCellY - cmh - tlp.bottomMargin);
	    	    	break;
	    	    case Gravity.TOP:
	    	    default:
	    	    	cy = (int)currCellY + tlp.topMargin;
	    	    	break;
	    	    }
                // ...place another one
	    	    child.layout(cx, cy, cx + cmw, cy + cmh);
        		// Cells advance by the full column width and row height, so every cell of a column
        		// starts at the same x.
        		currCellX += colWidths[i];
            }        
        	currCellY += rowHeights[j];
        }        
    	
    }
    
    /**
     * Compute a child measure spec from the parent's measure spec, the padding and the child's requested size.
     * 
     * @param parentDimension
     * @param padding
     * @param childSize
     * @return
     */
    private int _childDimensionFromParentDimension(int parentDimension, int padding, int childSize) {
    	
		int size = 0;
		int mode = MeasureSpec.UNSPECIFIED;
		int parentSizeMode = MeasureSpec.getMode(parentDimension);

		// Substract paddings from parent dimension AND remember (min-bounder) a "zero" indicating we don't
		// want available space anymore
		int parentSize = Math.max(0, MeasureSpec.getSize(parentDimension) - padding);

		switch (parentSizeMode) {
			case MeasureSpec.UNSPECIFIED:
				if (childSize >= 0) {
					size = childSize;
					mode = MeasureSpec.EXACTLY;
				} else if (childSize == LayoutParams.MATCH_PARENT) {
					size = parentSize;
					mode = MeasureSpec.UNSPECIFIED;
				} else if (childSize == LayoutParams.WRAP_CONTENT) {
					size = parentSize;
					mode = MeasureSpec.UNSPECIFIED;
				}
				break;
			case MeasureSpec.AT_MOST:
				if (childSize >= 0) {
					size = childSize;
					mode = MeasureSpec.EXACTLY;
				} else if (childSize == LayoutParams.MATCH_PARENT) {
					size = parentSize;
					mode = MeasureSpec.AT_MOST;
				} else if (childSize == LayoutParams.WRAP_CONTENT) {
					size = parentSize;
					mode = MeasureSpec.AT_MOST;
				}
				break;
			case MeasureSpec.EXACTLY:
				if (childSize >= 0) {
					size = childSize;
					mode = MeasureSpec.EXACTLY;
				} else if (childSize == LayoutParams.MATCH_PARENT) {
					size = parentSize;
					mode = MeasureSpec.EXACTLY;
				} else if (childSize == LayoutParams.WRAP_CONTENT) {
					size = parentSize;
					mode = MeasureSpec.AT_MOST;
				}
				break;
		}

		return MeasureSpec.makeMeasureSpec(size, mode);
	}
  
    
	/**
	 * Handle possible size changes. 
	 */
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
    	// The bitmap is rebuilt on every non-empty size change because it is scaled to the exact
    	// view size.
    	if (w != 0 && h != 0) {
    		prepareBackgroundImage();
    	}
	}

	/**
	 * Actual background rendering
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
		// The border rect is inset by half of 1 dp so a stroke of that width stays inside the view
		// bounds.
		int addMeasureBorderWidth = Utils.convertDpToPx(getContext(), 1);
	

		if (bgColorPaint != null) {
			Rect rect = new Rect(0, 0, getWidth(), getHeight());
			canvas.drawRect(rect, bgColorPaint);
		}
		if (bgImgBitmap != null) {
			canvas.drawBitmap(bgImgBitmap, 0, 0, null);
		}
		if (borderColorPaint != null) {
			Rect rect = new Rect(addMeasureBorderWidth/2, addMeasureBorderWidth/2, getWidth() - addMeasureBorderWidth/2, getHeight() - addMeasureBorderWidth/2);
			canvas.drawRect(rect, borderColorPaint);
		}
		super.onDraw(canvas);
	}
	  
    /**
     * Set the background image to be rendered
     * @param img
     */
    public void setBackgroundImage(String img) {
    	if (img != null && !img.equals("")) {
			bgimg = img;
			prepareBackgroundImage();
			// Drawing is turned on so onDraw runs for a plain ViewGroup.
			setWillNotDraw(false);
		} else {
				
			bgimg = "";
			if (bgImgBitmap != null) {
		        bgImgBitmap.recycle();
		    	bgImgBitmap = null;
		    	// Detach the background drawable's callback
		    	if (getBackground() != null)
		    		getBackground().setCallback(null);
			}
		}
    }
    
    /**
     * Prepare the internal background image with new dimensions
     */
    protected void prepareBackgroundImage() {
    	// Any previous bitmap is recycled first, so after a failed load the old image is not
    	// drawn.
    	if (bgImgBitmap != null) {
	        bgImgBitmap.recycle();
	    	bgImgBitmap = null;
    	}
    	
    	// Before the first layout the size is 0 and nothing is built; onSizeChanged builds it
    	// later.
    	if (!bgimg.equals("") && getWidth() != 0 && getHeight() != 0) {
    		// Scale up or down the internal background image to fit the specified dimensions
            GlobalState gs = Utils.getApplication(getContext());
    		String bgimgpath = Utils.getConfigFileFullPath(getContext(), bgimg);
        	Bitmap unscaledBm = gs.getImageCache().loadImageFromPath(bgimgpath);
        	if (unscaledBm == null) {
        		bgImgBitmap = null;
        		Log.e("BrineTec", "Unable to prepare background image for control");
        	} else {
    			// Scaling ignores aspect ratio and stretches the image to fill the view.
    			bgImgBitmap = Bitmap.createScaledBitmap(unscaledBm, getWidth(), getHeight(), false);
    			// Scaling to the same size gives the cached bitmap back; a copy is kept instead, as
    			// this view recycles its own.
    			if (bgImgBitmap == unscaledBm) bgImgBitmap = unscaledBm.copy(unscaledBm.getConfig(), false);
        	}
    	}
    }
    

    /**
	 * Prepare the background of the control
	 * @param color
	 * @param transparency
	 */
	public void setBackgroundColor(String color, int transparency) {
		// Parse the color
		if (transparency != 0) {
			bgColorPaint = ControlHelper.getBackgroundColorPaint(color, transparency);
			setWillNotDraw(false);
		}
	}

	/**
	 * Prepare the border color of the control
	 * @param color
	 * @param width
	 */
	public void setBorder(String color, int width) {
		// Parse the color
		if (width != 0) {
			borderColorPaint = ControlHelper.getBorderColorPaint(getContext(), color, width);
			setWillNotDraw(false);
		}
	}       
	

	/**
	 *
	 * <p>Per-child layout information associated with TableLayout.</p>
	 *
	 */
	public static class TableLayoutParams extends MarginLayoutParams {
	    /**
	     * <p>When layout weight is assigned to values >0, the control become "streatchable" to eat available
	     * reside horizontal/vertical space left...and gravity directives will become acting on the child item
	     * within the possibly "blown up" bounds. </p> 
	     */
	    public float weight = 1;
	    public int gravity = Gravity.CENTER;

	    
	    /**
	     * {@inheritDoc}
	     */
	    public TableLayoutParams(int width, int height) {
	        super(width, height);
	    }
	
	    public TableLayoutParams(int width, int height, float inWeight) {
	        super(width, height);
	        weight = inWeight;
	    }
	
	    public TableLayoutParams(Context c, AttributeSet attrs) {
	        super(c, attrs);
	    }

	}

}
