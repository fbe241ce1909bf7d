package com.sysator.androidp.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that measures itself as a square where the measure specs allow it.
 */
public class SquareButton extends AppCompatButton {

    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // A fixed height needs no first pass. The other branch measures once to learn the content
        // height before choosing the side.
        if (heightMode == MeasureSpec.EXACTLY) {
            // Height is fixed: the width follows it unless the width is fixed too
            if (widthMode != MeasureSpec.EXACTLY) {
                width = Math.max(heightSize, getSuggestedMinimumWidth());
                // Respect an AT_MOST limit on the width
                width = (widthMode == MeasureSpec.AT_MOST)
                        ? Math.min(width, widthSize) : width;
            } else {
                width = widthSize;
            }
            height = heightSize;
        } else {
            // This pass only supplies getMeasuredHeight(). The final call below overwrites its
            // result.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int measuredHeight = getMeasuredHeight(); // from the regular measurement
            if (widthMode == MeasureSpec.EXACTLY) {
                // Width is fixed: grow the height to it, within an AT_MOST limit
                measuredHeight = Math.max(widthSize, measuredHeight);
                height = (heightMode == MeasureSpec.AT_MOST)
                        ? Math.min(measuredHeight, heightSize) : measuredHeight;
                width = widthSize;
            } else {
                // Neither is fixed: the width follows the measured height
                width = Math.max(measuredHeight, getSuggestedMinimumWidth());
                width = (widthMode == MeasureSpec.AT_MOST) ? Math.min(width, widthSize) : width;
                height = measuredHeight;
            }
        }

        // The base class measures again with both sides EXACTLY, so it takes the chosen size. An
        // AT_MOST clamp above can leave the result non-square: an exact height of 120 with width
        // AT_MOST 100 gives 100x120.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
