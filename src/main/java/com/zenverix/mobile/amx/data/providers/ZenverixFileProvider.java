package com.zenverix.mobile.amx.data.providers;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zenverix.mobile.base.ZenverixApplication;

import java.io.File;
import java.util.Locale;

/**
 * A subclass of the Google FileProvider class to provide Zenverix specific functionality
 */
public class ZenverixFileProvider extends FileProvider {
    /**
     * Appended to the package name to form the authority, so the manifest's FileProvider entry
     * must use "<package>.fileprovider".
     */
    private static final String FILE_PROVIDER = "fileprovider";

    /**
     * Generate a Content Provider URI for the given file
     *
     * @param file The file to be shared
     *
     * @return A URI representing the file that can be sent over an Intent
     */
    public static Uri getUriForFile(File file) {
        Context context = ZenverixApplication.getInstance().getApplicationContext();
        // Locale.US keeps the dot-joined authority free of locale-specific formatting.
        String authority = String.format(Locale.US, "%s.%s", context.getPackageName(), FILE_PROVIDER);

        return FileProvider.getUriForFile(context, authority, file);
    }
}
