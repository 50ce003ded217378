/*
 * Hosts the messaging screen, which swaps one content area between a notes list, an alerts list
 * (alerts plus updates) and a correspondence list. viewNotes, viewAlerts and viewCorrespondence
 * each set the toolbar title and the desired message types, then call showFragment, which reuses
 * or replaces the fragment in the content holder. The current fragment is reached only through the
 * MessagingFragment interface, so the activity can refresh it and forward back presses and new
 * intents to it. Badge counts come from ManifestProvider at creation and later from a local
 * broadcast. A second broadcast re-enables the refresh menu item once MessengerService finishes
 * processing. The desired types survive recreation through the saved instance state, and the
 * receivers registered in onCreate are released in onDestroy.
 */
package com.zenverix.mobile.amx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.MessengerService;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.ui.widget.BadgeButtonView;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MessagingActivity extends BaseActivity
{
    /**
     * Set this string as the action field for any Intent that is meant to navigate to the notes activity
     */
    public static final String ACTION_VIEW_NOTES = MessagingActivity.class.getName() + ".VIEW_NOTES";

    /** The extra used to specify which type of notification should be displayed */
    public static final String EXTRA_NOTIFICATION_TYPE = "EXTRA_NOTIFICATION_TYPE";

    /**
     * MIME pattern that isAttachImageIntent pairs with ACTION_SEND to recognise an incoming shared
     * image of any image subtype.
     */
    private static final String IMAGE_MIME_TYPE = "image/*";

    /** The tag to use for log messages */
    private static final String TAG = "RouteActivity";

    /** Key used to save the desired message types in the instance state. */
    public static final String DESIREDMESSAGES_ARG = "DESIREDMESSAGES_ARG";

    /**
     * Created at construction with this activity, then fed the onCreate, onPostCreate and menu
     * callbacks below.
     */
    private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);

    /** The logger to use to output information about this class */
    private final ILog _logger = LogManager.getLogger(TAG);

    /**
     * Looked up in onCreate; the private updateNotificationBadges overload uses all three badge
     * buttons, so the layout must supply them.
     */
    private BadgeButtonView _correspondenceBadgeButton;
    private BadgeButtonView _alertsBadgeButton;
    private BadgeButtonView _notesBadgeButton;
    private LinearLayout _tabButtonLayout;

    /**
     * Set only by showFragment and used for refresh, back and new-intent forwarding; onCreate
     * always reaches one of the view methods, so it is set before those paths run.
     */
    private MessagingFragment _fragment;

    /**
     * Stays null until onCreateOptionsMenu runs; setRefreshMenuButtonEnabled ignores calls made
     * before then.
     */
    private MenuItem _refreshMenuItem;

    /**
     * Starts empty; on recreation onCreate therefore finds no Alert here and picks a default tab,
     * which onRestoreInstanceState corrects afterwards.
     */
    private ArrayList<Notification.Type> _desiredMessages = new ArrayList<>();


    /**
     * Enabled from the start, so every back press reaches the current fragment first.
     */
    public OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            _fragment.onBackPressed();
            // Disabling before re-dispatching is required; otherwise the dispatcher would route
            // the press straight back into this callback, and it would never reach the next
            // handler or the activity's default behaviour. The callback stays disabled afterwards.
            onBackPressedCallback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messaging);
        Toolbar toolbar = ((Toolbar)findViewById(R.id.toolbar));
        setSupportActionBar(toolbar);
        _toolbarHelper.onCreate(toolbar);

        _correspondenceBadgeButton = findViewById(R.id.correspondence_button);
        if (_correspondenceBadgeButton != null)
        {
            // Hidden entirely when centralized messaging is off, in line with the check below that
            // opens correspondence only in that mode.
            _correspondenceBadgeButton.setVisibility(RouteRules.isCentralizedMessagingEnabled() ? View.VISIBLE: View.GONE);
            _correspondenceBadgeButton.setBadgeButtonType(R.drawable.ic_round_chat_bubble);
        }

        _alertsBadgeButton = findViewById(R.id.alerts_button);
        if (_alertsBadgeButton != null)
        {
            _alertsBadgeButton.setBadgeButtonType(R.drawable.ic_alert);
        }

        _notesBadgeButton = findViewById(R.id.notes_button);
        if (_notesBadgeButton != null)
        {
            _notesBadgeButton.setBadgeButtonType(R.drawable.ic_notes);
        }

        _tabButtonLayout = findViewById(R.id.messaging_button_layout);

        // Seeds the badges from stored counts; later changes arrive through
        // _notificationsChangedReceiver.
        updateNotificationBadges();

        // Only a fresh start takes the initial tab from the intent; on recreation the saved types
        // are applied by onRestoreInstanceState, which runs after onCreate.
        if (savedInstanceState == null)
        {
            if (getIntent().getSerializableExtra(EXTRA_NOTIFICATION_TYPE) != null){
                Notification.Type notificationType = (Notification.Type)getIntent().getSerializableExtra(EXTRA_NOTIFICATION_TYPE);
                if(notificationType!=null)
                {
                    // Alert and Update share one tab, so either one selects both; an Update extra
                    // yields [Alert, Update], which the Alert check below turns into viewAlerts.
                    switch (notificationType){
                        case Note:
                            setDesiredMessages(new ArrayList<>(Collections.singletonList(Notification.Type.Note)));
                            break;
                        case Correspondence:
                            setDesiredMessages(new ArrayList<>(Collections.singletonList(Notification.Type.Correspondence)));
                            break;
                        case Alert:
                        case Update:
                            setDesiredMessages(new ArrayList<>(Arrays.asList(Notification.Type.Alert, Notification.Type.Update)));
                            break;
                    }
                } else {
                    _logger.error("Could not set messages to display because notification type extra was null");
                }
            } else {
                // DEFAULT BEHAVIOUR FOR MESSAGE TAB IS TO SHOW NOTES
                setDesiredMessages(new ArrayList<>(Collections.singletonList(Notification.Type.Note)));
            }
        }

        // Order of precedence: the notes action or a shared image, then alerts, then
        // correspondence when enabled, else notes. Only the Alert case reads the list set above; a
        // Correspondence extra opens correspondence only when centralized messaging is enabled and
        // otherwise falls through to notes.
        if (ACTION_VIEW_NOTES.equals(getIntent().getAction()) || isAttachImageIntent(getIntent()))
        {
            viewNotes(null);
        }
        else if (getDesiredMessages().contains(Notification.Type.Alert))
        {
            viewAlerts(null);
        }
        else if (RouteRules.isCentralizedMessagingEnabled())
        {
            viewCorrespondence(null);
        }
        else
        {
            viewNotes(null);
        }
        // Both filters are fields, already built before onCreate runs; the receivers are
        // registered on the application context's LocalBroadcastManager, the same instance
        // onDestroy unregisters from.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        lbm.registerReceiver(_notificationsChangedReceiver, _notificationCountChangedFilter);
        lbm.registerReceiver(_messengerProcessingCompleteReceiver, _messengerProcessingCompleteFilter);
        // Passing this as the lifecycle owner ties the callback to the activity's lifecycle.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    /**
     * Reads the counts from ManifestProvider instead of a broadcast, then applies them through the
     * private overload; the alert badge counts unacknowledged Alert and Update notifications
     * together.
     */
    public void updateNotificationBadges(){
        ManifestProvider manifestProvider = new ManifestProvider();
        int noteCount = manifestProvider.getUnacknowledgeNotificationCount(Collections.singletonList(Notification.Type.Note));
        int correspondenceCount = manifestProvider.getUnreadCorrespondenceCount();
        int alertCount = manifestProvider.getUnacknowledgeNotificationCount(Arrays.asList(Notification.Type.Alert, Notification.Type.Update));
        int priorityCount = manifestProvider.getUnreadPriorityCorrespondenceCount();
        updateNotificationBadges(noteCount, correspondenceCount, alertCount, priorityCount);
    }

    public void setButtonLayoutVisible(boolean visible){
        if(!visible){
            // GONE rather than INVISIBLE, so the hidden tab row gives its space back to the
            // content area.
            _tabButtonLayout.setVisibility(View.GONE);
        } else {
            _tabButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current list, for example [Alert, Update] while alerts are shown, so the same
        // tab can be reopened after recreation.
        outState.putSerializable(DESIREDMESSAGES_ARG, getDesiredMessages());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        //Simple re-creation for a re-created activity
        //This will restore the necessary arguments to re-create the necessary fragment
        if(savedInstanceState.getSerializable(DESIREDMESSAGES_ARG) != null) {
            ArrayList<Notification.Type> desiredTypes = (ArrayList<Notification.Type>) savedInstanceState.getSerializable(DESIREDMESSAGES_ARG);
            if (desiredTypes != null && !desiredTypes.isEmpty()){
                // Only the first element decides, so [Alert, Update] restores alerts, and an empty
                // or missing list leaves whatever onCreate chose. The view call reuses the
                // fragment that FragmentManager restored when its class matches.
                switch(desiredTypes.get(0)){
                    case Note:
                        viewNotes(null);
                        break;
                    case Correspondence:
                        viewCorrespondence(null);
                        break;
                    case Alert:
                    case Update:
                        viewAlerts(null);
                        break;
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters both receivers from the same LocalBroadcastManager used in onCreate, so they
        // don't outlive the activity, and detaches the back callback.
        super.onDestroy();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        lbm.unregisterReceiver(_notificationsChangedReceiver);
        lbm.unregisterReceiver(_messengerProcessingCompleteReceiver);
        onBackPressedCallback.remove();
    }

    /**
     * Shows the fragment specified by the {@code fragmentClass} parameter if it is not already shown.
     * In the case that the fragmentClass parameter is the same fragment currently being shown,
     * it will be refreshed instead of replaced.
     *
     * @param fragmentClass The fragment that should be shown. This parameter cannot be {@code null}.<br>
     *                      The classes {@link MessagesListFragment} and {@link CorrespondenceListFragment} are used.
     */
    public void showFragment(Class<? extends MessagingFragment> fragmentClass)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment in the holder survives recreation through the FragmentManager, so this lookup
        // finds it and it is refreshed instead of being replaced.
        Fragment existingFragment = fragmentManager.findFragmentById(R.id.messaging_content_holder);

        // Notes and alerts both use MessagesListFragment, so switching between them keeps the same
        // fragment and only calls refreshView; every view method has already called
        // setDesiredMessages by this point.
        if (fragmentClass.isInstance(existingFragment))
        {
            _fragment = (MessagingFragment)existingFragment;
            MessagingFragment checkedFragment = fragmentClass.cast(existingFragment);
            if(checkedFragment != null) {
                checkedFragment.refreshView();
            }
        }
        else
        {
            try
            {
                // Reflection needs a public no-argument constructor on fragmentClass; a failure
                // here is only logged.
                _fragment = fragmentClass.newInstance();
            }
            catch (InstantiationException | IllegalAccessException e)
            {
                _logger.error("showFragment", e);
            }

            // commit() schedules the replacement instead of running it immediately, so
            // findFragmentById can still return the old fragment until the transaction executes.
            fragmentManager.beginTransaction()
                           .replace(R.id.messaging_content_holder, (Fragment)_fragment)
                           .commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        _toolbarHelper.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A shared image must end up in the notes list. If another fragment class is showing, the
        // activity switches to notes; if MessagesListFragment is already shown, even on alerts,
        // the intent is handed to it.
        if (isAttachImageIntent(intent) && !(_fragment instanceof MessagesListFragment))
        {
            viewNotes(null);
        }
        else
        {
            _fragment.onNewIntent(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_messaging, menu);
        // Kept so the refresh item can be dimmed while a send is in progress.
        _refreshMenuItem = menu.findItem(R.id.menu_refresh_messages);
        return _toolbarHelper.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // In demo mode the refresh press isn't handled here and falls through to the toolbar
        // helper and the superclass.
        if (item.getItemId() == R.id.menu_refresh_messages && !ConfigurationManager.getInstance().isDemo())
        {
            // Stays disabled until _messengerProcessingCompleteReceiver reports that processing
            // finished, so it can't be pressed again meanwhile.
            setRefreshMenuButtonEnabled(false);
            _logger.debug("Refresh messages pressed");
            MessengerService.triggerSend(true);
            return true;
        }
        else
        {
            return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
        }
    }

    /**
     * The View argument is never read, which lets onCreate, onNewIntent and onRestoreInstanceState
     * pass null.
     */
    public void viewNotes(View view)
    {
        _toolbarHelper.setTitle(getString(R.string.notes));
        setDesiredMessages(new ArrayList<>(Collections.singletonList(Notification.Type.Note)));
        showFragment(MessagesListFragment.class);
    }

    public void viewAlerts(View view)
    {
        _toolbarHelper.setTitle(getString(R.string.alerts));
        setDesiredMessages(new ArrayList<>(Arrays.asList(Notification.Type.Alert, Notification.Type.Update)));
        showFragment(MessagesListFragment.class);
    }

    public void viewCorrespondence(View view)
    {
        _toolbarHelper.setTitle(getString(R.string.messages));
        setDesiredMessages(new ArrayList<>(Collections.singletonList(Notification.Type.Correspondence)));
        showFragment(CorrespondenceListFragment.class);
    }

    public ArrayList<Notification.Type> getDesiredMessages() {
        return _desiredMessages;
    }

    public void setDesiredMessages(ArrayList<Notification.Type> _desiredMessages) {
        // Stores the caller's list itself rather than a copy; every caller in this class passes a
        // newly built ArrayList.
        this._desiredMessages = _desiredMessages;
    }

    /** Interface class allowing changes to the fragments in this activity without broadcasting changes */
    public interface MessagingFragment{
        void refreshView();
        void onNewIntent(Intent intent);
        void onBackPressed();
    }

    private void setRefreshMenuButtonEnabled(final boolean isEnabled)
    {
        if (_refreshMenuItem != null)
        {
            _refreshMenuItem.setEnabled(isEnabled);

            Drawable refreshIcon = _refreshMenuItem.getIcon();
            if (refreshIcon != null)
            {
                // 255 is fully opaque and 130 about half, so the icon looks dimmed while disabled.
                refreshIcon.setAlpha(isEnabled ? 255 : 130);
            }
        }
    }

    private final IntentFilter _messengerProcessingCompleteFilter = new IntentFilter(MessengerService.ACTION_MESSENGER_PROCESSING_COMPLETE);
    /**
     * Runs on every processing-complete broadcast, failed or not, so the refresh item is
     * re-enabled either way.
     */
    private final BroadcastReceiver _messengerProcessingCompleteReceiver = new BroadcastReceiverExt(this)
    {
        @Override
        public void onReceived(Context context, final Intent intent)
        {
            setRefreshMenuButtonEnabled(true);

            final String msg = intent.getStringExtra(MessengerService.EXTRA_MESSENGER_ERROR);

            if (msg != null)
            {
                // The dialog needs a FragmentActivity's fragment manager; any other context falls
                // back to a long toast with the same error text.
                if (getContext() instanceof FragmentActivity)
                {
                    AlertDialogFragment.newInstance(0, context.getString(R.string.error_messages_not_sent), msg, null, context.getString(android.R.string.ok), null, true, null)
                            .show(((FragmentActivity) getContext()).getSupportFragmentManager(), null);
                }
                else
                {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }

                _logger.errorFormat("Error exchanging messages or rout notes: %s", msg);
            }
        }
    };

    private final IntentFilter _notificationCountChangedFilter = new IntentFilter("com.zenverix.mobile.amx.NotificationCountChanged");
    private final BroadcastReceiver _notificationsChangedReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent) {
            // Counts missing from the broadcast default to 0 and are passed on as zero; the
            // current fragment is refreshed afterwards so its list follows the new counts.
            int noteCount = intent.getIntExtra("com.zenverix.mobile.amx.NoteCount", 0);
            int correspondenceCount = intent.getIntExtra("com.zenverix.mobile.amx.CorrespondenceCount", 0);
            int alertCount = intent.getIntExtra("com.zenverix.mobile.amx.AlertCount", 0);
            int priorityCount = intent.getIntExtra("com.zenverix.mobile.amx.PriorityNotificationCount", 0);
            updateNotificationBadges(noteCount, correspondenceCount, alertCount, priorityCount);
            _fragment.refreshView();
        }
    };

    private void updateNotificationBadges(int noteCount, int correspondenceCount, int alertCount, int priorityCount)
    {
        _alertsBadgeButton.setInboxCount(alertCount);
        _notesBadgeButton.setInboxCount(noteCount);
        _correspondenceBadgeButton.setInboxCount(correspondenceCount, priorityCount);
    }

    private boolean isAttachImageIntent(Intent intent)
    {
        // The filter allows ACTION_SEND with any image type, and match returns a negative code on
        // failure. For example, ACTION_SEND with image/png matches while text/plain does not; with
        // resolve false only the intent's own type is compared.
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, IMAGE_MIME_TYPE);
        return filter.match(getContentResolver(), intent, false, TAG) >= 0;
    }

    @Override
    public boolean allowNotificationDialogs()
    {
        return false;
    }
}
