/*
 * Builds a vertical screen of mixed components, checklist rows and action rows, from screen
 * component definitions, while tracking completion over the checklist rows only.
 * setScreenComponents turns each checklist definition into a ChecklistComponentView and each
 * action into an ActionComponentView, in definition order, then adds their views and computes the
 * status. Items report changes through onDataChanged, which refreshes the matching row and
 * recounts; observers are told when the complete flag, the completed count or the required count
 * changes. setFragment must come before setScreenComponents, because action creation reads the
 * fragment. Instance state is one Bundle per component by position.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenverix.mobile.amx.ScreenComponentFragment;
import com.zenverix.mobile.amx.ScreenComponentHelper;
import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.ArrayList;
import java.util.List;

public class CompositeChecklistView extends LinearLayout implements IChecklistView {
    private static final ILog _logger = LogManager.getLogger("CompositeChecklistView");

    private ScreenComponentFragment _fragment;

    public CompositeChecklistView(Context context) {
        super(context);
    }

    public CompositeChecklistView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompositeChecklistView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * _componentViews holds every row in display order; _checklistViews holds only the checklist
     * rows, in the same relative order, and is the only list used for counting.
     */
    private final List<IChecklistStatusObserver> _statusObservers = new ArrayList<>();
    private final List<ScreenComponentView> _componentViews = new ArrayList<>();
    private final List<ChecklistComponentView> _checklistViews = new ArrayList<>();
    /**
     * Starts true, so a screen without required checklist items is complete.
     */
    private boolean _isComplete = true;
    private int _numItems = 0;
    private int _numRequired = 0;
    private int _numComplete = 0;
    private int _previousNumComplete = 0;   // For determining if the numComplete has changed
    private int _previousNumRequired = 0;   // For determining if the numRequired has changed

    /**
     * Rows are appended to the existing lists and child views, so clear must be called before
     * rebuilding or the components are added twice. Both lists passed in must be non-null, since
     * their sizes are logged first.
     */
    public void setScreenComponents(List<ScreenComponent> screenComponents, ManifestProvider manifestProvider, Manifest manifest, List<SurveyAssignment> assignedSurveys) {
        _logger.debugFormat("setScreenComponents, %d components, %d surveys", screenComponents.size(), assignedSurveys.size());

        List<Stop> stops = manifest.getStops();
        // Computed once and shared by every action component built below.
        boolean allRequiredStopTasksComplete = TaskHelper.areAllRequiredStopTasksComplete(manifest, manifestProvider);

        for (ScreenComponent screenComponent : screenComponents) {
            // Definitions that are neither checklist items nor actions get no row.
            if (ScreenComponentHelper.isChecklistItem(screenComponent)) {
                final ChecklistItem checklistItem = ScreenComponentHelper.getChecklistItem(getContext(), screenComponent, manifestProvider, stops, assignedSurveys);
                // A definition that cannot be resolved to an item is omitted entirely and does not
                // count toward any total.
                if (checklistItem != null) {
                    // The back-reference routes the item's change notifications to onDataChanged
                    // here.
                    checklistItem.setChecklistView(this);
                    ChecklistComponentView view = new ChecklistComponentView(getContext(), screenComponent, checklistItem);
                    _componentViews.add(view);
                    _checklistViews.add(view);
                }
            } else if (ScreenComponentHelper.isAction(screenComponent)) {
                // Uses whatever fragment was set beforehand, which is null if setFragment was not
                // called.
                ActionComponentView view = new ActionComponentView(getContext(), screenComponent,
                        ScreenComponentHelper.getAction(getContext(), getFragment(), screenComponent, manifest, allRequiredStopTasksComplete));
                _componentViews.add(view);
            }
        }

        // Views are attached before the first status computation, so each checklist row is already
        // inflated when observers hear about it.
        refreshComponentViews();
        updateChecklistStatus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        for (ScreenComponentView componentView : _componentViews) {
            // Both action and checklist rows receive focus changes.
            componentView.onWindowFocusChanged(hasWindowFocus);
        }
    }

    @Override
    public boolean isComplete() {
        return _isComplete;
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

    @Override
    public void onDataChanged(ChecklistItem changedItem) {
        _logger.debug("onDataChanged");
        for (ChecklistComponentView view : _checklistViews) {
            // Items are matched by reference and only the first matching row is refreshed; the
            // recount below still covers all rows.
            if (view.getChecklistItem() == changedItem) {
                view.onChecklistItemChanged();
                break;
            }
        }

        updateChecklistStatus();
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
    public void clear() {
        if (getChildCount() > 0) {
            removeAllViews();
        }
        _checklistViews.clear();
        _componentViews.clear();
        // The flag goes back to its initial true; the counts are only recomputed by the next
        // setScreenComponents.
        _isComplete = true;
    }

    public List<ChecklistComponentView> getChecklistViews() {
        // Returns the internal list itself, so changes made by callers affect this view's
        // tracking.
        return _checklistViews;
    }

    public ScreenComponentFragment getFragment() {
        return _fragment;
    }

    public void setFragment(ScreenComponentFragment fragment) {
        _fragment = fragment;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        _logger.debug("onSaveInstanceState");
        super.onSaveInstanceState();
        // Every component, including action rows, gets a Bundle at its own index.
        ChecklistViewState state = new ChecklistViewState(super.onSaveInstanceState());
        for (ScreenComponentView view : _componentViews) {
            Bundle itemState = new Bundle();
            view.onSaveInstanceState(itemState);
            state.itemStates.add(itemState);
        }

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        _logger.debug("onRestoreInstanceState");
        ChecklistViewState checklistViewState = (ChecklistViewState) state;
        super.onRestoreInstanceState(checklistViewState.getSuperState());
        int numItems = checklistViewState.itemStates.size();
        // State is applied only when the same number of components has been rebuilt before the
        // restore; otherwise it is ignored.
        if (numItems == _componentViews.size()) {
            for (int i = 0; i < numItems; i++) {
                ScreenComponentView view = _componentViews.get(i);
                view.onRestoreInstanceState(checklistViewState.itemStates.get(i));
            }
        }
    }

    /**
     * Returns the first checklist item whose type is the same as the argument (compared with ==),
     * or null if none matches.
     */
    public ChecklistItem getChecklistItem(ScreenComponentType screenComponent) {
        for (ChecklistComponentView checklistViews : _checklistViews) {
            ChecklistItem item = checklistViews.getChecklistItem();
            if (item.getType() == screenComponent) {
                return item;
            }
        }
        return null;
    }

    @Override
    public List<ChecklistItem> getChecklistItems() {
        List<ChecklistItem> items = new ArrayList<ChecklistView.ChecklistItem>();

        for (ChecklistComponentView view : _checklistViews) {
            ChecklistItem item = view.getChecklistItem();
            items.add(item);
        }

        return items;
    }

    /**
     * Recounts over the checklist rows only. Example: 4 checklist rows, 3 required, 2 of those
     * complete gives _numItems 4, _numRequired 3, _numComplete 2, so the screen is incomplete.
     */
    private void updateChecklistStatus() {
        _logger.debug("updateChecklistStatus");
        _numItems = 0;
        _numRequired = 0;
        _numComplete = 0;

        for (ChecklistComponentView view : _checklistViews) {
            ChecklistItem checklistItem = view.getChecklistItem();

            _numItems++;
            if (checklistItem.isRequired()) {
                _numRequired++;

                if (checklistItem.isComplete()) {
                    _numComplete++;
                }
            }
        }

        // Update the checklist status
        boolean isChecklistComplete = _numRequired == _numComplete;
        // Observers also fire when only the required count changes; for example, going from 1 of 2
        // to 1 of 3 fires with false even though the flag did not change.
        if (_isComplete != isChecklistComplete || (_previousNumComplete != _numComplete) || (_previousNumRequired != _numRequired)) {
            _previousNumComplete = _numComplete;
            _previousNumRequired = _numRequired;
            _isComplete = isChecklistComplete;
            fireChecklistStatusChanged(isChecklistComplete);
        }
    }

    private void fireChecklistStatusChanged(boolean isComplete) {
        _logger.debug("fireChecklistStatusChanged");
        for (IChecklistStatusObserver observer : _statusObservers) {
            if (observer != null) {
                observer.onChecklistStatusChanged(isComplete);
            }
        }
    }

    private void refreshComponentViews() {
        _logger.debug("refreshComponentViews");
        setOrientation(VERTICAL);

        for (ScreenComponentView componentView : _componentViews) {
            // Every component is full width and as tall as its content.
            final LinearLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // For checklist rows this getView call is where the row is inflated, so
            // onChecklistItemChanged is only usable after this point.
            addView(componentView.getView(), params);
        }
    }
}
