/*
 * Adapts a list of reason codes to BaseSelectionDialog. Each entry is shown as its code and
 * description, and a selected position maps back to the code at the same index. The class stays
 * abstract; subclasses supply the remaining members, such as the label.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;

import com.zenverix.mobile.base.entities.IReasonCode;

import java.util.ArrayList;
import java.util.List;

public abstract class ReasonCodeSelectionDialog<T extends IReasonCode> extends BaseSelectionDialog<T> {

    private final List<T> _codes;

    public ReasonCodeSelectionDialog(final Context context,
                                     final OnClickListener<T> listener,
                                     final List<T> codes) {
        super(context, listener);
        // The list is kept by reference, not copied, so later changes to it change both the
        // strings and getItem.
        _codes = codes;
    }

    @Override
    public List<String> getSelectionItemStrings() {
        List<String> list = new ArrayList<String>();
        for (T code : _codes) {
            // Example: code "A1" with description "Late" becomes "A1 - Late".
            list.add(String.format("%s - %s", code.getCode(), code.getDescription()));
        }
        return list;
    }

    @Override
    public T getItem(int position) {
        // Positions match getSelectionItemStrings index for index. An out-of-range position throws
        // from List.get.
        return _codes.get(position);
    }
}
