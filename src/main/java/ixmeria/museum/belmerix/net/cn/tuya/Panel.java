package ixmeria.museum.belmerix.net.cn.tuya;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import ixmeria.museum.belmerix.net.cn.R;

/**
 * A sliding drawer: a handle and a content view, both children named by the attrs handle and
 * content. A tap on the handle slides the content out from the panel's edge (position top,
 * bottom, left or right) or back in; the handle slides with it. The panel starts shut, with the
 * content gone.<br>
 * Attrs: animationDuration (ms, default 750); linearFlying (true slides at constant speed
 * instead of through setInterpolator's curve); weight (0 to 1: the open content takes this
 * share of the room the panel's parent gives it; 0 keeps the content's own size);
 * openedHandle/closedHandle (the handle's background in each state).
 */
public class Panel extends LinearLayout {

	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;

	private int mPosition;
	private int mDuration;
	private boolean mLinearFlying;
	private float mWeight;
	private int mHandleId, mContentId;
	private Drawable mOpenedHandle, mClosedHandle;
	private View mHandle, mContent;
	private Interpolator mInterpolator;
	private boolean mAnimating;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
		mDuration = a.getInteger(R.styleable.Panel_animationDuration, 750);
		mPosition = a.getInteger(R.styleable.Panel_position, BOTTOM);
		mLinearFlying = a.getBoolean(R.styleable.Panel_linearFlying, false);
		mWeight = a.getFloat(R.styleable.Panel_weight, 0f);
		if (mWeight < 0 || mWeight > 1) {
			mWeight = 0;
		}
		mOpenedHandle = a.getDrawable(R.styleable.Panel_openedHandle);
		mClosedHandle = a.getDrawable(R.styleable.Panel_closedHandle);
		mHandleId = a.getResourceId(R.styleable.Panel_handle, 0);
		mContentId = a.getResourceId(R.styleable.Panel_content, 0);
		a.recycle();
		if (mHandleId == 0 || mContentId == 0) {
			throw new IllegalArgumentException("Panel needs the attrs handle and content");
		}
		setOrientation(isVertical() ? VERTICAL : HORIZONTAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(mHandleId);
		mContent = findViewById(mContentId);
		if (mHandle == null || mContent == null) {
			throw new IllegalArgumentException("Panel's handle or content is not its child");
		}
		// The content lies on the edge side, the handle on the inner side.
		removeView(mHandle);
		removeView(mContent);
		if (mPosition == TOP || mPosition == LEFT) {
			addView(mContent);
			addView(mHandle);
		} else {
			addView(mHandle);
			addView(mContent);
		}
		mContent.setVisibility(GONE);
		setHandle(false);
		mHandle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setOpen(!isOpen(), true);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mWeight > 0 && mContent.getVisibility() == VISIBLE) {
			LayoutParams lp = (LayoutParams) mContent.getLayoutParams();
			if (isVertical() && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
				lp.height = (int) (MeasureSpec.getSize(heightMeasureSpec) * mWeight);
			} else if (!isVertical() && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
				lp.width = (int) (MeasureSpec.getSize(widthMeasureSpec) * mWeight);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * The curve of the slide, for example a BounceInterpolator. Without one the slide runs at
	 * constant speed.
	 */
	public void setInterpolator(Interpolator i) {
		mInterpolator = i;
	}

	/**
	 * @return true while the content shows, including during the slide that shuts it
	 */
	public boolean isOpen() {
		return mContent.getVisibility() == VISIBLE;
	}

	/**
	 * Opens or shuts the panel. Nothing happens while a slide runs or when the panel is already
	 * in that state.
	 *
	 * @param open    true opens, false shuts
	 * @param animate true slides, false changes at once
	 */
	public void setOpen(boolean open, boolean animate) {
		if (mAnimating || open == isOpen()) {
			return;
		}
		if (!animate || getWindowToken() == null) {
			mContent.setVisibility(open ? VISIBLE : GONE);
			setHandle(open);
			return;
		}
		if (open) {
			mContent.setVisibility(VISIBLE);
			setHandle(true);
			mAnimating = true;
			// The content's size is known only after the next layout, so the slide starts just
			// before that layout is drawn.
			getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					getViewTreeObserver().removeOnPreDrawListener(this);
					slide(true);
					return true;
				}
			});
		} else {
			mAnimating = true;
			slide(false);
		}
	}

	/**
	 * Moves the whole panel by the content's size: from out of sight into place when opening, the
	 * other way when shutting. The content goes only at the end of the shutting slide.
	 */
	private void slide(final boolean open) {
		int size = isVertical() ? mContent.getHeight() : mContent.getWidth();
		if (mPosition == TOP || mPosition == LEFT) {
			size = -size;
		}
		float from = open ? size : 0;
		float to = open ? 0 : size;
		TranslateAnimation anim;
		if (isVertical()) {
			anim = new TranslateAnimation(0, 0, from, to);
		} else {
			anim = new TranslateAnimation(from, to, 0, 0);
		}
		anim.setDuration(mDuration);
		if (mLinearFlying || mInterpolator == null) {
			anim.setInterpolator(new LinearInterpolator());
		} else {
			anim.setInterpolator(mInterpolator);
		}
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!open) {
					mContent.setVisibility(GONE);
					setHandle(false);
				}
				mAnimating = false;
			}
		});
		startAnimation(anim);
	}

	private void setHandle(boolean open) {
		Drawable d = open ? mOpenedHandle : mClosedHandle;
		if (d != null) {
			mHandle.setBackgroundDrawable(d);
		}
	}

	private boolean isVertical() {
		return mPosition == TOP || mPosition == BOTTOM;
	}
}
