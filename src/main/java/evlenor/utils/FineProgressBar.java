/*
 * Custom view that draws a horizontal fill whose length is value/max of the canvas width, ending
 * in a round cap. Each frame first draws a white rectangle and circle, then the same shapes in the
 * fill colour inset by one pixel, which leaves a thin white border. All three constructors set max
 * 100, value 50 and a default colour; the XML constructors override these from FineProgressBar
 * attributes before initView copies the colour into the paint. Setters redraw only when the value
 * actually changes.
 */
package evlenor.utils;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import evlenor.depboard.R;

// #################################################################################################
public class FineProgressBar extends View
{
    int mMax;
    int mValue;
    int mColor;

    Paint mPaint;
    Paint mBackgroundPaint;

    // =============================================================================================
    public FineProgressBar(Context context)
    {
        super(context);

        mMax = 100;
        mValue = 50;
        mColor = 0xFF00BBFF;

        mPaint = new Paint();
        mBackgroundPaint = new Paint();

        initView();
    }

    // =============================================================================================
    public FineProgressBar(Context pContext, AttributeSet pAttributes)
    {
        super(pContext, pAttributes);

        mMax = 100;
        mValue = 50;
        mColor = 0xFF00BBFF;

        mPaint = new Paint();
        mBackgroundPaint = new Paint();

        // Attributes are applied before initView, so the paint takes the colour given in XML.
        applyAttributes(pContext, pAttributes);
        initView();
    }

    // =============================================================================================
    public FineProgressBar(Context pContext, AttributeSet pAttributes, int defStyle)
    {
        super(pContext, pAttributes, defStyle);

        mMax = 100;
        mValue = 50;
        mColor = 0xFF00BBFF;

        mPaint = new Paint();
        mBackgroundPaint = new Paint();

        applyAttributes(pContext, pAttributes);
        // defStyle goes only to the superclass; applyAttributes passes 0 for the style, so default
        // styles do not supply color, max or value.
        initView();
    }

    // =============================================================================================
    public void setMax(int pMax)
    {
        // There is no range check: max and value are stored as given, and only max is tested,
        // against zero, when drawing.
        boolean invalidate = mMax != pMax;
        mMax = pMax;
        if (invalidate)
        {
            invalidate();
        }
    }

    // =============================================================================================
    public void setValue(int pValue)
    {
        boolean invalidate = mValue != pValue;
        mValue = pValue;
        if (invalidate)
        {
            invalidate();
        }
    }

    // =============================================================================================
    public void setColor(int pColor)
    {
        boolean invalidate = mColor != pColor;
        mColor = pColor;
        // The paint is updated even when the colour is unchanged; only the redraw depends on a
        // change.
        mPaint.setColor(mColor);
        if (invalidate)
        {
            invalidate();
        }
    }

    // =============================================================================================
    @Override
    protected void dispatchDraw(Canvas pCanvas)
    {
        // A max of zero draws no fill at all, which also keeps the int division below from
        // dividing by zero.
        if (mMax != 0)
        {
            // The multiply and divide are done in int before conversion to float, so the result is
            // truncated: width 300, value 50, max 100 gives 150; width 301, value 1, max 3 gives
            // 100. A value above max gives a length past the right edge.
            float lPixValue = (pCanvas.getWidth() * mValue) / mMax;
            int lHeight = getHeight();

            pCanvas.drawRect(0, 0, lPixValue, lHeight, mBackgroundPaint);
            // The circle is centred on the end of the fill with a radius of half the height, so
            // the cap reaches half a height beyond the computed length.
            pCanvas.drawCircle(lPixValue, lHeight / 2, lHeight / 2, mBackgroundPaint);

            // Starts at x=1 and is inset by one pixel top and bottom, so the white layer shows as
            // a border.
            pCanvas.drawRect(1, 1, lPixValue, lHeight - 1, mPaint);
            pCanvas.drawCircle(lPixValue, lHeight / 2, (lHeight - 2) / 2, mPaint);
        }

        super.dispatchDraw(pCanvas);
    }

    // =============================================================================================
    private void applyAttributes(Context pContext, AttributeSet pAttributes)
    {
        Theme lTheme = pContext.getTheme();
        // Attributes that are not set fall back to the values already in the fields, which the
        // constructors set before calling this method.
        TypedArray lTypedArray = lTheme.obtainStyledAttributes(pAttributes, R.styleable.FineProgressBar, 0, 0);
        try
        {
            mColor = lTypedArray.getColor(R.styleable.FineProgressBar_color, mColor);
            mMax = lTypedArray.getInt(R.styleable.FineProgressBar_max, mMax);
            mValue = lTypedArray.getInt(R.styleable.FineProgressBar_value, mValue);
        }
        finally
        {
            // recycle sits in finally so the TypedArray is released even if reading an attribute
            // throws.
            lTypedArray.recycle();
        }
    }

    // =============================================================================================
    private void initView()
    {
        // White underlay for the border; anti-aliasing on both paints smooths the round cap.
        mBackgroundPaint.setColor(0xFFFFFFFF);
        mBackgroundPaint.setAntiAlias(true);
        mPaint.setColor(mColor);
        mPaint.setAntiAlias(true);
    }
}
