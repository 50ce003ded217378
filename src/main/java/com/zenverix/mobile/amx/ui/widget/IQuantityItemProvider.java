/*
 * Supplies the parts of a single quantity item: its quantity, identity, SKU, user-defined data and
 * a descriptor, plus a check that the user-defined data is valid.
 */
package com.zenverix.mobile.amx.ui.widget;

import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.Sku;
import com.zenverix.mobile.base.entities.UserDefined;

public interface IQuantityItemProvider {

    Quantity getQuantity();

    QuantityItemIdentity getQuantityItemIdentity();

    Sku getSku();

    UserDefined getUserDefined();

    String getDescriptor();

    boolean isUserDefinedValid();
}
