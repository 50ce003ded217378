/*
 * Shows a dialog for adding one equipment entry, keeping its in-progress id and type in the
 * activity-scoped UpdateEquipmentViewModel so the form can be refilled when the dialog is rebuilt.
 * onCreateDialog fills an id autocomplete from the known equipment and a type spinner from the
 * view model. It then restores any stored form values and writes every edit back to the view
 * model. The OK button validates the input, either marks a matching unassigned entry as assigned
 * or appends a new one, and passes the whole list to the host activity through
 * AddEquipmentDialogListener. Both a successful OK and any dismissal clear the stored form values.
 */
package com.zenverix.mobile.amx;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.Equipment;
import com.zenverix.mobile.base.entities.EquipmentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddEquipmentDialogFragment extends DialogFragment
{
    /**
     * Callback the host activity must implement; it receives the full equipment list after an add,
     * and this dialog's only call passes showStatsScreen as true.
     */
    public interface AddEquipmentDialogListener
    {
        void onFinishAddEquipment(List<Equipment> equipment, boolean showStatsScreen);
    }

    private static final String ARG_EQUIPMENT_ID = "ARGEQUIPMENTID";

    /**
     * The id argument may be null; a non-null id seeds the form's id field when the dialog is
     * created, replacing any stored temporary id.
     */
    public static AddEquipmentDialogFragment newInstance(String equipmentId)
    {
        AddEquipmentDialogFragment fragment = new AddEquipmentDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EQUIPMENT_ID, equipmentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // Clear out the temporary add equipment form values when this dialog is dismissed.
        ViewModelProvider provider = new ViewModelProvider(requireActivity());
        UpdateEquipmentViewModel updateEquipmentViewModel = provider.get(UpdateEquipmentViewModel.class);
        // Because this runs on every dismissal, a canceled dialog also loses its typed values,
        // while the OK path clears them once itself and again here when it dismisses.
        updateEquipmentViewModel.clearTempAddEquipmentForm();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        ViewModelProvider provider = new ViewModelProvider(requireActivity());
        // Get the view model shared at the activity scope
        UpdateEquipmentViewModel updateEquipmentViewModel = provider.get(UpdateEquipmentViewModel.class);
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflated without a parent because AlertDialog.setView attaches it to the dialog later.
        View currentView = inflater.inflate(R.layout.view_add_new_equipment, null);

        String equipmentId = getArguments().getString(ARG_EQUIPMENT_ID);

        // Setting the argument id before the stored id is read back below makes it win over a
        // previously typed value; for example, argument 'X1' with stored 'AB' shows 'X1'.
        if (equipmentId != null)
        {
            updateEquipmentViewModel.setAddEquipmentFormId(equipmentId);
        }

        List<Equipment> equipments = updateEquipmentViewModel.getAllEquipment();

        // Ids are gathered from a copy of the list, keeping only the first occurrence of each, so
        // ids A, B, A become the suggestions A, B in that order.
        List<Equipment> safeEquipmentCopy = new ArrayList<>(equipments);
        List<String> equipmentIds = new ArrayList<>();

        for (Equipment equipment : safeEquipmentCopy)
        {
            if (!equipmentIds.contains(equipment.getId()))
            {
                equipmentIds.add(equipment.getId());
            }
        }

        ArrayAdapter<String> equipmentIdsAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, equipmentIds);

        AutoCompleteTextView equipmentIdInput = currentView.findViewById(R.id.equipment_id_input);
        equipmentIdInput.setAdapter(equipmentIdsAdapter);

        List<EquipmentType> equipmentTypes = updateEquipmentViewModel.getEquipmentTypes();
        AppCompatSpinner spinner = currentView.findViewById(R.id.equipment_type_picker);
        ArrayAdapter<EquipmentType> equipmentTypeArrayAdapter;

        // With a null type list the spinner gets no adapter, so no type can be selected and the OK
        // button does nothing.
        if (equipmentTypes != null)
        {
            equipmentTypeArrayAdapter = new ArrayAdapter<>(requireContext(), R.layout.view_spinner_light_item, equipmentTypes);
            spinner.setAdapter(equipmentTypeArrayAdapter);
        }

        // Get the temporary add form equipment id
        String tempAddEquipmentFormId = updateEquipmentViewModel.getAddEquipmentFormId();

        if (tempAddEquipmentFormId != null)
        {
            equipmentIdInput.setText(tempAddEquipmentFormId);
            // Places the cursor after the restored text so typing continues at its end.
            equipmentIdInput.setSelection(tempAddEquipmentFormId.length());
        }

        EquipmentType equipmentType = updateEquipmentViewModel.getAddEquipmentFormType();

        if (equipmentType != null && equipmentTypes != null)
        {
            // indexOf matches by EquipmentType equality; a stored type not in the list gives -1
            // and leaves the spinner on its default position.
            int equipmentTypeIndex = equipmentTypes.indexOf(equipmentType);
            if (equipmentTypeIndex >= 0)
            {
                spinner.setSelection(equipmentTypeIndex);
            }
        }

        equipmentIdInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // Every edit is copied to the view model, so the typed id outlives this dialog
                // instance until the form is cleared.
                updateEquipmentViewModel.setAddEquipmentFormId(s.toString());
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                EquipmentType equipmentType = (EquipmentType) parent.getItemAtPosition(position);
                // The chosen type is stored the same way, so it can be restored on the next
                // creation.
                updateEquipmentViewModel.setAddEquipmentFormType(equipmentType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {}
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        builder
                .setTitle(R.string.add_equipment)
                .setView(currentView)
                .setPositiveButton(android.R.string.ok, null);

        AlertDialog alertDialog = builder.create();
        // getButton only returns the button once the dialog is shown, so the handler is set in the
        // show listener; a handler set directly on the button does not dismiss the dialog by
        // itself, which is why it calls dismiss at the end.
        alertDialog.setOnShowListener(dialog -> alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    // With no equipment types no adapter is set and there is no selection, so the
                    // dialog stays open.
                    EquipmentType selectedType = (EquipmentType) spinner.getSelectedItem();
                    if (selectedType == null)
                    {
                        return;
                    }
                    String equipmentTypeId = selectedType.getId();
                    // The id is upper-cased in the default locale, so 'ab12' is stored as 'AB12'.
                    String newEquipmentId = equipmentIdInput.getText().toString().toUpperCase(Locale.getDefault());
                    // Created as assigned; when it equals an existing entry, only that entry's
                    // flag is updated below and this object is not added.
                    Equipment newEquipment = new Equipment(newEquipmentId, equipmentTypeId, true);

                    List<Equipment> newEquipments = updateEquipmentViewModel.getAllEquipment();

                    // The return leaves this handler after the toast and keeps the dialog open.
                    if (newEquipmentId.isEmpty())
                    {
                        Toast toast = Toast.makeText(requireActivity(), R.string.equipment_id_blank, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        // Do not dismiss now
                        return;
                    }
                    else if (newEquipments.contains(newEquipment))
                    {
                        // A match is found through Equipment's equals; an entry already assigned
                        // is rejected with a toast, otherwise the existing entry is reused and
                        // flagged as assigned.
                        int index = newEquipments.indexOf(newEquipment);
                        Equipment newEquipmentRef = newEquipments.get(index);
                        if (newEquipmentRef.isAssigned())
                        {
                            Toast toast = Toast.makeText(requireActivity(), R.string.equipment_exists_message, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            // Do not dismiss now
                            return;
                        }

                        newEquipments.get(index).setIsAssigned(true);
                    }
                    else
                    {
                        // A new entry is appended to the list returned by getAllEquipment, and
                        // that same list is passed to the listener.
                        newEquipments.add(newEquipment);
                    }

                    // The cast requires the host activity to implement AddEquipmentDialogListener;
                    // with no activity the callback is skipped, but the form is still cleared and
                    // the dialog dismissed.
                    AddEquipmentDialogListener listener = (AddEquipmentDialogListener) getActivity();
                    if (listener != null)
                    {
                        listener.onFinishAddEquipment(newEquipments, true);
                    }

                    updateEquipmentViewModel.clearTempAddEquipmentForm();
                    dialog.dismiss();
                }));

       return alertDialog;
    }
}
