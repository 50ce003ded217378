/*
 * Rescales the ratio sizes of one component part while the user types its unit-of-service value.
 * Each change divides the typed number by the planned unit-of-service quantity, applies that ratio
 * to the planned value of every size in _ratioSizes on a copy of the quantity, and writes the
 * formatted results into the matching edit texts.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.ui.presenters.QuantityPresenter;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityPart;

import java.util.HashSet;
import java.util.Hashtable;

public class EditQuantityTextChanged implements TextWatcher {

    private Hashtable<QuantityPart.Size, EditText> _hashtable;
    private Quantity _originalQuantity;
    private HashSet<QuantityPart.Size> _ratioSizes;
    private Quantity.ComponentPart _changedPart;

    private final QuantityPart.Size _unitOfService;

    /**
     * Keeps references to the caller's table, quantity and size set. The unit of service is read
     * from RouteRules once, here.
     */
    public EditQuantityTextChanged(Hashtable<QuantityPart.Size, EditText> hashtable, Quantity quantity, HashSet<QuantityPart.Size> ratioSizes, Quantity.ComponentPart changedPart)
    {
        _hashtable = hashtable;
        _originalQuantity = quantity;
        _ratioSizes = ratioSizes;
        _changedPart = changedPart;

        _unitOfService = RouteRules.getUnitOfService();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try
        {
            // Only parts in the actual or pre-delivery set are rescaled; for any other part,
            // typing changes nothing.
            if(Quantity.ComponentPart.getActualSet().contains(_changedPart) || Quantity.ComponentPart.getPreDeliverySet().contains(_changedPart))
            {
                // Empty text counts as 0. Text that doesn't parse throws NumberFormatException,
                // which the empty catch swallows, leaving the other fields as they were.
                double unitOfServiceQuantity = TextUtils.isEmpty(s) ? 0 : Double.valueOf(s.toString());
                double plannedUnitOfServiceQuantity = _originalQuantity.get(Quantity.ComponentPart.Planned).get(_unitOfService);
                // A planned value of zero gives ratio 1, so sizes copy their planned values. For
                // example, planned 4 and typed 6 give ratio 1.5, and a planned size of 10 becomes
                // 15.
                double ratio = plannedUnitOfServiceQuantity == 0 ? 1 : unitOfServiceQuantity / plannedUnitOfServiceQuantity;

                // Changes go to a copy, so _originalQuantity stays as it was.
                Quantity quantity = new Quantity(_originalQuantity);
                QuantityPresenter presenter= new QuantityPresenter(quantity);

                for(QuantityPart.Size size : _ratioSizes){
                    quantity.set(_changedPart, size, quantity.get(Quantity.ComponentPart.Planned).get(size) * ratio);
                    _hashtable.get(size).setText(presenter.formatSizeValue(_changedPart, size));
                }
            }
        }
        catch(NumberFormatException nfe)
        {

        }

    }
}
