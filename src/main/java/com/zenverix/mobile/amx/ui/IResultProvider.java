/*
 * Asks a provider to deliver a typed result to the passed receiver.
 */
package com.zenverix.mobile.amx.ui;

import android.os.Bundle;

public interface IResultProvider<T>
{
    public void getResult(IResultReceiver<T> resultReceiver, Bundle resultData);
}
