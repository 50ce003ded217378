package com.zenverix.mobile.amx.businesslogic;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenverix.mobile.amx.data.access.CorrespondenceDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.FileAttachmentDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.data.demo.DemoMessenger;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.Correspondence;
import com.zenverix.mobile.base.entities.FileAttachment;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClient;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.entities.AttachmentRequestMessage;
import com.zenverix.mobile.base.messaging.entities.AttachmentResponseMessage;
import com.zenverix.mobile.base.messaging.entities.CorrespondenceListMessage;
import com.zenverix.mobile.base.messaging.entities.CorrespondenceRequestMessage;
import com.zenverix.mobile.base.messaging.entities.CreateCorrespondenceMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.UpdateCorrespondenceMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.UUID;

/**
 * Controls manipulating correspondence data
 */
@SuppressWarnings("UnusedDeclaration")
public class CorrespondenceHelper
{

    /**
     * Log source
     */
    private final ILog _logger = LogManager.getLogger("CorrespondenceHelper");

    /**
     * Helper for manipulating messages
     */
    private final MessageHelper _messageHelper = new MessageHelper();

    /**
     * Retrieves and stores new correspondence since the last sync date.
     * This should be called from within a background thread.  This
     * automatically commits the database transaction at the end of this call.
     * @throws ManifestRequestException if there is an error requesting the manifest data
     * @throws MessagingClientException if there is a messaging error when contacting Homebase
     */
    public void synchronizeCorrespondences(String currentDriverId) throws ManifestRequestException, MessagingClientException
    {
        // Stays empty when the sync fails before counts are read; the finally block then fires
        // no count change.
        EnumMap<Notification.Type, Integer> notificationCounts =
                new EnumMap<Notification.Type, Integer>(Notification.Type.class);
        DatabaseConnection connection = null;
        try
        {
            connection = DatabaseConnectionPool.getTransaction();
            CorrespondenceDataAccess correspondenceDataAccess =
                    new CorrespondenceDataAccess(connection);
            ConfigurationManager configurationManager = ConfigurationManager.getInstance();

            String driverId = currentDriverId;
            // A different driver than the stored one means the local correspondence and
            // attachments belong to someone else. The update time is cleared so the next request
            // asks for the full history, and both tables are emptied within this same transaction.
            if (!driverId.equals(configurationManager.getDriverId()))
            {
                configurationManager.setLastCorrespondenceUpdateTime(null);
                configurationManager.setDriverId(driverId);
                correspondenceDataAccess.deleteAllAndResetSequence();
                FileAttachmentDataAccess fileAttachmentDataAccess = new FileAttachmentDataAccess(connection);
                fileAttachmentDataAccess.deleteAllAndResetSequence();
            }

            Date lastUpdateTime = configurationManager.getLastCorrespondenceUpdateTime();
            CorrespondenceRequestMessage requestMessage =
                    new CorrespondenceRequestMessage(lastUpdateTime);

            MessagingClient messagingClient = MessageHelper.configureSimpleMessagingClient("synchronizeCorrespondences", configurationManager);
            Message responseMessage;
            // In demo mode the request is never sent and a canned list stands in for the Homebase
            // reply, built from the same last update time.
            if (DemoFactory.isDemo())
                responseMessage = DemoMessenger.createCorrespondenceListMessage(lastUpdateTime);
            else
                responseMessage = messagingClient.sendAndReceiveMessage(requestMessage);

            // The true flag is passed through to validateMessageType. Any failure here falls to
            // the catch below, so nothing after it runs and the transaction is not marked
            // successful.
            CorrespondenceListMessage correspondenceListMessage =
                    _messageHelper.validateMessageType(responseMessage,
                                    CorrespondenceListMessage.class, true);

            receiveCorrespondences(connection, correspondenceListMessage.getCorrespondences(), correspondenceListMessage.getLastUpdateTime());

            // Counts are read inside the transaction so they reflect the rows just received.
            notificationCounts = ManifestProvider.getNotificationCount(connection);

            connection.setTransactionSuccessful();
        }
        catch(Exception e)
        {
            // Every failure is logged and passed on to the caller; the transaction was never
            // marked successful, so nothing of this sync is kept.
            _logger.error("Caught an exception when trying to synchronize correspondence with message: "
                    + e.getMessage(), e);
            throw e;
        }
        finally
        {
            if (connection != null)
                DatabaseConnectionPool.returnConnection(connection);

            // Fires only when the counts were read; the empty map created above would make it
            // throw and hide the failure from the caller.
            if (!notificationCounts.isEmpty())
                ManifestManipulator.fireNotificationCountChanged(notificationCounts);
        }
    }

    /**
     * Receives and persists correspondence that is supplied in a list
     * @param connection The database connection to use
     * @param correspondences A list of the correspondence to save
     * @param serverLastUpdateTime The time of the server when the Correspondence was received
     */
    public void receiveCorrespondences(DatabaseConnection connection, List<Correspondence> correspondences, Date serverLastUpdateTime)
    {
        // An empty list skips storage and acknowledgement but still advances the last update time
        // below.
        if (correspondences.size() > 0)
        {
            CorrespondenceDataAccess correspondenceDataAccess =
                   new CorrespondenceDataAccess(connection);
            List<Correspondence> processedCorrespondences = new ArrayList<Correspondence>();
            for (Correspondence correspondence : correspondences)
            {
                try
                {
                    Correspondence existingCorrespondence = correspondenceDataAccess.retrieve(correspondence.getGuid());

                    // A trashed item that was never stored locally is ignored rather than inserted
                    // and then deleted.
                    if (existingCorrespondence == null && !correspondence.isTrash())
                    {
                           correspondenceDataAccess.insert(correspondence);
                    }
                    else if (existingCorrespondence != null)
                    {
                        if (correspondence.isTrash())
                        {
                            correspondenceDataAccess.delete(existingCorrespondence.getKey());
                        }
                        else
                        {
                            // The incoming object carries no local key, so the stored row's key is
                            // copied onto it before the update.
                            correspondence.setKey(existingCorrespondence.getKey());
                            correspondenceDataAccess.update(correspondence);
                        }
                    }
                    processedCorrespondences.add(correspondence);
                }
                catch (Exception e)
                {
                    //If one correspondence fails to process for some reason, display an error and continue processing the others.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ZenverixApplication.getInstance(), R.string.error_processing_correspondence, Toast.LENGTH_LONG).show());
                }
            }
            // Acknowledges receipt to Homebase only for the items processed in the loop above, so
            // the ones that failed are not marked as received.
            updateCorrespondences(connection, processedCorrespondences, UpdateCorrespondenceMessage.Type.Receive);
        }
          // The server's time is stored, not the device clock, so the next request is measured
          // against the server's own clock.
          ConfigurationManager.getInstance().setLastCorrespondenceUpdateTime(serverLastUpdateTime);
    }

    /**
     * Updates the status of a list of correspondences in Homebase
     * @param correspondences The correspondences to mark
     * @param updateType The update type to use (Receive, Read, Trash)
     */
    private void updateCorrespondences(DatabaseConnection connection, List<Correspondence> correspondences, UpdateCorrespondenceMessage.Type updateType)
    {
        List<UUID> correspondenceGuids = new ArrayList<UUID>();

        switch (updateType)
        {
            // Only new, incoming items are acknowledged; outgoing ones and ones already seen are
            // skipped.
            case Receive        : for (Correspondence correspondence : correspondences)
                                        if (correspondence.isNew() && !correspondence.isOutgoing())
                                            correspondenceGuids.add(correspondence.getGuid());
                                    break;
            case Read           : for (Correspondence correspondence : correspondences)
                                        correspondenceGuids.add(correspondence.getGuid());
                                    break;
            case Trash          : for (Correspondence correspondence : correspondences)
                                        correspondenceGuids.add(correspondence.getGuid());
        }

        // No message is queued when nothing qualifies, for example a Receive batch that was all
        // outgoing.
        if (correspondenceGuids.size() > 0)
        {
            UpdateCorrespondenceMessage updateCorrespondenceMessage =
                new UpdateCorrespondenceMessage(correspondenceGuids, new Date(), updateType);
            _messageHelper.queueMessage(connection, updateCorrespondenceMessage);
        }
    }

    /**
     * Deletes a correspondence from local storage and updates Homebase
     * @param correspondence The correspondence to delete
     */
    public void deleteCorrespondence(Correspondence correspondence)
    {
        deleteCorrespondences(Collections.singletonList(correspondence));
    }

    /**
     * Deletes a list of correspondences and marks them for deletion in Homebase
     * @param correspondences The correspondences to delete
     */
    public void deleteCorrespondences(List<Correspondence> correspondences)
    {
        DatabaseConnection connection = null;
        try
        {
            // Uses getConnection, not getTransaction; the deletes and the queued Trash message
            // commit together only if the connection is transactional.
            connection = DatabaseConnectionPool.getConnection();
            CorrespondenceDataAccess correspondenceDataAccess =
                new CorrespondenceDataAccess(connection);

            for (Correspondence correspondence : correspondences)
                correspondenceDataAccess.delete(correspondence.getKey());

            updateCorrespondences(connection, correspondences, UpdateCorrespondenceMessage.Type.Trash);
            connection.setTransactionSuccessful();
        }
        finally
        {
            // Called without a null check, so it can receive null if getConnection threw.
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    /**
     * Marks correspondences as read in the database and updates Homebase's state
     */
    public void markCorrespondencesAsRead()
    {
        EnumMap<Notification.Type, Integer> notificationCounts = null;
        List<Correspondence> unreadCorrespondences=null;
        DatabaseConnection connection = null;
        try
        {
            connection = DatabaseConnectionPool.getConnection();
            CorrespondenceDataAccess correspondenceDataAccess =
                new CorrespondenceDataAccess(connection);

            unreadCorrespondences = correspondenceDataAccess.retrieveUnreadCorrespondences();

            for (Correspondence correspondence : unreadCorrespondences)
                correspondence.isRead(true);

            // Called even when the list is empty; the count and message steps below are skipped in
            // that case.
            correspondenceDataAccess.update(unreadCorrespondences);

            if (unreadCorrespondences.size() > 0)
            {
                // Counts are taken after the rows are marked read, so the fired counts drop
                // accordingly.
                notificationCounts = ManifestProvider.getNotificationCount(connection);
                updateCorrespondences(connection, unreadCorrespondences, UpdateCorrespondenceMessage.Type.Read);
            }

            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // Fired only after the connection is returned, and only when something changed. A failure
        // earlier throws past this line.
        if (unreadCorrespondences != null && unreadCorrespondences.size() > 0)
            ManifestManipulator.fireNotificationCountChanged(notificationCounts);
    }

    /**
     * Updates a local correspondence attachment with file contents from Homebase
     * @param fileAttachment The attachment object to update
     * @return The attachment updated with retrieved file data
     * @throws MessagingClientException if there is a messaging error when contacting Homebase
     */
    public FileAttachment getAttachmentFile(FileAttachment fileAttachment) throws ManifestRequestException, MessagingClientException
    {
        DatabaseConnection connection = null;
        AttachmentRequestMessage attachmentRequestMessage;
        Message attachmentResponseMessage;
        FileAttachmentDataAccess fileAttachmentDataAccess = null;

        try
        {
            connection = DatabaseConnectionPool.getTransaction();
            fileAttachmentDataAccess = new FileAttachmentDataAccess(connection);
            attachmentRequestMessage = new AttachmentRequestMessage(fileAttachment.getServerKey());
            // Uses the single-argument client setup, unlike synchronizeCorrespondences, and has no
            // demo branch.
            attachmentResponseMessage = MessageHelper.configureSimpleMessagingClient("getAttachmentFile").sendAndReceiveMessage(attachmentRequestMessage);
            AttachmentResponseMessage correspondenceAttachmentResponseMessage =
                    _messageHelper.validateMessageType(attachmentResponseMessage, AttachmentResponseMessage.class, true);

            // A response without an attachment leaves the local path unchanged but still commits.
            if (correspondenceAttachmentResponseMessage.getAttachment() != null)
            {
                fileAttachment.setFilePath(correspondenceAttachmentResponseMessage.getAttachment().getFilePath());
                fileAttachmentDataAccess.updateAttachmentFilePath(fileAttachment);
            }

            connection.setTransactionSuccessful();
        }
        finally
        {
            if (connection != null)
                DatabaseConnectionPool.returnConnection(connection);
        }
        return fileAttachment;
    }

    /**
     * Updates a local correspondence attachment with a new file path
     * @param fileAttachment The attachment object to update
     */
    public void updateAttachmentPath(FileAttachment fileAttachment)
    {
        DatabaseConnection connection = null;
        FileAttachmentDataAccess fileAttachmentDataAccess = null;

        try
        {
            connection = DatabaseConnectionPool.getTransaction();
            fileAttachmentDataAccess = new FileAttachmentDataAccess(connection);
            fileAttachmentDataAccess.updateAttachmentFilePath(fileAttachment);

            connection.setTransactionSuccessful();
        }
        finally
        {
            if (connection != null)
                DatabaseConnectionPool.returnConnection(connection);
        }

    }

    /**
     * Queues an outbound correspondence message for Homebase
     * @param text The message text
     * @param priority the priority of the message to send
     * @param attachments The files to attach to the message
     */
    public void sendCorrespondence(String text, Correspondence.Priority priority, List<File> attachments)
    {
        // Nothing is queued when there is neither non-blank text nor an attachment. Text of only
        // whitespace with attachments is still sent.
        if (text.trim().isEmpty() && attachments.isEmpty())
            return;

        Correspondence cd = new Correspondence();
        cd.setText(text);
        cd.setSentTime(new Date());
        cd.setGuid(UUID.randomUUID());
        // Marked read because the user wrote it, so it does not count as unread.
        cd.isRead(true);
        cd.setPriority(priority);

        List<FileAttachment> fileAttachments = new ArrayList<>();
        for (File attachment: attachments)
		{
			// Files that no longer exist are dropped silently; the message still goes out without
			// them.
			if (attachment.exists())
				fileAttachments.add(new FileAttachment(attachment));
		}
        cd.setAttachments(fileAttachments);

        DatabaseConnection connection = null;
        try
        {
            connection = DatabaseConnectionPool.getConnection();
            CorrespondenceDataAccess correspondenceDataAccess =
                new CorrespondenceDataAccess(connection);
            // Inserted before the message is queued so both share the connection and commit
            // together.
            correspondenceDataAccess.insert(cd);

            CreateCorrespondenceMessage message =
                new CreateCorrespondenceMessage(cd);

            _messageHelper.queueMessage(connection, message);
            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

}
