package com.zenverix.mobile.base.logging;

import java.io.File;

/**
 * The result of making a zip archive.
 */
public class ZipArchiveTaskResult {

    /** The archive file, or null if archiving stopped before the archive was attempted. */
    public File _zippedFile = null;
    /** If there was an error, describes the error as text, otherwise empty. */
    public String _errorMessage = "";
}
