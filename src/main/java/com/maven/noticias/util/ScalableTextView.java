package com.maven.noticias.util;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/** A TextView whose text size is its base size (from the layout) times a scale factor. */
public class ScalableTextView extends AppCompatTextView {

    private float baseSize;
    private float scale = 1f;

    public ScalableTextView(Context context) {
        this(context, null);
    }

    public ScalableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ScalableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        baseSize = getTextSize();
    }

    /** Sets the text size to the base size times scale (1 = the layout's size). */
    public void setScale(float scale) {
        this.scale = scale;
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * scale);
    }

    /** A size set from code becomes the new base size; the current scale still applies. */
    @Override
    public void setTextSize(int unit, float size) {
        baseSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * scale);
    }
}
