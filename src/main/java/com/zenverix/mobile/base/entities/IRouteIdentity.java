/*
 * Names a route by its region text, id and date.
 */
package com.zenverix.mobile.base.entities;

import java.util.Date;

public interface IRouteIdentity {
    String getRegion();

    String getId();

    Date getDate();
}
