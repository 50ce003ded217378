/*
 * Supplies a collection of quantity items together with a detail level for those items, a
 * descriptor, a SKU, user-defined data and a quantity type.
 */
package com.zenverix.mobile.amx.ui.widget;

import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Sku;
import com.zenverix.mobile.base.entities.UserDefined;

import java.util.Collection;

public interface IQuantityItemsProvider {

    Collection<QuantityItem> getQuantityItems();

    DetailLevel getItemsDetailLevel();

    String getDescriptor();

    Sku getSku();

    UserDefined getUserDefined();

    QuantityType getQuantityType();
}
