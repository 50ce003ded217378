/*
 * Shows a message thread in a list, lets the user compose text messages with camera image
 * attachments and a priority, and offers a mode for deleting several messages at once. refreshView
 * restarts a loader that reads page 0 from the database. The result goes through
 * createCorrespondenceListItems, which interleaves date headers and one unread marker, into a
 * CorrespondenceListAdapter. An attachment passes through attachImage, the camera activity,
 * onActivityResult, a CompressImageTask and onTaskCompleted before it shows as a thumbnail and
 * joins _pendingAttachments. The delete-mode flag is read by the options menu, the context menu,
 * the list click handler and refreshMode, which swaps the bottom containers to match it. Scroll
 * position and offset are saved to ConfigurationManager on pause and applied again on the first
 * load only.
 */
package com.zenverix.mobile.amx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.ListFragment;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.CorrespondenceHelper;
import com.zenverix.mobile.amx.data.access.CorrespondenceDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.providers.ZenverixFileProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.tasks.AsyncTaskBase;
import com.zenverix.mobile.amx.tasks.CompressImageTask;
import com.zenverix.mobile.amx.ui.adapter.CorrespondenceListAdapter;
import com.zenverix.mobile.amx.ui.loader.SimpleLoaderCallback;
import com.zenverix.mobile.amx.ui.widget.PendingAttachmentThumbnailView;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.Correspondence;
import com.zenverix.mobile.base.util.DateUtil;
import com.zenverix.mobile.base.util.ImageUtils;
import com.zenverix.mobile.base.util.ListExt;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The fragment is its own listener for image compression, so onTaskCompleted receives the
 * compressed file; onAttachSuccess registers it weakly.
 */
public class CorrespondenceListFragment extends ListFragment implements MessagingActivity.MessagingFragment,
        AsyncTaskBase.AsyncTaskListener<File>
{
    /**
     * Bundle keys are prefixed with the class's simple name, which keeps them apart from other
     * keys stored in the same saved state.
     */
    private static final String ARG_PAGE_INDEX = CorrespondenceListFragment.class.getSimpleName() + '.' + "PageIndex";
    private static final String ARG_PAGE_SIZE = CorrespondenceListFragment.class.getSimpleName() + '.' + "PageSize";
    private static final String CURRENT_ATTACHMENT_FILE = CorrespondenceListFragment.class.getSimpleName() + '.' + "CurrentAttachmentFile";
    private static final String FIRST_UNREAD_MESSAGE_GUID = CorrespondenceListFragment.class.getSimpleName() + ' ' + "FirstUnreadMessageGuid";
    private static final String PENDING_ATTACHMENT_FILES = CorrespondenceListFragment.class.getSimpleName() + '.' + "PendingAttachmentFiles";
    /**
     * refreshView always asks for page 0 with this size, and the loader falls back to it when the
     * argument is absent.
     */
    private static final int DEFAULT_PAGE_SIZE = 100;
    /**
     * Request code for the camera activity, matched in onActivityResult; it happens to share the
     * value 100 with the page size.
     */
    private static final int REQUEST_CODE_IMAGE_ATTACHMENT = 100;

    /**
     * GUID of the first unread message seen. Once set it stays fixed across reloads and saved
     * state, so the marker stays put after messages are marked read.
     */
    private UUID _firstUnreadMessageGuid;
    /**
     * Files shown as thumbnails and sent with the next message. createPendingAttachmentView adds
     * to it, a thumbnail's remove callback takes from it, and sending or going back clears it.
     */
    private List<File> _pendingAttachments = new ArrayList<>();
    private Correspondence.Priority _priority = Correspondence.Priority.Normal;
    private ImageView _priorityIndicator;
    private EditText _newCorrespondenceInput;
    private LinearLayout _pendingAttachmentContainer;
    private Button _sendCorrespondenceButton;
    /**
     * Capture target set by attachImage; the compressed image is renamed onto it.
     * deletePendingAttachments resets it to null.
     */
    private File _currentAttachmentFile;
    /**
     * False until the first load finishes. The first load restores scroll and jumps to the unread
     * marker, while later loads toast about unread messages instead.
     */
    private boolean _initialized;
    private boolean _deleteCorrespondencesMode;
    private CompressImageTask _compressImageTask;
    private CorrespondenceHelper _helper = new CorrespondenceHelper();
    /**
     * List index of the unread marker row, found on the first load only; onPause uses it to turn a
     * list position back into a message position.
     */
    private Integer _unreadMarkerIndex = null;

    private final SimpleLoaderCallback<List<Correspondence>> _correspondenceListLoaderCallbacks = new SimpleLoaderCallback<List<Correspondence>>()
    {
        // Borrows a pooled connection and reads the requested page. The connection goes back to
        // the pool in finally, so it is returned even when the query throws.
        @Override
        public List<Correspondence> retrieveData(Bundle args)
        {
            DatabaseConnection connection = null;

            try
            {
                connection = DatabaseConnectionPool.getConnection();

                CorrespondenceDataAccess dataAccess = new CorrespondenceDataAccess(connection);

                int pageIndex = args.getInt(ARG_PAGE_INDEX, 0);
                int pageSize = args.getInt(ARG_PAGE_SIZE, DEFAULT_PAGE_SIZE);

                return dataAccess.retrievePagedCorrespondence(pageIndex, pageSize);
            }
            finally
            {
                if (connection != null)
                {
                    DatabaseConnectionPool.returnConnection(connection);
                }
            }
        }

        // Each completed load rebuilds the adapter rows through refreshView(List).
        public void onLoadFinished(List<Correspondence> correspondenceList)
        {
            refreshView(correspondenceList);
        }
    };

    /**
     * Restores what onSaveInstanceState stored and wires list clicks and the context menu. It
     * relies on onViewCreated having run first, because createPendingAttachmentView adds views to
     * _pendingAttachmentContainer and updates the send button.
     */
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(FIRST_UNREAD_MESSAGE_GUID))
            {
                _firstUnreadMessageGuid = (UUID)savedInstanceState.getSerializable(FIRST_UNREAD_MESSAGE_GUID);
            }

            if (savedInstanceState.containsKey(CURRENT_ATTACHMENT_FILE))
            {
                String attachmentFilename = (String)savedInstanceState.getSerializable(CURRENT_ATTACHMENT_FILE);

                _currentAttachmentFile = attachmentFilename != null ?  new File(attachmentFilename) : null;
            }

            if (savedInstanceState.containsKey(PENDING_ATTACHMENT_FILES))
            {
                ArrayList<String> pendingAttachmentFilenames = savedInstanceState.getStringArrayList(PENDING_ATTACHMENT_FILES);

                if (pendingAttachmentFilenames != null)
                {
                    for (String filename : pendingAttachmentFilenames)
                    {
                        File attachment = new File(filename);

                        // Files that no longer exist on disk are skipped, so only files still
                        // present become thumbnails again.
                        if (attachment.exists())
                        {
                            createPendingAttachmentView(attachment);
                        }
                    }
                }
            }
        }

        ListView listView = getListView();

        // In normal mode a tap on a position with no item throws; in delete mode this handler does
        // nothing.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (!_deleteCorrespondencesMode)
            {
                Object obj = parent.getItemAtPosition(position);

                if (obj == null)
                {
                    throw new UnsupportedOperationException("no correspondence at position " + position);
                }
            }
        });

        // A long press on a row opens context_menu_correspondence through onCreateContextMenu.
        registerForContextMenu(listView);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_correspondencelist, container, false);
    }

    /**
     * Binds the compose area, the delete-mode buttons and the priority indicator, then starts the
     * first load. refreshMode runs first so the right bottom container is visible; if no adapter
     * exists yet, it only sets container visibility and rebuilds the menu.
     */
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        refreshMode(view);

        setHasOptionsMenu(true);

        _sendCorrespondenceButton = view.findViewById(R.id.button_send);
        _sendCorrespondenceButton.setOnClickListener(view2 -> sendMessage());

        AppCompatImageButton attachButton = view.findViewById(R.id.button_attach_image);
        attachButton.setOnClickListener(view1 -> attachImage());

        _newCorrespondenceInput = view.findViewById(R.id.new_correspondence_input);
        // Rechecks the send button after every edit, so it is enabled only while there is
        // non-blank text or an attachment.
        _newCorrespondenceInput.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable editable)
            {
                refreshSendButton();
            }

            public void beforeTextChanged(CharSequence text, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count)
            {
            }
        });

        _newCorrespondenceInput.setOnEditorActionListener((textView, actionId, event) -> {
            // Sends on the keyboard's Done action or on a hardware Enter key-down; returning true
            // marks the event handled.
            if (EditorInfo.IME_ACTION_DONE == actionId ||
                (event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                        KeyEvent.KEYCODE_ENTER == event.getKeyCode()))
            {
                sendMessage();
                return true;
            }
            // pass on to other listeners.
            return false;
        });

        _pendingAttachmentContainer = view.findViewById(R.id.attachment_container);

        Button deleteButton = view.findViewById(R.id.button_delete);
        deleteButton.setOnClickListener(view2 -> {
            CorrespondenceListAdapter adapter = (CorrespondenceListAdapter) getListAdapter();
            // Confirmation is offered only when at least one row is selected; with none selected
            // the button does nothing.
            if (adapter != null && adapter.getSelectedCorrespondences().size() > 0)
            {
                DialogHelper.showConfirmationDialog(getContext(), R.string.prompt_delete_correspondences, true, R.string.yes, R.string.no,
                        result -> {
                    if (result == DialogHelper.DialogResult.Positive)
                    {
                        ArrayList<Correspondence> correspondences = adapter.getSelectedCorrespondences();
                        _helper.deleteCorrespondences(correspondences);
                        // After deleting, the fragment leaves delete mode and reloads the list,
                        // and refreshMode restores the compose area and clears the adapter's
                        // selection.
                        _deleteCorrespondencesMode = false;
                        refreshView();
                        refreshMode(getView());
                    }
                });
            }
        });

        Button cancelDeleteButton = view.findViewById(R.id.button_cancel_delete);
        cancelDeleteButton.setOnClickListener(view2 -> {
            // Leaves delete mode without deleting; refreshMode clears the adapter's selection.
            _deleteCorrespondencesMode = false;
            refreshMode(getView());
        });

        _priorityIndicator = view.findViewById(R.id.priority_indicator);

        refreshView();
    }

    /**
     * Restarts loader 0 with page 0, so each call discards any earlier load and reads the database
     * again; the rows arrive in onLoadFinished. The priority indicator is visible only while High
     * is chosen.
     */
    public void refreshView()
    {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_PAGE_INDEX, 0);
        bundle.putInt(ARG_PAGE_SIZE, DEFAULT_PAGE_SIZE);

        if (_priorityIndicator != null)
        {
            _priorityIndicator.setVisibility(_priority == Correspondence.Priority.High ? View.VISIBLE : View.GONE);
        }

        getLoaderManager().restartLoader(0, bundle, _correspondenceListLoaderCallbacks);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Saves the scroll state for the next first load. Example: with the unread marker at index 5
     * and first visible row 8, position 7 is stored. Rows at or above the marker are stored
     * unchanged.
     */
    public void onPause()
    {
        super.onPause();

        int scrollPosition = getListView().getFirstVisiblePosition();

        // If the first visible item is the unread marker subtract one so we get the real correspondence position
        if (_unreadMarkerIndex != null && scrollPosition > _unreadMarkerIndex)
        {
            scrollPosition--;
        }

        View topView = getListView().getChildAt(0);
        // Offset is the top row's pixel distance from the list's top padding, negative when it is
        // partly scrolled off; with no rows it is 0.
        int offset = (topView != null) ? topView.getTop() - getListView().getPaddingTop() : 0;

        ConfigurationManager.getInstance().setLastViewedCorrespondenceListPosition(scrollPosition);
        ConfigurationManager.getInstance().setLastViewedCorrespondenceListOffset(offset);
    }

    public void onNewIntent(Intent intent)
    {

    }

    /**
     * Going back deletes unsent attachment files from disk and empties the thumbnail strip.
     */
    public void onBackPressed()
    {
        deletePendingAttachments();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_correspondencelist, menu);

        // In delete mode the delete and priority items are removed. refreshMode calls
        // invalidateOptionsMenu so this runs again on every mode change.
        if (_deleteCorrespondencesMode)
        {
            menu.removeItem(R.id.menu_delete_correspondences);
            menu.removeItem(R.id.menu_correspondence_priority);
        }
    }

    /**
     * The delete item enters delete mode only when not already in it. The priority item opens a
     * chooser and then returns the base class result.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (!_deleteCorrespondencesMode && item.getItemId() == R.id.menu_delete_correspondences)
        {
            _deleteCorrespondencesMode = true;
            refreshMode(getView());
            return true;
        }
        else if (item.getItemId() == R.id.menu_correspondence_priority)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.priority_caption)
                    .setItems(new String[] { getString(R.string.normal), getString(R.string.high) }, (dialog, which) ->
                    {
                        // Index 0 is the first entry listed, Normal, and any other index selects
                        // High; refreshView then reloads and updates the indicator.
                        _priority = which == 0 ?
                            Correspondence.Priority.Normal :
                            Correspondence.Priority.High;

                        refreshView();
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_correspondence, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // In delete mode every context action is consumed, so nothing is deleted singly while rows
        // are being selected.
        if (_deleteCorrespondencesMode)
        {
            return true;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        Correspondence selectedCorrespondence = null;
        if (info != null)
        {
            // Only a CorrespondenceItem row carries a correspondence; marker and date rows leave
            // none selected.
            Object listItem = getListAdapter().getItem(info.position);
            if (listItem instanceof CorrespondenceListAdapter.CorrespondenceItem)
            {
                selectedCorrespondence = ((CorrespondenceListAdapter.CorrespondenceItem)listItem).getCorrespondence();
            }
        }

        // Only the single-delete item is handled here, after a confirmation. Other items, and rows
        // without a correspondence, go to the base class.
        if ((selectedCorrespondence != null) && (item.getItemId() == R.id.menu_delete_correspondence))
        {
            // Copied to a final local so the confirmation lambda can capture it.
            final Correspondence correspondenceToDelete = selectedCorrespondence;

            DialogHelper.showConfirmationDialog(getContext(), R.string.prompt_delete_correspondence, true, R.string.yes, R.string.no, result -> {
                if (result == DialogHelper.DialogResult.Positive)
                {
                    _helper.deleteCorrespondence(correspondenceToDelete);
                    refreshView();
                }
            });
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Only a successful capture starts compression. A cancelled capture leaves
     * _currentAttachmentFile set but adds no thumbnail.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_IMAGE_ATTACHMENT:

                if (resultCode == Activity.RESULT_OK)
                {
                    onAttachSuccess();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    /**
     * Files are saved as absolute paths, and onActivityCreated turns them back into File objects.
     * The first-unread GUID is written even when it is null.
     */
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putSerializable(FIRST_UNREAD_MESSAGE_GUID, _firstUnreadMessageGuid);

        if (_currentAttachmentFile != null)
        {
            savedInstanceState.putSerializable(CURRENT_ATTACHMENT_FILE, _currentAttachmentFile.getAbsolutePath());
        }

        ArrayList<String> pendingAttachmentFilenames = new ArrayList<>();

        for (File attachmentFile : _pendingAttachments)
        {
            pendingAttachmentFilenames.add(attachmentFile.getAbsolutePath());
        }

        savedInstanceState.putStringArrayList(PENDING_ATTACHMENT_FILES, pendingAttachmentFilenames);
    }

    /**
     * Receives the compressed image and stops on a null result or after deletePendingAttachments
     * has cleared the capture path. Otherwise the original capture is deleted and the compressed
     * file is renamed to its name.
     */
    @Override
    public void onTaskCompleted(AsyncTaskBase<File> task, File result)
    {
        if (result == null || _currentAttachmentFile == null)
        {
            return;
        }

        // Use same filename since we deleted the old attachment file
        if (_currentAttachmentFile.exists())
        {
            if (_currentAttachmentFile.delete())
            {
                result.renameTo(_currentAttachmentFile);
            }
        }

        // A new File object for the capture path is what gets shown and added to the pending list.
        createPendingAttachmentView(new File(_currentAttachmentFile.getAbsolutePath()));
    }

    /**
     * Create a thumbnail view of a pending attachment
     */
    private void createPendingAttachmentView(File file)
    {
        // The thumbnail's remove callback drops the file from the pending list and rechecks the
        // send button.
        PendingAttachmentThumbnailView thumbnailView = new PendingAttachmentThumbnailView(getContext(), null, file, fileToRemove -> {
            _pendingAttachments.remove(fileToRemove);
            refreshSendButton();
        });

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, 10 on each side.
        layoutParams.setMargins(10, 10, 10, 10);
        thumbnailView.setLayoutParams(layoutParams);

        _pendingAttachmentContainer.addView(thumbnailView);
        _pendingAttachments.add(file);

        refreshSendButton();
    }

    /**
     * Creates the adapter on the first result and swaps its rows afterwards. Every load ends by
     * asking the helper to mark messages as read.
     */
    private void refreshView(List<Correspondence> correspondenceList)
    {
        CorrespondenceListAdapter adapter = (CorrespondenceListAdapter) getListAdapter();

        if (adapter == null)
        {
            setListAdapter(new CorrespondenceListAdapter(getContext(), createCorrespondenceListItems(correspondenceList)));
            adapter = (CorrespondenceListAdapter) getListAdapter();
        }
        else
        {
            adapter.swapList(createCorrespondenceListItems(correspondenceList));
        }

        if (!_initialized)
        {
            _initialized = true;

            int scrollPosition = ConfigurationManager.getInstance().getLastViewedCorrespondenceListPosition();

            // -1 means no position was stored. If an unread marker exists, the loop below selects
            // it afterwards, so the marker takes precedence over the saved position.
            if (scrollPosition > -1)
            {
                int offset = ConfigurationManager.getInstance().getLastViewedCorrespondenceListOffset();
                getListView().setSelectionFromTop(scrollPosition, offset);
            }

            for (int i = 0; i < adapter.getCount(); i++)
            {
                CorrespondenceListAdapter.CorrespondenceListItem item = adapter.getItem(i);
                if (item instanceof CorrespondenceListAdapter.UnreadMarkerItem)
                {
                    getListView().setSelection(i);
                    _unreadMarkerIndex = i;
                    break;
                }
            }
        }
        else
        {
            // On later loads the toast counts unread messages in the whole page: 1 gives the
            // singular text, 2 or more the plural, and 0 shows no toast.
            int unreadCount = ListExt.toListExt(correspondenceList).count(m -> !m.isRead());

            if (unreadCount > 0)
            {
                String toastMessage = unreadCount > 1 ? "Received new messages" : "Received new message";
                Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT).show();
            }
        }

        _helper.markCorrespondencesAsRead();
    }

    private void refreshMode(View baseView)
    {
        // Rebuilds the options menu so onCreateOptionsMenu can hide or show the delete and
        // priority items for the current mode.
        getActivity().invalidateOptionsMenu();

        View sendMessageContainer = baseView.findViewById(R.id.send_message_container);
        View deleteCorrespondencesContainer = baseView.findViewById(R.id.delete_correspondences_container);
        CorrespondenceListAdapter adapter = (CorrespondenceListAdapter) getListAdapter();

        if (!_deleteCorrespondencesMode)
        {
            deleteCorrespondencesContainer.setVisibility(View.GONE);
            sendMessageContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            deleteCorrespondencesContainer.setVisibility(View.VISIBLE);
            sendMessageContainer.setVisibility(View.GONE);
        }

        // The adapter is changed only when its mode differs, so repeated calls keep the current
        // selection, while a real mode change always clears it.
        if (adapter != null && adapter.getDeleteMode() != _deleteCorrespondencesMode)
        {
            adapter.setDeleteMode(_deleteCorrespondencesMode);
            adapter.clearSelectedCorrespondences();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Flattens messages in page order into rows: a marker before the first unread message, a date
     * header whenever the sent day changes, then an outgoing or incoming row. Example: read A and
     * unread B on one day, then unread C the next day, give Date, A, Marker, B, Date, C.
     */
    private List<CorrespondenceListAdapter.CorrespondenceListItem> createCorrespondenceListItems(List<Correspondence> corr)
    {
        List<CorrespondenceListAdapter.CorrespondenceListItem> items = new ArrayList<>();
        Date lastDate = null;

        for (Correspondence curCorr : corr)
        {
            // The first unread message seen fixes the marker's GUID. Later reloads reuse it even
            // after that message has been read.
            if (_firstUnreadMessageGuid == null && !curCorr.isRead())
            {
                _firstUnreadMessageGuid = curCorr.getGuid();
            }

            // If the marked message is not in the page no marker is added, and when a marker and a
            // date header fall on the same message the marker comes first.
            if (curCorr.getGuid().equals(_firstUnreadMessageGuid))
            {
                items.add(new CorrespondenceListAdapter.UnreadMarkerItem());
            }
            // A null lastDate means the first message always gets a header.
            if (lastDate == null || !DateUtil.isSameDay(lastDate, curCorr.getSentTime()))
            {
                lastDate = curCorr.getSentTime();
                items.add(new CorrespondenceListAdapter.DateItem(lastDate));
            }

            if (curCorr.isOutgoing())
            {
                items.add(new CorrespondenceListAdapter.OutgoingCorrespondenceItem(curCorr));
            }
            else
            {
                items.add(new CorrespondenceListAdapter.IncomingCorrespondenceItem(curCorr));
            }
        }

        return items;
    }

    /**
     * Send a message
     */
    private void sendMessage()
    {
        // Blank text with no attachments is ignored; an attachment is sent even when the text is
        // blank.
        String message = _newCorrespondenceInput.getText().toString();

        if (message.trim().isEmpty() && _pendingAttachments.isEmpty())
        {
            return;
        }

        _helper.sendCorrespondence(message, _priority, _pendingAttachments);

        _newCorrespondenceInput.setText("");
        // The pending list is cleared first, so the next call deletes no files here. It only
        // removes the thumbnails, rechecks the button and resets _currentAttachmentFile.
        _pendingAttachments.clear();

        deletePendingAttachments();

        refreshSendButton();
        refreshView();
        // Selection moves to the last row of the adapter as it stands when the reload is
        // requested.
        getListView().setSelection(getListAdapter().getCount() - 1);
    }

    /**
     * Attach an image
     */
    private void attachImage()
    {
        // A new capture is refused while compression of the last one is unfinished, because both
        // would use _currentAttachmentFile.
        if (_compressImageTask != null && _compressImageTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            return;
        }

        // The name comes from the current time in milliseconds, for example Image123.jpg at 123
        // ms. Locale.US keeps the digits ASCII.
        String fileName = String.format(Locale.US, "Image%d.jpg", System.currentTimeMillis());
        File file = new File(ZenverixApplication.getInstance().getAttachmentsDirectory(), fileName);
        _currentAttachmentFile = file;

        // The camera writes its full-size image to this content URI from the app's file provider.
        Uri uri = ZenverixFileProvider.getUriForFile(_currentAttachmentFile);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);

        startActivityForResult(takePictureIntent, REQUEST_CODE_IMAGE_ATTACHMENT);
    }

    /**
     * Called when the image capture activity returns successfully
     */
    private void onAttachSuccess()
    {
        // Compression reads the captured file through the same URI and is given its rotation
        // angle. The result reaches onTaskCompleted through a weakly held listener.
        Uri imageUri = ZenverixFileProvider.getUriForFile(_currentAttachmentFile);

        _compressImageTask = new CompressImageTask(imageUri, ImageUtils.getImageRotationAngle(_currentAttachmentFile));
        _compressImageTask.setWeakListener(this);
        _compressImageTask.execute();
    }

    /**
     * Deletes each pending file and falls back to deletion at JVM exit when an immediate delete
     * fails. It then clears the list, the thumbnails and the capture path.
     */
    private void deletePendingAttachments()
    {
        for (File attachmentFile : _pendingAttachments)
        {
            if (attachmentFile.exists() && !attachmentFile.delete())
            {
                attachmentFile.deleteOnExit();
            }
        }

        _pendingAttachments.clear();
        refreshSendButton();
        _pendingAttachmentContainer.removeAllViews();
        _currentAttachmentFile = null;
    }

    private void refreshSendButton()
    {
        // Enabled when there is at least one attachment or some non-blank text.
        boolean hasCorrespondence = !_pendingAttachments.isEmpty() || !_newCorrespondenceInput.getText().toString().trim().isEmpty();
        _sendCorrespondenceButton.setEnabled(hasCorrespondence);
    }
}
