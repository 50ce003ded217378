/*
 * Holds a four-part version number and formats it as a dotted string of its first one to four
 * parts, which ApexConfiguration uses with two parts in help links.
 */
package com.zenverix.mobile.base.build;

import java.util.Locale;

public class SoftwareVersion {
    /**
     * Indexes 0 to 3 hold major, minor, change and build; getRelease reads the change part.
     */
    private final int[] _parts;

    public SoftwareVersion(final int major, final int minor, final int change, final int build) {
        _parts = new int[]{major, minor, change, build};
    }

    public int getMajor() {
        return _parts[0];
    }

    public int getMinor() {
        return _parts[1];
    }

    public int getRelease() {
        return _parts[2];
    }

    public int getBuild() {
        return _parts[3];
    }

    public String toString(final int parts) {
        if ((parts <= 0) || (parts > _parts.length)) {
            throw new IndexOutOfBoundsException("parts must be an integer between 1 and " + _parts.length);
        }

        final StringBuilder result = new StringBuilder(String.valueOf(_parts[0]));

        for (int i = 1; i < parts; i++) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            result.append(String.format(Locale.US, ".%d", _parts[i]));
        }

        return result.toString();
    }

    @Override
    public String toString() {
        return toString(_parts.length);
    }
}
