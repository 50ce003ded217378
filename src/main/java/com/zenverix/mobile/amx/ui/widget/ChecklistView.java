/*
 * Builds a vertical checklist directly from ChecklistItem objects, one inflated row per item, with
 * each row's tag holding its item. _checklistItemViews keeps the rows in insertion order, and
 * getChecklistItems, the recount and the state saving all read items back through those tags.
 * Items report changes through onDataChanged. That recounts total, required and completed-required
 * items, syncs every checkbox, extra-view area and warning icon, and notifies observers when the
 * complete flag or the completed count changes. Instance state is one Bundle per item by position,
 * restored only when the item count matches.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenverix.mobile.amx.BaseActivity;
import com.zenverix.mobile.amx.lib.R;

import java.util.ArrayList;
import java.util.List;

public class ChecklistView extends LinearLayout implements IChecklistView {

    /**
     * The context is cast to BaseActivity at runtime, so the view must be hosted in one; in edit
     * mode it is null.
     */
    private final BaseActivity _activity;
    private List<View> _checklistItemViews;
    /**
     * Starts true, so an empty checklist counts as complete; adding an incomplete required item
     * flips it and fires observers.
     */
    private boolean _isComplete = true;
    private List<IChecklistStatusObserver> _statusObservers = new ArrayList<IChecklistStatusObserver>();
    private int _numRequired = 0;
    private int _numComplete = 0;
    private int _previousNumComplete = 0;   // For determining if the numComplete has changed
    /**
     * Counts every item, required or not, as of the last recount.
     */
    private int _numItems = 0;

    public ChecklistView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        // Edit mode skips both the activity cast and list creation, so items can only be added at
        // runtime.
        if (!this.isInEditMode()) {
            _activity = (BaseActivity) context;
            _checklistItemViews = new ArrayList<View>();
        } else {
            _activity = null;
        }
    }

    /**
     * Returns this so calls can be chained; the item gets its back-reference first, so its later
     * onDataChanged calls reach this view.
     */
    public ChecklistView addChecklistItem(final ChecklistItem item) {
        item.setChecklistView(this);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.view_checklist_item, null);
        // The tag is the only link from a row back to its item.
        v.setTag(item);

        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                item.onClick();
            }
        });

        TextView checkboxLabel = v.findViewById(R.id.checkbox_label);
        checkboxLabel.setText(item.getName());

        CheckBox checkBox = v.findViewById(R.id.checkbox);
        checkBox.setChecked(item.isComplete());

        _checklistItemViews.add(v);

        // Add any additional views (e.g. delete button for signature capture)
        refreshAdditionalViews(v, item);

        // Refresh the required warning
        refreshRequiredWarning(checkboxLabel, item.isRequired() && !item.isComplete());

        addView(v);
        // Recounting after every add means observers can fire once per added item.
        updateChecklistStatus();

        return this;
    }

    private void refreshRequiredWarning(TextView checkboxLabel, boolean showWarning) {
        checkboxLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, (showWarning ? R.drawable.ic_error_outline : 0), 0);
    }


    @Override
    public void clear() {
        // Rows and the required and complete counts are reset; items must be re-added through
        // addChecklistItem.
        removeAllViews();
        _checklistItemViews.clear();
        _numRequired = 0;
        _numComplete = 0;
    }

    @Override
    public void registerStatusObserver(IChecklistStatusObserver observer) {
        _statusObservers.add(observer);
    }

    @Override
    public void unregisterStatusObserver(IChecklistStatusObserver observer) {
        _statusObservers.remove(observer);
    }

    @Override
    public List<ChecklistItem> getChecklistItems() {
        // A fresh list in row order each call, so changing it does not change the checklist.
        List<ChecklistItem> items = new ArrayList<ChecklistView.ChecklistItem>();

        for (View v : _checklistItemViews) {
            items.add((ChecklistItem) v.getTag());
        }

        return items;
    }

    @Override
    public boolean isComplete() {
        return _isComplete;
    }

    @Override
    public void onDataChanged(ChecklistItem changedItem) {
        updateChecklistStatus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Focus changes are passed to every item in row order.
        for (int i = 0; i < _checklistItemViews.size(); i++) {

            ChecklistItem item = (ChecklistItem) _checklistItemViews.get(i).getTag();
            item.onWindowFocusChanged(hasWindowFocus);
        }
    }

    @Override
    public int getCompleteItemCount() {
        return _numComplete;
    }

    @Override
    public int getRequiredItemCount() {
        return _numRequired;
    }

    @Override
    public int getItemCount() {
        return _numItems;
    }

    /**
     * Recounts from scratch over all rows. Example: 3 items, 2 of them required, 1 required one
     * complete gives _numItems 3, _numRequired 2, _numComplete 1, so the checklist is incomplete.
     * Completed optional items are not counted in _numComplete.
     */
    private void updateChecklistStatus() {
        ChecklistItem item;
        View v;

        // Update the count of complete vs required
        _numItems = 0;
        _numRequired = 0;
        _numComplete = 0;
        for (int i = 0; i < _checklistItemViews.size(); i++) {
            item = (ChecklistItem) _checklistItemViews.get(i).getTag();
            v = _checklistItemViews.get(i);

            // Set the checkbox state
            CheckBox cb = v.findViewById(R.id.checkbox);
            cb.setChecked(item.isComplete());

            _numItems++;
            if (item.isRequired()) {
                _numRequired++;

                if (item.isComplete()) {
                    _numComplete++;
                }
            }

            // Refresh any additional views (e.g. image list, delete image button)
            refreshAdditionalViews(v, item);

            // Refresh the required warning
            refreshRequiredWarning((TextView) v.findViewById(R.id.checkbox_label),
                    !item.isComplete() && item.isRequired());
        }

        // Update the checklist status
        boolean isChecklistComplete = (_numRequired == _numComplete);

        // Observers also fire when only the count moves; for example, going from 0 to 1 of 3
        // required items fires with false even though the flag stays false.
        if ((_isComplete != isChecklistComplete) || (_previousNumComplete != _numComplete))  {
            _previousNumComplete = _numComplete;
            _isComplete = isChecklistComplete;
            fireChecklistStatusChanged(isChecklistComplete);
        }
    }

    private void fireChecklistStatusChanged(boolean isComplete) {
        for (IChecklistStatusObserver observer : _statusObservers) {
            // Null entries in the observer list are skipped.
            if (observer != null) {
                observer.onChecklistStatusChanged(isComplete);
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Bundles are added in row order, so index i always belongs to row i.
        ChecklistViewState vs = new ChecklistViewState(super.onSaveInstanceState());

        for (int i = 0; i < _checklistItemViews.size(); i++) {
            vs.itemStates.add(new Bundle());
            ChecklistItem item = (ChecklistItem) _checklistItemViews.get(i).getTag();
            item.onSaveInstanceState(vs.itemStates.get(i));
        }

        return vs;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        ChecklistViewState vs = (ChecklistViewState) state;
        super.onRestoreInstanceState(vs.getSuperState());

        int numItems = vs.itemStates.size();
        // State is applied only if the same number of items has been re-added before the restore;
        // otherwise it is dropped without error.
        if (numItems == _checklistItemViews.size()) {
            for (int i = 0; i < numItems; i++) {
                ChecklistItem item = (ChecklistItem) _checklistItemViews.get(i).getTag();
                item.onRestoreInstanceState(vs.itemStates.get(i));
            }
        }
    }

    private void refreshAdditionalViews(View itemView, ChecklistItem item) {
        // Add any additional views (e.g. delete button for signature capture)
        LinearLayout moreLayout = itemView.findViewById(R.id.additional_item_layout);

        if (item.hasAdditionalViews()) {
            // The area is made visible again here, since an earlier refresh may have hidden it.
            moreLayout.setVisibility(View.VISIBLE);
            moreLayout.removeAllViews();

            if (item.getAdditionalViews() != null) {
                for (View v : item.getAdditionalViews()) {
                    moreLayout.addView(v);
                }
            }
        } else {
            moreLayout.setVisibility(View.GONE);
        }
    }
}
