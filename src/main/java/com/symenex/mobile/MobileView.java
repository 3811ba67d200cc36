/*
 * Extends WebView with a single flag that the page sets through the bridge to report whether its
 * own content can still scroll up; the constructors pass straight through for layout inflation.
 */
package com.symenex.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MobileView extends WebView {
    public MobileView(Context context) {
        super(context);
    }


    public MobileView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    public MobileView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }


    public MobileView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }


    public void canScrollUp(boolean bCanScrollUp) {
        this.bCanScrollUp = bCanScrollUp;
    }


    public boolean canScrollUp() {
        return bCanScrollUp;
    }


    /**
     * Starts false, so pull-to-refresh works until the page reports that it has scrolled away from
     * the top.
     */
    private boolean bCanScrollUp = false;
}
