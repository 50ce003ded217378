/*
 * Picks a client ID once, at construction, and keeps it for the object's lifetime. The ID is the
 * fixed demo value when one is asked for. Otherwise it is the device phone number, on a real
 * device whose app holds the number-reading permission, and an empty string in every other case.
 * getID returns the ID, and hasValidValue checks that it is long enough to use.
 */
package com.zenverix.mobile.base.hardware.provisioning;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.zenverix.mobile.base.hardware.Phone;
import com.zenverix.mobile.base.hardware.Platform;

public class HardwareClientIdProvider {

    private static final String NULL_CLIENT_ID = "";
    private static final String DEMO_CLIENT_ID = "5555555555";
    private static final int MIN_PHONE_NUMBER_LENGTH = 5;

    private final String _clientID;

    public HardwareClientIdProvider(Context context, boolean useDemoId) {
        if (useDemoId) {
            _clientID = DEMO_CLIENT_ID;
            return;
        }

        String readNumbersPermission = Manifest.permission.READ_PHONE_STATE;
        // From API 30 (R) reading the number needs READ_PHONE_NUMBERS; earlier releases gate it
        // behind READ_PHONE_STATE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            readNumbersPermission = Manifest.permission.READ_PHONE_NUMBERS;
        }
        boolean canReadPhoneNumber = !Platform.isEmulator() &&
                                     ContextCompat.checkSelfPermission(context, readNumbersPermission) == PackageManager.PERMISSION_GRANTED;

        if (canReadPhoneNumber) {
            _clientID = Phone.getNumber(context);
        } else {
            _clientID = NULL_CLIENT_ID;
        }
    }

    public String getID(){
        return _clientID;
    }

    public boolean hasValidValue(){
        // TextUtils.isEmpty also catches a null number before length() is called. For example, the
        // empty fallback fails, "1234" fails and "12345" passes.
        return !TextUtils.isEmpty(_clientID) && _clientID.length() >= MIN_PHONE_NUMBER_LENGTH;
    }
}
