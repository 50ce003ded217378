/*
 * Starts itself in a new, cleared task, with no animation and no entry in recents.
 */
package com.zenverix.mobile.amx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Closes the app: started in a cleared task, it finishes every screen of the app and then removes
 * the task itself.
 */
public class ExitActivity extends Activity
{
    public static void exit(Context context)
    {
        context.startActivity(new Intent(context, ExitActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Removes the task during onCreate, before any layout, so nothing of this screen is shown.
        finishAndRemoveTask();
    }
}
