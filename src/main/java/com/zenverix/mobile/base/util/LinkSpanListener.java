package com.zenverix.mobile.base.util;

/**
 * String listener to handle in-app URL spanning.
 * An Activity that wants to handle URL spans and display the results in-app should implement this interface
 *
 */
public interface LinkSpanListener {
    /**
     * Receives the URL exactly as it was stored on the span.
     */
    void onUrlClicked(String url);
}
