/*
 * Represents a compliance application version as major, minor and build numbers plus a
 * developer-build flag, parsed from a version string. fromVersionString is the entry point: it
 * splits the text, turns any unparseable input into an all-unknown version, and marks the exact
 * developer version. The comparison methods then order versions numerically field by field, and
 * equals and hashCode cover all four fields.
 */
package com.zenverix.mobile.xrs;

import android.text.TextUtils;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

public class XRSApplicationVersion {
    private static final ILog _logger = LogManager.getLogger(XRSApplicationVersion.class.getSimpleName());

    private static final int HASHCODE_MULTIPLIER = 31;

    /**
     * Marks a part that is absent or empty; being -1 it sorts below every non-negative number in
     * the comparison methods.
     */
    private static final int UNKNOWN_VERSION = -1;

    /**
     * Splits on underscore or dot, so both separators may be mixed in one string.
     */
    private static final String VERSION_PARTS_REGEX = "[_.]";
    /**
     * The first part is skipped, so a usable string needs a leading part plus major, minor and
     * build.
     */
    private static final int VERSION_PARTS_MIN_LENGTH = 4;

    private static final int VERSION_PART_MAJOR_VERSION_INDEX = 1;
    private static final int VERSION_PART_MINOR_VERSION_INDEX = 2;
    private static final int VERSION_PART_BUILD_VERSION_INDEX = 3;

    /**
     * Created with the developer flag false, which is what lets equals match a freshly parsed
     * 1.0.4 before its flag is set.
     */
    private static final XRSApplicationVersion XRS_DEVELOPER_VERSION = new XRSApplicationVersion(1, 0, 4);

    private final int _major;
    private final int _minor;
    private final int _build;

    // Set when the version matches the developer build version.
    private boolean _isDeveloperBuild;

    /**
     * Parses the version string of the XRS application.
     */
    static XRSApplicationVersion fromVersionString(String version) {
        XRSApplicationVersion xrsVersion;

        int majorVersion = UNKNOWN_VERSION;
        int minorVersion = UNKNOWN_VERSION;
        int buildVersion = UNKNOWN_VERSION;

        try {
            // Null or empty input skips parsing and leaves all three fields unknown.
            if (!TextUtils.isEmpty(version)) {
                // Example: XRS_1.0.4 splits into XRS, 1, 0, 4, giving major 1, minor 0 and build
                // 4; parts past index 3 are ignored.
                String[] versionParts = version.split(VERSION_PARTS_REGEX);

                if (versionParts.length < VERSION_PARTS_MIN_LENGTH) {
                    // Reset unknown version values.
                    majorVersion = UNKNOWN_VERSION;
                    minorVersion = UNKNOWN_VERSION;
                    buildVersion = UNKNOWN_VERSION;
                } else {
                    String versionPartStr = versionParts[VERSION_PART_MAJOR_VERSION_INDEX];
                    // An empty part, as in A_1..4, leaves that field unknown instead of failing.
                    majorVersion = !TextUtils.isEmpty(versionPartStr) ? Integer.parseInt(versionPartStr) : UNKNOWN_VERSION;

                    versionPartStr = versionParts[VERSION_PART_MINOR_VERSION_INDEX];
                    minorVersion = !TextUtils.isEmpty(versionPartStr) ? Integer.parseInt(versionPartStr) : UNKNOWN_VERSION;

                    versionPartStr = versionParts[VERSION_PART_BUILD_VERSION_INDEX];
                    buildVersion = !TextUtils.isEmpty(versionPartStr) ? Integer.parseInt(versionPartStr) : UNKNOWN_VERSION;
                }
            }
        } catch (NumberFormatException e) {
            // Any non-numeric part discards the whole version, so A_1.x.4 yields all-unknown and
            // not a partial result.
            _logger.error("Failed to parse version string " + version, e);

            xrsVersion = new XRSApplicationVersion();
            return xrsVersion;
        }

        xrsVersion = new XRSApplicationVersion(majorVersion, minorVersion, buildVersion);

        // Matches only when the numbers are exactly 1, 0 and 4; once the flag is set the result no
        // longer equals XRS_DEVELOPER_VERSION, because equals also compares the flag.
        if (xrsVersion.equals(XRS_DEVELOPER_VERSION)) {
            xrsVersion.isDeveloperBuild(true);
        }

        return xrsVersion;
    }

    /**
     * Leaves build unknown, so isSameOrNewerVersion ranks this below any non-negative build with
     * the same major and minor.
     */
    XRSApplicationVersion(int major, int minor) {
        this(major, minor, UNKNOWN_VERSION, false);
    }

    XRSApplicationVersion(int major, int minor, int buildVersion) {
        this(major, minor, buildVersion, false);
    }

    private XRSApplicationVersion() {
        this(UNKNOWN_VERSION, UNKNOWN_VERSION, UNKNOWN_VERSION, false);
    }

    private XRSApplicationVersion(int major, int minor, int build, boolean isDeveloperBuild) {
        _major = major;
        _minor = minor;
        _build = build;

        _isDeveloperBuild = isDeveloperBuild;
    }

    boolean isDeveloperBuild() {
        return _isDeveloperBuild;
    }

    /**
     * @return True if major/minor are same as otherVersion, otherwise false
     */
    boolean isSameMajorMinorVersion(XRSApplicationVersion otherVersion) {
        // Build and the developer flag play no part here.
        return _major == otherVersion.getMajorVersion() && _minor == otherVersion.getMinorVersion();
    }

    /**
     * @return True if this version major/minor is same or newer than otherVersion major/minor, otherwise false.
     */
    boolean isSameOrNewerMajorMinorVersion(XRSApplicationVersion otherVersion) {
        // Example: 2.0 passes against 1.9 and 1.3 against 1.2, while 1.1 fails against 1.2.
        return _major > otherVersion.getMajorVersion()
            || (_major == otherVersion.getMajorVersion() && _minor >= otherVersion.getMinorVersion());
    }

    /**
     * Adds build as the final tiebreak: 1.2.5 passes against 1.2.4, while 1.1.9 fails against
     * 1.2.0.
     */
    boolean isSameOrNewerVersion(XRSApplicationVersion otherVersion) {
        return _major > otherVersion.getMajorVersion()
            || (_major == otherVersion.getMajorVersion()
                && (_minor > otherVersion.getMinorVersion()
                    || (_minor == otherVersion.getMinorVersion() && _build >= otherVersion.getBuildVersion())));
    }

    private int getMajorVersion() {
        return _major;
    }

    private int getMinorVersion() {
        return _minor;
    }

    private int getBuildVersion() {
        return _build;
    }

    /**
     * Named like the getter but sets the flag; only fromVersionString calls it.
     */
    private void isDeveloperBuild(boolean developerBuild) {
        _isDeveloperBuild = developerBuild;
    }

    /**
     * XRSApplicationVersion value equivalent if major/minor/build and the developer build flag are same.
     *
     * @return True if XRSApplicationVersion equivalent, otherwise false.
     */

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        XRSApplicationVersion version = (XRSApplicationVersion) o;

        // Two versions with the same numbers differ when only one is a developer build.
        return _major == version._major
            && _minor == version._minor
            && _build == version._build
            && _isDeveloperBuild == version._isDeveloperBuild;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields equals compares, so equal objects hash alike.
        int result = Integer.hashCode(_major);
        result = HASHCODE_MULTIPLIER * result + Integer.hashCode(_minor);
        result = HASHCODE_MULTIPLIER * result + Integer.hashCode(_build);
        result = HASHCODE_MULTIPLIER * result + Boolean.hashCode(_isDeveloperBuild);

        return result;
    }
}
