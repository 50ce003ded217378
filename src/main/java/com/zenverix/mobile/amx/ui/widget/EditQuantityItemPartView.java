/*
 * A compound view that edits one component part of a Quantity, such as actual, over, short or
 * damaged. It shows three size fields, a reason-code spinner and a remove button. The constructor
 * inflates the layout and sets up each size field from RouteRules. setQuantityPart stores the
 * quantity and part that setReasonCodes later reads, so it has to be called first. Callers read
 * values back through getSizeValue and getReasonCode, and the remove button reports the part to a
 * delegate. Field texts and the spinner position are carried across state restores by SavedState.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenverix.mobile.amx.businesslogic.ReasonCodeHelper;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.adapter.ReasonCodeAdapter;
import com.zenverix.mobile.amx.ui.presenters.QuantityPresenter;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityReasonCode;
import com.zenverix.mobile.base.entities.QuantityType;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class EditQuantityItemPartView extends LinearLayout {

    /**
     * Maps sizes One, Two and Three to their EditText; Count has no field here, which is why every
     * loop over sizes skips it.
     */
    private final Hashtable<QuantityPart.Size, EditText> _inputFields = new Hashtable<>();
    private final ImageButton _removeButton;
    private final TextView _partLabel;
    private final Spinner _reasonCode;
    /**
     * Set by setQuantityPart; the remove button passes it to the delegate, so before that call the
     * delegate receives null.
     */
    private Quantity.ComponentPart _quantityPartType;
    private IEditQuantityItemPartViewRemoveDelegate _delegate;
    private QuantityPresenter _presenter;
    private Quantity _originalQuantity;

    public EditQuantityItemPartView(final Context context) {
        this(context, null);
    }

    public EditQuantityItemPartView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_edit_quantity_item_part, this);

        _inputFields.put(QuantityPart.Size.One, (EditText) findViewById(R.id.size_1));
        _inputFields.put(QuantityPart.Size.Two, (EditText) findViewById(R.id.size_2));
        _inputFields.put(QuantityPart.Size.Three, (EditText) findViewById(R.id.size_3));

        final View sizeInput = findViewById(R.id.size_input);

        // The rules are read once at construction; later rule changes do not reconfigure existing
        // fields.
        final boolean isRatioModeEnabled = RouteRules.isRatioModeEnabled();
        final QuantityPart.Size unitOfService = RouteRules.getUnitOfService();

        for (final QuantityPart.Size size : QuantityPart.Size.values()) {
            if (size == QuantityPart.Size.Count) {
                continue;
            }

            int visibility = View.GONE;
            if (RouteRules.showSize(size)) {
                visibility = View.VISIBLE;
            }

            // In ratio mode only the unit-of-service field is editable, e.g. with unit Two, fields
            // One and Three are disabled and unfocusable but stay visible if showSize allows;
            // outside ratio mode every field is enabled.
            final boolean isSizeEnabled = !isRatioModeEnabled || unitOfService == size;

            final EditText inputField = _inputFields.get(size);
            inputField.setFilters(QuantityPresenter.createInputFilters());
            inputField.setKeyListener(QuantityPresenter.createKeyListener());
            inputField.setEnabled(isSizeEnabled);
            inputField.setFocusable(isSizeEnabled);
            inputField.setVisibility(visibility);
            inputField.addTextChangedListener(new QuantityTextWatcher(QuantityPresenter.getSizePrecision(size), false));
        }

        // Hides the whole size container, whatever the per-field visibility set above.
        if (RouteRules.hideAllSizes()) {
            sizeInput.setVisibility(View.GONE);
        }

        _reasonCode = (Spinner) findViewById(R.id.reason_code);
        _partLabel = (TextView) findViewById(R.id.part_label);

        _removeButton = (ImageButton) findViewById(R.id.remove_part);
        _removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (_delegate != null) {
                    _delegate.onRemovePartView(_quantityPartType);
                }
            }
        });
    }

    public void setRemovalDelegate(final IEditQuantityItemPartViewRemoveDelegate delegate) {
        _delegate = delegate;
    }

    /**
     * Builds a new presenter for the quantity and, in ratio mode, attaches an
     * EditQuantityTextChanged watcher to the unit-of-service field that targets the other sizes.
     * It then sets the label and remove-button visibility for the part and fills each field with
     * the presenter's formatted value.
     */
    public void setQuantityPart(final Quantity quantity, final Quantity.ComponentPart part, final boolean hideReasonCode) {
        _originalQuantity = quantity;
        _presenter = new QuantityPresenter(_originalQuantity);

        final boolean isRatioModeEnabled = RouteRules.isRatioModeEnabled();
        final QuantityPart.Size unitOfService = RouteRules.getUnitOfService();
        // Copies the key set so removing the unit of service leaves the map intact; e.g. with unit
        // Two, fields becomes {One, Three}.
        final HashSet<QuantityPart.Size> fields = new HashSet<>(_inputFields.keySet());
        fields.remove(unitOfService);
        // The ratio watcher is attached only when the reason code is shown and sizes are not all
        // hidden.
        if(isRatioModeEnabled && !hideReasonCode && !RouteRules.hideAllSizes()) {
            _inputFields.get(unitOfService).addTextChangedListener(new EditQuantityTextChanged(_inputFields, _originalQuantity, fields, part));
        }

        if(hideReasonCode) {
            _reasonCode.setVisibility(View.INVISIBLE);
        }

        _quantityPartType = part;
        // Actual, UnloadedForDelivery and Loaded cannot be removed, so their button is made
        // INVISIBLE, which keeps its layout space; other parts keep the button, and unlisted parts
        // keep the layout's label.
        switch (_quantityPartType) {
            case Actual:
                _removeButton.setVisibility(View.INVISIBLE);
                _partLabel.setText(R.string.actual_quantity_label);
                break;
            case Over:
                _partLabel.setText(R.string.over_quantity_label);
                break;
            case Short:
                _partLabel.setText(R.string.short_quantity_label);
                break;
            case Damaged:
                _partLabel.setText(R.string.damaged_quantity_label);
                break;
            case UnloadedForDelivery:
                _removeButton.setVisibility(View.INVISIBLE);
                _partLabel.setText(R.string.unloaded_for_delivery_quantity_label);
                break;
            case Loaded:
                _removeButton.setVisibility(View.INVISIBLE);
                _partLabel.setText(R.string.loaded_quantity_label);
                break;
            default:
                break;
        }

        // Runs after the watcher above is attached, so setText on the unit-of-service field also
        // reaches it.
        for (final QuantityPart.Size size : QuantityPart.Size.values()) {
            if (size == QuantityPart.Size.Count) {
                continue;
            }

            final EditText input = _inputFields.get(size);
            input.setText(_presenter.formatSizeValue(part, size));
        }
    }

    public void setReasonCodes(final List<QuantityReasonCode> allReasonCodes) {
        // An empty list still proceeds when freeform codes are allowed, because the spinner can
        // then offer the add-freeform entry.
        if (allReasonCodes == null || (!RouteRules.areFreeformReasonCodesAllowed() && allReasonCodes.size() == 0)) {
            _reasonCode.setVisibility(View.INVISIBLE);
            return;
        }

        // The base filter comes from the quantity type: Delivery by default, Pickup for pickups,
        // both for Both. Over, Short and Damaged parts then replace it with their own single type.
        EnumSet<QuantityReasonCode.CodeType> codeType = EnumSet.of(QuantityReasonCode.CodeType.Delivery);
        if(_originalQuantity.getType() == QuantityType.Pickup) {
            codeType = EnumSet.of(QuantityReasonCode.CodeType.Pickup);
        } else if(QuantityType.Both == _originalQuantity.getType()) {
            codeType = EnumSet.of(QuantityReasonCode.CodeType.Pickup, QuantityReasonCode.CodeType.Delivery);
        }

        switch (_quantityPartType) {
            case Over:
                codeType = EnumSet.of(QuantityReasonCode.CodeType.Over);
                break;

            case Short:
                codeType = EnumSet.of(QuantityReasonCode.CodeType.Short);
                break;
            case Damaged:
                codeType = EnumSet.of(QuantityReasonCode.CodeType.Damaged);
                break;
            case Actual:
            default:
                break;
        }

        // May be null when the part has no reason code yet; getPosition then finds nothing and
        // selection falls back to 0.
        final QuantityReasonCode selectedCode = _originalQuantity.get(_quantityPartType).getReasonCode();

        final List<QuantityReasonCode> filterReasonCodes = new ArrayList<>();
        // Position 0 is always this placeholder entry with the default alias.
        final QuantityReasonCode freeformDefaultReasonCode = new QuantityReasonCode(null, getResources().getString(R.string.default_reason_code_alias), null, null);
        filterReasonCodes.add(freeformDefaultReasonCode);
        filterReasonCodes.addAll(ReasonCodeHelper.filterReasonCodesByType(allReasonCodes, codeType));

        // Appends the stored freeform code after the filtered ones so a previously entered value
        // can be shown as selected.
        if (selectedCode != null && selectedCode.getIsFreeform()) {
            filterReasonCodes.add(selectedCode);
        }
        // The add-freeform entry is appended last; onItemSelected and the insert below both rely
        // on it being the final position.
        if (RouteRules.areFreeformReasonCodesAllowed()) {
            final QuantityReasonCode freeformReasonCode = new QuantityReasonCode(null, getResources().getString(R.string.add_freeform_reason_code_label), null, null);
            filterReasonCodes.add(freeformReasonCode);
        }
        // More than one entry means something beyond the placeholder; e.g. an empty list with
        // freeform allowed gives placeholder plus add entry, size 2, so the spinner is shown.
        if (filterReasonCodes.size() > 1) {
            final ReasonCodeAdapter adapter = new ReasonCodeAdapter(getContext(), filterReasonCodes);
            _reasonCode.setAdapter(adapter);

            // -1 means the selected code is not in the list, so the placeholder is chosen instead.
            int pos = adapter.getPosition(selectedCode);
            if (pos < 0) {
                pos = 0;
            }
            _reasonCode.setSelection(pos);
            _reasonCode.setVisibility(View.VISIBLE);
            _reasonCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // Choosing the last entry when freeform is allowed opens a dialog asking for a
                    // description.
                    if (RouteRules.areFreeformReasonCodesAllowed() && position == filterReasonCodes.size() - 1) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setCancelable(false);
                        final EditText input = new EditText(getContext());
                        input.setHint(R.string.freeform_reason_code_prompt);
                        // Caps the typed description at 255 characters.
                        input.setFilters(new InputFilter[]{
                                new InputFilter.LengthFilter(255)
                        });
                        builder.setView(input);
                        // The dialog is not cancelable and has only this button, so it closes only
                        // through OK.
                        builder.setNeutralButton(android.R.string.ok, (dialog, which) -> {
                            final String description = input.getText().toString();
                            if (!TextUtils.isEmpty(description)) {
                                final QuantityReasonCode freeformReasonCode = new QuantityReasonCode(null,
                                        getResources().getString(R.string.freeform_reason_code_label), description, null, true);
                                // Removes at most one existing freeform code, keeping a single
                                // user-entered code in the list. The break stops iteration right
                                // after the removal, which would otherwise throw
                                // ConcurrentModificationException.
                                for (final QuantityReasonCode code_loop : filterReasonCodes) {
                                    if (code_loop.getIsFreeform()) {
                                        filterReasonCodes.remove(code_loop);
                                        break;
                                    }
                                }
                                // Inserts before the add entry so that entry stays last, then
                                // selects the new code. E.g. [placeholder, A, add] becomes
                                // [placeholder, A, new, add] with selection 2.
                                filterReasonCodes.add(filterReasonCodes.size() - 1, freeformReasonCode);
                                adapter.notifyDataSetChanged();
                                _reasonCode.refreshDrawableState();
                                _reasonCode.setSelection(filterReasonCodes.size() - 2);
                            } else if (((QuantityReasonCode) _reasonCode.getSelectedItem()).getDescription() == null) {
                                _reasonCode.setSelection(0);
                            }
                        });
                        builder.create().show();
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                }
            });
            // Clears focus from a focused child, such as a size field, when the spinner is
            // touched; returning false lets the spinner still handle the touch.
            _reasonCode.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    if (getFocusedChild() != null) {
                        getFocusedChild().clearFocus();
                    }
                    return false;
                }
            });
        } else {
            // Only the placeholder would be listed, so the spinner is hidden.
            _reasonCode.setVisibility(View.INVISIBLE);
        }
    }

    public EditText getSize(final QuantityPart.Size size) {
        return _inputFields.get(size);
    }

    /**
     * Parses the field text through the presenter for the given size; invalid text surfaces as the
     * ParseException.
     */
    public double getSizeValue(final QuantityPart.Size size) throws ParseException {
        return QuantityPresenter.valueOf(_inputFields.get(size).getText().toString(), size);
    }

    public QuantityReasonCode getReasonCode() {
        // May return the placeholder entry, or null while no adapter is set.
        return (QuantityReasonCode) _reasonCode.getSelectedItem();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        // Only the texts and the spinner index are saved, not the reason-code list, so on restore
        // the index is applied to whatever adapter is set then.
        final SavedState ss = new SavedState(superState);
        ss.size1 = _inputFields.get(QuantityPart.Size.One).getText().toString();
        ss.size2 = _inputFields.get(QuantityPart.Size.Two).getText().toString();
        ss.size3 = _inputFields.get(QuantityPart.Size.Three).getText().toString();
        ss.reasonCodeIndex = _reasonCode.getSelectedItemPosition();

        return ss;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // The cast expects the state produced by onSaveInstanceState above.
        final SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        // Setting text here fires the fields' text watchers, including the ratio watcher.
        _inputFields.get(QuantityPart.Size.One).setText(ss.size1);
        _inputFields.get(QuantityPart.Size.Two).setText(ss.size2);
        _inputFields.get(QuantityPart.Size.Three).setText(ss.size3);
        _reasonCode.setSelection(ss.reasonCodeIndex);
    }

    /**
     * Parcelable holder for the field texts and spinner index; the constructor must read fields in
     * the same order writeToParcel writes them.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
        String size1;
        String size2;
        String size3;
        int reasonCodeIndex;

        public SavedState(final Parcel source) {
            super(source);

            size1 = source.readString();
            size2 = source.readString();
            size3 = source.readString();
            reasonCodeIndex = source.readInt();
        }

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);

            out.writeString(size1);
            out.writeString(size2);
            out.writeString(size3);
            out.writeInt(reasonCodeIndex);
        }
    }

    /**
     * Callback through which the remove button reports which part should be removed.
     */
    public interface IEditQuantityItemPartViewRemoveDelegate {
        void onRemovePartView(Quantity.ComponentPart part);
    }
}
