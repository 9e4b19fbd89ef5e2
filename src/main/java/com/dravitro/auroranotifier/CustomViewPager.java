/*
 * A ViewPager whose swipe paging is off by default and is switched by setPagingEnabled. While
 * paging is off, it neither intercepts nor consumes touch events, so those events reach child
 * views. Every programmatic page change jumps straight to the page.
 */
package com.dravitro.auroranotifier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager
{
    private boolean pagingEnabled;

    public void setPagingEnabled(boolean enable)
    {
        this.pagingEnabled = enable;
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Because the constructor sets this, a pager inflated from XML starts locked.
        pagingEnabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        // Returning false leaves gestures to the children instead of turning pages.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    // Page changes never animate.
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item) {
        // This overload is overridden too, so both entry points pass false.
        super.setCurrentItem(item, false);
    }
}
