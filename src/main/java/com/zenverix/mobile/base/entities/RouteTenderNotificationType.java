/*
 * Two route tender notification kinds: an addition or a deletion.
 */
package com.zenverix.mobile.base.entities;

public enum RouteTenderNotificationType {
    Add,
    Delete
}
