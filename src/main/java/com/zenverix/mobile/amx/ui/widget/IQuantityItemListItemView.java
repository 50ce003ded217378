/*
 * Row view for one quantity item that can be indented and switched to read-only.
 */
package com.zenverix.mobile.amx.ui.widget;

import com.zenverix.mobile.base.entities.QuantityItem;

public interface IQuantityItemListItemView {

    void setData(QuantityItem quantityItem);

    void setIndentation(int indentationSize);

    void setReadOnly(boolean readOnly);
}
