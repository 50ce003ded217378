/*
 * Hosts route sharing for a driver or a helper, gated on runtime Bluetooth permissions. onCreate
 * registers the permission launcher, then either requests permissions or builds the fragments; the
 * launcher's callback either builds them or shows a blocking dialog that leads to app settings or
 * closes the screen. Three flags shared by onStop, onResume and the callback track whether
 * fragments exist, whether a prompt is pending and whether it must be shown again after returning
 * from another screen. Fragments are found by tag, detached on every pause and reattached on
 * resume rather than recreated.
 */
package com.zenverix.mobile.amx;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.messaging.RouteSharingMessagingServer;
import com.zenverix.mobile.amx.ui.actions.RouteSharingRequestAction;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RouteSharingActivity extends BaseActivity implements SelectBluetoothDeviceFragment.OnDeviceSelectedListener
{
  private static final String TAG = RouteSharingActivity.class.getName();
  private static final String TAG_HEADER_FRAGMENT = TAG + ".HeaderFragment";
  private static final String TAG_LIST_FRAGMENT = TAG + ".ListFragment";
  /**
   * Intent extra key holding the Mode written by getIntent; instantiateOrReattachFragments reads
   * it back.
   */
  private static final String ARG_SHARING_MODE = TAG + ".SharingMode";

    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);
    /**
     * True once the header fragment exists, either added by this instance or restored by the
     * fragment manager after recreation; decides between creating fragments and reattaching them.
     */
    private boolean _hasInstantiatedFragments = false;
    /**
     * Set when the denial dialog was dropped because the activity stopped, or the user went to
     * settings, so that onResume asks for permissions again.
     */
    private boolean _shouldReShowBluetoothPrompt = false;
    /**
     * True while the system permission request or the denial dialog is pending; onResume doesn't
     * attach fragments while it is set.
     */
    private boolean _curShowingBluetoothPermissionsPrompt = false;
    private AlertDialog _alertDialogToAllowBluetoothPerms;
    /**
     * Registered in onCreate; the launch site still checks it for null before use.
     */
    private ActivityResultLauncher _routeSharingResultLauncher;

  public enum Mode {
    None,
    Driver,
    Helper
  }

  /**
   * Mode must be Driver or Helper, since None makes instantiateOrReattachFragments throw.
   */
  public static Intent getIntent(Context context, Mode mode)
  {
    Intent intent = new Intent(context, RouteSharingActivity.class);
    intent.putExtra(ARG_SHARING_MODE, mode);
    return intent;
  }

  @Override
  protected void onStop()
  {
      if (_alertDialogToAllowBluetoothPerms != null && _alertDialogToAllowBluetoothPerms.isShowing())
      {
          //The alert dialog is still showing but something caused the activity to go to another screen
          //lets set this variable to known we need to reshow this prompt when we return
          _shouldReShowBluetoothPrompt = true;
          _curShowingBluetoothPermissionsPrompt = false;
          // The dialog is dropped here and built again by the permission callback after onResume
          // requests once more.
          _alertDialogToAllowBluetoothPerms.dismiss();
      }
      super.onStop();
  }

    @Override
    protected void onResume() {

        // Back from settings or from a stop with the prompt up: request again, or attach fragments
        // directly if permissions were granted meanwhile.
        if(_shouldReShowBluetoothPrompt && !_curShowingBluetoothPermissionsPrompt){
            showBluetoothPermRequestOrAttachFragments();
        }else if (_curShowingBluetoothPermissionsPrompt && areBluetoothPermissionsGranted()) {
            if(_alertDialogToAllowBluetoothPerms != null){
                _curShowingBluetoothPermissionsPrompt = false;
                _alertDialogToAllowBluetoothPerms.hide();
            }
        }
        // Runs after the branches above so a flag cleared there takes effect in the same resume;
        // fragments detached in onPause are reattached here.
        if(!_curShowingBluetoothPermissionsPrompt && areBluetoothPermissionsGranted()) {
            instantiateOrReattachFragments();
        }
        super.onResume();
    }

    @Override
    protected void onPause()
  {
    // Detaching keeps the fragments in the manager, so onResume can reattach them by tag instead
    // of creating new ones.
    if (_hasInstantiatedFragments)
      detachFragments();
    super.onPause();
  }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
    // After recreation the fragment manager restores fragments itself, so finding the header tag
    // means they exist and must not be added twice.
    _hasInstantiatedFragments = savedInstanceState != null
            && getSupportFragmentManager().findFragmentByTag(TAG_HEADER_FRAGMENT) != null;

    setContentView(R.layout.activity_route_sharing);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    _toolbarHelper.onCreate(toolbar);
    _toolbarHelper.setTitle(getStringAlias(R.string.route_sharing_title));

      // The launcher has to be registered here in onCreate, before the activity is started;
      // registerForActivityResult throws if called later.
      requestBluetoothPermissionsForRouteSharingCallback(new ActivityResultContracts.RequestMultiplePermissions());

    // Without permissions a request starts; with them, fragments are built only on a fresh start,
    // since restored state already carries them.
    if(!areBluetoothPermissionsGranted()){
        showBluetoothPermRequestOrAttachFragments();
    }else if (savedInstanceState == null)
    {
      instantiateOrReattachFragments();
    }
	}

  private void instantiateOrReattachFragments()
  {
    if (!_hasInstantiatedFragments) {
      Mode mode = (Mode) getIntent().getSerializableExtra(ARG_SHARING_MODE);
      RouteSharingFragment headerFragment;
      SelectBluetoothDeviceFragment listFragment;

      switch (mode) {
        // Driver gets a header with all three toggles (Bluetooth, discovery, server) and no device
        // list.
        case Driver:
          headerFragment = RouteSharingFragment.create(true, true, true);
          listFragment = null;
          break;
        // Helper shows only the Bluetooth toggle plus a device list that refreshes as devices are
        // found, configured with the route sharing server's UUID.
        case Helper:
          headerFragment = RouteSharingFragment.create(true, false, false);
          listFragment = new SelectBluetoothDeviceFragment.Builder()
                  .setRefreshOnDeviceFound(true)
                  .setUUID(RouteSharingMessagingServer.ROUTE_SHARING_UUID)
                  .build();
          break;
        // None is rejected here, so callers must pass Driver or Helper.
        default:
          throw new IllegalArgumentException("Unknown route sharing mode " + mode);
      }

      FragmentTransaction fragmentTransaction = getSupportFragmentManager()
              .beginTransaction();

      // In Driver mode there is no list, so only the header is placed.
      if (listFragment != null) {
        fragmentTransaction.replace(R.id.list_fragment, listFragment, TAG_LIST_FRAGMENT);
      }

      fragmentTransaction.replace(R.id.header_fragment, headerFragment, TAG_HEADER_FRAGMENT)
              .commit();

      // Set right after commit so later resumes reattach instead of building again.
      _hasInstantiatedFragments = true;
    }else{
      reattachFragments();
    }
  }

  /**
   * Use this method to detach all fragments held on this Activity. Fragments will not be
   * removed.
   */
  private void detachFragments(){
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    Fragment headerFrag = getSupportFragmentManager().findFragmentByTag(TAG_HEADER_FRAGMENT);
    Fragment listFrag = getSupportFragmentManager().findFragmentByTag(TAG_LIST_FRAGMENT);
    // A lookup may return null, such as the list in Driver mode, so each detach is guarded.
    if(headerFrag != null){
      fragmentTransaction.detach(headerFrag);
    }
    if(listFrag != null){
      fragmentTransaction.detach(listFrag);
    }
    fragmentTransaction.commit();
  }

  /**
   * Use this method to reattach fragments to the activity if needed.
   */
  private void reattachFragments(){
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    Fragment headerFrag = getSupportFragmentManager().findFragmentByTag(TAG_HEADER_FRAGMENT);
    Fragment listFrag = getSupportFragmentManager().findFragmentByTag(TAG_LIST_FRAGMENT);
    // Mirrors detachFragments; a tag with no fragment is skipped.
    if(headerFrag != null){
      fragmentTransaction.attach(headerFrag);
    }
    if(listFrag != null){
      fragmentTransaction.attach(listFrag);
    }
    fragmentTransaction.commit();
  }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toolbar helper gets the first chance at the item; only items it doesn't handle fall
		// through to the default handling.
		return (_toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item));
	}

  @Override
  public void onBluetoothDeviceSelected(BluetoothDevice device)
  {
    // Picking a device in the helper's list starts a route sharing request aimed at that device's
    // Bluetooth address.
    RouteSharingRequestAction action = new RouteSharingRequestAction(this, device.getAddress());
    action.onClick();
  }

  private void showBluetoothPermRequestOrAttachFragments(){
    if(!areBluetoothPermissionsGranted()) {
        List<String> permList = getBluetoothPermissionsRequired();
        // Marked before launching so a following onResume skips attaching fragments while the
        // request is pending.
        _curShowingBluetoothPermissionsPrompt = true;
        if(_routeSharingResultLauncher != null)
            _routeSharingResultLauncher.launch(permList.toArray(new String[0])); //Prompt User for perms
    }else{
        _curShowingBluetoothPermissionsPrompt = false;
        instantiateOrReattachFragments();
    }
  }

  private boolean areBluetoothPermissionsGranted(){
    // Greater than Android 11, we need to check permissions
      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R){
        //Permissions required by Bluetooth
        List<String> permList = getBluetoothPermissionsRequired();

        // Starts true and turns false at the first denied permission; later entries are skipped
        // once false, so the result is true only if every listed permission is granted.
        boolean areAllPermsGranted = true;
        for(String permission : permList){
            if(areAllPermsGranted){
                areAllPermsGranted = ActivityCompat.checkSelfPermission(this, permission)
                        == PackageManager.PERMISSION_GRANTED;
            }
        }

        return areAllPermsGranted;
      }

      // On API 30 and below no runtime Bluetooth permission is checked here.
      return true;
  }

  private List<String> getBluetoothPermissionsRequired(){
      //PERMISSIONS and what information we need to request
      List<String> permList = new ArrayList<>(Arrays.asList(permission.BLUETOOTH_CONNECT,
              permission.BLUETOOTH_SCAN));

      //Android 11 and below do not use these runtime permissions
      if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R){
          // Both entries are removed, so the list is empty on these versions.
          permList.remove(permission.BLUETOOTH_CONNECT);
          permList.remove(permission.BLUETOOTH_SCAN);
      }
      return permList;
  }

    private void requestBluetoothPermissionsForRouteSharingCallback(ActivityResultContract<String[], Map<String, Boolean>> contract){
        // The callback gets a map from each requested permission to whether it was granted, and
        // chooses between building fragments and showing the denial dialog.
        _routeSharingResultLauncher =
                registerForActivityResult(contract
                        , result -> {

                            //result contains a map with each requested permission and a boolean denoting whether it was granted
                            boolean hasPermissions = result.size() > 0 || areBluetoothPermissionsGranted();
                            // An empty result, for example a cancelled request, falls back to the
                            // permissions actually held.
                            if (result.size() > 0) {
                                // AND over every answer: {CONNECT: true, SCAN: false} starts true
                                // and ends false, so one denial is enough to show the dialog.
                                for (boolean val : result.values()) {
                                    hasPermissions = hasPermissions & val;
                                }
                            }

                            // The dialog can't be cancelled by back or an outside touch; the user
                            // must pick settings or cancel.
                            if (!hasPermissions) {
                                //the bluetooth permissions were denied, need to inform user...
                                _alertDialogToAllowBluetoothPerms = new AlertDialog.Builder(this)
                                        .setMessage(getString(R.string.route_sharing_bluetooth_permissions_required))
                                        .setCancelable(false)
                                        .setNeutralButton(getString(R.string.environment_settings_button),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        //detach the fragments while switching to permissions UI
                                                        _shouldReShowBluetoothPrompt = true;
                                                        // Flags set before leaving so that onResume, on
                                                        // return from settings, requests permissions again.
                                                        _curShowingBluetoothPermissionsPrompt = false;
                                                        detachFragments();

                                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                                Uri.fromParts("package", getApplicationInfo().packageName, null));
                                                        // Opens this app's system details page, where
                                                        // permissions can be changed, as a new task.
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(intent);

                                                    }
                                                })
                                        .setPositiveButton(getString(R.string.cancel_dialog),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        //reset logic to hide permissions prompt
                                                        _shouldReShowBluetoothPrompt = false;
                                                        // Cancelling gives up on route sharing: both flags
                                                        // are cleared and the activity finishes.
                                                        _curShowingBluetoothPermissionsPrompt = false;
                                                        detachFragments();
                                                        finish();
                                                        dialog.dismiss();
                                                    }
                                                })
                                        .create();
                                // Kept in a field so onStop can dismiss it and onResume can hide
                                // it.
                                _alertDialogToAllowBluetoothPerms.show();
                            }else{
                                // Everything granted: clear both flags and build or reattach the
                                // fragments.
                                _shouldReShowBluetoothPrompt = false;
                                _curShowingBluetoothPermissionsPrompt = false;
                                instantiateOrReattachFragments();
                            }
                        });
    }
}
