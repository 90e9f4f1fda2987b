/*
 * Link movement method that highlights a link while it is pressed and fires it only on a tap.
 * Touch state lives in static fields, so one pressed link is tracked at a time across every
 * TextView using the shared instance. A down on a link remembers the view and a copy of the event
 * and highlights the span. An up on a link within the touch slop of that down clicks it. Any other
 * down, up or cancel, or an event from a different view while one is pressed, clears the state and
 * the highlights.
 */
package com.htc.socialnetwork.facebook.ui;

import android.graphics.Color;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

public class MyLinkMovementMethod extends LinkMovementMethod {

    private static MyLinkMovementMethod sInstance;
    /**
     * Copy of the down event; only its coordinates are read, to measure how far the finger moved
     * before the up.
     */
    private static MotionEvent sDownEvent = null;
    private static TextView sDownView = null;
    private static int sForegroundColor = Color.WHITE;
    /**
     * Left at the int default of 0 until getInstance with colors is called.
     */
    private static int sBackgroundColor;

    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        boolean result = false;

        // A press on another view is dropped and the buffer cleared; this event is not handled
        // further, so it returns false.
        if (sDownView != null && sDownView != widget) {// the touch began on another view
            reset(buffer);
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_CANCEL) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Turns view coordinates into text-layout coordinates by removing padding and adding
            // scroll, then maps them to a line and a character offset.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP && sDownEvent != null && sDownView == widget) {
                    float dx = event.getX() - sDownEvent.getX();
                    float dy = event.getY() - sDownEvent.getY();
                    // Both axes must stay under the touch slop; for example, with a slop of 16 px,
                    // a move of 10 px on x and 20 px on y counts as scrolling and gives no click.
                    boolean notScrolling = (Math.abs(dy) < ViewConfiguration.getTouchSlop() && Math.abs(dx) < ViewConfiguration.getTouchSlop());
                    if (notScrolling) {
                        Selection.removeSelection(buffer);
                        removeHighlightSpans(buffer);
                        link[0].onClick(widget);
                        sDownView = null;
                        sDownEvent = null;
                        result = true;
                    }
                    else {// moved beyond the touch slop, so no click
                        reset(buffer);
                    }
                }
                else if (action == MotionEvent.ACTION_DOWN) {
                    sDownView = widget;
                    sDownEvent = MotionEvent.obtain(event);
                    setHighlightSpans(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    result = true;
                }
                else {
                    reset(buffer);
                }
            }
            else {
                reset(buffer);
            }
        }

        return result;
    }

    private void reset(Spannable buffer) {
        // Clears selection and highlights in the pressed view's own text as well as in the given
        // buffer, since the two can belong to different views.
        if (sDownView != null) {
            Selection.removeSelection((Spannable) sDownView.getText());
            removeHighlightSpans((Spannable) sDownView.getText());
            sDownView = null;

        }
        sDownEvent = null;
        Selection.removeSelection(buffer);
        removeHighlightSpans(buffer);
    }

    private static void setHighlightSpans(Spannable buffer, int start, int end) {
        if (buffer != null) {
            BackgroundColorSpan bg_span = new BackgroundColorSpan(sBackgroundColor);
            buffer.setSpan(bg_span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan fg_span = new ForegroundColorSpan(sForegroundColor);
            buffer.setSpan(fg_span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Removes every background and foreground color span in the buffer, not only those added by
     * setHighlightSpans.
     */
    private static void removeHighlightSpans(Spannable buffer) {
        if (buffer != null) {
            BackgroundColorSpan[] back_span = buffer.getSpans(0, buffer.length(), BackgroundColorSpan.class);
            ForegroundColorSpan[] fore_span = buffer.getSpans(0, buffer.length(), ForegroundColorSpan.class);
            for (BackgroundColorSpan hl : back_span) {
                buffer.removeSpan(hl);
            }

            for (ForegroundColorSpan hl : fore_span) {
                buffer.removeSpan(hl);
            }
        }
    }

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new MyLinkMovementMethod();
        }
        return sInstance;
    }

    /**
     * Sets the highlight colors for every user of the shared instance, not only the caller.
     */
    public static MovementMethod getInstance(int highlight_fg_color, int highlight_bg_color) {
        if (sInstance == null) {
            sInstance = new MyLinkMovementMethod();
        }

        sForegroundColor = highlight_fg_color;
        sBackgroundColor = highlight_bg_color;
        return sInstance;
    }

}
