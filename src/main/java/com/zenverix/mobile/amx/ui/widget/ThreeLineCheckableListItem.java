/*
 * A list row with a checkbox and three text lines that implements Checkable by keeping its state
 * in the checkbox. A click anywhere on the row toggles it. Every setChecked call, including one
 * from toggle, notifies the listener even when the state is unchanged.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenverix.mobile.amx.lib.R;

public class ThreeLineCheckableListItem extends RelativeLayout implements Checkable
{
    private final CheckBox _checkBox;
    private final TextView _text1;
    private final TextView _text2;
    private final TextView _text3;
    private OnCheckedChangeListener _listener;

    public ThreeLineCheckableListItem(final Context context)
    {
        super(context);
        inflate(context, R.layout.view_three_lines_checkbox, this);

        _checkBox = (CheckBox) findViewById(R.id.checkbox);

        _text1 = (TextView) findViewById(R.id.text1);
        _text2 = (TextView) findViewById(R.id.text2);
        _text3 = (TextView) findViewById(R.id.text3);

        // The row-wide click flips the checked state through toggle, so the listener hears about
        // it.
        super.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggle();
            }
        });
    }

    @Override
    public void setChecked(boolean checked)
    {
        // The checkbox is updated before the listener runs, so isChecked inside the callback
        // returns the new value.
        _checkBox.setChecked(checked);
        if (_listener != null)
        {
            _listener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public boolean isChecked()
    {
        return _checkBox.isChecked();
    }

    @Override
    public void toggle()
    {
        setChecked(!isChecked());
    }

    public void setText1(CharSequence text)
    {
        _text1.setText(text);
    }

    public void setText2(CharSequence text)
    {
        _text2.setText(text);
    }

    public void setText3(CharSequence text)
    {
        _text3.setText(text);
    }

    /**
     * Only one listener is kept: a new one replaces the old, and null stops notifications.
     */
    public void setOnCheckedChangedListener(OnCheckedChangeListener listener)
    {
        _listener = listener;
    }

    public interface OnCheckedChangeListener
    {
        void onCheckedChanged(ThreeLineCheckableListItem listItem, boolean isChecked);
    }
}
