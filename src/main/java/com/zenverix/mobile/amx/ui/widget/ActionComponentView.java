/*
 * Shows one action as a tappable labelled item inside a screen component. getView builds the view
 * once and caches it. The label is the component's alias, or the action's own label when the alias
 * is null or empty, and a tap calls the action's onClick.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.Action;
import com.zenverix.mobile.base.entities.ScreenComponent;

public class ActionComponentView extends ScreenComponentView {

    private View _view;
    private final Action _action;

    public ActionComponentView(Context context, ScreenComponent screenComponent, Action action) {
        super(context, screenComponent);
        _action = action;
    }

    @Override
    protected View getView() {
        // Because the view is cached, alias or label changes after the first call are not shown.
        if(_view == null) {
            String label = getScreenComponent().getAlias();

            if(TextUtils.isEmpty(label)) {
                label = _action.getLabel();
            }

            // With a null parent, layout params declared on the layout's root are not applied.
            _view = LayoutInflater.from(getContext()).inflate(R.layout.view_action_item, null);
            TextView labelTextView = _view.findViewById(R.id.action_label);
            labelTextView.setText(label);

            _view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _action.onClick();
                }
            });
        }
        return _view;
    }
}
