/*
 * Downloads a mobile upgrade package in the background and hands the device an install intent for
 * it. doInBackground checks the install-packages permission, asks HomebaseManipulator for the
 * download link, streams the file into app-private storage and wraps it in a content URI from
 * ZenverixFileProvider. onPostExecute then either shows _errorMessage as a toast or starts the
 * returned intent. _errorMessage is the only channel between the two methods, and a value set in
 * it overrides any returned intent.
 */
package com.zenverix.mobile.amx;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.businesslogic.HomebaseManipulator;
import com.zenverix.mobile.amx.data.providers.ZenverixFileProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MobileUpgradeTask extends ProgressDialogFragment.ProgressTask<Void, Void, Intent>
{
    /**
     * Both version strings are only written to the debug log; they play no part in choosing the
     * download.
     */
    private final String _mobileVersion;
    private final String _serverVersion;
    /**
     * Assigned by doInBackground on failure and read by onPostExecute; a non-null value shows a
     * toast instead of starting the installer.
     */
    private String _errorMessage;

    private final ILog _logger = LogManager.getLogger("MobileUpgradeTask");

    /**
     * One fixed name, so each download overwrites the previous file in MODE_PRIVATE storage.
     */
    private static final String FILE_NAME = "Upgrade.apk";
    private static final String PACKAGE_TYPE = "application/vnd.android.package-archive";

    public MobileUpgradeTask(FragmentActivity parentActivity, String mobileVersion, String serverVersion)
    {
        super(parentActivity, parentActivity.getString(R.string.downloading_updated_software));

        _mobileVersion = mobileVersion;
        _serverVersion = serverVersion;
    }

    @Override
    protected Intent doInBackground(Void... params)
    {
        Context context = ZenverixApplication.getInstance();
        int permissionStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.REQUEST_INSTALL_PACKAGES);
        // A missing grant ends the task with an error message before any network access.
        if(permissionStatus != PackageManager.PERMISSION_GRANTED){
            // Without the install permission the upgrade can't be installed, so stop execution.
            _logger.error("REQUEST_INSTALL_PACKAGES permission isn't granted, upgrade task won't execute.");
            _errorMessage = context.getString(R.string.upgrade_no_upgrade_info_found);
            return null;
        }

        _logger.debugFormat("Downloading mobile upgrade. Mobile Version:%s Server Version:%s", _mobileVersion, _serverVersion);
        String fileLocation = new HomebaseManipulator().getMobileUpgradeLink("","");

        // A null link means no upgrade information is available, which the else branch reports to
        // the user.
        if (fileLocation != null)
        {
            InputStream readStream = null;
            FileOutputStream fos = null;
            try
            {
                URL url = new URL(fileLocation);
                _logger.debug("doInBackground opening connection");
                readStream = new BufferedInputStream(url.openStream());

                _logger.debug("doInBackground downloading file");

                fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
                int count;
                byte data[] = new byte[1024]; // Buffer for the bytes being read.

                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // count bytes actually read into the 1024-byte buffer.
                while ((count = readStream.read(data)) > 0)
                {
                    fos.write(data, 0, count);
                }
                readStream.close();
                if (fos != null)
                {
                    fos.close();
                }
                final Intent intent = new Intent(Intent.ACTION_VIEW);


                // Exposes the file as a content URI rather than a file path; the read-grant flag
                // lets whichever activity handles ACTION_VIEW open it for installation.
                Uri fileUri = ZenverixFileProvider.getUriForFile(context.getFileStreamPath(FILE_NAME));

                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(fileUri, PACKAGE_TYPE);
                return intent;
            }
            catch (IOException e)
            {
                _logger.error("Error downloading file", e);
                _errorMessage = e.getMessage();
                return null;
            }
            finally
            {
                // Closes both streams on the exception path as well; a close failure here also
                // sets _errorMessage, which onPostExecute then shows even when an intent was
                // returned.
                try
                {
                    if(readStream != null) {
                        readStream.close();
                    }

                    if (fos != null)
                    {
                        fos.close();
                    }
                }
                catch (IOException e)
                {
                    _logger.error("Error downloading file", e);
                    _errorMessage = e.getMessage();
                }
            }
        }
        else
        {
            _errorMessage = context.getString(R.string.upgrade_no_upgrade_info_found);

            return null;
        }
    }

    @Override
    protected void onPostExecute(Intent intent)
    {
        super.onPostExecute(intent);

        // Any error text takes precedence over the returned intent.
        if (_errorMessage != null)
        {
            Toast.makeText(getActivity(), _errorMessage, Toast.LENGTH_LONG).show();
        }
        else
        {
            getActivity().startActivity(intent);
        }
    }
}
