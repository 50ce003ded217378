/*
 * Base list fragment that shows quantity items as checkable rows, with subclasses supplying the
 * adapter. While resumed, it registers itself with its host activity. The host pushes items in
 * through onQuantityItemsLoaded, reads the checked rows through getSelectedItems and receives
 * primary-button clicks. Checked positions are saved into the instance state and rechecked when
 * items next load. The scroll position is kept across pause and resume.
 */
package com.zenverix.mobile.amx;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.zenverix.mobile.base.entities.QuantityItem;

import java.util.ArrayList;
import java.util.List;

public abstract class QuantityItemListFragment extends ListFragment implements IQuantityItemListActivity.IQuantityItemListFragment {

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Constants and Enums
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private final static String EXTRA_CHECKED_ITEM_POSITIONS = QuantityItemListFragment.class.getName() +
            ".CheckedItemPositions";

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Fields
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    // internal
    private ArrayList<Integer> _checkedPositions = new ArrayList<>();
    /**
     * _scrollPosition and _scrollTop hold the first visible row and its top offset in pixels. They
     * are saved in onPause and reapplied in onResume; both start at 0, so the first resume shows
     * the top of the list.
     */
    private int _scrollPosition;
    private int _scrollTop;
    /**
     * Replaced on each load; getSelectedItems maps checked positions back to items through it.
     */
    private BaseAdapter _adapter;
    /**
     * Non-null only between onResume and onPause, so the primary action does nothing while the
     * fragment is paused.
     */
    private IQuantityItemListActivity _delegate;
    private View _progressContainer;
    private View _primaryActionButton;

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Event Handling
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Because getListView is used later, this layout must contain a ListView with the id
        // android.R.id.list.
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        return layoutInflater.inflate(com.zenverix.mobile.amx.lib.R.layout.fragment_quantity_item_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _progressContainer = view.findViewById(com.zenverix.mobile.amx.lib.R.id.progressContainer);
        _primaryActionButton = view.findViewById(com.zenverix.mobile.amx.lib.R.id.include_forward_button);

        _primaryActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPrimaryActionClicked();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // With no view, for example while the fragment sits on the back stack, there is no list to
        // read, so the positions from the last restore are saved again.
        if (getView() == null)
        {
            outState.putIntegerArrayList(EXTRA_CHECKED_ITEM_POSITIONS, _checkedPositions);
            return;
        }

        // save which items are checked
        SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
        ArrayList<Integer> checkedItems = new ArrayList<>();

        for (int i = 0; i < checkedPositions.size(); i++)
        {
            // The sparse array can keep unchecked rows as false entries, so only true ones are
            // saved. For example, {0:true, 2:false, 5:true} gives [0, 5].
            if (checkedPositions.valueAt(i))
            {
                checkedItems.add(checkedPositions.keyAt(i));
            }
        }

        outState.putIntegerArrayList(EXTRA_CHECKED_ITEM_POSITIONS, checkedItems);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null)
        {
            // This is null if the bundle lacks the key, which onQuantityItemsLoaded checks for.
            _checkedPositions = savedInstanceState.getIntegerArrayList(EXTRA_CHECKED_ITEM_POSITIONS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host activity must implement IQuantityItemListActivity or this cast throws.
        // Registration happens once per resume and is undone in onPause.
        if (_delegate == null)
        {
            _delegate = (IQuantityItemListActivity)getActivity();
            _delegate.registerQuantityItemListFragment(this);
        }

        restoreScrollPosition();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (_delegate != null)
        {
            _delegate.unregisterQuantityItemListFragment(this);
            _delegate = null;
        }

        saveScrollPosition();
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Override Functions
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onQuantityItemsLoaded(List<? extends IQuantityItemListActivity.IQuantityItemViewModel> quantityItems)
    {
        // Each load builds a new adapter. The saved positions are then rechecked by index, so they
        // match the same items only if the new list keeps the earlier order.
        _adapter = createAdapter(quantityItems);
        setListAdapter(_adapter);

        // restore any selected items
        if (_checkedPositions != null) {
            for (Integer position : _checkedPositions) {
                getListView().setItemChecked(position, true);
            }
        }

        // The progress view is hidden only after items have arrived.
        setProgressVisible(false);
    }

    @Override
    public List<? extends IQuantityItemListActivity.IQuantityItemViewModel> getSelectedItems() {
        SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();

        // Sized to the number of sparse entries, which is an upper bound because false entries are
        // skipped.
        List<IQuantityItemListActivity.IQuantityItemViewModel> selectedItems = new ArrayList<>(checkedPositions.size());

        for (int i = 0; i < checkedPositions.size(); i++)
        {
            int key = checkedPositions.keyAt(i);

            if (checkedPositions.get(key))
            {
                // Keys are list positions, so the adapter's getItem must return an
                // IQuantityItemViewModel for this cast to succeed.
                IQuantityItemListActivity.IQuantityItemViewModel itemViewModel =
                        (IQuantityItemListActivity.IQuantityItemViewModel)_adapter.getItem(key);

                selectedItems.add(itemViewModel);
            }
        }

        return selectedItems;
    }

    public void setProgressVisible(boolean visible)
    {
        // GONE, rather than INVISIBLE, also frees the space the progress view takes in the layout.
        _progressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void onPrimaryActionClicked() {
        if (_delegate != null)
        {
            _delegate.onPrimaryActionClicked();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Utility Functions
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    protected void setPrimaryActionEnabled(boolean enabled)
    {
        _primaryActionButton.setEnabled(enabled);
    }

    protected void setPrimaryActionText(CharSequence text)
    {
        // An empty or null text hides the button entirely rather than showing a blank label.
        if (TextUtils.isEmpty(text))
        {
            _primaryActionButton.setVisibility(View.GONE);
        }
        else
        {
            _primaryActionButton.setVisibility(View.VISIBLE);
            TextView primaryActionTextView = _primaryActionButton.findViewById(com.zenverix.mobile.amx.lib.R.id.forward_button_text);
            primaryActionTextView.setText(text);
        }
    }

    /**
     * Override this to provide the adapter to used to render the list of QuantityItem's.
     *
     * @return : The adapter used to render the items
     */
    protected abstract BaseAdapter createAdapter(List<? extends IQuantityItemListActivity.IQuantityItemViewModel> quantityItems);

    private void saveScrollPosition()
    {
        // Returns early when the view is already gone, because getListView would throw without a
        // content view.
        if (getView() == null)
        {
            return;
        }

        ListView listView = getListView();
        if (listView != null) {
            _scrollPosition = listView.getFirstVisiblePosition();
            // The first child's top is negative when that row is partly scrolled off. For example,
            // row 12 with its top at -30 px is restored by setSelectionFromTop(12, -30).
            _scrollTop = (listView.getChildCount() > 0) ? listView.getChildAt(0).getTop() : 0;
        }
    }

    private void restoreScrollPosition()
    {
        if (getView() == null)
        {
            return;
        }

        ListView scrollView = getListView();
        if (scrollView != null)
        {
            // Reapplies the offsets from the last saveScrollPosition, or 0 and 0 if nothing was
            // saved yet.
            scrollView.setSelectionFromTop(_scrollPosition, _scrollTop);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// QuantityItemViewModel Class Definition
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    static class QuantityItemViewModel implements IQuantityItemListActivity.IQuantityItemViewModel
    {
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        ////// Fields
        ////////////////////////////////////////////////////////////////////////////////////////////////////

        private final QuantityItem _item;
        /**
         * Indentation and index are fixed at construction. Only the read-only flag can change, and
         * only through the package-private setter.
         */
        private final int _indentation;
        private final int _index;

        // internal
        private boolean _isReadOnly;

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        ////// Accessors/Mutators
        ////////////////////////////////////////////////////////////////////////////////////////////////////

        public QuantityItem getItem() {
            return _item;
        }

        public int getIndentation() {
            return _indentation;
        }

        public int getIndex() { return _index; }

        public boolean isReadOnly() {
            return _isReadOnly;
        }

        void setReadOnly(boolean readOnly) {
            _isReadOnly = readOnly;
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        ////// Constructors
        ////////////////////////////////////////////////////////////////////////////////////////////////////

        QuantityItemViewModel(QuantityItem quantityItem, int indentation, int index) {
            _item = quantityItem;
            _indentation = indentation;
            _index = index;
        }
    }
}
