package com.cyvefen.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ScrollableViewPager class gives us the ability to turn on/off the swipe (scroll)
 */
public class ScrollableViewPager extends ViewPager {

    /**
     * Whether swiping between pages is allowed
     */
    private boolean scrollEnabled = true;

    /**
     * Class constructor
     * @param context Android context
     * @param attrs Xml attributes
     */
    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Enable or disable scrolling
     * @param enabled enable/disable scrolling
     */
    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    /**
     * Enable/disable scroll for screen touch
     * @param event motion event
     * @return true/false
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, super is never reached, so the pager never intercepts a drag and its
        // children keep receiving the touches.
        return this.scrollEnabled && super.onInterceptTouchEvent(event);
    }

    /**
     * Enable/disable scroll for screen touch
     * @param event motion event
     * @return true/false
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled leaves the event unconsumed, so no page swipe can start
        // from it.
        return this.scrollEnabled && super.onTouchEvent(event);
    }


}
