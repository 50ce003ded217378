/*
 * Lets a user hook (attach) and drop (detach) trailers and shows the trailers currently held in a
 * list. The trailer list comes from a loader that calls ManifestProvider, or from the saved
 * instance state, and lives in _allEquipment, which the list adapter reads directly. A trailer is
 * hooked from a dialog: either a server search by ID substring filling a spinner, or a typed or
 * scanned ID. A trailer is dropped from the row's context menu. dropTrailer and hookTrailer flip
 * the assigned flag, remember the trailer in _changedEquipment and _isEmpty, then start either
 * InspectTrailerTask or EquipmentDropHookTask. InspectTrailerTask runs the compliance inspection
 * first and then restarts the activity. EquipmentDropHookTask reports back through the listener
 * callbacks, which commit or revert the change.
 */
package com.zenverix.mobile.amx;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestRequestException;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.amx.services.XRSCallbackSubscriptionService;
import com.zenverix.mobile.amx.tasks.EquipmentDropHookTask;
import com.zenverix.mobile.amx.ui.loader.SimpleLoaderCallback;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.ui.widget.EquipmentListItemView;
import com.zenverix.mobile.amx.util.SystemStatusBarHelper;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Equipment;
import com.zenverix.mobile.base.entities.EquipmentDropHookInfo;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the EquipmentDropHookTask listener so the task can report back through
 * onEquipmentDropHookComplete or onEquipmentDropHookError. Scans arrive through onSuccessfulScan.
 */
public class EquipmentDropHookActivity extends ScannerActivity
        implements EquipmentDropHookTask.ITrailerDropHookListener
{
    /**
     * The only loader this activity starts; initLoader reuses a running loader with this ID across
     * recreation.
     */
    private static final int LOADER_ID_EQUIPMENT = 0;
    /**
     * Bundle key under which the trailer list is saved in onSaveInstanceState and restored in
     * onCreate.
     */
    private static final String KEY_EQUIPMENT_LIST = "ALLEQUIPMENT";
    /**
     * Minimum length for both the search substring and a typed unlisted ID; for example "T1" is
     * rejected and "T10" is accepted.
     */
    private static final int MIN_EQUIPMENT_ID_LENGTH = 3;

    /**
     * Backing list shared with EquipmentListAdapter, so changes here show up after
     * notifyDataSetChanged. It is null until the loader finishes or the saved state restores it.
     */
    private List<Equipment> _allEquipment;
    /**
     * The trailer whose drop or hook is in flight. dropTrailer and hookTrailer set it, and the
     * completion and error callbacks clear it.
     */
    private Equipment _changedEquipment;
    /**
     * Whether the trailer is reported empty; it is passed into EquipmentDropHookInfo by
     * performUpdateEquipment.
     */
    private boolean _isEmpty;
    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);

    /**
     * Kept so onDestroy can cancel the dialog if it is still showing.
     */
    private AlertDialog _addUnlistedEquipmentDialog;
    /**
     * Kept so the search button and the search result handlers can enable or disable its OK
     * button.
     */
    private AlertDialog _addListedEquipmentDialog;
    /**
     * Scanned value waiting to prefill the next hook dialog; it is consumed once and then set back
     * to null.
     */
    private String _scanResult;

    /**
     * These three views belong to the most recently inflated hook dialog and are reassigned each
     * time a dialog is built.
     */
    Spinner _equipmentPicker;

    AutoCompleteTextView _equipmentIdInput;

    LinearLayout _equipmentSelectionLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_with_toolbar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);

        String title = getString(R.string.trailer_drophook);
        _toolbarHelper.setTitle(title);

        // Starts with no list, so a missing saved state leads to the loader below.
        _allEquipment = null;

        // The fragment manager restores an existing fragment on recreation, so a new ListFragment
        // is added only on a first start.
        if (getListFragment() == null)
        {
            ListFragment fragment = new ListFragment();
            fragment.setHasOptionsMenu(true);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment).commit();
        }

        SystemStatusBarHelper.recolorByTheme(this);

        // A list restored from the saved state skips the loader entirely.
        if (savedInstanceState != null)
        {
            _allEquipment = savedInstanceState.getParcelableArrayList(KEY_EQUIPMENT_LIST);
        }

        if (_allEquipment == null)
        {
            getSupportLoaderManager().initLoader(LOADER_ID_EQUIPMENT, null, equipmentLoaderCallbacks);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Without a list there is nothing to show yet; onLoadFinished calls refreshEquipmentList
        // once loading ends.
        if (_allEquipment != null)
        {
            refreshEquipmentList();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        _toolbarHelper.onPostCreate(savedInstanceState);

        // Long-pressing a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(getListFragment().getListView());

        getListFragment().getListView().setDivider(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_update_equipment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The add item opens the same listed/unlisted choice that a successful scan opens. Other
        // items go to the toolbar helper first, then to the base class.
        if (item.getItemId() == R.id.menu_new_item)
        {
            showHookOptions();
            return true;
        }
        return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The menu is inflated only when the pressed row's tag holds an Equipment; otherwise the
        // context menu has no items.
        Equipment equipment = (Equipment) ((AdapterContextMenuInfo) menuInfo).targetView.getTag();
        if (equipment != null)
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.equipment_list, menu);
            menu.setHeaderTitle(equipment.getId());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Equipment equipment = ((Equipment) ((AdapterContextMenuInfo) item.getMenuInfo()).targetView.getTag());
        if (item.getItemId() == R.id.remove_equipment)
        {
            // The dialog asks whether the trailer is empty. Positive drops it as empty, Canceled
            // does nothing, and any other result drops it as not empty. The item counts as handled
            // even when the list isn't loaded yet.
            if (_allEquipment != null)
            {
                DialogHelper.showConfirmationDialog(this, R.string.trailer_is_empty_label, result ->
                {
                    if (result == DialogHelper.DialogResult.Canceled)
                    {
                        return;
                    }

                    if (result == DialogHelper.DialogResult.Positive)
                    {
                        dropTrailer(equipment, true);
                    }
                    else
                    {
                        dropTrailer(equipment, false);
                    }
                });
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Called by RetrieveMatchingEquipmentTask with the server matches. It first removes from the
     * results any list entry marked assigned, matched through List.remove and equals. It then
     * shows the spinner and enables OK only if matches remain. The OK button stays disabled
     * otherwise, because the search button disabled it before the request.
     */
    private void onRetrieveMatchingEquipmentComplete(List<EquipmentIdentity> equipment)
    {
        if (equipment != null && equipment.size() > 0)
        {
            for (Equipment assignedEquipment : _allEquipment)
            {
                if (assignedEquipment.isAssigned())
                {
                    equipment.remove(assignedEquipment);
                }
            }
        }

        if (equipment != null && equipment.size() > 0)
        {
            _equipmentSelectionLayout.setVisibility(View.VISIBLE);

            // The spinner adapter takes an array, so the remaining matches are copied into one of
            // exactly their size.
            EquipmentIdentity[] equipmentArray = equipment.toArray(new EquipmentIdentity[equipment.size()]);
            _equipmentPicker.setAdapter(new EquipmentAdapter(this, equipmentArray));
            _addListedEquipmentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
        else
        {
            Toast toast = Toast.makeText(this, R.string.no_matching_equipment_found, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            _equipmentSelectionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A failed search hides the selection area and shows the exception's localized message; OK
     * stays disabled.
     */
    private void onRetrieveMatchingEquipmentFailure(Exception ex)
    {
        _equipmentSelectionLayout.setVisibility(View.GONE);

        Toast toast = Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void dropTrailer(Equipment equipment, boolean isEmpty)
    {
        // The flag is changed right away on the list entry, before the task confirms. If the task
        // reports an error, the flag is restored.
        _changedEquipment = equipment;
        equipment.setIsAssigned(false);

        // The flag travels to performUpdateEquipment through the field rather than as an argument.
        _isEmpty = isEmpty;
        performUpdateEquipment();
    }

    /**
     * Mirrors dropTrailer with the assigned flag set to true, so performUpdateEquipment treats the
     * change as a hook.
     */
    private void hookTrailer(Equipment equipment, boolean isEmpty)
    {
        _changedEquipment = equipment;
        equipment.setIsAssigned(true);

        _isEmpty = isEmpty;
        performUpdateEquipment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saving the list lets onCreate restore it without running the loader again.
        outState.putParcelableArrayList(KEY_EQUIPMENT_LIST, (ArrayList<Equipment>)_allEquipment);
    }

    @Override
    public void onEquipmentDropHookComplete()
    {
        // Commits the change that the flag already shows. For a hook, an object absent from the
        // list is appended. Otherwise the equal entry already there is marked assigned; this
        // covers a listed-dialog hook, which creates a new Equipment equal to a hidden, unassigned
        // entry. For a drop, the entry is removed from the list.
        if (_changedEquipment != null)
        {
            if (_changedEquipment.isAssigned())
            {
                int index = _allEquipment.indexOf(_changedEquipment);
                if (index == -1)
                {
                    _allEquipment.add(_changedEquipment);
                }
                else
                {
                    _allEquipment.get(index).setIsAssigned(true);
                }
            }
            else
            {
                _allEquipment.remove(_changedEquipment);
            }

            _changedEquipment = null;

            ((ArrayAdapter) getListFragment().getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onEquipmentDropHookError(String message)
    {
        if (_changedEquipment != null)
        {
            // Inverting restores the previous value, because dropTrailer set the flag to false and
            // hookTrailer set it to true before the task ran.
            _changedEquipment.setIsAssigned(!_changedEquipment.isAssigned());
            _changedEquipment = null;
            ((ArrayAdapter) getListFragment().getListAdapter()).notifyDataSetChanged();
        }

        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private final SimpleLoaderCallback<List<Equipment>> equipmentLoaderCallbacks =
            new SimpleLoaderCallback<List<Equipment>>()
            {
                @Override
                public List<Equipment> retrieveData(Bundle arg)
                {
                    // Runs off the main thread inside the loader; the result reaches
                    // onLoadFinished.
                    return new ManifestProvider().getTrailers();
                }

                @Override
                public void onLoadFinished(List<Equipment> result)
                {
                    // A list already set, for example from the saved state, wins over the loaded
                    // result; the adapter is still created if it is missing.
                    if (_allEquipment == null)
                    {
                        _allEquipment = result;
                    }

                    refreshEquipmentList();
                }
            };

    private ListFragment getListFragment()
    {
        return (ListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void performUpdateEquipment()
    {
        // The hook direction comes from the assigned flag that dropTrailer or hookTrailer just
        // set: true means hook and false means drop.
        EquipmentDropHookInfo dropHookInfo = new EquipmentDropHookInfo(_changedEquipment, _isEmpty, _changedEquipment.isAssigned());

        // With an inspection the trailer goes through InspectTrailerTask, which performs the drop
        // or hook itself. Otherwise EquipmentDropHookTask does it and calls back into this
        // activity.
        if (isComplianceInspectionRequired(dropHookInfo.isHook()))
        {
            new InspectTrailerTask(this, dropHookInfo).execute();
        }
        else
        {
            new EquipmentDropHookTask(this, dropHookInfo).execute();
        }
    }

    /**
     * True only when the compliance module is enabled by route rules, is installed on the device,
     * and the rule for this direction asks for a DVIR. For example, a hook with pre-trip DVIR
     * required gives true, while a drop with post-trip DVIR not required gives false.
     */
    private boolean isComplianceInspectionRequired(boolean isHook)
    {
        boolean isRequired = false;

        // check if the compliance module is enabled
        if (RouteRules.isComplianceModuleEnabled())
        {
            // check if the compliance module is installed
            boolean hosModuleInstalled =
                    ModuleProvider.getComplianceModuleProvider().isModuleInstalled(this);

            if(hosModuleInstalled)
            {
                // hooking requires a pre-trip DVIR, dropping a post-trip DVIR
                isRequired = isHook ?
                        RouteRules.isComplianceModulePreTripDVIRRequiredForTrailers() :
                        RouteRules.isComplianceModulePostTripDVIRRequiredForTrailers();
            }
        }
        return isRequired;
    }

    private void showHookOptions()
    {
        Dialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.hook_trailer))
                .setItems(new String[]{
                        getString(R.string.lookup_trailer_by_name),
                        getString(R.string.hook_unlisted_trailer)
                }, (dialog1, item) ->
                {
                    // The item indexes follow the order of the string array above: 0 is lookup by
                    // name and 1 is unlisted.
                    switch (item)
                    {
                        case 0:
                            showAddListedEquipmentDialog();
                            break;
                        case 1:
                            showAddUnlistedEquipmentDialog();
                            break;
                        default:
                            break;
                    }
                }).create();
        dialog.show();
    }

    private void showAddListedEquipmentDialog()
    {
        hidePictureScanner();

        View dialogView = LayoutInflater.from(this).inflate(R.layout.view_hook_equipment, null);

        TextView idLabel = dialogView.findViewById(R.id.equipment_id_label);
        final CheckBox isEmptyCheckBox = dialogView.findViewById(R.id.trailer_is_empty_checkbox);
        _equipmentSelectionLayout = dialogView.findViewById(R.id.equipment_selection_layout);
        _equipmentPicker = dialogView.findViewById(R.id.equipment_picker);
        _equipmentIdInput = dialogView.findViewById(R.id.equipment_id_input);

        // A pending scan prefills the ID field and is cleared, so it is used by only one dialog.
        if (_scanResult != null)
        {
            _equipmentIdInput.setText(_scanResult);
            _scanResult = null;
        }

        Button retrieveEquipmentButton = dialogView.findViewById(R.id.search_equipment_button);
        retrieveEquipmentButton.setVisibility(View.VISIBLE);
        retrieveEquipmentButton.setOnClickListener(v -> {
            // OK is disabled on every search so a stale spinner choice can't be confirmed;
            // onRetrieveMatchingEquipmentComplete enables it again only when matches remain.
            _addListedEquipmentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            String idSubString = _equipmentIdInput.getText().toString();
            // For example, "AB" gives the too-short message and hides the spinner, while "ABC"
            // starts the search task.
            if (idSubString.length() < MIN_EQUIPMENT_ID_LENGTH)
            {
                Toast toast = Toast.makeText(this, R.string.equipment_id_too_short, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                _equipmentSelectionLayout.setVisibility(View.GONE);
            }
            else
            {
                new RetrieveMatchingEquipmentTask(EquipmentDropHookActivity.this, idSubString).execute();
            }
        });

        retrieveEquipmentButton.setVisibility(View.VISIBLE);
        idLabel.setText(R.string.equipment_search_input_caption);

        _addListedEquipmentDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.hook_trailer)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                {
                    // Null when the spinner has no adapter or no items; the dialog still closes
                    // after the message.
                    EquipmentIdentity equipment = (EquipmentIdentity) _equipmentPicker.getSelectedItem();
                    if (equipment == null)
                    {
                        Toast toast = Toast.makeText(EquipmentDropHookActivity.this, R.string.trailer_id_blank, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        return;
                    }

                    Equipment updatedEquipment = new Equipment(equipment, true);
                    // hookTrailer marks the new object as assigned and sends it to the task;
                    // onEquipmentDropHookComplete later merges it into the list.
                    hookTrailer(updatedEquipment, isEmptyCheckBox.isChecked());

                })
                .show();

        // AlertDialog creates its buttons only during show(), so OK can be disabled only after the
        // dialog is shown. It stays disabled until a search returns matches.
        _addListedEquipmentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    private void showAddUnlistedEquipmentDialog()
    {
        // Both the autocomplete suggestions and the duplicate check below need the loaded list, so
        // the dialog isn't offered without it.
        if (_allEquipment == null)
        {
            return;
        }

        hidePictureScanner();

        View dialogView = LayoutInflater.from(this).inflate(R.layout.view_hook_equipment, null);

        TextView idLabel = dialogView.findViewById(R.id.equipment_id_label);
        final CheckBox isEmptyCheckBox = dialogView.findViewById(R.id.trailer_is_empty_checkbox);
        _equipmentIdInput = dialogView.findViewById(R.id.equipment_id_input);

        if (_scanResult != null)
        {
            _equipmentIdInput.setText(_scanResult);
            _scanResult = null;
        }
        idLabel.setText(R.string.trailer_identifier);

        // Builds distinct IDs for the autocomplete list; two entries with ID "T100" give a single
        // suggestion.
        List<Equipment> existingTrailers = new ArrayList<>(_allEquipment);
        List<String> existingTrailerNames = new ArrayList<>();
        for (Equipment trailer : existingTrailers)
        {
            if (!existingTrailerNames.contains(trailer.getId()))
            {
                existingTrailerNames.add(trailer.getId());
            }
        }
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, existingTrailerNames);
        _equipmentIdInput.setAdapter(adapter);

        _addUnlistedEquipmentDialog =
                new AlertDialog.Builder(this)
                        .setTitle(R.string.hook_trailer)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // The ID is uppercased in the default locale, so "t100" becomes "T100"
                            // before the checks and the equals lookup in _allEquipment.
                            String newId = _equipmentIdInput.getText().toString().toUpperCase(Locale.getDefault());
                            Equipment newEquipment = new Equipment(newId, null, true);

                            // Returning from the button listener still lets AlertDialog dismiss
                            // itself, so the user must reopen the dialog to retry.
                            if (newId.isEmpty())
                            {
                                Toast toast = Toast.makeText(EquipmentDropHookActivity.this, R.string.equipment_id_blank, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();

                                return;
                            }
                            else if (newId.length() < MIN_EQUIPMENT_ID_LENGTH)
                            {
                                Toast toast = Toast.makeText(EquipmentDropHookActivity.this, R.string.equipment_id_too_short, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();

                                return;
                            }

                            // An equal entry that is still assigned is already hooked and is
                            // refused. An unassigned one is hooked as the existing object, so the
                            // completion callback finds it through indexOf instead of adding a
                            // duplicate.
                            if (_allEquipment.contains(newEquipment))
                            {
                                int index = _allEquipment.indexOf(newEquipment);
                                boolean alreadyAssigned = _allEquipment.get(index).isAssigned();

                                if (alreadyAssigned)
                                {
                                    Toast toast = Toast.makeText(EquipmentDropHookActivity.this, R.string.trailer_exists_message, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                    return;
                                }

                                hookTrailer(_allEquipment.get(index), isEmptyCheckBox.isChecked());
                            }
                            else
                            {
                                hookTrailer(newEquipment, isEmptyCheckBox.isChecked());
                            }
                        }).show();
    }

    private void refreshEquipmentList()
    {
        ListFragment fragment = getListFragment();
        // The adapter is created only once over _allEquipment; later changes reach it through
        // notifyDataSetChanged rather than a new adapter.
        if (fragment.getListAdapter() == null)
        {
            fragment.setListAdapter(new EquipmentListAdapter(_allEquipment));
            fragment.setEmptyText(getStringAlias(R.string.no_trailers_assigned));
        }
    }

    /**
     * Runs the server lookup for equipment IDs matching a substring behind a progress dialog, and
     * hands the result to the activity's complete or failure handler.
     */
    public static class RetrieveMatchingEquipmentTask extends ProgressDialogFragment.ProgressTask<Void, Void, List<EquipmentIdentity>>
    {
        private String _substring;
        private Exception _error;

        RetrieveMatchingEquipmentTask(EquipmentDropHookActivity activity, String subString)
        {
            super(activity, activity.getString(R.string.looking_up_matching_equipment));
            _substring = subString;
        }

        @Override
        protected List<EquipmentIdentity> doInBackground(Void... params)
        {
            try
            {
                // The call runs on a background thread; the substring is passed as the user typed
                // it.
                return new ManifestManipulator().requestMatchingEquipment(_substring, false);
            }
            catch (ManifestRequestException e)
            {
                // Both request and messaging failures are stored and the task returns null, so
                // onPostExecute chooses the failure path by checking _error.
                _error = e;
            }
            catch (MessagingClientException e)
            {
                _error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<EquipmentIdentity> equipment)
        {
            super.onPostExecute(equipment);
            if (_error != null)
            {
                ((EquipmentDropHookActivity) getActivity()).onRetrieveMatchingEquipmentFailure(_error);
            }
            else
            {
                ((EquipmentDropHookActivity) getActivity()).onRetrieveMatchingEquipmentComplete(equipment);
            }
        }
    }

    @Override
    public void onSuccessfulScan(String uri)
    {
        // The scanned value is held until the user picks listed or unlisted from the options
        // dialog, whose input then shows it.
        getSoundManager().playScanBeep();
        _scanResult = uri;
        showHookOptions();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Dialogs still showing are cancelled so their windows don't outlive the activity.
        if (_addUnlistedEquipmentDialog != null && _addUnlistedEquipmentDialog.isShowing())
        {
            _addUnlistedEquipmentDialog.cancel();
            _addUnlistedEquipmentDialog = null;
        }

        if (_addListedEquipmentDialog != null && _addListedEquipmentDialog.isShowing())
        {
            _addListedEquipmentDialog.cancel();
            _addListedEquipmentDialog = null;
        }
    }

    @Override
    public boolean isScanningEnabled()
    {
        // Scanning is always on for this screen.
        return true;
    }

    /**
     * Runs the compliance DVIR for the trailer and then the drop or hook itself on a background
     * thread. Afterwards it restarts the activity so the list is reloaded.
     */
    private static class InspectTrailerTask extends ProgressDialogFragment.ProgressTask<Void, Void, Void>
    {
        private EquipmentDropHookInfo _dropHookInfo;
        private Throwable _error;

        InspectTrailerTask(FragmentActivity activity, EquipmentDropHookInfo dropHookInfo)
        {
            super(activity, activity.getString(R.string.performing_trailer_inspection));
            _dropHookInfo = dropHookInfo;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The module is released in the finally block below, even when an inspection or the
            // drop/hook throws. If obtainModule fails, the variable is still null when it is
            // released.
            IModuleProvider<IComplianceModule> moduleProvider = ModuleProvider.getComplianceModuleProvider();
            IComplianceModule module = null;
            try
            {
                // get instance of complianceModule
                module = moduleProvider.obtainModule(getActivity());

                // if hook we are going to be doing a pre-trip
                if (_dropHookInfo.isHook())
                {
                    // have the callback subscription service ignore this trailer
                    XRSCallbackSubscriptionService.setIgnoreTrailerId(_dropHookInfo.getEquipmentIdentity().getId());
                    // perform pre-trip dvir
                    module.startPreTripTrailerDVIR(_dropHookInfo.getEquipmentIdentity().getId());
                }
                else
                {
                    // perform post-trip dvir
                    module.startPostTripTrailerDVIR(_dropHookInfo.getEquipmentIdentity().getId());
                }

                // perform the drop/hook
                ManifestManipulator manifestManipulator = new ManifestManipulator();
                // The drop/hook request is sent only after the DVIR call returns; an exception
                // from either skips the rest and is kept in _error.
                manifestManipulator.performEquipmentDropHook(_dropHookInfo);
                // clear the ignored trailer id
                if (_dropHookInfo.isHook())
                {
                    // The ignored trailer ID set before the pre-trip DVIR is cleared only after a
                    // hook that succeeds.
                    XRSCallbackSubscriptionService.setIgnoreTrailerId(null);
                }
            }
            catch (Exception ex)
            {
                _error = ex;
            }
            finally
            {
                moduleProvider.releaseModule(module);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            if (_error != null)
            {
                // The error text falls back in order: the localized message, then the plain
                // message, then the generic client error string.
                String errorText = !TextUtils.isEmpty(_error.getLocalizedMessage()) ? _error.getLocalizedMessage() : !TextUtils.isEmpty(_error.getMessage()) ? _error.getMessage() : ZenverixApplication.getInstance().getString(R.string.error_client_exception);
                // The application context is used so the toast doesn't depend on the activity that
                // is about to finish.
                Toast toast = Toast.makeText(ZenverixApplication.getInstance().getApplicationContext(), errorText, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            // restart the activity
            Intent trailerDropIntent = new Intent(getActivity(), EquipmentDropHookActivity.class);
            // The activity is restarted in both cases. The new instance has no saved state, so its
            // loader fetches the trailer list again and replaces the flag changed earlier.
            getActivity().finish();
            getActivity().startActivity(trailerDropIntent);
        }
    }

    /**
     * Shows each matching identity as the formatted ID plus equipment type ID, both in the
     * spinner's closed view and in its drop-down.
     */
    private class EquipmentAdapter extends ArrayAdapter<EquipmentIdentity>
    {
        EquipmentAdapter(Context context, EquipmentIdentity[] equipment)
        {
            super(context, R.layout.popup_spinner_list_item, equipment);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // The drop-down reuses the view from getView, so both show the same layout and text.
            TextView label = (TextView) super.getView(position, convertView, parent);
            EquipmentIdentity equipment = getItem(position);
            label.setText(getString(R.string.equipment_display, equipment.getId(), equipment.getEquipmentTypeId()));

            return label;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView label = (TextView) super.getView(position, convertView, parent);
            EquipmentIdentity equipment = getItem(position);
            label.setText(getString(R.string.equipment_display, equipment.getId(), equipment.getEquipmentTypeId()));

            return label;
        }
    }

    private class EquipmentListAdapter extends ArrayAdapter<Equipment>
    {
        /**
         * No layout resource is given, because getView builds EquipmentListItemView rows itself.
         */
        EquipmentListAdapter(List<Equipment> equipment)
        {
            super(EquipmentDropHookActivity.this, 0, equipment);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows are reused; a new EquipmentListItemView is made only when none is
            // offered.
            EquipmentListItemView itemView = (EquipmentListItemView) convertView;
            if (itemView == null)
            {
                itemView = new EquipmentListItemView(EquipmentDropHookActivity.this);
            }

            // The entry is read straight from _allEquipment, the same list the adapter was built
            // on.
            Equipment equipment = _allEquipment.get(position);
            itemView.setDataEntity(equipment);
            // Unassigned entries are hidden rather than removed. A trailer being dropped therefore
            // disappears at once, while onEquipmentDropHookComplete removes it from the list
            // later, or onEquipmentDropHookError shows it again.
            itemView.setVisibility(equipment.isAssigned() ? View.VISIBLE : View.GONE);

            return itemView;
        }
    }
}
