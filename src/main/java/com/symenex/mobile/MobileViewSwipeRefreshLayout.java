/*
 * Allows pull-to-refresh only when the web page reports that it is at the top, using the flag on
 * MobileView.
 */
package com.symenex.mobile;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class MobileViewSwipeRefreshLayout extends SwipeRefreshLayout {

    public MobileViewSwipeRefreshLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean canChildScrollUp() {
        if (mMobileView == null) {
            // Looked up lazily and cached, because the child view may not exist yet when the
            // layout is built.
            mMobileView = findViewById(R.id.activity_main_webview);
        }

        // If no view is found, the result is true, which keeps refresh disabled.
        return null == mMobileView || mMobileView.canScrollUp();
    }

    MobileView mMobileView;
}
