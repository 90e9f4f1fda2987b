package com.htc.socialnetwork.facebook.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Selection;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.socialnetwork.facebook.R;

/**
 * A TextView that listens to the URL drawables in its image spans and
 * compound drawables.
 * <p>
 * When a URL drawable's size is changed, the text is set again; otherwise the
 * view is only invalidated.
 * </p>
 */
public class MyTextView extends TextView {

    private DrawableCallback mDrawableCallback = new DrawableCallback();
	
    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTextView(Context context) {
        super(context);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {


		//clear ImageSpan callback of the current text
		CharSequence currentText = getText(); 
		// Detach the old text's URL drawables first, while getText() still returns the text being
		// replaced, so they no longer re-set or redraw this view.
		for (ImageSpan span : getImageSpans(currentText)) {
			Drawable d = span.getDrawable();
			if (d instanceof UrlDrawable) {
				d.setCallback(null);
			}
		}

        // Only SPANNABLE text gets the callback; URL drawables in NORMAL or EDITABLE text are not
        // listened to.
        if (type == BufferType.SPANNABLE) {

			//set ImageSpan callback of the new text before setText
			for (ImageSpan span : getImageSpans(text)) {
				Drawable d = span.getDrawable();
				if (d instanceof UrlDrawable) {
					d.setCallback(mDrawableCallback);
				}
			}
        }

        // The callbacks are attached before the super call, so an invalidation raised while the
        // text is being set already reaches this view.
        super.setText(text, type);
    }

    /**
     * While a non-empty selection exists, the link movement method and the pressed state are
     * applied for this draw only. Both are cleared after every draw, even when there was no
     * selection, so the view is never left pressed or holding a movement method.
     */
    protected void onDraw(Canvas canvas) {	
    
	int start = Selection.getSelectionStart(getText());
	int end = Selection.getSelectionEnd(getText());
	// -1 means no selection, and start == end is a caret rather than a range.
	if (start != -1 && end != -1 && start != end) {
		this.setMovementMethod(MyLinkMovementMethod.getInstance(Color.WHITE, getResources().getColor(R.color.link_highlignt)));
		setPressed(true);
	}

	super.onDraw(canvas);

	// Restore the movement method.
	this.setMovementMethod(null);
	
	// Restore the press effect.
	setPressed(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	return super.onTouchEvent(event);
    }

    /**
     * Null or non-Spanned text yields an empty array, so callers can loop without checking.
     */
    private static ImageSpan[] getImageSpans(CharSequence text) {

        return (text == null || !(text instanceof Spanned)) ? new ImageSpan[0]
                : ((Spanned) text).getSpans(0, text.length(), ImageSpan.class);
    }

    /**
     * Sets a drawable to the left of the text, using its intrinsic bounds.
     * 
     * @param left
     *            A Drawable that will be drawn to the left of the text, or null
     *            if none.
     */
    public void setCompoundDrawableLeftWithIntrinsicBounds(Drawable left) {
        setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
    }

    /**
     * Sets a drawable to the top of the text, using its intrinsic bounds.
     * 
     * @param top
     *            A Drawable that will be drawn to the top of the text, or null
     *            if none.
     */
    public void setCompoundDrawableTopWithIntrinsicBounds(Drawable top) {
        setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
    }

    /**
     * Sets a drawable to the right of the text, using its intrinsic bounds.
     * 
     * @param right
     *            A Drawable that will be drawn to the right of the text, or
     *            null if none.
     */
    public void setCompoundDrawableRightWithIntrinsicBounds(Drawable right) {
        setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
    }

    /**
     * Sets a drawable to the bottom of the text, using its intrinsic bounds.
     * 
     * @param bottom
     *            A Drawable that will be drawn to the bottom of the text, or
     *            null if none.
     */
    public void setCompoundDrawableBottomWithIntrinsicBounds(Drawable bottom) {
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, bottom);
    }

    /**
     * Sets a drawable to the left of the text. The drawable must already have
     * had {@link Drawable#setBounds} called.
     * 
     * @param left
     *            A Drawable that will be drawn to the left of the text, or null
     *            if none.
     */
    public void setCompoundDrawable(Drawable left) {
        setCompoundDrawables(left, null, null, null);
    }

    /**
     * Sets a drawable to the top of the text. The drawable must already have
     * had {@link Drawable#setBounds} called.
     * 
     * @param top
     *            A Drawable that will be drawn to the top of the text, or null
     *            if none.
     */
    public void setCompoundDrawableTop(Drawable top) {
        setCompoundDrawables(null, top, null, null);
    }

    /**
     * Sets a drawable to the right of the text. The drawable must already have
     * had {@link Drawable#setBounds} called.
     * 
     * @param right
     *            A Drawable that will be drawn to the right of the text, or
     *            null if none.
     */
    public void setCompoundDrawableRight(Drawable right) {
        setCompoundDrawables(null, null, right, null);
    }

    /**
     * Sets a drawable to the bottom of the text. The drawable must already have
     * had {@link Drawable#setBounds} called.
     * 
     * @param bottom
     *            A Drawable that will be drawn to the bottom of the text, or
     *            null if none.
     */
    public void setCompoundDrawableBottom(Drawable bottom) {
        setCompoundDrawables(null, null, null, bottom);
    }

    /**
     * The current compound drawables always lose the callback. The new ones gain it only if at
     * least one argument is non-null. The single-side setters pass null for the other three sides,
     * so they also remove those drawables.
     */
    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right,
            Drawable bottom) {

        boolean change = (left != null) || (top != null) || (right != null)
                || (bottom != null);
		Drawable[] compoundDrawable = getCompoundDrawables();

		//clear drawable callback 
		for (Drawable d : compoundDrawable) {
		   if (d != null && d instanceof UrlDrawable) {
			   d.setCallback(null);
		   }
		}
        // The superclass makes this view the new drawables' callback, so ours is set after it.
        super.setCompoundDrawables(left, top, right, bottom);

		if (change) 
		{
			if (left != null && left instanceof UrlDrawable) {
				left.setCallback(mDrawableCallback);
			}
			if (top != null && top instanceof UrlDrawable) {
				top.setCallback(mDrawableCallback);
			}
			if (right != null && right instanceof UrlDrawable) {
				right.setCallback(mDrawableCallback);
			}
			if (bottom != null && bottom instanceof UrlDrawable) {
				bottom.setCallback(mDrawableCallback);
			}
		}
    }

    /**
     * A URL drawable whose size changed needs the text set again so layout uses the new size.
     * Otherwise a redraw is enough. Calls from other drawables are ignored, and schedule and
     * unschedule requests are dropped.
     */
    private class DrawableCallback implements Drawable.Callback {

        public void invalidateDrawable(Drawable who) {
            if (who instanceof UrlDrawable) {
                if (((UrlDrawable) who).isDimChanged()) {
                    Log.d("wuman", "UrlDrawable requests TextView.setText() again!");
                    // This goes back through this class's setText, which detaches and re-attaches
                    // the callbacks. SPANNABLE keeps them attached.
                    setText(getText(), BufferType.SPANNABLE);
                } else {
                    Log.d("wuman", "UrlDrawable requests TextView.invalidate()!");
                    invalidate();
                }
            }
        }

        public void scheduleDrawable(Drawable who, Runnable what, long when) {
        }

        public void unscheduleDrawable(Drawable who, Runnable what) {
        }
    }
}
