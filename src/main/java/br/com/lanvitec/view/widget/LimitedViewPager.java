package br.com.lanvitec.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be switched off, for example while the agenda is loading.
 */
public class LimitedViewPager extends ViewPager {

    private boolean mScrollEnabled = true;

    public LimitedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollEnabled(boolean enabled) {
        mScrollEnabled = enabled;
    }

    public boolean getScrollEnabled() {
        return mScrollEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Disabled: the touch is not consumed, so no page drag starts.
        return mScrollEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Disabled: touches go on to the page's children untouched.
        return mScrollEnabled && super.onInterceptTouchEvent(ev);
    }
}
