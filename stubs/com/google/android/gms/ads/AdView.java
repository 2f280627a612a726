// Stand-in for Google Mobile Ads' AdView (not served by a registry): a view that layouts can
// hold; it loads, shows and pays nothing, and takes no room, as an ad view with no ad loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /**
     * This is empty here, unlike the real AdView, which requests an ad and reports the outcome to
     * its listener.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void destroy() {
    }
}
