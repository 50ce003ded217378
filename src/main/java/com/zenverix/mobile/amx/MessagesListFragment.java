package com.zenverix.mobile.amx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LruCache;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.access.CannedTextMessageDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.NotificationDataAccess;
import com.zenverix.mobile.amx.data.providers.ZenverixFileProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.CompressImageTask;
import com.zenverix.mobile.amx.ui.presenters.NotificationPresenter;
import com.zenverix.mobile.amx.ui.widget.PendingAttachmentThumbnailView;
import com.zenverix.mobile.amx.util.SimpleCursorLoader;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.CannedTextMessage;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;
import com.zenverix.mobile.base.util.ImageUtils;
import com.zenverix.mobile.base.util.LinkSpan;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Fragment for {@link MessagingActivity} showing a list of messages and a button bar for sending a new message.
 */
public class MessagesListFragment extends ListFragment implements MessagingActivity.MessagingFragment, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "MessagesListFragment";

    /**
     * The {@link Stop}'s internal id.  An indication that this note is only for this stop.
     */
    static final String EXTRA_INTERNAL_STOP_ID = "com.zenverix.mobile.amx.InternalStopId";
    /**
     * The {@link Stop}'s order number.  An indication that this note is to this order.
     */
    static final String EXTRA_ORDER_NUMBER = "com.zenverix.mobile.amx.OrderNumber";
    /**
     * The line item id.  An indication that this note is to this line item.
     */
    static final String EXTRA_LINE_ITEM_ID = "com.zenverix.mobile.amx.LineItemId";
    private static final String STATE_SHOWING_CANNED_TEXT_MESSAGES_DIALOG = "showingCannedTextMessagesDialog";

    private static final String PENDING_ATTACHMENT_NAME = "PendingAttachment.jpg";
    private static final String IMAGE_MIME_TYPE = "image/*";
    /**
     * Used as the request code for the camera capture. onActivityResult treats only this code as a
     * picture result and passes any other code to the superclass.
     */
    private static final int REQUEST_CODE_PICTURE_NOTE = 100;
    /**
     * Listens for local broadcasts that notification counts changed. The receiver is registered in
     * onStart and unregistered in onStop, so the list only refreshes while the fragment is
     * started.
     */
    private final IntentFilter _newMessageFilter = new IntentFilter("com.zenverix.mobile.amx.NotificationCountChanged");
    /**
     * Matches an incoming ACTION_SEND intent that carries an image. onNewIntent checks it with
     * match(); a result of 0 or more means the intent is a shared image, and that image becomes
     * the pending attachment.
     */
    private final IntentFilter _sendImageFilter = IntentFilter.create(Intent.ACTION_SEND, IMAGE_MIME_TYPE);
    private long _internalStopId;                   // Stop's internal identifier
    private String _orderNumber;                    // Order number if stop-relative
    private String _lineItemId;                     // Line item id if order-relative
    private DetailLevel _detailLevel;               // Level of detail being sent for contextual awareness
    private TextView _listHeader;                   // Piece of UI to display unacknowledged/total notifications
    private EditText _message;                      // Piece of UI for composing a message
    private Button _sendMessageButton;
    private View _sendMessageContainer;
    private PendingAttachmentThumbnailView _pendingThumbnail;
    private Cursor _cannedTextCursor;
    private AlertDialog _cannedTextDialog;
    private AlertDialog _currentDialog;
    private boolean _isCannedTextDialogShowing = false;
    private int _unacknowledgedCount = 0;
    private final BroadcastReceiver _newMessageReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent) {
            refreshItemList();
        }
    };
    /**
     * This is where the image should be saved if someone chooses to attach a picture to the note
     */
    private final File _pendingAttachment = new File(
            ZenverixApplication.getInstance().getImagesDirectory(),
            PENDING_ATTACHMENT_NAME
    );

    private IntentFilter _manifestChangeFilter;
    private final BroadcastReceiver _manifestChangeReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent) {
            if (_manifestChangeFilter.matchAction(intent.getAction())) {

                // A missing extra gives null, which is not User, so changes from any source other
                // than the user reload the intent state.
                ManifestChangeSource manifestChangeSource = (ManifestChangeSource) intent.getSerializableExtra("com.zenverix.mobile.amx.ManifestChangeSource");
                if (ManifestChangeSource.User != manifestChangeSource) {
                    // The activity's current intent is processed again so the extras, button text
                    // and the send-image check are re-read against the changed manifest.
                    onNewIntent(getActivity().getIntent());
                }
            }
        }
    };

    private final ILog _logger = LogManager.getLogger(TAG);

    /**
     * @param context      Context of app
     * @param internalStop Details for which messages will be displayed
     * @return Baseline intent for launching messaging activity
     */
    public static Intent getIntent(Context context, long internalStop) {
        return new Intent(context, MessagingActivity.class)
                .setAction(MessagingActivity.ACTION_VIEW_NOTES)
                .putExtra(EXTRA_INTERNAL_STOP_ID, internalStop);
    }

    /**
     * @param context         Context of app
     * @param internalStop    Details for which messages will be displayed
     * @param orderNumberIntent Order Number
     * @return Baseline intent for launching messaging activity relative to an order
     */
    public static Intent getIntent(Context context, long internalStop, String orderNumberIntent) {
        return getIntent(context, internalStop).putExtra(EXTRA_ORDER_NUMBER, orderNumberIntent);
    }

    /**
     * @param context        Context of app
     * @param internalStop   Details for which messages will be displayed
     * @param orderNumber    Order Number
     * @param lineItemNumber Line item number
     * @return Baseline intent for launching a full messaging activity
     */
    public static Intent getIntent(Context context, long internalStop, String orderNumber, String lineItemNumber) {
        return getIntent(context, internalStop, orderNumber).putExtra(EXTRA_LINE_ITEM_ID, lineItemNumber);
    }

    /**
     * This constant is not used by the code shown here.
     */
    private static final int THUMBNAIL_MAX_PIXELS = 256 * 256;
    private static final String IMAGE_FILE_FORMAT = "Image%d.jpg";
    private static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.JPEG;
    private CompressImageTask _compressImageTask;

    // Constants to resize large images based on max memory
    private static final int IMAGE_QUALITY = 75;
    private static final int BYTES_PER_PIXEL = 4; // ARGB_8888
    /**
     * Together with BYTES_PER_PIXEL, this is a budget for decoded images. For example, 12,000,000
     * / 4 = 3,000,000 pixels at ARGB_8888.
     */
    private static final long MAX_DECODED_IMAGE_BYTES = 12000000L;
    /**
     * The thumbnail cache may use one eighth of the VM's max heap. For example, a 256 MB max heap
     * gives a cache budget of 32 MB.
     */
    private static final float MAX_CACHE_USAGE_PCT = 1 / 8f;

    private List<Notification.Type> desiredNotificationTypes = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This receiver is registered in onCreate and unregistered in onDestroy, unlike the
        // message-count receiver. Manifest changes are therefore picked up even while the fragment
        // is stopped.
        _manifestChangeFilter = new IntentFilter();
        _manifestChangeFilter.addAction("com.zenverix.mobile.amx.ManifestChanged");
        _manifestChangeFilter.addAction("com.zenverix.mobile.amx.ServerRouteReset");
        LocalBroadcastManager
                .getInstance(getActivity().getApplicationContext())
                .registerReceiver(_manifestChangeReceiver, _manifestChangeFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messagelist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _listHeader = (TextView) view.findViewById(R.id.list_header);

        _sendMessageContainer = view.findViewById(R.id.send_message_container);
        _sendMessageButton = (Button)view.findViewById(R.id.button_send);
        // The button is disabled during sendMessage so a double tap cannot send twice. The finally
        // block re-enables it even if sending throws.
        _sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                try {
                    sendMessage();
                } finally {
                    view.setEnabled(true);
                }
            }
        });

        _message = (EditText) view.findViewById(R.id.message);
        // Composed messages are capped at 1024 characters.
        _message.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1024) });
        _message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Both the IME "done" action and a hardware Enter key-down send the message. The
                // Enter key-up is ignored, so one key press sends only once.
                if (EditorInfo.IME_ACTION_DONE == actionId ||
                        (null != event && KeyEvent.ACTION_DOWN == event.getAction() && KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
                    sendMessage();
                    // Returning true consumes the action, so the keyboard does not also run its
                    // default handling.
                    return true;
                }
                return false;
            }
        });

        _pendingThumbnail = (PendingAttachmentThumbnailView) view.findViewById(R.id.attachment_thumbnail);
        _pendingThumbnail.setFile(_pendingAttachment);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // Only the canned-text dialog's visibility is saved. Its cursor is not saved, so the
        // dialog is rebuilt from the database on restore.
        if (_cannedTextDialog != null && _cannedTextDialog.isShowing()) {
            out.putBoolean(STATE_SHOWING_CANNED_TEXT_MESSAGES_DIALOG, true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _logger.debug("onActivityCreated");

        setHasOptionsMenu(true);

        // Get arguments values and update UI
        onNewIntent(getActivity().getIntent());
        refreshView();

        // Going through getPendingAttachment waits for any compression still running before the
        // thumbnail is shown.
        refreshThumbnailView(ImageUtils.getThumbnailForFile(getPendingAttachment()));

        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_SHOWING_CANNED_TEXT_MESSAGES_DIALOG, false)) {
            // This reopens the canned-text dialog after recreation, with a fresh cursor query.
            onCannedTextSelected();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // We need live updates for the unacknowledged message counts.
        LocalBroadcastManager
                .getInstance(getActivity().getApplicationContext())
                .registerReceiver(_newMessageReceiver, _newMessageFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both branches close and drop the canned-text cursor. The dialog is dismissed only if it
        // is showing, and the show flag is reset so the menu item can open it again.
        if (_cannedTextDialog != null && _cannedTextDialog.isShowing()) {
            if (null != _cannedTextCursor && !_cannedTextCursor.isClosed()) {
                _cannedTextCursor.close();
            }
            _cannedTextCursor = null;
            _cannedTextDialog.dismiss();
            _cannedTextDialog = null;
        } else {
            if (null != _cannedTextCursor && !_cannedTextCursor.isClosed()) {
                _cannedTextCursor.close();
            }
            _cannedTextCursor = null;
        }
        _isCannedTextDialogShowing = false;
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(_newMessageReceiver);
    }

    @Override
    public void onDestroy() {
        _logger.debug("onDestroy");
        // This pairs with the registration in onCreate.
        LocalBroadcastManager
                .getInstance(getActivity().getApplicationContext())
                .unregisterReceiver(_manifestChangeReceiver);
        if (null != _cannedTextCursor && !_cannedTextCursor.isClosed()) {
            _cannedTextCursor.close();
        }
        _cannedTextCursor = null;
        if (_currentDialog != null && _currentDialog.isShowing()) {
            _currentDialog.dismiss();
        }
        _currentDialog = null;
        _isCannedTextDialogShowing = false;

        // Let any pending compression finish so the attachment is in place
        getPendingAttachment();

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Depending on the message type being requested and the manifest's state some buttons can be disabled.
        inflater.inflate(R.menu.fragment_messageslist, menu);

        // Menu items are removed rather than disabled, so anything not allowed by the current
        // manifest is not shown at all.
        Manifest manifest = new ManifestProvider().getManifest(Stop.Status.Current);
        if (!RouteRules.isSendPictureNotesAllowed(manifest, RouteRules.getCurrentDetailLevel())) {
            menu.removeItem(R.id.attach);
        }

        if (!RouteRules.isSendTextMessageAllowed(manifest)) {
            menu.removeItem(R.id.canned);
            // When text messages are not allowed, the canned-text count query is skipped. The
            // canned item is already gone at this point.
            return;
        }

        // Disable canned text if no canned text values exist.
        CannedTextMessageDataAccess cannedTextMessageDataAccess =
                new CannedTextMessageDataAccess(DatabaseConnectionPool.getConnection());
        // The canned-text item is hidden when the table is empty, so the dialog is never opened
        // with no choices.
        if (0 == cannedTextMessageDataAccess.queryNumEntries()) {
            menu.removeItem(R.id.canned);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.attach) {
            onAttachSelected();
            return true;
        }
        if (itemId == R.id.canned) {
            if (!_isCannedTextDialogShowing) {
                onCannedTextSelected();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PICTURE_NOTE:
                // A cancelled capture is ignored, and any earlier pending attachment stays as it
                // was.
                if (Activity.RESULT_OK == resultCode) {
                    onAttachSuccess();
                }

                break;
            default:
                // Failed to respond to request - bubble up
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader is created with the activity's list of message types at that moment.
        // refreshItemList restarts the loader so a changed list is picked up.
        return new MessageListLoader(getActivity(), ((MessagingActivity) getActivity()).getDesiredMessages());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        MessageListLoader messageListLoader = (MessageListLoader) loader;
        _unacknowledgedCount = messageListLoader.getUnacknowledgedNotificationCount();

        List<Notification.Type> notificationTypes = ((MessagingActivity)getActivity()).getDesiredMessages();
        // Notes take precedence over messages, and anything else is titled as alerts. For example,
        // a list with both Note and Correspondence is headed "notes".
        String title = notificationTypes.contains(Notification.Type.Note) ? getString(R.string.notes) : notificationTypes.contains(Notification.Type.Correspondence) ? getString(R.string.messages) : getString(R.string.alerts);
        _listHeader.setText(getString(
                R.string.unacknowledged_messages_of_total,
                title,
                _unacknowledgedCount,
                messageListLoader.getTotalNotificationCount()
        ));

        MessageListAdapter listAdapter = (MessageListAdapter) getListAdapter();
        if (listAdapter == null) {
            // The adapter is created once. After that, changeCursor swaps in the new cursor and
            // closes the old one.
            setListAdapter(new MessageListAdapter(getActivity(), data));
        } else {
            listAdapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter is dropped so it no longer holds a cursor that the loader is about to
        // release.
        setListAdapter(null);
    }

    @Override
    public void refreshView() {
        if (_sendMessageContainer != null) {
            // The compose bar appears only when the manifest allows text messages and this screen
            // shows notes.
            boolean allowSendingMessages =
                    RouteRules.isSendTextMessageAllowed(new ManifestProvider().getManifest(Stop.Status.Current))
                            && ((MessagingActivity)getActivity()).getDesiredMessages().contains(Notification.Type.Note);
            _sendMessageContainer.setVisibility(allowSendingMessages ? View.VISIBLE : View.GONE);
        }

        refreshItemList();
    }

    @Override
    public void onBackPressed() {
        // Only clean up image when we're told we're no longer on screen. Configuration changes will clear UI but not image.
        File image = getPendingAttachment();
        // If the delete fails, the file is only marked for deletion when the VM exits. The next
        // capture then hits the "delete and take new" prompt.
        if (image.exists() && !image.delete()) {
            image.deleteOnExit();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Ensure an employee exists before proceeding. If not, that means we've been logged out so return to the splash screen.
        ManifestProvider manifestProvider = new ManifestProvider();
        // No employee means the user has been logged out. The splash screen is brought to the
        // front (clear-top, single-top) and this activity closes before any manifest access.
        if (manifestProvider.getEmployee() == null) {
            startActivity(new Intent(getActivity(), SplashScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            getActivity().finish();
            return;
        }

        Manifest manifest = manifestProvider.getManifest(Stop.Status.Current);

        // Read from the intent the caller's details to compose the message.  If no extras are specified we
        // can assume this activity is stop-relative and appropriate UI will make that clear.
        _internalStopId = intent.getLongExtra(EXTRA_INTERNAL_STOP_ID, -1L);
        _orderNumber = intent.getStringExtra(EXTRA_ORDER_NUMBER);
        _lineItemId = intent.getStringExtra(EXTRA_LINE_ITEM_ID);
        _detailLevel = getRequestedDetailLevel(intent);
        // This resets the button to the generic label. The detail-level branch below replaces it
        // for stop, order or line-item notes.
        _sendMessageButton.setText(R.string.send_note);

        // If a detail level has been specified (only notes can be specified this way)
        if (_detailLevel != null) {

            ((MessagingActivity)getActivity()).setButtonLayoutVisible(false);

            // Correct the context of the send button
            switch (_detailLevel) {
                case Stop:
                    _sendMessageButton.setText(R.string.send_stop_note);
                    break;
                case Order:
                    _sendMessageButton.setText(R.string.send_order_note);
                    break;
                case LineItem:
                    _sendMessageButton.setText(R.string.send_line_item_note);
                    break;
                default:
                    break;
            }
        } else {
            ((MessagingActivity)getActivity()).setButtonLayoutVisible(true);

        }

        // Determine if we're handling a send image intent. If so, we need to either validate against manifest or respond appropriately.
        if (_sendImageFilter.match(getActivity().getContentResolver(), intent, false, TAG) >= 0) {
            if (RouteRules.isSendPictureNotesAllowed(manifest, _detailLevel)) {
                // We're good to go, so handle incoming image
                onSendImageIntent((Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM));
            } else {
                // Not allowed, so display toast and send back to the route activity.
                Toast.makeText(getActivity(), R.string.error_attach_not_allowed, Toast.LENGTH_LONG).show();
                startActivity(RouteActivity.getIntent(
                        getActivity(),
                        ManifestHelper.currentState(manifest),
                        manifest.getRouteType()
                ));
                getActivity().finish();
                return;
            }
        }

        // The options menu is rebuilt because attach and canned availability depend on the
        // manifest that may just have changed.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Ensures all badging and lists are bounced after any adjustment
     */
    private void refreshItemList() {
        ((MessagingActivity) getActivity()).updateNotificationBadges();
        // The same loader id 0 is always used. Restarting it reloads the cursor and the counts,
        // and marks the loaded types as acknowledged.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Sends the currently composed message, if any, and clears out the UI for new input.
     */
    private void sendMessage() {
        String messageText = _message.getText().toString();

        // Empty text sends nothing, even when an attachment is pending; the attachment stays in
        // place.
        if (messageText.length() <= 0) {
            return;
        }


        // Determine if a pending attachment exists; if so we need to rename it so we can
        // set a new current pending attachment.
        String attachmentPath = null;
        File currentPendingAttachment = getPendingAttachment();

        if (currentPendingAttachment.exists()) {
            File imagesDirectory = ZenverixApplication.getInstance().getImagesDirectory();
            // The pending file is moved to a name built from the current time, for example
            // "Image1700000000000.jpg". This frees the fixed pending path for the next picture.
            // Two sends in the same millisecond would produce the same name.
            File newFile = new File(imagesDirectory, String.format(Locale.US, IMAGE_FILE_FORMAT, System.currentTimeMillis()));
            // If the rename fails, the note is not sent, so text is never sent without its
            // picture.
            if (!currentPendingAttachment.renameTo(newFile)) {
                _logger.error("Failed to rename pending note picture for sending");
                // Clear the thumbnail if the attachment is gone
                if (!currentPendingAttachment.exists()) {
                    refreshThumbnailView(null);
                }

                Toast.makeText(getContext(), R.string.route_note_image_error, Toast.LENGTH_LONG).show();
                return;
            }
            attachmentPath = newFile.getPath();
        }

        // Scroll to latest.  If they stared at old stuff and wrote a message, we can be sure they want to read it.
        getListView().setSelection(getListAdapter().getCount() - 1);

        // Send the note at the appropriate level
        ManifestManipulator manifestManipulator = new ManifestManipulator();
        // The message goes to the most specific context given: the line item and order may be
        // null, and the stop id may be -1.
        manifestManipulator.sendNote(messageText, _internalStopId, _orderNumber, _lineItemId, attachmentPath);

        // Reset the text entry box
        _message.setText("");
        refreshThumbnailView(null);
        refreshItemList();


        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when a view holds focus, since its window token is needed.
        if (imm != null && imm.isAcceptingText() && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void refreshThumbnailView(Bitmap thumbnail) {
        _pendingThumbnail.setImageBitmap(thumbnail);
        _pendingThumbnail.setVisibility((thumbnail == null) ? View.GONE : View.VISIBLE);
    }

    private void onAttachSelected() {
        final File pendingAttachment = getPendingAttachment();
        if (pendingAttachment.exists()) {
            _currentDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.message_list_delete_and_take_new)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // After a successful delete this method is called again; the file no
                            // longer exists, so that call launches the camera.
                            if (!pendingAttachment.delete()) {
                                Toast.makeText(getActivity(), R.string.message_list_unable_delete_exist_attachment, Toast.LENGTH_LONG).show();
                            } else {
                                onAttachSelected();
                            }
                        }

                    }).setNegativeButton(android.R.string.no, null).show();
        } else {
            Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes directly to the pending file through the file provider's URI.
            // onAttachSuccess then compresses it in place.
            captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, ZenverixFileProvider.getUriForFile(pendingAttachment));

            startActivityForResult(captureImageIntent, REQUEST_CODE_PICTURE_NOTE);
        }
    }

    private void onCannedTextSelected() {
        final CannedTextMessageDataAccess cannedTextMessageDataAccess =
                new CannedTextMessageDataAccess(DatabaseConnectionPool.getConnection());
        _isCannedTextDialogShowing = true;
        // The cursor stays open while the dialog is showing. It is closed on selection, on cancel,
        // in onStop or in onDestroy, whichever happens first.
        _cannedTextCursor = cannedTextMessageDataAccess.selectAll();

        // Present the dialog to the user with the canned text selections.
        _cannedTextDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.canned_text_message_header)
                .setCursor(_cannedTextCursor, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A negative "which" means no row was chosen, so the text box is left
                        // unchanged.
                        if (which > -1) {
                            // If something was selected, jump to that position in the cursor and get the CannedTextMessage.
                            _cannedTextCursor.moveToPosition(which);
                            CannedTextMessage textMessage = CannedTextMessageDataAccess.getFromCursor(_cannedTextCursor);
                            _message.setText(textMessage.getText());
                        }

                        if (null != _cannedTextCursor && !_cannedTextCursor.isClosed()) {
                            _cannedTextCursor.close();
                        }

                        dialog.dismiss();
                        _isCannedTextDialogShowing = false;
                    }
                }, "Text")
                .setOnCancelListener(dialog -> {
                    if (null != _cannedTextCursor && !_cannedTextCursor.isClosed()) {
                        _cannedTextCursor.close();
                    }
                    dialog.dismiss();
                    _isCannedTextDialogShowing = false;
                }).show();
    }

    private void onAttachSuccess() {
        // Create the view with the smaller bitmap and begin downsizing the image to a reasonable size to transmit
        refreshThumbnailView(ImageUtils.getThumbnailForFile(getPendingAttachment()));
        // Compression reads from the pending file itself. getPendingAttachment later renames the
        // task's output over that same path.
        _compressImageTask = new CompressImageTask(
                ZenverixFileProvider.getUriForFile(getPendingAttachment()), ImageUtils.getImageRotationAngle(getPendingAttachment()));
        _compressImageTask.execute();
    }

    private File getPendingAttachment() {
        // If an image is being compressed, wait for it and move the result into place.
        if (_compressImageTask != null) {
            try {
                // Check compression task result
                File newFile = _compressImageTask.get();

                // If the task produced no valid file, don't do anything
                if (newFile == null || !newFile.exists()) {
                    // The task is kept, so the next call runs get() again and gets the same cached
                    // result.
                    return _pendingAttachment;
                }

                // Task is done, so perform rename now.  If successful we can clear
                if (newFile.renameTo(_pendingAttachment)) {
                    _compressImageTask = null;
                }
            } catch (InterruptedException e) {
                _logger.error("getPendingAttachment", e);
            } catch (ExecutionException e) {
                _logger.error("getPendingAttachment", e);
                // Compression that ran out of memory is reported to the user. The original pending
                // file is left as it was.
                if (e.getCause() instanceof OutOfMemoryError) {
                    Toast.makeText(getActivity(), R.string.error_out_of_memory, Toast.LENGTH_LONG).show();
                }
            }
        }

        return _pendingAttachment;
    }

    /**
     * @param intent The intent that is likely containing extras in terms of to whom this note is directed.
     * @return The most specific level to which this note is to be addressed.
     * <p/>
     * In order to figure the appropriate level we look up the chain (Line Item --> Order --> Stop);
     * if no level is detected the result is null
     */
    private DetailLevel getRequestedDetailLevel(Intent intent) {
        _internalStopId = intent.getLongExtra(EXTRA_INTERNAL_STOP_ID, -1L);
        _orderNumber = intent.getStringExtra(EXTRA_ORDER_NUMBER);
        _lineItemId = intent.getStringExtra(EXTRA_LINE_ITEM_ID);
        // The most specific level wins. For example, a line item id gives LineItem even when an
        // order number and stop id are also present.
        if (_lineItemId != null)
            return DetailLevel.LineItem;
        if (_orderNumber != null)
            return DetailLevel.Order;
        // -1 is the default used when the stop extra is missing, so it means "no stop".
        if (_internalStopId != -1L)
            return DetailLevel.Stop;
        return null;
    }

    private void onSendImageIntent(Uri imageUri) {
        // If we're not processing an image and have someone already attached, delete it
        File pendingAttachment = getPendingAttachment();
        // Any earlier attachment is discarded before the shared image replaces it. If it cannot be
        // deleted now, it is deleted when the VM exits.
        if (pendingAttachment.exists() && !pendingAttachment.delete()) {
            pendingAttachment.deleteOnExit();
        }

        // Create the view and begin downsizing the image to a reasonable size to transmit
        refreshThumbnailView(ImageUtils.getThumbnailForUri(imageUri));
        _compressImageTask = new CompressImageTask(imageUri);
        _compressImageTask.execute();
    }

    private static class MessageListAdapter extends CursorAdapter {
        private final LruCache<File, Bitmap> _thumbnailCache;
        private final Context _context;

        public MessageListAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);

            _context = context;

            // Cache thumbnails within a fraction of the maximum memory
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() * MAX_CACHE_USAGE_PCT);
            _thumbnailCache = new LruCache<File, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(File key, Bitmap value) {
                    // This is the entry size in bytes. For example, a 256x256 thumbnail at
                    // ARGB_8888 is 1024 * 256 = 262,144 bytes.
                    return value.getRowBytes() * value.getHeight();
                }

                @Override
                protected void entryRemoved(boolean evicted, File key, Bitmap oldValue, Bitmap newValue) {
                    super.entryRemoved(evicted, key, oldValue, newValue);
                    // Evicted or replaced bitmaps are not recycled here, since a row may still
                    // show one. The garbage collector frees them once no view holds them.
                }
            };
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return LayoutInflater.from(context).inflate(R.layout.view_messagelist_item, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Notification notification = NotificationDataAccess.getFromCursor(cursor);
            view.setTag(notification);

            // Put the major pieces of data into the proper area of the view
            NotificationPresenter notificationPresenter = new NotificationPresenter(notification);
            ((TextView) view.findViewById(R.id.sender)).setText(notificationPresenter.getSender());
            ((TextView) view.findViewById(R.id.timestamp)).setText(notificationPresenter.getTimestamp());

            // Links in the message open in the web view
            Spannable spannable = LinkSpan.linkfy(notificationPresenter.getSubjectAndMessage().toString(), url -> {
                if(null != url && !url.trim().isEmpty()) {
                    Context appContext = ZenverixApplication.getInstance().getApplicationContext();
                    Intent intent = new Intent(appContext ,WebViewActivity.class);
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("url", url);
                    appContext.startActivity(intent);
                }
            });

            TextView messageView = view.findViewById(R.id.details);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            messageView.setText(spannable, TextView.BufferType.SPANNABLE);

            messageView.setTextAppearance(context, notification.isAcknowledged() ?
                    R.style.acknowledged_message_text :
                    R.style.unacknowledged_message_text);

            ImageView imageView = view.findViewById(R.id.image_thumbnail);
            if (notification.getAttachmentPath() != null) {
                final File attachmentImageFile = new File(notification.getAttachmentPath());
                if (attachmentImageFile.exists()) {
                    Bitmap bitmap = _thumbnailCache.get(attachmentImageFile);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        ThumbnailWorkerTask bitmapWorkerTask = new ThumbnailWorkerTask(attachmentImageFile, imageView, _thumbnailCache);
                        // This placeholder records which task owns this ImageView. When a row is
                        // reused, the stale task sees a different owner and does not overwrite the
                        // image.
                        imageView.setImageDrawable(new AsyncThumbnailDrawable(_context, bitmapWorkerTask));
                        bitmapWorkerTask.execute();
                    }
                    final Uri uri = ZenverixFileProvider.getUriForFile(attachmentImageFile);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            _context.startActivity(new Intent()
                                    .setAction(Intent.ACTION_VIEW)
                                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    .setDataAndType(uri, IMAGE_MIME_TYPE));
                        }
                    });
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    // Attachment may have been removed by mobile user
                    imageView.setVisibility(View.GONE);
                }
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    public List<Notification.Type> getDesiredNotificationTypes() {
        return desiredNotificationTypes;
    }

    /**
     * Asynchronously loads an image thumbnail if available
     */
    private static class ThumbnailWorkerTask extends AsyncTask<Void, Void, Bitmap> {

        private final File _imageFile;
        private final WeakReference<ImageView> _imageView;
        private final LruCache<File, Bitmap> _cache;

        public ThumbnailWorkerTask(File imageFile, ImageView imageView, LruCache<File, Bitmap> cache) {
            _imageView = new WeakReference<>(imageView);
            _imageFile = imageFile;
            _cache = cache;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bitmap = ImageUtils.getThumbnailForFile(_imageFile);

            // Two tasks for the same file can race. The first one to finish fills the cache, and
            // the later bitmap is returned without being cached.
            if (bitmap != null && _cache != null && _cache.get(_imageFile) == null) {
                _cache.put(_imageFile, bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = _imageView.get();
            if (isCancelled() || imageView == null || bitmap == null) {
                return;
            }

            if (imageView.getDrawable() instanceof AsyncThumbnailDrawable) {
                AsyncThumbnailDrawable downloadedDrawable = (AsyncThumbnailDrawable) imageView.getDrawable();
                // The result is applied only if this task is still the one bound to the view. A
                // recycled row may since have been given another task.
                if (downloadedDrawable != null && downloadedDrawable.getWorkerTask() == this) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    private static class AsyncThumbnailDrawable extends BitmapDrawable {
        /**
         * The drawable holds the task weakly so it does not keep a finished task alive. If the
         * task has been collected, getWorkerTask returns null and no match occurs.
         */
        private final WeakReference<ThumbnailWorkerTask> _workerTask;

        public AsyncThumbnailDrawable(Context context, ThumbnailWorkerTask workerTask) {
            super(context.getResources());
            this._workerTask = new WeakReference<>(workerTask);
        }

        public ThumbnailWorkerTask getWorkerTask() {
            return _workerTask.get();
        }
    }

    /**
     * Loader for messages, which abstracts away the common code shared between
     * the notes/messages/alerts areas.
     */
    private static class MessageListLoader extends SimpleCursorLoader {
        private List<Notification.Type> _desiredNotifications;
        private int _totalNotificationCount;
        private int _unacknowledgedNotificationCount;

        public MessageListLoader(Context context, List<Notification.Type> desiredNotifications) {
            super(context);
            _desiredNotifications = desiredNotifications;
        }

        @Override
        public Cursor loadInBackground() {
            NotificationDataAccess dataAccess = new NotificationDataAccess(DatabaseConnectionPool.getConnection());
            // Loading the list marks every notification of these types as acknowledged before the
            // query runs. The unacknowledged count below is therefore taken after that step.
            new ManifestManipulator().acknowledgeAllNotificationsByType(_desiredNotifications);
            Cursor returnCursor = dataAccess.selectNotificationWithType(_desiredNotifications);
            // The total is the number of rows in the cursor returned.
            _totalNotificationCount = returnCursor.getCount();
            _unacknowledgedNotificationCount = dataAccess.getUnacknowledgedCount(_desiredNotifications);
            return returnCursor;
        }

        public int getTotalNotificationCount() {
            return _totalNotificationCount;
        }

        public int getUnacknowledgedNotificationCount() {
            return _unacknowledgedNotificationCount;
        }
    }

    public void setDesiredNotificationTypes(List<Notification.Type> desiredNotificationTypes) {
        this.desiredNotificationTypes = desiredNotificationTypes;
    }
}
