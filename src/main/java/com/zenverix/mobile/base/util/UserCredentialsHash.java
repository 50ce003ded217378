/*
 * Builds and caches a Base64-encoded SHA-1 digest of a user's id and password, joined as
 * id#password. The digest is computed on the first call to getValueAsString and reused afterwards,
 * so later changes to the credentials object do not change the returned value.
 */
package com.zenverix.mobile.base.util;

import android.util.Base64;

import com.zenverix.mobile.base.entities.UserCredentials;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UserCredentialsHash {

    private final UserCredentials _userCredentials;
    private String _encoded;
    private Object _syncObject = new Object();

    public UserCredentialsHash(UserCredentials userCredentials) {
        _userCredentials = userCredentials;

        _encoded = null;
    }

    public String getValueAsString() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        if (_encoded == null) {
            synchronized (_syncObject) {
                if (_encoded == null) {
                    // Example: id 42 and password abc give the hash input 42#abc.
                    String forHash = toStringForHash();

                    _encoded = encode(forHash);
                }
            }
        }

        return _encoded;
    }

    private String encode(String value) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(value.getBytes("UTF-8"), 0, value.length());

        byte[] encoded = md.digest();

        // NO_WRAP keeps the 28-character result, 20 digest bytes in Base64, free of line breaks.
        return Base64.encodeToString(encoded, Base64.NO_WRAP);
    }

    private String toStringForHash() {
        String sep = "#";

        StringBuilder sb = new StringBuilder();
        sb.append(_userCredentials.getId()).append(sep);
        sb.append(_userCredentials.getPassword());

        return sb.toString();
    }
}
