/*
 * Contract for a checklist view that holds ChecklistItem entries, counts the required and
 * completed ones, and reports completion changes to registered observers. Each item keeps a list
 * of tasks, and the first one supplies its type. An item is required when any task is required,
 * and complete when every task is complete. A changed item calls notifyItemChanged, which reaches
 * the view's onDataChanged only after setChecklistView. ChecklistViewState parcels a list of
 * Bundles together with the superclass view state.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.Task;

import java.util.ArrayList;
import java.util.List;

public interface IChecklistView {

    void registerStatusObserver(IChecklistStatusObserver observer);
    void unregisterStatusObserver(IChecklistStatusObserver observer);

    boolean isComplete();

    int getRequiredItemCount();
    int getCompleteItemCount();
    int getItemCount();

    void onDataChanged(ChecklistItem checklistItem);

    List<ChecklistItem> getChecklistItems();

    /**
     * Clears out the checklist removing all items and then sets the view
     * back to not complete this will also set the completed count back to zero again.
     */
    void clear();

    /**
     * Receives the checklist's completion flag when it changes.
     */
    interface IChecklistStatusObserver {
        void onChecklistStatusChanged(boolean isComplete);
    }

    abstract class ChecklistItem {
        /**
         * getPrimaryTask and getType need at least one task here, but the context-only constructor
         * leaves this list empty.
         */
        protected List<Task> _tasks = new ArrayList<Task>();
        private Boolean _isChecked = null;
        /**
         * Stays null until setChecklistView is called, and while it is null notifyItemChanged does
         * nothing.
         */
        private IChecklistView _checklistView = null;
        private Context _context;

        public ChecklistItem(Context context, Task task) {
            this(context);
            _tasks.add(task);
        }

        public ChecklistItem(Context context, List<Task> tasks) {
            this(context);
            _tasks.addAll(tasks);
        }

        public ChecklistItem(Context context) {
            _context = context;
        }

        public void setChecklistView(IChecklistView _checklistView) {
            this._checklistView = _checklistView;
        }

        protected void onSaveInstanceState(Bundle databag) {
        }

        protected void onRestoreInstanceState(Bundle databag) {
        }

        public Task getPrimaryTask() {
            // Throws IndexOutOfBoundsException when the item has no tasks.
            return _tasks.get(0);
        }

        public abstract String getName();

        public abstract void onClick();

        public abstract void updateRequiredStatus();

        public abstract void updateCompletionStatus();

        public ScreenComponentType getType() {
            return getPrimaryTask().getType();
        }

        public boolean isRequired() {
            // Example: tasks [optional, required] give true; an empty task list gives false.
            for (Task task : this._tasks) {
                if (task.isRequired()) {
                    return true;
                }
            }
            return false;
        }

        public boolean isComplete() {
            // Example: one incomplete task among three gives false; an empty list gives true, so
            // an item with no tasks counts as complete.
            for (Task task : this._tasks) {
                if (!task.isComplete()) {
                    return false;
                }
            }
            return true;
        }

        protected final Context getContext() {
            return _context;
        }

        protected final Fragment getFragment() {
            // Requires the context to be a FragmentActivity, and returns whatever fragment
            // currently sits in the content_holder container, or null if there is none.
            return ((FragmentActivity) _context).getSupportFragmentManager().findFragmentById(R.id.content_holder);
        }

        public final void notifyItemChanged() {
            // With no view attached nothing happens, and _isChecked is not cleared either.
            if (_checklistView != null) {
                _isChecked = null;
                _checklistView.onDataChanged(ChecklistItem.this);
            }
        }


        public List<View> getAdditionalViews() {
            // By default an item has no extra views, and hasAdditionalViews returns false to
            // match.
            return null;
        }

        public boolean hasAdditionalViews() {
            return false;
        }

        /**
         * Notifies a checklist item that the window focus changed.
         * @param hasFocus <code>true</code> if the window has focus;
         * <code>false</code> otherwise
         */
        public void onWindowFocusChanged(boolean hasFocus) {

        }
    }

    class ChecklistViewState extends View.BaseSavedState {

        /**
         * Rebuilds the state from a parcel in the same order writeToParcel used: superclass state
         * first, then the Bundle list.
         */
        public static final Parcelable.Creator<ChecklistViewState> CREATOR =
                new Parcelable.Creator<ChecklistViewState>() {
                    @Override
                    public ChecklistViewState createFromParcel(Parcel parcel) {
                        return new ChecklistViewState(parcel);
                    }

                    @Override
                    public ChecklistViewState[] newArray(int size) {
                        return new ChecklistViewState[size];
                    }
                };

        final ArrayList<Bundle> itemStates = new ArrayList<Bundle>();

        public ChecklistViewState(Parcel source) {
            super(source);
            // The list is read after the superclass state to match the write order below; changing
            // either order breaks restoring.
            source.readTypedList(itemStates, Bundle.CREATOR);
        }

        /**
         * Used when saving; itemStates starts empty.
         */
        public ChecklistViewState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeTypedList(itemStates);
        }
    }
}
