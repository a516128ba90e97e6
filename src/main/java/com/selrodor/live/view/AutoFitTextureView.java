/*
 * Once setAspectRatio is called, onMeasure shrinks one side of the offered size so the measured
 * size keeps that ratio. Before that call, or when either ratio side is 0, the view takes the full
 * size it is offered.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that keeps the aspect ratio it is given, within the space it gets.
 */
public class AutoFitTextureView extends TextureView {
    private int ratioWidth;
    private int ratioHeight;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        // requestLayout makes onMeasure run again with the new ratio.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else if (width * ratioHeight < height * ratioWidth) {
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        } else {
            // In the other case the height is kept; for example, 1920x1080 offered with 3:4 gives
            // a width of 1080*3/4 = 810.
            setMeasuredDimension(height * ratioWidth / ratioHeight, height);
        }
    }
}
