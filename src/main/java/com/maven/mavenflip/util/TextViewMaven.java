package com.maven.mavenflip.util;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The app's own TextView, used by the login forms.
 */
public class TextViewMaven extends AppCompatTextView {

    public TextViewMaven(Context context) {
        super(context);
    }

    public TextViewMaven(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewMaven(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
