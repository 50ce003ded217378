/*
 * A toolbar button made of an icon and a count badge. The constructor inflates the layout and
 * finds both views. setInboxCount writes the count, hides the badge when the count is zero or
 * below, and uses the priority background when the priority count is positive. setBadgeButtonType
 * swaps the icon.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenverix.mobile.amx.lib.R;

import java.util.Locale;

public class BadgeButtonView extends RelativeLayout {
    /**
     * Brings an existing activity to the front, clearing activities above it and reusing it when
     * on top, with no transition animation.
     */
    public static final int INTENT_FLAGS = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NO_ANIMATION;
    TextView _inboxCount;
    ImageView _buttonImageView;

    public BadgeButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_inbox_actionbar_menu_item, this);
        _buttonImageView = findViewById(R.id.inbox_icon);
        _inboxCount = findViewById(R.id.counter);

    }

    public void setInboxCount(int count) {
        // A priority count of 0 always selects the normal badge background.
        setInboxCount(count, 0);
    }

    public void setInboxCount(int count, int prioritycount) {
        // The count is formatted with the default locale, so its digits follow the user's locale.
        _inboxCount.setText(String.format(Locale.getDefault(), "%d", count));

        // INVISIBLE keeps the badge's space in the layout. The background is still chosen below,
        // so a count of 0 with a priority count of 3 hides the badge but gives it the priority
        // background.
        if (count <= 0) {
            _inboxCount.setVisibility(View.INVISIBLE);
        } else {
            _inboxCount.setVisibility(View.VISIBLE);
        }

        if (prioritycount > 0) {
            _inboxCount.setBackground(getContext().getResources().getDrawable(R.drawable.badge_priority_background));
        } else {
            _inboxCount.setBackground(getContext().getResources().getDrawable(R.drawable.badge_normal_background));
        }

    }

    /**
     * drawable is a drawable resource id, not a Drawable object.
     */
    public void setBadgeButtonType(int drawable){
        _buttonImageView.setImageResource(drawable);
    }

}
