/*
 * Full-screen background that slowly pans across a list of bitmaps and cross-fades between them.
 * setBitmaps stores the bitmaps and their smallest width and height. The first layout with a
 * height scales the matrix so that this smallest height fills the view, and works out how far the
 * image can pan. startAnimation runs an endless back-and-forth pan whose update listener also
 * samples a separate fade animator; onDraw paints the next bitmap under the current one while
 * lowering the current one's alpha. After each fade the next bitmap becomes current and another
 * fade is scheduled on the Handler.
 */
package cz.solvivel.mystay.ui.background;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import cz.solvivel.mystay.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundView extends View {
	private static final String TAG = BackgroundView.class.getSimpleName();

	private List<Bitmap> mBitmapArray;
	private Matrix mMatrix;
	private Paint mPaint;
	private Paint mPaint2;
	private Handler mHandler;

	/**
	 * mOffset is the last value of the pan animator.
	 */
	private Integer mOffset;
	/**
	 * Fade progress from 0 to 255. onDraw gives the current bitmap alpha 255 minus this, so at 255
	 * only the next bitmap shows.
	 */
	private Integer mAlpha;
	private float mRatio;
	private int mCurrentBitmap;
	private int mBitmapCount;

	/**
	 * Makes updateRatio scale the matrix only once.
	 */
	private boolean mInitRatio;
	private boolean mRunAnimation;
	public Context mContext;

	private int mMinWidth;
	private int mMinHeight;

	/**
	 * mScrollSize is how far the scaled image can move left before its right edge reaches the
	 * view's right edge.
	 */
	private int mScrollSize;
	/**
	 * mBitmapOffset is the sum of pan deltas since the last start; mDrawBitmapOffset is the
	 * translation actually applied after correctPosition.
	 */
	private int mBitmapOffset;
	/**
	 * mAnimationOffset is the drawn offset carried over from before startAnimation, added in
	 * correctPosition.
	 */
	private int mAnimationOffset;
	private int mDrawBitmapOffset;
	private int mLastOffset;

	// delka casu
	private int mTimeSwitchBitmap;
	private int mTimeScrollBitmap;
	private int mTimeBlend;
	private ColorFilter filter;
	
	private AtomicInteger mNextBitmapIndex;

	private Random mRandom;

	private ValueAnimator mAnimatorAlpha;
	private ValueAnimator mAnimator;

	public BackgroundView(Context context) {
		super(context);
		mContext = context;

		init();
	}

	public BackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BackgroundView);
		try {
			if(a != null){
				// The defaults, in milliseconds, are a 10 s wait between fades, a 40 s pan sweep
				// and a 1 s fade.
				mTimeSwitchBitmap = a.getInt(R.styleable.BackgroundView_switchBitmapInMs, 10000);
				mTimeScrollBitmap = a.getInt(R.styleable.BackgroundView_scrollBitmapInMs, 40000);
				mTimeBlend = a.getInt(R.styleable.BackgroundView_blendBitmapInMs, 1000);
			} else {
				mTimeSwitchBitmap = 10000;
				mTimeScrollBitmap = 40000;
				mTimeBlend = 1000;
			}
			
		} catch (Exception e) {
			Log.e(TAG, "BackgroundView", e);
		} finally {
			if (a != null) {
				a.recycle();
			}
		}
		
		init();
	}

	public BackgroundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

		init();
	}

	/**
	 * Every constructor calls this to reset the animation and drawing state.
	 */
	private void init() {
		mMatrix = new Matrix();
		mMatrix.reset();
		
		mRandom = new Random();
		
		mNextBitmapIndex = new AtomicInteger(-1);
		clearBitmapIndex();
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		
		mPaint2 = new Paint();
		mPaint2.setAntiAlias(true);
		
		mHandler = new Handler();

		mOffset = 0;
		mAlpha = 0;

		mRatio = 0;
		mCurrentBitmap = 0;
		mBitmapCount = 0;
		mBitmapArray = new ArrayList<Bitmap>();
		
		mInitRatio = false;
		mRunAnimation = false;

		mMinWidth = 0;
		mMinHeight = 0;

		mScrollSize = 0;
		mBitmapOffset = 0;
		mAnimationOffset = 0;
		mDrawBitmapOffset = 0;
		
		mAnimatorAlpha = null;
		mAnimator = null;
		
		// SRC_ATOP applies the tint colour only over the bitmap's drawn pixels.
		filter = new PorterDuffColorFilter(
				getResources().getColor(R.color.mystay_bg_filter), PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * A null or empty list is ignored and the previous bitmaps are kept.
	 */
	public void setBitmaps(List<Bitmap> bitmaps, boolean randomizeCurrentBitmap) {
		if (bitmaps != null && bitmaps.size() > 0) {
			mBitmapArray = bitmaps;
			mBitmapCount = mBitmapArray.size();
			mCurrentBitmap = 0;

			if (mBitmapArray.get(0) != null) {
				mMinWidth = mBitmapArray.get(0).getWidth();
				mMinHeight = mBitmapArray.get(0).getHeight();
			} else {
				mMinWidth = mMinHeight = Integer.MAX_VALUE; // the first non-null bitmap below sets them
			}

			// The view is scaled and panned by the smallest width and height; for example,
			// 1920x1080 and 1600x1200 bitmaps give 1600x1080.
			for (Bitmap bmp : mBitmapArray) {
				if (bmp != null) {
					int w = bmp.getWidth();
					int h = bmp.getHeight();

					mMinWidth = Math.min(mMinWidth, w);
					mMinHeight = Math.min(mMinHeight, h);
				}
			}
				
			if (randomizeCurrentBitmap) {
				mCurrentBitmap = 0;
				if(mBitmapCount > 1){					
					// With 3 bitmaps, this gives a start index of 0 or 1.
					mCurrentBitmap = mRandom.nextInt(mBitmapCount - 1);
				}
			}
		}
	}

	public Bitmap getCurrentBitmap() {
		Bitmap bitmap = null;
		
		if ( mBitmapArray != null && mBitmapArray.size() > 0) {
			bitmap = mBitmapArray.get(mCurrentBitmap);
		}

		return bitmap;
	}

	public Bitmap getNextBitmap() {
		Bitmap bitmap = null;

		if ( mBitmapArray != null && mBitmapArray.size() > 0) {
			// The index wraps around; with one bitmap, the next bitmap is the current one.
			int pos = (mCurrentBitmap + 1) % mBitmapCount;
			bitmap = mBitmapArray.get(pos);
		}

		return bitmap;
	}

	public void moveToNextBitmap() {
		// mBitmapCount must be above 0, because modulo by zero throws.
		mCurrentBitmap = (mCurrentBitmap + 1) % mBitmapCount;
	}
	
	public synchronized void clearBitmapIndex() {
		mNextBitmapIndex.set(-1);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// nalezení správného měřítka
		updateRatio();
	}

	public void updateRatio() {
		int h = getHeight();

		// Example: a height of 1920 and a min height of 1080 give a ratio of about 1.78. A min
		// width of 1920 then scales to 3411 after subtracting 2, and a view width of 1080 leaves a
		// mScrollSize of 2331.
		if (h > 0 && !mInitRatio) {
			mInitRatio = true;
			mRatio = h / (float) mMinHeight;

			mMatrix.postScale(mRatio, mRatio);
			int bitmapWidth = (int) (mMinWidth * mRatio - 2.0f);
			mScrollSize = bitmapWidth - getWidth();
		}
	}

	// resetuji matici
	public void resetMatrix() {
		// The matrix is rebuilt from the scale alone, so each frame's translation replaces the
		// last one instead of adding to it.
		mMatrix.reset();
		mMatrix.postScale(mRatio, mRatio);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(mBitmapArray !=null){
			
			Bitmap current = getCurrentBitmap();
			Bitmap next = getNextBitmap();
			
			if(current !=null && next !=null){
				
				mPaint.setAlpha(255 - mAlpha);

				mPaint.setColorFilter(filter);
				
				// The next bitmap is drawn underneath only while a fade is in progress; it uses
				// mPaint2, which has no alpha set.
				if (mAlpha != 0) {
					mPaint2.setColorFilter(filter);
					canvas.drawBitmap(next, mMatrix, mPaint2);  //mBitmap B
				}
	
				canvas.drawBitmap(current, mMatrix, mPaint); //mBitmap A
	
			}
		}
	}

	@Override
	public void clearAnimation() {
		Log.v(TAG, "--- clearAnimation");
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.v(TAG, "--- onAttachedToWindow");
	}

	/**
	 * Keeps the drawn offset within 0 to -mScrollSize when mAnimationOffset is set. Example with
	 * mScrollSize 500 and an offset of 100: a val of -650 moving left becomes -550, which
	 * overshoots by 50, so it reflects back to -450. A val of 150 moving right becomes 50, which
	 * is flipped to -50.
	 */
	public int correctPosition(int val, int delta) {
		if (mAnimationOffset != 0) {
			// posunu se zleva doprava (posouvam druhy bitmap)
			if (delta == -1) {
				val += mAnimationOffset;

				if (val <= -mScrollSize) {
					int zbytek = val - -mScrollSize;
					val = -mScrollSize - zbytek;
				}
				
			} else if (delta == 1) {
				// prava doleva (posouvam prvni bitmap)?
				val -= mAnimationOffset;

				if (val >= 0) {
					val = -val;
				}
			} else {
				// The caller passes only -1 or 1.
				val = 0;
			}
		}

		return val;
	}

	public void startAnimation() {
		// A running animation is stopped first, so its pan and fade listeners do not double up.
		stopAnimation();
		// Each start builds new animators, because stopAnimation has just set mAnimatorAlpha to
		// null.
		mRunAnimation = true;
		if(mHandler !=null)
			mHandler.removeCallbacksAndMessages(null);
		
		if(mBitmapArray == null || mBitmapArray.size() == 0){
			return;
		}

		
		
		// delka framu (reknemedelka jednoho rameceku)
		ValueAnimator.setFrameDelay(30);
		
		if(mAnimatorAlpha == null){
			mAnimatorAlpha = ValueAnimator.ofInt(0, 255);
			mAnimatorAlpha.setDuration(mTimeBlend);
		}
	
		mLastOffset = 0;
		mBitmapOffset = 0;
		mAnimationOffset = mDrawBitmapOffset;
		// Pans the image left by up to mScrollSize; REVERSE with INFINITE repeat makes it bounce
		// back and forth.
		mAnimator = ValueAnimator.ofInt(0, -mScrollSize);
		mAnimator.setDuration(mTimeScrollBitmap);

		mAnimator.setInterpolator(new LinearInterpolator());
		mAnimator.setRepeatMode(ValueAnimator.REVERSE);
		mAnimator.setRepeatCount(ValueAnimator.INFINITE);
		
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				//zastavuji animaci
				if (mRunAnimation == false) {
					return;
				}
				
				mOffset = (Integer) animation.getAnimatedValue();
				
				//pohnulo se?
				if (mLastOffset != mOffset) {
	
					boolean runInvalidate = false;
					
					// udalost
					if (mAnimatorAlpha.isRunning()) {
						mAlpha = (Integer) mAnimatorAlpha.getAnimatedValue();
						runInvalidate = true;
					}
	
					int delta = mOffset - mLastOffset;
					if (delta != 0) {
						mBitmapOffset += delta;
	
						resetMatrix();
	
						// For example, values moving from -300 to -310 give a delta of -10, so the
						// direction passed is -1.
						mDrawBitmapOffset = correctPosition(mBitmapOffset, delta < 0 ? -1 : 1);
						mMatrix.postTranslate(mDrawBitmapOffset, 0);
						// invalidate is called right below, so the flagged second call is skipped.
						runInvalidate = false;
						invalidate();
					}
					
					mLastOffset = mOffset;
	
					if (runInvalidate)
						invalidate();
	
				} else if (mAnimatorAlpha.isRunning()) {
					mAlpha = (Integer) mAnimatorAlpha.getAnimatedValue();
					invalidate();
				}
			}
		});

		
		mAnimatorAlpha.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				// stopAnimation clears the flag before cancelling, and a cancelled animator still
				// reports its end, so this keeps a stopped view from scheduling another fade.
				if (mRunAnimation == false) {
					return;
				}
				
				// This check covers the modulo in moveToNextBitmap.
				if (mBitmapCount > 0) {
					clearBitmapIndex();
					
					moveToNextBitmap();
					
					mAlpha = 0;
					invalidate();
					
					// The next fade starts after mTimeSwitchBitmap.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mAnimatorAlpha.start();
						}
					}, mTimeSwitchBitmap);
				}
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
				
			}
		});
		
		mAnimator.start();

		// The first fade waits mTimeSwitchBitmap after the pan starts.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (mRunAnimation == true) {
					mAnimatorAlpha.start();
				}
			}
		}, mTimeSwitchBitmap);
	}

	public void stopAnimation() {
		mRunAnimation = false;
		
		// The fade animator is always cleared here, so the next start creates a new one with a
		// single listener.
		if (mAnimatorAlpha != null) {
			mAnimatorAlpha.cancel();
			mAnimatorAlpha = null;
		}
		
		// The pan animator is cancelled and cleared only while it is running.
		if (mAnimator != null && mAnimator.isRunning()) {
			mAnimator.cancel();
			mAnimator = null;
		}
		
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}
}
