package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.util.DropdownAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * When clicked, this click listener collapses each visible child view and expands each hidden one,
 * switching the expander icon to the matching hide or show animation.
 */
public class ExpandableListOnClickListener implements View.OnClickListener {
    private ArrayList<View> _childViews;
    private ImageView _listExpander;
    private int expandImageResId;
    private int hideImageResId;

    /**
     * Creates the expandable list click listener.
     * @param context the context
     * @param listExpander the expander whose icon is animated
     * @param childViews views that can be hidden or shown
     */
    public ExpandableListOnClickListener(Context context, ImageView listExpander, List<View> childViews){
        _listExpander = listExpander;
        // The list is copied, so later changes to the caller's list do not affect this listener.
        _childViews = new ArrayList<View>();

        for (View childView : childViews) {
            _childViews.add(childView);
        }

        TypedValue showDetailsAttr = new TypedValue();
        TypedValue hideDetailsAttr = new TypedValue();
        // The theme attributes must resolve to animation drawables; the cast in onClick fails if
        // they do not.
        context.getTheme().resolveAttribute(R.attr.showDetailsAnim, showDetailsAttr, true);
        context.getTheme().resolveAttribute(R.attr.hideDetailsAnim, hideDetailsAttr, true);
        expandImageResId = showDetailsAttr.resourceId;
        hideImageResId = hideDetailsAttr.resourceId;
    }

    /**
     * Toggles each child view and plays the hide or show animation on the list_expander.
     * @param view list_expander
     */
    @Override
    public void onClick(View view)
    {

        for(View childView : _childViews)
        {
            //If the controlledChildView is currently Visible then it will be collapsed
            if(childView.getVisibility() == View.VISIBLE)
            {

                _listExpander.setImageResource(hideImageResId);
                // The cast needs the drawable just set to be an AnimationDrawable; the image has
                // to be set first so the matching animation is the one started.
                AnimationDrawable animation = (AnimationDrawable) _listExpander.getDrawable();
                animation.start();
                DropdownAnimator.collapse(childView);
            }
            //If the controlledChildView is currently not visible then it will be expanded
            else
            {

                _listExpander.setImageResource(expandImageResId);
                AnimationDrawable animation = (AnimationDrawable) _listExpander.getDrawable();
                animation.start();
                DropdownAnimator.expand(childView);
            }
        }

    }
}
