/*
 * Receives a typed result and an accompanying Bundle from a provider.
 */
package com.zenverix.mobile.amx.ui;

import android.os.Bundle;

public interface IResultReceiver<T>
{
    public void setResult(T result, Bundle resultData);
}
