/*
 * Presents one checklist item as a screen-component row: a checkbox that mirrors the item's
 * completion, a label, a warning icon when the item is required but incomplete, and any extra
 * views the item supplies. The row is inflated lazily in getView, which also fills the checkbox
 * and label references that the other methods rely on. The owning checklist calls
 * onChecklistItemChanged when the item's data changes. Save, restore and focus callbacks run the
 * superclass first and then pass on to the item.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.ScreenComponent;

public class ChecklistComponentView extends ScreenComponentView {
    private View _view;
    private CheckBox _checkBox;
    private TextView _itemTextView;
    private final IChecklistView.ChecklistItem _checklistItem;

    public ChecklistComponentView(Context context, ScreenComponent component, IChecklistView.ChecklistItem item) {
        super(context, component);
        _checklistItem = item;
    }

    /**
     * Needs getView to have run first, since _checkBox and _view are only assigned there.
     */
    public void onChecklistItemChanged() {
        // Update the checkbox and any additional views
        _checkBox.setChecked(_checklistItem.isComplete());
        refreshAdditionalViews();
    }

    public IChecklistView.ChecklistItem getChecklistItem() {
        return _checklistItem;
    }

    @Override
    protected View getView() {
        // The row is built once; later calls return the cached view, and updates go through
        // onChecklistItemChanged and the focus refresh instead.
        if (_view == null) {
            // Retrieve the label text
            final String componentAlias = getScreenComponent().getAlias();
            // A non-empty alias wins; for example, a null or "" alias falls back to the item's own
            // name.
            String label = TextUtils.isEmpty(componentAlias) ? _checklistItem.getName() : componentAlias;

            LayoutInflater inflater = LayoutInflater.from(getContext());
            _view = inflater.inflate(R.layout.view_checklist_item, null);

            // A tap anywhere on the row goes to the item, which decides what happens and reports
            // data changes back through its checklist view.
            _view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _checklistItem.onClick();
                }
            });

            _checkBox = (CheckBox) _view.findViewById(R.id.checkbox);
            _checkBox.setChecked(_checklistItem.isComplete());

            _itemTextView = (TextView) _view.findViewById(R.id.checkbox_label);
            _itemTextView.setText(label);

            refreshAdditionalViews();
            refreshRequiredWarning();
        }

        return _view;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        _checklistItem.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _checklistItem.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        _checklistItem.onWindowFocusChanged(hasFocus);

        // Refresh the required text warning
        if (hasFocus) {
            refreshRequiredWarning();
        }
    }

    private void refreshRequiredWarning() {
        // Example: required and incomplete shows the icon; optional, or required and complete,
        // clears it.
        boolean isDisplayWarning = (_checklistItem.isRequired() && !_checklistItem.isComplete());

        // This lookup still needs _view, so it only works after getView has inflated the row.
        if (_itemTextView == null) {
            _itemTextView = (TextView) _view.findViewById(R.id.checkbox_label);
        }

        // The icon goes in the right-hand drawable slot; passing 0 removes it.
        _itemTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, isDisplayWarning ? R.drawable.ic_error_outline : 0, 0);
    }

    private void refreshAdditionalViews() {
        // Add any additional views (e.g. delete button for signature capture)
        LinearLayout moreLayout = _view.findViewById(R.id.additional_item_layout);

        // Existing children are removed before re-adding, so repeated refreshes do not duplicate
        // views; if the item reports extra views but returns null, the layout is simply left
        // empty.
        if (_checklistItem.hasAdditionalViews()) {
            moreLayout.removeAllViews();

            if (_checklistItem.getAdditionalViews() != null) {
                for (View v : _checklistItem.getAdditionalViews()) {
                    moreLayout.addView(v);
                }
            }
        } else {
            moreLayout.setVisibility(View.GONE);
        }
    }
}
