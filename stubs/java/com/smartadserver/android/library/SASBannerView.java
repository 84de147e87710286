// Local stand-in for the SmartAdServer SDK (SASBannerView): the banner view; all behaviour is in the
// stand-in SASAdView (static enableLogging and setDefaultAdLoadingTimeout are inherited from it).
package com.smartadserver.android.library;

import android.content.Context;
import android.util.AttributeSet;

import com.smartadserver.android.library.ui.SASAdView;

public class SASBannerView extends SASAdView {
    public SASBannerView(Context context) {
        super(context);
    }

    public SASBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
