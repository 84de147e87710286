// Local stand-in for the SmartAdServer SDK (SASRotatingImageLoader): the loading view shown while an ad
// request runs, here a plain indeterminate spinner.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.widget.ProgressBar;

public class SASRotatingImageLoader extends ProgressBar {
    public SASRotatingImageLoader(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
