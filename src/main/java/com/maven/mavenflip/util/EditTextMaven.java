/*
 * Subclasses AppCompatEditText with the three standard view constructors, each handing its
 * arguments straight to the superclass, so the widget can be built in code or inflated from XML.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The app's own EditText, used by the login forms.
 */
public class EditTextMaven extends AppCompatEditText {

    public EditTextMaven(Context context) {
        super(context);
    }

    public EditTextMaven(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextMaven(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
