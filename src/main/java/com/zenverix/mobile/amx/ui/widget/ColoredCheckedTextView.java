/*
 * Shows a checked text view whose background is filled with a chosen color when checked and made
 * transparent when unchecked, with the text vertically centered.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatCheckedTextView;

public class ColoredCheckedTextView extends AppCompatCheckedTextView {
    private int _uncheckedColor = Color.TRANSPARENT;
    /**
     * Defaults to 0, the same value as Color.TRANSPARENT, so a checked view shows no color until
     * setCheckedColor is called.
     */
    private int _checkedColor;

    public ColoredCheckedTextView(Context context) {
        this(context, null);
    }

    public ColoredCheckedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColoredCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * The background is set on every call, so it always matches the latest checked state.
     */
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        if (checked) {
            setBackgroundColor(_checkedColor);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Only stores the color; the background changes on the next setChecked call.
     */
    public void setCheckedColor(int color) {
        _checkedColor = color;
    }
    public int getCheckedColor() {
        return _checkedColor;
    }

    public void setUncheckedColor(int color) {
        _uncheckedColor = color;
    }
    public int getUncheckedColor() {
        return _uncheckedColor;
    }
}
