/*
 * Holds three fixed action buttons from the layout and hands them out in order.
 * clearQuickActionButtons hides all three and resets the counter; each addQuickActionButton call
 * then returns the next unused button. After three calls it returns null. Example: clear, then
 * four calls return button1, button2, button3 and null.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenverix.mobile.amx.lib.R;

public class QuickActionView extends LinearLayout {

    private TextView[] _quickActionButtons;
    private static final int MAX_QUICK_ACTIONS = 3;
    /**
     * Index of the next button to hand out, from 0 to MAX_QUICK_ACTIONS.
     */
    private int activeButtonCount = 0;

    public QuickActionView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_quick_actions, this);

        _quickActionButtons = new TextView[MAX_QUICK_ACTIONS];

        _quickActionButtons[0] = (TextView) findViewById(R.id.quick_action_button1);
        _quickActionButtons[1] = (TextView) findViewById(R.id.quick_action_button2);
        _quickActionButtons[2] = (TextView) findViewById(R.id.quick_action_button3);
    }

    public void clearQuickActionButtons() {
        for(TextView textView : _quickActionButtons) {
            textView.setVisibility(View.GONE);
        }
        activeButtonCount = 0;
    }

    public TextView addQuickActionButton() {
        if(activeButtonCount == MAX_QUICK_ACTIONS) {
            return null;
        }
        // Visibility is left unchanged here, so a button hidden by clearQuickActionButtons stays
        // hidden unless the caller shows it.
        TextView buttonToShow = _quickActionButtons[activeButtonCount];
        activeButtonCount+=1;
        return buttonToShow;
    }
}
