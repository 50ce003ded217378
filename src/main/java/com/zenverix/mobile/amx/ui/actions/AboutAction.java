/*
 * Menu action labelled with the about string. A click opens AboutActivity with flags that reuse an
 * instance at the top, clear activities above one already present, and skip the animation.
 */
package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.AboutActivity;
import com.zenverix.mobile.amx.lib.R;

public class AboutAction extends Action {
    public AboutAction(Context context) {
        super(context, R.string.about);
    }

    @Override
    public void onClick() {
        getContext().startActivity((new Intent(getContext(), AboutActivity.class)).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }
}
