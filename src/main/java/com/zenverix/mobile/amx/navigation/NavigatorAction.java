/*
 * Whether a provider only shows a location or starts navigating there.
 */
package com.zenverix.mobile.amx.navigation;

public enum NavigatorAction {
    View,
    Navigate
}
