/*
 * Provides shared behavior for the app's activities: start/stop logging and analytics,
 * local-broadcast receivers for route resets and compliance prompts, an optional help menu item,
 * and a staged runtime-permission flow. After a fresh onCreate, onStart calls
 * resolveDangerousPermissions, which queues ungranted permissions that need a disclosure dialog
 * one at a time and batches the rest into one system request. onRequestPermissionsResult moves the
 * chain forward, and handleRequiredPermissionDenied either re-asks or sends the user to app
 * settings, with onResume rechecking on return. A private SharedPreferences file records which
 * permissions were disclosed and whether the approximate-to-precise location upgrade was tried.
 */
package com.zenverix.mobile.amx;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ComplianceHelper;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.LogOffTask;
import com.zenverix.mobile.amx.ui.NotificationAlertManager;
import com.zenverix.mobile.amx.ui.VehicleMotionOverlayManager;
import com.zenverix.mobile.amx.ui.actions.LogOffAction;
import com.zenverix.mobile.amx.util.SystemStatusBarHelper;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.HelpSection;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.Analytics;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for all Activities in the application
 */

public abstract class BaseActivity extends ThemedFragmentActivity implements LogOffTask.ILogOffListener
{
    /**
     * Request codes tell onRequestPermissionsResult whether a result came from a single disclosed
     * permission, so the next disclosure is shown, or from the final batch, so resolution ends.
     * Retries reuse whichever code they came from.
     */
    private static final int REQUEST_CODE_NON_DISCLOSURE_PERMS = 1;
    private static final int REQUEST_CODE_SINGLE_DISCLOSURE_PERMISSION = 3;
    /**
     * SharedPreferences file shared by the permission bookkeeping helpers below. Its two keys
     * persist across launches.
     */
    private static final String PREFS_PERMISSIONS = "amx_permission_disclosures";
    /**
     * String-set key holding permissions whose disclosure dialog was accepted and requested. A
     * stored entry plus a false rationale answer is read as "don't ask again".
     */
    private static final String PREF_KEY_REQUESTED_PERMS = "requested_permissions";
    /**
     * Boolean key set after one retry of precise location while only coarse location is granted,
     * and removed once fine location is granted. A second denial in that state then goes to
     * settings.
     */
    private static final String PREF_KEY_APPROXIMATE_UPGRADE_ATTEMPTED = "approximate_location_upgrade_attempted";

    /**
     * The list of all permissions AMX needs from the user, but not all of them require explanation for the use.
     */
    public static final Collection<String> AMX_DANGEROUS_PERMISSIONS = getDangerousPermissions();

    /**
     * Mapping of permissions that require disclosure to the explanation text that is shown in
     * the rationale dialog shown prior to asking for permission from the user.
     */
    private static final Map<String, Integer> DISCLOSURE_PERMISSIONS = buildDisclosurePermissionsMap();

    /**
     * Permissions whose denial blocks progress with a retry or settings dialog. Only entries that
     * also appear in AMX_DANGEROUS_PERMISSIONS for the running SDK are ever checked, and the
     * phone-number permissions are not here, so denying them never blocks.
     */
    private static final HashSet<String> REQUIRED_PERMISSIONS = new HashSet<>(Arrays.asList(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS
    ));

    /**
     * Resource IDs for the names shown in dialog titles and messages. Permissions missing here
     * fall back to text derived from the constant in getPermissionDisplayName.
     */
    private static final Map<String, Integer> PERMISSION_DISPLAY_NAME_RES = buildPermissionDisplayNameMap();

    /**
     * Matches only the route-reset action. The filter is registered with RouteResetReceiver in
     * onCreate.
     */
    private static final IntentFilter _resetFilter;

    static
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenverix.mobile.amx.ServerRouteReset");
        _resetFilter = filter;
    }

    /**
     * Bundle key for the help link. The class-name prefix keeps it from colliding with keys saved
     * by subclasses.
     */
    private static final String STATE_HELP_LINK = BaseActivity.class.getName() + ".HelpLink";
    /**
     * Simple name of the concrete subclass, so log lines identify the actual screen rather than
     * this base class.
     */
    private final String _activityName = this.getClass().getSimpleName();
    private MenuItem _helpItem;
    private Uri _helpLink;
    /**
     * Cached compliance dialog, created once and then reshown or dismissed, so repeated broadcasts
     * never stack duplicate dialogs.
     */
    private AlertDialog _unhandledUVAPrompt;
    private AlertDialog _carrierEditPrompt;
    private OnWindowAttachListener _windowAttachListener;
    private boolean _isAttachedToWindow;
    /**
     * True after onCreate and false after onRestart, so onStart runs permission resolution only on
     * a fresh creation and not when returning from the stopped state.
     */
    private boolean _shouldResolvePermissions = true;
    /**
     * Disclosure queue consumed front first by processNextDisclosurePermission.
     * resolveDangerousPermissions replaces it on each pass.
     */
    private List<String> _pendingDisclosurePerms = new ArrayList<>();
    /**
     * Permissions requested together in one system call, but only after the disclosure queue is
     * empty.
     */
    private String[] _pendingNonDisclosurePerms = new String[0];
    /**
     * Set just before app settings is opened. onResume clears it and rechecks the permissions
     * listed in _settingsReturnPermissions.
     */
    private boolean _waitingForSettingsPermReturn = false;
    private List<String> _settingsReturnPermissions = new ArrayList<>();

    private final ILog _logger = LogManager.getLogger("BaseActivity");
    /**
     * Holds this activity only weakly. It is registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver _resetReceiver = new RouteResetReceiver(this);
    /**
     * Intent extra keys for window padding. They are instance fields, but every instance gets the
     * same values.
     */
    String BASE_PADDING_TOP = "TopPadding";
    String BASE_PADDING_BOTTOM = "BottomPadding";
    /**
     * These are static, so padding read from one launch intent persists for every later
     * BaseActivity in the process until another intent carrying either extra overwrites it.
     * onResume applies it to the decor view whenever either value is non-zero.
     */
    private static int mPaddingTop;
    private static int mPaddingBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        _logger.infoFormat("Creating %s", _activityName);

        SystemStatusBarHelper.recolorByTheme(this);

        // All five receivers are registered against the application context here and unregistered
        // in onDestroy, so the two lists must stay in step or a receiver leaks or fails to
        // unregister.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(_resetReceiver, _resetFilter);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(_complianceUnhandledUVADetectedReceiver, _complianceUnhandledUVADetectedFilter);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(_complianceUnhandledUVAResolvedReceiver, _complianceUnhandledUVAResolvedFilter);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(_complianceCarrierEditsDetectedReceiver, _complianceCarrierEditsDetectedFilter);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(_complianceCarrierEditsResolvedReceiver, _complianceCarrierEditsResolvedFilter);
        // A restored instance takes its help link from the bundle. A fresh one reads padding
        // extras, and only when at least one is present, a missing one defaulting to 0. For
        // example, an intent with only TopPadding=24 gives top 24 and bottom 0.
        if (savedInstanceState != null)
        {
            _helpLink = savedInstanceState.getParcelable(STATE_HELP_LINK);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.hasExtra(BASE_PADDING_TOP) || intent.hasExtra(BASE_PADDING_BOTTOM)) {
                    mPaddingTop = intent.getIntExtra(BASE_PADDING_TOP, 0);
                    mPaddingBottom = intent.getIntExtra(BASE_PADDING_BOTTOM, 0);
                }
            }
        }

        // Re-arms resolution for the onStart that follows creation. onRestart turns it off again.
        _shouldResolvePermissions = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_HELP_LINK, _helpLink);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(_resetReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(_complianceUnhandledUVADetectedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(_complianceUnhandledUVAResolvedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(_complianceCarrierEditsDetectedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(_complianceCarrierEditsResolvedReceiver);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        CharSequence title = getTitle();
        // RouteActivity supplies its visible title through its toolbar helper, so the log line
        // uses that instead of the window title.
        if (this instanceof RouteActivity)
        {
            title = ((RouteActivity)this).getToolbarHelper().getTitle();
        }

        _logger.infoFormat("Starting %s - '%s'", _activityName, title);
        Analytics.getInstance().onStart(this);
        //If Notification Alerts will be presented, prepare for them
        if (allowNotificationDialogs())
        {
            NotificationAlertManager.getInstance().registerForNotificationAlerts(this);
        }
        if (showInMotionOverlay())
        {
            // Registration happens here and unregistration in onStop, both guarded by
            // showInMotionOverlay. The two calls only pair up if that method returns the same
            // value throughout the lifecycle.
            VehicleMotionOverlayManager.getInstance().registerForSafetyOverlay(this);
        }

        // Runs on every fresh creation, including recreation after rotation. On API levels without
        // runtime permissions, checkSelfPermission reports granted and the chain ends at
        // onPermissionsResolved.
        if (_shouldResolvePermissions)
        {
            resolveDangerousPermissions();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        _shouldResolvePermissions = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        _logger.infoFormat("Resuming %s", _activityName);
        // Reapplied on every resume because the static values may have been set by a different
        // activity since this one last ran.
        if (mPaddingTop != 0 || mPaddingBottom != 0) {
            getWindow().getDecorView().setPadding(0, mPaddingTop, 0, mPaddingBottom);
        }

        // The flag is cleared before checking so that a later ordinary resume does not recheck
        // again.
        if (_waitingForSettingsPermReturn)
        {
            _waitingForSettingsPermReturn = false;
            checkPermissionsAfterSettings();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Analytics.getInstance().onStop(this);

        if (showInMotionOverlay())
        {
            VehicleMotionOverlayManager.getInstance().unregisterForSafetyOverlay(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean hasOptionsMenu = super.onCreateOptionsMenu(menu);
        // The help item is added only while a link exists. setHelpSection invalidates the menu so
        // this runs again whenever the link changes.
        if (_helpLink != null)
        {
            _helpItem = menu.add(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, R.string.help);
            _helpItem.setIcon(R.drawable.ic_menu_help);
            hasOptionsMenu = true;
        }

        if (_helpItem != null)
        {
            _helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return hasOptionsMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Compares by identity with the item this activity added, so any other menu item goes to
        // the superclass.
        if (item == _helpItem)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, _helpLink));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLogOffComplete(Employee employee)
    {
        // Clearing the task wipes the back stack, leaving the login screen as the only activity.
        // finish() then ends this instance explicitly.
        startActivity(getLoginIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    @Override
    public void onLogOffFailed(Employee employee, String errorMessage)
    {
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    public Intent getLoginIntent()
    {
        // Chooses the single sign-on or the regular logon screen from the route rules on each
        // call, so the choice follows the current configuration.
        return new Intent(this, RouteRules.isSingleSignOnEnabled() ? SingleSignOnActivity.class : LogOnActivity.class);
    }

    protected void setHelpSection(HelpSection helpSection)
    {
        // A null section, or a section with no configured URI, clears the link, and the help item
        // then disappears on the menu rebuild.
        URI uri = null;
        if (helpSection != null)
        {
            uri = ConfigurationManager.getInstance().getHelpURI(helpSection);
        }
        _helpLink = uri != null ? Uri.parse(uri.toString()) : null;
        supportInvalidateOptionsMenu();
    }

    protected void onRouteResetReceived(boolean forceLogOff, String errorMessage)
    {
        LogManager.getLogger(getClass().getSimpleName()).debug("onRouteResetReceived finishing");
        // A forced log-off shows the optional message through the application context and runs
        // LogOffAction. Otherwise this activity only finishes. Subclasses may override to react
        // differently.
        if (forceLogOff)
        {
            if (errorMessage != null)
            {
                Toast.makeText(ZenverixApplication.getInstance(), errorMessage, Toast.LENGTH_LONG).show();
            }
            new LogOffAction(this, true).perform();
        }
        else
        {
            finish();
        }
    }

    @Override
    public void onAttachedToWindow()
    {
        // Records attachment state for isAttachedToWindow and forwards it to the single registered
        // listener, if any.
        _isAttachedToWindow = true;

        if (_windowAttachListener != null)
        {
            _windowAttachListener.onWindowAttached();
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        _isAttachedToWindow = false;

        if (_windowAttachListener != null)
        {
            _windowAttachListener.onWindowDetached();
        }
    }

    public boolean isAttachedToWindow()
    {
        return _isAttachedToWindow;
    }

    public void setWindowAttachListener(OnWindowAttachListener listener)
    {
        _windowAttachListener = listener;
    }

    /**
     * Evaluated once at class initialization from the device SDK. An API 33 device gets fine
     * location, background location, camera, notifications and phone numbers. An API 28 device
     * gets fine location, camera, external storage and phone state.
     */
    private static List<String> getDangerousPermissions()
    {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        permissionList.add(Manifest.permission.CAMERA);
        // Notification permission exists only from API 33, and external storage is requested only
        // below it.
        if (Build.VERSION.SDK_INT >= 33) {//TIRAMISU
            permissionList.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        else
        {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            permissionList.add(Manifest.permission.READ_PHONE_NUMBERS);
        }
        else
        {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }

        return permissionList;
    }

    /**
     * Keys here decide which permissions get a disclosure dialog before the system prompt.
     * Notifications and external storage are absent, so they go into the silent batch. From API S
     * the location text uses the newer wording resource.
     */
    private static Map<String, Integer> buildDisclosurePermissionsMap()
    {
        int locationRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? R.string.permission_disclosure_location
                : R.string.permission_disclosure_location_legacy;
        Map<String, Integer> result = new HashMap<>();
        result.put(Manifest.permission.ACCESS_FINE_LOCATION, locationRationale);
        result.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, R.string.background_location_permission);
        result.put(Manifest.permission.CAMERA, R.string.permission_disclosure_camera);
        result.put(Manifest.permission.READ_PHONE_NUMBERS, R.string.permission_disclosure_phone_number);
        result.put(Manifest.permission.READ_PHONE_STATE, R.string.permission_disclosure_phone_number);

        return Collections.unmodifiableMap(result);
    }

    private static Map<String, Integer> buildPermissionDisplayNameMap()
    {
        // Same SDK split as the disclosure text, so the location name matches the rationale the
        // user saw.
        int locationName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? R.string.permission_name_location
                : R.string.permission_name_location_legacy;
        Map<String, Integer> result = new HashMap<>();
        result.put(Manifest.permission.ACCESS_FINE_LOCATION, locationName);
        result.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, R.string.permission_name_background_location);
        result.put(Manifest.permission.CAMERA, R.string.permission_name_camera);
        result.put(Manifest.permission.CALL_PHONE, R.string.permission_name_call_phone);
        result.put(Manifest.permission.READ_PHONE_NUMBERS, R.string.permission_name_phone_number);
        result.put(Manifest.permission.READ_PHONE_STATE, R.string.permission_name_phone_number);
        result.put(Manifest.permission.POST_NOTIFICATIONS, R.string.permission_name_notifications);
        result.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_name_storage);

        return Collections.unmodifiableMap(result);
    }

    private String getPermissionDisplayName(String permission)
    {
        // Mapped permissions use the localized name. Others strip the platform prefix and turn
        // underscores into spaces, so "android.permission.RECORD_AUDIO" becomes "RECORD AUDIO".
        Integer resId = PERMISSION_DISPLAY_NAME_RES.get(permission);
        if (resId != null)
        {
            return getString(resId);
        }
        // Fallback: use the short name without "android.permission." prefix
        return permission.replaceFirst("android\\.permission\\.", "").replace('_', ' ');
    }

    /**
     * Wraps each display name in bold tags joined by ", ", giving "<b>A</b>, <b>B</b>" for two
     * names. It then picks a singular or plural template by count and a permanent or rationale
     * template by denial kind, formatting it with the app name and the joined names.
     */
    private Spanned buildPermissionDeniedMessage(List<String> permissions, boolean permanentlyDenied)
    {
        StringBuilder permissionNames = new StringBuilder();
        for (int i = 0; i < permissions.size(); i++)
        {
            if (i > 0)
            {
                permissionNames.append(", ");
            }
            permissionNames.append("<b>").append(getPermissionDisplayName(permissions.get(i))).append("</b>");
        }
        String appName = getString(R.string.app_name);
        int messageResId;
        if (permanentlyDenied)
        {
            messageResId = permissions.size() == 1
                    ? R.string.permission_permanently_denied_named
                    : R.string.permission_permanently_denied_named_multiple;
        }
        else
        {
            messageResId = permissions.size() == 1
                    ? R.string.permission_required_rationale
                    : R.string.permission_required_rationale_multiple;
        }
        String message = getString(
                messageResId,
                appName,
                permissionNames.toString());
        // Compact mode renders the bold tags as spans for the dialog body.
        return Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT);
    }

    /**
     * Called on return from app settings. It rechecks only the permissions that were sent there.
     * Any still denied reopen the denial dialog; otherwise the full resolution runs again so the
     * remaining disclosures and batch continue.
     */
    private void checkPermissionsAfterSettings()
    {
        List<String> stillDenied = new ArrayList<>();
        for (String perm : _settingsReturnPermissions)
        {
            if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
            {
                stillDenied.add(perm);
            }
        }
        // Cleared before branching so a later resume cannot recheck a stale list.
        _settingsReturnPermissions.clear();

        if (!stillDenied.isEmpty())
        {
            String permissionsStr = TextUtils.join(", ", stillDenied);
            // Uses the single-disclosure code so that a retry result continues through the
            // disclosure branch of onRequestPermissionsResult.
            handleRequiredPermissionDenied(stillDenied.toArray(new String[0]), permissionsStr, REQUEST_CODE_SINGLE_DISCLOSURE_PERMISSION);
        }
        else
        {
            resolveDangerousPermissions();
        }
    }

    /**
     * Sorts each ungranted permission into one of three groups. Disclosure permissions that look
     * permanently denied go to requiredAndDenied when required, or are dropped when optional.
     * Other disclosure permissions are queued for dialogs. Permissions with no disclosure go to
     * the batch.
     */
    private void resolveDangerousPermissions()
    {
        _pendingDisclosurePerms = new ArrayList<>();
        // Collect ungranted permissions that do not need disclosure
        List<String> normalPerms = new ArrayList<>();

        Set<String> requestedPerms = getRequestedPermissions();
        List<String> requiredAndDenied = new ArrayList<>();
        // Once precise location is granted the upgrade flag is removed, so a later downgrade to
        // approximate gets one fresh retry.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            clearApproximateLocationUpgradeAttempted();
        }
        for (String perm : AMX_DANGEROUS_PERMISSIONS)
        {
            if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
            {
                if (DISCLOSURE_PERMISSIONS.containsKey(perm))
                {
                    boolean isRequired = REQUIRED_PERMISSIONS.contains(perm);
                    boolean wasPreviouslyRequested = requestedPerms.contains(perm);
                    // True when fine location is missing but coarse location is held, the state
                    // after the user picks approximate location. Here the persisted upgrade flag,
                    // not only the rationale answer, decides whether another request is allowed.
                    boolean isApproximateLocationUiStage = Manifest.permission.ACCESS_FINE_LOCATION.equals(perm)
                            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    // Treated as "don't ask again" only when the permission was disclosed before,
                    // the system offers no rationale, and it is not an approximate-location case
                    // still owed its one upgrade attempt. For example, a previously disclosed
                    // camera permission with no rationale lands in requiredAndDenied, while phone
                    // numbers in the same state are skipped silently.
                    if (wasPreviouslyRequested && !ActivityCompat.shouldShowRequestPermissionRationale(this, perm)
                            && (!isApproximateLocationUiStage || hasApproximateLocationUpgradeBeenAttempted()))
                    {
                        // User has previously declined and checked "don't ask again" — skip the disclosure
                        if (isRequired)
                        {
                            requiredAndDenied.add(perm);
                        }
                    }
                    else
                    {
                        // Either first time requesting, or user temporarily denied without "don't ask again",
                        // or user already accepted approximate location and now needs to upgrade to precise
                        _pendingDisclosurePerms.add(perm);
                    }
                }
                else
                {
                    normalPerms.add(perm);
                }
            }
        }
        // If there are required permissions that were previously denied with "don't ask again", check whether to
        // show a permanent denial dialog or direct the user to Settings.
        if (!requiredAndDenied.isEmpty())
        {
            String deniedPerms = TextUtils.join(", ", requiredAndDenied);
            handleRequiredPermissionDenied(requiredAndDenied.toArray(new String[0]), deniedPerms, REQUEST_CODE_SINGLE_DISCLOSURE_PERMISSION);
            // Returning here leaves both queues unrequested until the denial dialog is resolved.
            // Returning from settings then re-enters through checkPermissionsAfterSettings.
            return;
        }
        // Stored as a field because the batch is requested only after every disclosure dialog has
        // finished.
        _pendingNonDisclosurePerms = normalPerms.toArray(new String[0]);
        if (!_pendingDisclosurePerms.isEmpty() || _pendingNonDisclosurePerms.length > 0)
        {
            processNextDisclosurePermission();
        }
        else
        {
            onPermissionsResolved();
        }
    }

    /**
     * Shows a rationale dialog for the next pending disclosure permission, or proceeds to
     * request all remaining non-disclosure permissions in bulk if there are no more disclosures.
     */
    private void processNextDisclosurePermission()
    {
        if (!_pendingDisclosurePerms.isEmpty())
        {
            // Removing before the dialog means each dialog's result advances the queue exactly
            // once.
            String perm = _pendingDisclosurePerms.remove(0);
            Integer resId = DISCLOSURE_PERMISSIONS.get(perm);
            if (resId == null)
            {
                _logger.warn("Permission " + perm + " was queued for disclosure but has no associated message ID. Skipping.");
                processNextDisclosurePermission();
                return;
            }
            // The disclosure body goes through the text alias helper, while the title uses plain
            // resources, formatted with the required-permission template when the permission is in
            // REQUIRED_PERMISSIONS.
            String message = getStringAlias(resId);
            String permName = getPermissionDisplayName(perm);
            String permTitle = REQUIRED_PERMISSIONS.contains(perm)
                    ? getString(R.string.permission_title_required, permName)
                    : permName;
            // The callback ignores which button closed the dialog, so any dismissal records the
            // disclosure and then shows the system prompt. Recording first lets a later pass read
            // a false rationale as permanent denial.
            DialogHelper.showMessageBox(this, permTitle, message, result -> {
                markPermissionRequested(perm);
                String[] permsToRequest;
                if (Manifest.permission.READ_PHONE_NUMBERS.equals(perm) || Manifest.permission.READ_PHONE_STATE.equals(perm))
                {
                    // The phone number permission is requested together with CALL_PHONE
                    markPermissionRequested(Manifest.permission.CALL_PHONE);
                    permsToRequest = new String[]{ perm, Manifest.permission.CALL_PHONE };
                }
                else
                {
                    permsToRequest = new String[]{ perm };
                }
                // Only this permission, plus CALL_PHONE for phone ones, is requested. The
                // single-disclosure result code brings control back to
                // processNextDisclosurePermission.
                ActivityCompat.requestPermissions(this, permsToRequest, REQUEST_CODE_SINGLE_DISCLOSURE_PERMISSION);
            });
        }
        else if (_pendingNonDisclosurePerms.length > 0)
        {
            // The batch is the last stage. Its result ends with onPermissionsResolved unless a
            // required permission was denied.
            ActivityCompat.requestPermissions(this, _pendingNonDisclosurePerms, REQUEST_CODE_NON_DISCLOSURE_PERMS);
        }
        else
        {
            onPermissionsResolved();
        }
    }

    /**
     * Called once all permissions have been evaluated.
     * Subclasses may override if they need notification.
     */
    protected void onPermissionsResolved()
    {
    }

    /**
     * Returns a copy because the set returned by SharedPreferences must not be modified in place.
     * A missing key yields an empty set.
     */
    private Set<String> getRequestedPermissions()
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_PERMISSIONS, Context.MODE_PRIVATE);
        return new HashSet<>(prefs.getStringSet(PREF_KEY_REQUESTED_PERMS, Collections.<String>emptySet()));
    }

    /**
     * Read-copy-add-write. apply() persists asynchronously, but later reads in the same process
     * see the new value.
     */
    private void markPermissionRequested(String permission)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_PERMISSIONS, Context.MODE_PRIVATE);
        Set<String> requested = getRequestedPermissions();
        requested.add(permission);
        prefs.edit().putStringSet(PREF_KEY_REQUESTED_PERMS, requested).apply();
    }

    private boolean hasApproximateLocationUpgradeBeenAttempted()
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_PERMISSIONS, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_KEY_APPROXIMATE_UPGRADE_ATTEMPTED, false);
    }

    private void markApproximateLocationUpgradeAttempted()
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_PERMISSIONS, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(PREF_KEY_APPROXIMATE_UPGRADE_ATTEMPTED, true).apply();
    }

    /**
     * Removing the key makes hasApproximateLocationUpgradeBeenAttempted fall back to false.
     */
    private void clearApproximateLocationUpgradeAttempted()
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_PERMISSIONS, Context.MODE_PRIVATE);
        prefs.edit().remove(PREF_KEY_APPROXIMATE_UPGRADE_ATTEMPTED).apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result means the system interrupted the request, so the whole resolution
        // restarts rather than advancing the queue.
        if (permissions.length == 0)
        {
            // Interrupted, retry
            resolveDangerousPermissions();
            return;
        }

        StringBuilder deniedPermissions = new StringBuilder();

        boolean requiredPermissionDenied = false;
        // Denial is judged by checking the current grant state of each required permission rather
        // than grantResults. Optional permissions never count as denied here.
        if (requestCode == REQUEST_CODE_SINGLE_DISCLOSURE_PERMISSION || requestCode == REQUEST_CODE_NON_DISCLOSURE_PERMS)
        {
            for (String permission : permissions)
            {
                if (REQUIRED_PERMISSIONS.contains(permission) &&
                        ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    if (requiredPermissionDenied)
                    {
                        deniedPermissions.append(", ");
                    }
                    deniedPermissions.append(permission);
                    requiredPermissionDenied = true;
                }
            }
        }

        if (requiredPermissionDenied)
        {
            // Passes the full result array. The handler filters it again down to required,
            // still-denied entries.
            handleRequiredPermissionDenied(permissions, deniedPermissions.toString(), requestCode);
        }
        else if (requestCode == REQUEST_CODE_SINGLE_DISCLOSURE_PERMISSION)
        {
            // Permission was granted or denied (for a non-required permission); proceed to next disclosure
            processNextDisclosurePermission();
        }
        else if (requestCode == REQUEST_CODE_NON_DISCLOSURE_PERMS)
        {
            onPermissionsResolved();
        }
    }

    /**
     * Called when a required permission has been denied. For permissions that have been denied with
     * "don't ask again", the user is directed to the app's system settings.
     *
     * @param permissions The permissions array from onRequestPermissionsResults
     * @param deniedPerms The string containing a comma-separated list of required, denied permissions
     */
    private void handleRequiredPermissionDenied(String[] permissions, String deniedPerms, int requestCode)
    {
        _logger.error("Unable to initialize application without permissions: " + deniedPerms);

        List<String> permanentlyDeniedPerms = new ArrayList<>();
        List<String> retryablePerms = new ArrayList<>();

        // Splits each required, still-denied permission into permanent or retryable. In the
        // approximate-location state the first denial is retryable and marks the upgrade flag, and
        // the next denial becomes permanent.
        for (String perm : permissions)
        {
            if (REQUIRED_PERMISSIONS.contains(perm) && ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
            {
                boolean isApproximateLocationUiStage = Manifest.permission.ACCESS_FINE_LOCATION.equals(perm)
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // With no rationale offered, and outside the approximate-location state, the
                // system will not show the prompt again, so only settings can grant it.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm) && !isApproximateLocationUiStage)
                {
                    // "Don't ask again" has been checked — permission is permanently denied
                    permanentlyDeniedPerms.add(perm);
                }
                else if (isApproximateLocationUiStage && hasApproximateLocationUpgradeBeenAttempted())
                {
                    // The upgrade from approximate to precise location was already attempted once,
                    // so the user has to change it in settings.
                    permanentlyDeniedPerms.add(perm);
                }
                else
                {
                    if (isApproximateLocationUiStage)
                    {
                        // Recorded before the retry so the next denial in this state takes the
                        // settings branch instead of looping.
                        markApproximateLocationUpgradeAttempted();
                    }
                    retryablePerms.add(perm);
                }
            }
        }

        if (!permanentlyDeniedPerms.isEmpty())
        {
            // At least one permission is permanently denied — offer to open settings
            String title = permanentlyDeniedPerms.size() == 1
                    ? getString(R.string.permission_title_denied, getPermissionDisplayName(permanentlyDeniedPerms.get(0)))
                    : getString(R.string.permission_title_denied_multiple);
            Spanned message = buildPermissionDeniedMessage(permanentlyDeniedPerms, true);
            // The positive choice opens this app's details page in system settings. The negative
            // choice closes the app's activities in this task.
            DialogHelper.showHtmlConfirmationDialog(
                    this,
                    title,
                    message,
                    false,
                    R.string.open_settings,
                    R.string.exit,
                    result -> {
                        if (result == DialogHelper.DialogResult.Positive)
                        {
                            // These fields let onResume recognize the return from settings and
                            // know which permissions to recheck.
                            _waitingForSettingsPermReturn = true;
                            _settingsReturnPermissions = new ArrayList<>(permanentlyDeniedPerms);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                        else
                        {
                            finishAffinity();
                        }
                    }
            );
        }
        else
        {
            // Denied with rationale, retry immediately
            String retryTitle = retryablePerms.size() == 1
                    ? getString(R.string.permission_title_not_granted, getPermissionDisplayName(retryablePerms.get(0)))
                    : getString(R.string.permission_title_not_granted_multiple);
            // When no permission is permanent, every counted denial is retryable, so this list is
            // non-empty. The retry keeps the original request code so its result follows the same
            // branch as before.
            Spanned message = buildPermissionDeniedMessage(retryablePerms, false);
            String[] permsToRetry = retryablePerms.toArray(new String[0]);
            DialogHelper.showMessageBox(this, retryTitle, message, result -> {
                ActivityCompat.requestPermissions(this, permsToRetry, requestCode);
            });
        }
    }

    /**
     * Resolves text through the alias helper instead of plain resources, passing the format values
     * through.
     */
    protected String getStringAlias(int resourceId, Object... values)
    {
        return TextAliasHelper.getInstance().getString(resourceId, values);
    }

    /**
     * Displays a toast of type Toast.LENGTH_LONG from any thread.
     * @param message The message to show
     */
    protected void showToast(CharSequence message)
    {
        // Posted to the UI thread so callers on background threads can use it. Centering is
        // applied only below API R, where setGravity still affects text toasts.
        runOnUiThread(() -> {
            Toast toast = Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                toast.setGravity(Gravity.CENTER, 0, 0);
            }

            toast.show();
        });
    }

    protected void showUnhandledUVAPrompt()
    {
        // Created lazily on first use. Later calls reshow the same dialog only when it is hidden,
        // and its button switches to the compliance UVA screen.
        if (_unhandledUVAPrompt == null)
        {
            _unhandledUVAPrompt = DialogHelper.showMessageBox(this, getString(R.string.compliance_unacknowledged_uva_exists_message), result -> ComplianceHelper.getInstance().switchToUVAScreen());
        }
        else if (!_unhandledUVAPrompt.isShowing())
        {
            _unhandledUVAPrompt.show();
        }
    }

    protected void hideUnhandledUVAPrompt()
    {
        // Dismissing keeps the instance so showUnhandledUVAPrompt can reshow it without rebuilding
        // it.
        if (_unhandledUVAPrompt != null)
        {
            _unhandledUVAPrompt.dismiss();
        }
    }

    protected void showComplianceCarrierEditsPrompt()
    {
        // Same reuse pattern as the UVA prompt, but its button leads to the carrier-edits screen.
        if (_carrierEditPrompt == null)
        {
            _carrierEditPrompt = DialogHelper.showMessageBox(this, getString(R.string.compliance_unacknowledged_carrier_edits_exist_message), result -> ComplianceHelper.getInstance().switchToCarrierEditsScreen());
        }
        else if (!_carrierEditPrompt.isShowing())
        {
            _carrierEditPrompt.show();
        }
    }

    protected void hideComplianceCarrierEditsPrompt()
    {
        if (_carrierEditPrompt != null)
        {
            _carrierEditPrompt.dismiss();
        }
    }

    /**
     * These filters are declared before their receivers, and onCreate registers each receiver with
     * its filter. The action recheck inside each receiver makes it ignore any other action.
     */
    private final IntentFilter _complianceUnhandledUVADetectedFilter = new IntentFilter("com.zenverix.mobile.amx.ComplianceUnhandledUVADetected");
    private final BroadcastReceiver _complianceUnhandledUVADetectedReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            if (_complianceUnhandledUVADetectedFilter.matchAction(intent.getAction()))
            {
                showUnhandledUVAPrompt();
            }
        }
    };
    private final IntentFilter _complianceUnhandledUVAResolvedFilter = new IntentFilter("com.zenverix.mobile.amx.ComplianceUnhandledUVAResolved");
    private final BroadcastReceiver _complianceUnhandledUVAResolvedReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            if (_complianceUnhandledUVAResolvedFilter.matchAction(intent.getAction()))
            {
                hideUnhandledUVAPrompt();
            }
        }
    };
    private final IntentFilter _complianceCarrierEditsDetectedFilter = new IntentFilter("com.zenverix.mobile.amx.ComplianceCarrierEditsDetected");
    private final BroadcastReceiver _complianceCarrierEditsDetectedReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            if (_complianceCarrierEditsDetectedFilter.matchAction(intent.getAction()))
            {
                showComplianceCarrierEditsPrompt();
            }
        }
    };

    private final IntentFilter _complianceCarrierEditsResolvedFilter = new IntentFilter("com.zenverix.mobile.amx.ComplianceCarrierEditsResolved");
    private final BroadcastReceiver _complianceCarrierEditsResolvedReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent)
        {
            if (_complianceCarrierEditsResolvedFilter.matchAction(intent.getAction()))
            {
                hideComplianceCarrierEditsPrompt();
            }
        }
    };

    // Since the ability to bring up dialogs is dependent on the lifespan of an Activity that supports the `NotificationAlertManager`,
    // We get the `allowNotificationDialogs` value at the highest level. By having Activities who don't want to ever offer dialogs
    // override this method
    public boolean allowNotificationDialogs()
    {
        // Read in onStart to decide whether to register for notification alerts.
        return true;
    }

    protected boolean showInMotionOverlay()
    {
        // Subclasses returning false skip both the overlay registration in onStart and the
        // unregistration in onStop.
        return true;
    }

    /**
     * A static class with a weak reference, so the receiver does not itself keep the activity
     * alive. A reset arriving after the activity is collected is ignored.
     */
    private static final class RouteResetReceiver extends BroadcastReceiver
    {
        private final WeakReference<BaseActivity> _activity;

        public RouteResetReceiver(BaseActivity activity)
        {
            _activity = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            BaseActivity activity = _activity.get();
            if (activity != null)
            {
                // Missing extras mean no forced log-off and no message, so the activity just
                // finishes.
                boolean forceLogOff = intent.getBooleanExtra("com.zenverix.mobile.amx.ServerRouteResetForceLogOff", false);
                String errorMessage = intent.getStringExtra("com.zenverix.mobile.amx.ServerRouteResetErrorMessage");
                activity.onRouteResetReceived(forceLogOff, errorMessage);
            }
        }
    }

    /**
     * Single listener slot. setWindowAttachListener replaces any earlier listener, and null stops
     * notifications.
     */
    public interface OnWindowAttachListener
    {
        void onWindowAttached();
        void onWindowDetached();
    }
}
