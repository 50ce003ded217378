package com.zenverix.mobile.amx.businesslogic;
import android.content.Context;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;
import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.SignatureDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.providers.NotificationProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.amx.util.LockHelper;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.build.IProductFamilyConfiguration;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.Task;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.ContactlessSignatureUpdateMessage;
import com.zenverix.mobile.base.messaging.entities.SignatureCaptureMessage;
import com.zenverix.mobile.base.messaging.entities.StopSignatureMessage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An entity specific helper class for updating the state of Manifests and related entities.
 */
@SuppressWarnings({"WeakerAccess"})
public class ManifestManipulator extends com.zenverix.mobile.base.businesslogic.ManifestManipulator {

    private final ILog _logger = LogManager.getLogger("ManifestManipulator");

    private final MessageHelper _messageHelper = new MessageHelper();

    private final IProductFamilyConfiguration _productFamilyConfig = _config.getProductFamily().getConfiguration();

    /**
     * Updates local state to match those sent in a {@link ContactlessSignatureUpdateMessage}
     *
     * @param message The incoming message.
     */
    public void serverProcessContactlessSignature(ContactlessSignatureUpdateMessage message) {
        _logger.infoFormat("serverProcessContactlessSignature for stop: %d", message.getInternalStopId());

        Stop stop = new ManifestProvider().getStop(message.getInternalStopId());

        // An unknown stop is only logged. Nothing is stored and no notification is added.
        if (stop == null) {
            _logger.errorFormat("Received contactless signature update for stop %d which cannot be found", message.getInternalStopId());
            return;
        }

        // Starts as null so the finally block still runs if getting a connection throws.
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getConnection();

            StopDataAccess stopDataAccess = new StopDataAccess(connection);
            stopDataAccess.updateHasContactlessSignature(stop, true);
            // The stored consignee is overwritten only when the message carries a non-empty one.
            if(!TextUtils.isEmpty(message.getConsignee())) {
                stopDataAccess.updateConsignee(stop.getInternalStopId(), message.getConsignee(), false);
            }
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // Completion is recalculated after the contactless flag is stored, so the signature task
        // sees the updated stop.
        Task task = TaskHelper.getStopTask(ScreenComponentType.Signature, new StopIdentity(stop.getInternalStopId()));

        if (task != null) {
            TaskHelper.recalculateTaskCompletion(task);
        }

        String message_text;
        // The notification text includes the consignee only when the message provided one.
        if (TextUtils.isEmpty(message.getConsignee())) {
            message_text = connection.getContext().getString(R.string.contactless_signature_update_format_without_consignee, new StopPresenter(stop).getLongName());
        } else {
            message_text = connection.getContext().getString(R.string.contactless_signature_update_format_with_consignee, message.getConsignee(), new StopPresenter(stop).getLongName());
        }

        addNotification(Notification.Type.Update, "SYSTEM", message_text);
    }

    // The same signature is written to this identity and, recursively, to every descendant.
    private void saveSignature(DatabaseConnection dbcon, QuantityItemIdentity identity, Signature signature) {
        // Locking runs before the signature is stored, and only when a new signature is required
        // for quantity changes.
        if (RouteRules.isNewSignatureRequiredForQuantityChanges()) {
            LockHelper.lock(dbcon, identity, signature);
        }

        if (identity.getDetailLevel() == DetailLevel.Stop) {
            new StopDataAccess(dbcon).updateSignature(identity, signature);
        } else if (identity.getDetailLevel() == DetailLevel.Order) {
            new OrderDataAccess(dbcon).updateSignature(identity, signature);
        }

        List<QuantityItemIdentity> childIdentities = identity.getChildrenIdentities();
        for (QuantityItemIdentity cid : childIdentities) {
            saveSignature(dbcon, cid, signature);
        }
    }

    /// <summary>
    /// Checks if the provided signature differs from any of the current signatures associated with the identity provided
    /// </summary>
    private static boolean hasSignatureChanged(DatabaseConnection dbcon, QuantityItemIdentity identity, Signature signature) {
        // Children are checked first, and any differing descendant counts as a change before this
        // level is looked at.
        List<QuantityItemIdentity> childIdentities = identity.getChildrenIdentities();
        for (QuantityItemIdentity cid : childIdentities) {
            if (hasSignatureChanged(dbcon, cid, signature)) {
                return true;
            }
        }

        Signature currentSignature;
        PrimaryKey currentSignatureKey = null;

        // Detail levels other than Stop and Order never count as a change themselves.
        switch (identity.getDetailLevel()) {
            case Stop:
                currentSignatureKey = new StopDataAccess(dbcon).retrieveByInternalStopId(identity.getInternalStopId()).getSignatureKey();
                break;

            case Order:
                currentSignatureKey = new OrderDataAccess(dbcon).retrieveByIdentity(identity).getSignatureKey();
                break;

            default:
                return false;
        }

        // A key value of -1 means no signature is stored at this level.
        if (currentSignatureKey.getValue() != -1) {
            currentSignature = new SignatureDataAccess(dbcon).retrieve(currentSignatureKey);

            if (!currentSignature.equals(signature)) {
                return true;
            }
        }
        // Without a signature key any non-empty signature counts as a change
        else if (!signature.isEmpty()) {
            return true;
        }

        return false;
    }

    static void notifyNotificationContentChanged() {
        // The application context is used so the call does not depend on any activity being alive.
        Context context = ZenverixApplication.getInstance().getApplicationContext();
        NotificationProvider.notifyObserversOfChange(context);
    }

    // The consignee is applied to this identity and, recursively, to every descendant, the same
    // way saveSignature applies a signature.
    private void saveConsignee(DatabaseConnection dbcon, QuantityItemIdentity identity, String newConsignee) {
        if (identity.getDetailLevel() == DetailLevel.Stop) {
            new StopDataAccess(dbcon).updateConsignee(identity.getInternalStopId(), newConsignee, false);
        } else if (identity.getDetailLevel() == DetailLevel.Order) {
            new OrderDataAccess(dbcon).updateConsignee(identity, newConsignee, false);
        }

        List<QuantityItemIdentity> childIdentities = identity.getChildrenIdentities();
        for (QuantityItemIdentity cid : childIdentities) {
            saveConsignee(dbcon, cid, newConsignee);
        }
    }


    /// <summary>
    /// Queues the signature messages for a single stop.
    /// </summary>
    /// <param name="stop">The stop to queue a signature message for</param>
    private void queueStopSignatures(DatabaseConnection dbcon, Stop stop) {
        // Delegates to the collection form, so a single stop follows the same shared or per-stop
        // rules.
        queueStopSignatures(dbcon, Collections.singletonList(stop));
    }

    /// <summary>
    /// Queues the signature messages for the given stops. If shared signature capture isn't supported a stop signature
    /// message is queued for each stop, otherwise signature capture messages referencing the stop and order signatures.
    /// </summary>
    /// <param name="stops">The stops to queue signature messages for</param>
    private void queueStopSignatures(DatabaseConnection dbcon, Collection<Stop> stops) {
        SignatureDataAccess signatureDataAccess = new SignatureDataAccess(dbcon);
        OrderDataAccess orderDataAccess = new OrderDataAccess(dbcon);

        List<Stop> fullStops = new ArrayList<>();

        for (Stop partialStop : stops) {
            // The given stops may be partial, so each one is reloaded to get its signature key,
            // consignee and orders.
            fullStops.add(new ManifestProvider().getStop(partialStop));
        }

        // Without shared capture, each stop gets its own StopSignatureMessage. Stops with no
        // stored signature are skipped.
        if (!_productFamilyConfig.isSharedSignatureCaptureSupported()) {
            for (Stop stop : fullStops) {
                Signature signature = signatureDataAccess.retrieve(stop.getSignatureKey());

                if (signature != null) {
                    StopSignatureMessage message = new StopSignatureMessage();
                    message.setInternalStopId(stop.getInternalStopId());
                    message.setSignature(signature);
                    message.setSkipSignature(signature.getSkipSignature());

                    _messageHelper.queueMessage(dbcon, message);
                }
            }
        } else {
           //make list of stop IDs
            List<Long> internalStopIds = new ArrayList<>(stops.size());
            for (Stop stop : fullStops) {
                internalStopIds.add(stop.getInternalStopId());
            }

            List<Signature> allSignatures = signatureDataAccess.retrieveForStops(internalStopIds);

            HashMap<Long, Signature> signatureHashMap = new HashMap<>();

            //If signatures (most being deliveryImages) exceed ~20MB in size they are split into multiple messages
            //We will have to loop through allSignatures to check the size against this threshold
            final long signatureThreshold = 20000000; //20MB
            List<HashMap<Long, Signature>> signatureHashMapList = new ArrayList<>();
            long signatureHashMapSize = 0;

            for (Signature sig : allSignatures) {
                long deliveryImageSize = 0;
                if (sig.hasDeliveryImage()) {
                    File imageFile = new File(sig.getDeliveryImagePath());
                    // File.length() returns 0 for a missing file, so a signature whose image file
                    // is gone counts as zero bytes toward the batch size.
                    deliveryImageSize = imageFile.length();
                }

                // Batches are cut before a signature would push the running image total past the
                // threshold. With images of 12 MB, 9 MB and 5 MB, the first batch holds 12 MB,
                // since 12 + 9 > 20, and the second holds 9 + 5 = 14 MB. A single image over the
                // threshold still gets a batch of its own. If it comes first, an empty map is
                // flushed, which yields no references and is dropped by the size check further
                // down.
                if (signatureHashMapSize + deliveryImageSize > signatureThreshold) {
                    signatureHashMapList.add(new HashMap<>(signatureHashMap));
                    signatureHashMap.clear();
                    signatureHashMapSize = 0;
                }

                signatureHashMapSize += deliveryImageSize;
                // Keyed by signature key value, so the stop and order lookups below find the batch
                // that holds each signature.
                signatureHashMap.put(sig.getKey().getValue(), sig);
            }

            // Flushes the last batch. With no signatures for these stops the list stays empty and
            // no capture message is queued.
            if (allSignatures.size() > 0) {
                signatureHashMapList.add(new HashMap<>(signatureHashMap));
            }

            // Declared outside the batch loop so each stop's orders are read from the database
            // once, no matter how many batches there are.
            LongSparseArray<List<Order>> orderMap = new LongSparseArray<>();
            for (HashMap<Long, Signature> map : signatureHashMapList) {
                SignatureCaptureMessage message = new SignatureCaptureMessage();
                ArrayList<SignatureCaptureMessage.SignatureReferenceContainer> containers = new ArrayList<>();

                for (Stop stop : fullStops) {
                    // A stop or order is referenced only in the message whose batch carries its
                    // signature, so a split never references a signature in another message.
                    if (stop.getSignatureKey().hasValue() && map.containsKey(stop.getSignatureKey().getValue())) {
                        SignatureCaptureMessage.SignatureReferenceContainer container = new SignatureCaptureMessage.SignatureReferenceContainer();
                        container.setInternalStopId(stop.getInternalStopId());
                        container.setConsignee(stop.getConsignee());
                        container.setSignatureKey(stop.getSignatureKey().getValue());
                        container.setSkipSignature(map.get(stop.getSignatureKey().getValue()).getSkipSignature());
                        containers.add(container);
                    }

                    List<Order> orders;

                    // Orders are cached per stop so they are only retrieved once
                    boolean wasAdded = orderMap.containsKey(stop.getInternalStopId());

                    if (wasAdded) {
                        orders = orderMap.get(stop.getInternalStopId());
                    } else {
                        orders = orderDataAccess.retrieveForStop(stop);
                    }

                    if (!wasAdded) {
                        orderMap.put(stop.getInternalStopId(), orders);
                    }

                    for (Order order : orders) {
                        if (order.getSignatureKey().hasValue() && map.containsKey(order.getSignatureKey().getValue())) {
                            SignatureCaptureMessage.SignatureReferenceContainer container = new SignatureCaptureMessage.SignatureReferenceContainer();
                            container.setInternalStopId(stop.getInternalStopId());
                            container.setOrderId(order.getOrderId());
                            container.setConsignee(order.getConsignee());
                            container.setSignatureKey(order.getSignatureKey().getValue());
                            container.setSkipSignature(map.get(order.getSignatureKey().getValue()).getSkipSignature());
                            containers.add(container);
                        }
                    }
                }

                message.setSignatureReferences(containers);
                message.setSignatures(map);

                // Batches that match no stop or order signature produce no message.
                if (containers.size() > 0) {
                    _messageHelper.queueMessage(dbcon, message);
                }
            }
        }
    }

    public Boolean copyFile (String sourceFile, String destFile) {
        boolean success = false;
        File sourceLocation = new File (sourceFile);
        File targetLocation = new File (destFile);
        // A SecurityException while checking existence is treated as a missing source file, so the
        // copy returns false.
        boolean hasExits = false;
        try {
            hasExits = sourceLocation.exists();
        } catch (SecurityException e) {
            _logger.error("Error trying to access the file: " + sourceLocation, e);
        }
        if (hasExits) {
            try (FileInputStream in = new FileInputStream(sourceLocation)) {
                try (FileOutputStream out = new FileOutputStream(targetLocation)) {
                    // Copy the bits from input stream to output stream
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    // Set only after the whole stream is copied. A failure midway returns false,
                    // but the target file may already exist with partial content.
                    success = true;
                }
            } catch (Exception e) {
                _logger.error("Error copying the file: " + sourceFile, e);
            }
        } else {
            _logger.errorFormat("The %s file does not exist", sourceFile);
        }
        return success;
    }

    public boolean makeZip (ArrayList<String> filesList, File zipFile) {
        boolean success = false;
        try (FileOutputStream fileOutStream = new FileOutputStream(zipFile); ZipOutputStream zipOutStream = new ZipOutputStream(fileOutStream)) {
            for (String path : filesList) {
                File file = new File(path);
                try (FileInputStream inStream = new FileInputStream(file)) {
                    // Entries are named by file name only, so two paths with the same name
                    // collide. putNextEntry then throws a ZipException, an IOException, which is
                    // logged, and that file is neither added nor deleted.
                    zipOutStream.putNextEntry(new ZipEntry(file.getName()));
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inStream.read(buffer)) >= 0) {
                        zipOutStream.write(buffer, 0, bytesRead);
                    }
                    zipOutStream.closeEntry();
                    // The source file is removed only after its entry is written, and the result
                    // of delete is not checked.
                    file.delete();
                    // Returns true if at least one file was added, even if others failed. An empty
                    // list returns false.
                    success = true;
                } catch (IOException e) {
                    _logger.error("Error compressing the file: " + path, e);
                }
            }
        } catch (IOException e) {
            _logger.error("Error accesing the file", e);
        }
        return success;
    }

    ///region Language Alias Support
    protected String getString(int resId, Object... formatArgs) {
        // Resource strings go through the alias helper so the language alias text replaces the
        // default resource text.
        return TextAliasHelper.getInstance().getString(resId, formatArgs);
    }
    ///endregion
}
