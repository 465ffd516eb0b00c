/*
 * Tints the image's drawable with a colour filter while it is pressed and clears the tint shortly
 * after release. The press can be taken by the view itself, its direct parent, or a view found by
 * id. The tint colour comes from XML attributes or setFilter and is fixed in initCtrl. onLayout
 * picks the view that receives touches and attaches onTouch to it. onTouch then switches between
 * the tinted and normal states.
 */
package cz.solvivel.mystay.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cz.solvivel.mystay.R;

/**
 * ImageView that tints its drawable while it (or its parent) is pressed.
 */
public class FilterImageView extends ImageView implements View.OnTouchListener{
	/**
	 * Log tag
	 */
	private static final String TAG = FilterImageView.class.getName();
	
	/**
	 * View whose touches drive the tint; it falls back to this view when no other target is found.
	 */
	private View mParent;
	private int mSelectedColorFilter;
	
	/**
	 * Explicit tint colour from XML; -1 means unset.
	 */
	private int mFilterColorValue = -1;
	/**
	 * Preset choice from XML: 0 or 1 selects a built-in tint, and any other value defers to
	 * mFilterColorValue.
	 */
	private int mFilterColor = -1; // attr
	private boolean mClickParent;
	/**
	 * Resource id of another view to take touches from; 0 means none.
	 */
	private int mParentCtrlId;
    
	/**
	 * Created in initCtrl and used to delay clearing the tint after release.
	 */
	Handler mHandler;
	
    public FilterImageView(Context context) {
        super(context);
        initCtrl();
    }
 
    public FilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
       
        // get XML atributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FilterImageView);
        // A failure while reading attributes is only logged, so the fields keep their -1, false or
        // 0 defaults.
        try {
        	mFilterColorValue = a.getColor(R.styleable.FilterImageView_filterColorValue, -1);
        	mFilterColor = a.getInteger(R.styleable.FilterImageView_filterColor, -1);
        	mClickParent = a.getBoolean(R.styleable.FilterImageView_clickParentFilter, false);
        	mParentCtrlId = a.getResourceId(R.styleable.FilterImageView_clickParentFilter, 0);
        } catch (Exception e) {
			Log.e(TAG, "FilterImageView", e);
		}
        finally {
        	a.recycle();
        }
        // Runs after the attributes are read, because initCtrl chooses the tint from them.
        initCtrl();
    }
 
    public FilterImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCtrl(); 
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    	
    	// Runs on every layout, so the target view is looked up again and the listener re-attached
    	// each pass; once mParent is set it only changes to another found view.
    	if (mClickParent) {
			View vp = (View) getParent();
			if (vp != null) {
				mParent = vp;
				setClickable(false);
			}
		}
    	else if (mParentCtrlId != 0) {
    		View vp = getRootView().findViewById(mParentCtrlId);
			if (vp != null) {
				mParent = vp;
				setClickable(false);
			}
    	}
    	
		if (mParent == null) {
			mParent = this;
		}
		
		if (mParent != null) {
			// Touch events only reach the listener as a sequence when the view is clickable, so
			// the target is made clickable.
			if (!mParent.isClickable()) { mParent.setClickable(true); }
			mParent.setOnTouchListener(this);
		}
    }
    
    /**
     * Takes effect on the next press; the current tint is not repainted.
     */
    public void setFilter(int selectedColorFilter) {
    	mSelectedColorFilter = selectedColorFilter;
	}
    
    public void initCtrl() {
    	
    	// Example: with neither attribute set, mFilterColor and mFilterColorValue are both -1, so
    	// the default branch uses the built-in dark tint.
    	switch (mFilterColor) {
		case 0: // black
			mSelectedColorFilter = Color.parseColor("#6f000000");
			break;
		case 1: // white
			mSelectedColorFilter = Color.parseColor("#9fFFFFFF");
			break;
		default:
			if (mFilterColorValue != -1) {
				mSelectedColorFilter = mFilterColorValue;
			}
			else {
				// default
				mSelectedColorFilter = Color.parseColor("#6f000000");
			}	
			break;
		}
    	
    	mHandler = new Handler();
    	
    	// A view made in code or without an image source has no drawable yet.
    	if (getDrawable() != null) getDrawable().clearColorFilter();
    }
    
    private void setImageColorFilter(int color) {
    	// SRC_ATOP draws the colour only over the drawable's opaque pixels, so transparent areas
    	// stay untinted.
    	if (getDrawable() != null) getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    	invalidate();
    }
    
	private void clearImageColorFilter() {
    	if (getDrawable() != null) getDrawable().clearColorFilter();
    	
    	invalidate();
    }
    
    Rect mRect;
    /**
     * True between a DOWN and the first UP, or the first MOVE or CANCEL outside mRect.
     */
    boolean mIsDown;
    
    private void setNormalState() {
        clearImageColorFilter();
    }
    
    private void setSelectedState() {
    	setImageColorFilter(mSelectedColorFilter);
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
        if(event.getAction() == MotionEvent.ACTION_DOWN){
        	Log.i(TAG, "** ACTION_DOWN");
            
        	mIsDown = true;
        	setSelectedState();
        	
        	// The events come in v's coordinates: the image's own bounds when it takes its touches,
        	// its place in the parent otherwise.
        	mRect = v == this ? new Rect(0, 0, getWidth(), getHeight()) : new Rect(getLeft(), getTop(), getRight(), getBottom());
        }
        else if (event.getAction() == MotionEvent.ACTION_UP){
        	Log.i(TAG, "** ACTION_UP");
        	
        	mIsDown = false;
        	
        	// The tint is cleared 100 ms after release so a quick tap still shows it briefly.
        	mHandler.postDelayed(new Runnable() {
				public void run() {
					setNormalState();
				}
			}, 100);	
        	
        	if (mClickParent || mParentCtrlId != 0) {
        		// When another view takes the touches, this view's own click handling is fired
        		// here.
        		performClick();
        	}
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_CANCEL){
        	// mRect is only set on ACTION_DOWN, so a MOVE needs a DOWN before it. A CANCEL (a
        	// scrolling parent took the gesture) ends the press like leaving the image.
        	boolean inBound = event.getAction() == MotionEvent.ACTION_MOVE && mRect.contains((int) event.getX(), (int) event.getY());

        	if (mIsDown && !inBound) {
        		mIsDown = false;
            	setNormalState();
            }
        }
		// Returning false leaves the event to the target view's normal handling, so clicks and
		// scrolling still work.
		return false;
	}
}
