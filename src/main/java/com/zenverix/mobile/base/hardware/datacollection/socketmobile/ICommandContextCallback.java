/*
 * Callback contract that receives a single ISktScanObject when invoked.
 */
package com.zenverix.mobile.base.hardware.datacollection.socketmobile;

import com.socketmobile.scanapi.ISktScanObject;

interface ICommandContextCallback {
    void run(ISktScanObject scanObject);
}
