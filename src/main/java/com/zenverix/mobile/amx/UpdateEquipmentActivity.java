/*
 * Lets the user review the equipment on the manifest, remove items from a row's context menu, and
 * add items through a dialog, either directly or after a barcode scan, then save the result on
 * back. Two loaders read the equipment and the equipment types off the main thread and pass them
 * to the view model. _allEquipment is the one list read and changed by the loader callback, the
 * adapter, the removal step, the add-dialog callback and the save step. Removing an item only
 * marks it unassigned and hides its row; saving splits the list by that flag and runs
 * UpdateEquipmentTask, which opens the survey list when it completes. _listChanged decides whether
 * back asks to save, and it is kept across recreation together with the list.
 */
package com.zenverix.mobile.amx;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.UpdateEquipmentTask;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.ui.widget.EquipmentListItemView;
import com.zenverix.mobile.amx.util.SystemStatusBarHelper;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Equipment;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.EquipmentType;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.hardware.datacollection.ui.PictureScannerFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for showing the update equipment screen
 *
 */
public class UpdateEquipmentActivity extends ScannerActivity
        implements UpdateEquipmentTask.IEquipmentAssignmentUpdateListener,
        AddEquipmentDialogFragment.AddEquipmentDialogListener,
        PictureScannerFragment.IPictureScannerFragmentDelegate
{
    /**
     * Saved-state keys for the edited list and the changed flag, read back in onCreate.
     */
    private static final String KEY_LIST_CHANGED = "LISTCHANGED";
    private static final String KEY_EQUIPMENT_LIST = "ALLEQUIPMENT";
    private static final String KEY_NEW_SURVEY_ASSIGNMENTS = "NEWSURVEYASSIGNMENTS";
    private static final String ADD_EQUIPMENT_DIALOG = "ADDEQUIPMENTDIALOG";

    /**
     * Set when a row is removed or when the add dialog reports a change; it decides whether back
     * asks to save or simply finishes.
     */
    private boolean _listChanged;

    /**
     * Holds every piece of equipment, assigned or not; removed items stay in the list flagged
     * unassigned, so saving can report them as unassigned.
     */
    private List<Equipment> _allEquipment;
    private List<EquipmentType> _equipmentTypes;

    private UpdateEquipmentViewModel viewModel;

    private static final int LOADER_ID_EQUIPMENT = 0;
    private static final int LOADER_ID_EQUIPMENT_TYPES = 1;

    /**
     * On back with unsaved changes, a Canceled result stays on the screen, Positive starts the
     * save, and any other result discards the edits and finishes. After a save the activity is
     * finished only in onEquipmentAssignmentUpdateComplete, so a failed save leaves the user here.
     */
    public OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            if (_listChanged)
                DialogHelper.showConfirmationDialog(UpdateEquipmentActivity.this, R.string.save_equipment_assignment_question, result -> {
                    if(result == DialogHelper.DialogResult.Canceled)
                        return;

                    if (result == DialogHelper.DialogResult.Positive)
                        performUpdateEquipment();
                    else
                        finish();
                });
            else
                finish();
        }
    };

    private final LoaderManager.LoaderCallbacks<List<Equipment>> equipmentLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<Equipment>>() {
                @NonNull
                @Override
                public Loader<List<Equipment>> onCreateLoader(int id, @Nullable Bundle args) {
                    return new AsyncTaskLoader<List<Equipment>>(UpdateEquipmentActivity.this) {
                        @Override
                        protected void onStartLoading()
                        {
                            super.onStartLoading();

                            // AsyncTaskLoader does not load by itself when started, so forceLoad
                            // runs the query each time the loader starts.
                            forceLoad();
                        }

                        @Override
                        public List<Equipment> loadInBackground() {
                            final ManifestProvider provider = new ManifestProvider();
                            return provider.getEquipment();
                        }
                    };
                }

                @Override
                public void onLoadFinished(@NonNull Loader<List<Equipment>> loader, List<Equipment> equipment) {
                    // An existing list, restored from saved state or loaded earlier, is kept so
                    // the user's unsaved edits survive a reload. For example, after a rotation the
                    // restored list with one item flagged unassigned is kept and the fresh query
                    // result is ignored.
                    if(_allEquipment == null)
                        _allEquipment = equipment;

                    viewModel.setAllEquipment(_allEquipment);

                    ListFragment listFragment = getListFragment();

                    // The adapter is created only on the first load; later loads reuse it and the
                    // list it was given.
                    if(listFragment.getListAdapter() == null) {
                        listFragment.setListAdapter(new EquipmentListAdapter(_allEquipment));
                        listFragment.setEmptyText(getStringAlias(R.string.no_equipment_assigned));
                    }
                }

                @Override
                public void onLoaderReset(@NonNull Loader<List<Equipment>> loader) {

                }
            };

    private final LoaderManager.LoaderCallbacks<List<EquipmentType>> equipmentTypeLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<EquipmentType>>() {
                @NonNull
                @Override
                public Loader<List<EquipmentType>> onCreateLoader(int id, @Nullable Bundle args) {
                    return new AsyncTaskLoader<List<EquipmentType>>(UpdateEquipmentActivity.this) {
                        @Override
                        protected void onStartLoading()
                        {
                            super.onStartLoading();

                            forceLoad();
                        }

                        @Override
                        public List<EquipmentType> loadInBackground() {
                            // Equipment types are fetched only when none have been loaded yet or
                            // the list is empty; otherwise the cached list is returned.
                            if (_equipmentTypes == null || _equipmentTypes.size() <= 0) {
                                final ManifestProvider provider = new ManifestProvider();
                                return provider.getEquipmentTypes();
                            }
                            return _equipmentTypes;
                        }
                    };
                }

                @Override
                public void onLoadFinished(@NonNull Loader<List<EquipmentType>> loader, List<EquipmentType> equipmentTypes) {
                    _equipmentTypes = equipmentTypes;
                    viewModel.setEquipmentTypes(_equipmentTypes);
                }

                @Override
                public void onLoaderReset(@NonNull Loader<List<EquipmentType>> loader) {

                }
            };

    private final ToolbarHelper _toolbarHelper;
    public UpdateEquipmentActivity()
    {
        _toolbarHelper = ToolbarHelper.getInstance(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_with_toolbar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);

        final String title = getString(R.string.update_equipment);
        _toolbarHelper.setTitle(title);

        // Starts as null so the first load fills it, unless saved state below supplies the edited
        // list.
        _allEquipment = null;

        SystemStatusBarHelper.recolorByTheme(this);

        // After recreation the fragment manager restores the existing list fragment, so a new one
        // is added only when none is present.
        if (getListFragment() == null)
        {
            final ListFragment list = new ListFragment();
            list.setHasOptionsMenu(true);

            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, list).commit();
        }

        // The view model is fetched before the loaders start, because their callbacks write into
        // it.
        this.viewModel = new ViewModelProvider(this).get(UpdateEquipmentViewModel.class);
        if (savedInstanceState != null)
        {
            final ArrayList<Equipment> equipment = savedInstanceState.getParcelableArrayList(KEY_EQUIPMENT_LIST);
            _allEquipment = equipment;
            _listChanged = savedInstanceState.getBoolean(KEY_LIST_CHANGED);
        }

        // initLoader reuses a loader that already exists for the id, so a recreated activity
        // reconnects to the same loaders.
        getSupportLoaderManager().initLoader(LOADER_ID_EQUIPMENT, null, equipmentLoaderCallbacks);
        getSupportLoaderManager().initLoader(LOADER_ID_EQUIPMENT_TYPES, null, equipmentTypeLoaderCallbacks);

        // Tying the callback to this activity's lifecycle makes it active only while the activity
        // is started.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        _toolbarHelper.onPostCreate(savedInstanceState);

        // Registering the list view sends long-presses on rows to onCreateContextMenu.
        registerForContextMenu(getListFragment().getListView());
        getListFragment().getListView().setDivider(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.activity_update_equipment, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.menu_new_item)
        {
            showAddEquipmentDialog(null);
            return true;
        }

        if (item.getItemId() == R.id.menu_scan_barcode)
        {
            final FragmentManager fragmentManager = getSupportFragmentManager();

            // The scan item toggles the scanner: it adds the scanner when absent and removes it
            // when shown. While it is shown, orientation is locked, and the lock is released in
            // onSuccessfulScan or onPictureScannerClosed.
            Fragment pictureScanner = fragmentManager.findFragmentByTag(PICTURE_SCANNER_FRAGMENT_TAG);

            if (pictureScanner == null)
            {
                fragmentManager.beginTransaction().add(android.R.id.content,
                        new PictureScannerFragment(), PICTURE_SCANNER_FRAGMENT_TAG).commit();

                // Keep the current orientation while the picture scanner is shown.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
            else
            {
                fragmentManager.beginTransaction().remove(pictureScanner).commit();
            }

            return true;
        }

        // The toolbar helper gets the item first, and the base class handles it only if the helper
        // does not.
        return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Reads the Equipment stored as the pressed row's tag; rows without a tag get no menu.
        final Equipment equipment = (Equipment)((AdapterView.AdapterContextMenuInfo)menuInfo).targetView.getTag();
        if (equipment != null)
        {
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.equipment_list, menu);
            menu.setHeaderTitle(equipment.getId());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final Equipment equipment = (Equipment)((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).targetView.getTag();

        if (item.getItemId() == R.id.remove_equipment)
        {
            if (_allEquipment != null)
            {
                dropEquipment(equipment);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /***
     * Called to remove the equipment associated with the context menu.
     *
     * @param equipment
     */
    private void dropEquipment(Equipment equipment)
    {
        // The lookup uses Equipment.equals. An item not found leaves the list and the flag
        // unchanged.
        final int equipmentListPosition =  _allEquipment.indexOf(equipment);

        if (equipmentListPosition >= 0)
        {
            final Equipment equipmentToUpdate = _allEquipment.get(equipmentListPosition);
            // The item is only marked unassigned, not removed, so the adapter hides its row and
            // performUpdateEquipment reports it as unassigned.
            equipmentToUpdate.setIsAssigned(false);

            _listChanged = true;

            ((ArrayAdapter<Equipment>) getListFragment().getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the edited list and flag so onCreate can restore them, and the equipment loader
        // then keeps them instead of replacing them.
        outState.putParcelableArrayList(KEY_EQUIPMENT_LIST, (ArrayList<? extends Parcelable>) _allEquipment);
        outState.putBoolean(KEY_LIST_CHANGED, _listChanged);
    }

    @Override
    public void onEquipmentAssignmentUpdateComplete(ArrayList<SurveyAssignment> survey)
    {
        final Bundle b = new Bundle();
        b.putParcelableArrayList(KEY_NEW_SURVEY_ASSIGNMENTS, survey);
        // Opens the survey list with the assignments returned by the task, then finishes so back
        // does not return to this screen.
        final Intent i = SurveyListActivity.getIntent(this, survey, true);
        startActivity(i);
        finish();
    }

    @Override
    public void onEquipmentAssignmentUpdateError(String errorMessage)
    {
        // On error the list and the changed flag are left as they are, so the user can press back
        // and try the save again.
        final Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private ListFragment getListFragment()
    {
        return (ListFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void hidePictureScan()
    {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        final Fragment pictureScanner = fragmentManager.findFragmentByTag(PICTURE_SCANNER_FRAGMENT_TAG);

        if (pictureScanner != null)
            fragmentManager.beginTransaction().remove(pictureScanner).commit();
    }

    private class EquipmentListAdapter extends ArrayAdapter<Equipment>
    {
        public EquipmentListAdapter(List<Equipment> equipment)
        {
            super(UpdateEquipmentActivity.this, 0, equipment);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row view is reused; a new one is created only when none is passed in.
            EquipmentListItemView equipmentListItemView = (EquipmentListItemView) convertView;
            if (convertView == null)
                equipmentListItemView = new EquipmentListItemView(UpdateEquipmentActivity.this);

            // The row reads from _allEquipment by position rather than from the adapter's own
            // items.
            final Equipment currentEquipment = _allEquipment.get(position);
            equipmentListItemView.setDataEntity(currentEquipment);

            // Unassigned items stay in the adapter but are rendered as GONE, which hides removed
            // rows without changing positions.
            equipmentListItemView.setVisibility(currentEquipment.isAssigned() ? View.VISIBLE : View.GONE);
            return equipmentListItemView;
        }
    }

    private void performUpdateEquipment()
    {
        // Splits the list by the assigned flag; for example, three items with one removed give two
        // assigned and one not assigned.
        final ArrayList<EquipmentIdentity> equipmentAssigned = new ArrayList<>();
        final ArrayList<EquipmentIdentity> equipmentNotAssigned = new ArrayList<>();

        for (Equipment equipment : _allEquipment)
        {
            if (equipment.isAssigned())
                equipmentAssigned.add(equipment);
            else
                equipmentNotAssigned.add(equipment);
        }

        final UpdateEquipmentTask task = new UpdateEquipmentTask(this, equipmentAssigned, equipmentNotAssigned);
        task.execute();

    }

    private void showAddEquipmentDialog(String equipmentId)
    {
        // Removes the scanner first, so the dialog does not open on top of it.
        hidePictureScan();
        final AddEquipmentDialogFragment dialog = AddEquipmentDialogFragment.newInstance(equipmentId);
        dialog.show(getSupportFragmentManager(), ADD_EQUIPMENT_DIALOG);
    }

    @Override
    public void onSuccessfulScan(String value)
    {
        getSoundManager().playScanBeep();
        showAddEquipmentDialog(value);
        // Releases the orientation lock that was set when the scanner opened.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onPictureScannerClosed()
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes the back callback when the activity is destroyed.
        onBackPressedCallback.remove();
    }

    // Called from the add equipment dialog fragment
    @Override
    public void onFinishAddEquipment(List<Equipment> equipmentList, boolean listChanged)
    {
        // The dialog hands back the whole list, which replaces the current one, and its flag
        // replaces the current changed flag.
        _allEquipment = equipmentList;
        _listChanged = listChanged;
        ((ArrayAdapter<Equipment>) getListFragment().getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public boolean isScanningEnabled()
    {
        // This screen always allows scanning.
        return true;
    }
}
