package com.zenverix.mobile.base.messaging.io;
import android.util.Xml;
import com.zenverix.mobile.base.entities.LocationComment;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.SignatureStrokeData;
import com.zenverix.mobile.base.messaging.entities.ArchiveFileMessage;
import com.zenverix.mobile.base.messaging.entities.DeleteLocationCommentsMessage;
import com.zenverix.mobile.base.messaging.entities.KillRouteMessage;
import com.zenverix.mobile.base.messaging.entities.LocationCommentsMessage;
import com.zenverix.mobile.base.messaging.entities.LocationServiceHistoryMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.RouteSharingRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSharingResponseMessage;
import com.zenverix.mobile.base.messaging.entities.SaveLocationCommentsMessage;
import com.zenverix.mobile.base.messaging.entities.SignatureCaptureMessage;
import com.zenverix.mobile.base.messaging.entities.StopSignatureMessage;
import com.zenverix.mobile.base.messaging.entities.StopWithOrdersWithLineItemsHash;
import com.zenverix.mobile.base.messaging.entities.TextMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateManifestRequestMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateManifestResponseMessage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Reads messaging entities from an XML pull parser.
public class MessagingEntityReader {
    /**
     * One stateful pull parser is shared by every read method, so each method resumes exactly
     * where the previous one stopped. A reader instance cannot parse two documents at once or
     * serve two threads.
     */
    private final XmlPullParser _parser = Xml.newPullParser();

    /**
     * Like every reader here, this is entered on its own start tag and returns with the parser on
     * the matching end tag. That is what lets the caller's nextTag loop move on to the next
     * sibling.
     */
    private Message readRouteSharingRequestMessage(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        RouteSharingRequestMessage message = new RouteSharingRequestMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        // nextTag skips whitespace and stops at the next start or end tag. The loop ends at the
        // first end tag, which must be this element's own, so every branch has to consume its
        // child completely.
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Id".equalsIgnoreCase(tag)) {
                // parseLong throws NumberFormatException on empty or non-numeric text, which
                // aborts the whole message.
                message.setId(Long.parseLong(safeNextText()));
            } else if ("UserId".equalsIgnoreCase(tag)) {
                message.setUserId(safeNextText());
            } else if ("CustomerServerKey".equalsIgnoreCase(tag)) {
                message.setCustomerServerKey(Long.parseLong(safeNextText()));
            } else if ("MaintenanceItemsHash".equalsIgnoreCase(tag)) {
                message.setMaintenanceItemsHash(readMaintenanceItemsHash(tag));
            }
        }

        // require throws XmlPullParserException if a child handler left the parser anywhere other
        // than this element's end tag.
        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    private Message readRouteSharingResponseMessage(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        RouteSharingResponseMessage message = new RouteSharingResponseMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Id".equalsIgnoreCase(tag)) {
                message.setId(Long.parseLong(safeNextText()));
            } else if ("MaintenanceItems".equalsIgnoreCase(tag)) {
                message.setMaintenanceItems(readMaintenanceItems(tag));
            } else if ("ManifestWithDetails".equalsIgnoreCase(tag)) {
                message.setManifest(readManifestWithDetails(tag));
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    private Message readUpdateManifestRequestMessage(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        UpdateManifestRequestMessage message = new UpdateManifestRequestMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Id".equalsIgnoreCase(tag)) {
                message.setId(Long.parseLong(safeNextText()));
            } else if ("StopWithOrdersHashes".equalsIgnoreCase(tag)) {
                message.setStopWithOrdersHashes(readArrayOfStopWithOrderHash(tag));
            } else if ("LastTextMessageId".equalsIgnoreCase(tag)) {
                message.setLastTextMessageId(Long.parseLong(safeNextText()));
            } else {
                // ignoreTag must consume the unrecognised child up to its end tag for this loop to
                // stay aligned on siblings.
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    private ArrayList<StopWithOrdersWithLineItemsHash> readArrayOfStopWithOrderHash(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        ArrayList<StopWithOrdersWithLineItemsHash> result = new ArrayList<StopWithOrdersWithLineItemsHash>();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("StopWithOrdersWithLineItemsHash".equalsIgnoreCase(tag)) {
                result.add(readStopWithOrdersWithLineItemsHash(tag));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return result;
    }

    private StopWithOrdersWithLineItemsHash readStopWithOrdersWithLineItemsHash(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        StopWithOrdersWithLineItemsHash result = new StopWithOrdersWithLineItemsHash();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("InternalStopId".equalsIgnoreCase(tag)) {
                result.setInternalStopId(Long.parseLong(safeNextText()));
            } else if ("StopHash".equalsIgnoreCase(tag)) {
                // The two hashes are read as 32-bit ints, so a value outside the int range throws
                // NumberFormatException; the stop id is read as a long.
                result.setStopHash(Integer.parseInt(safeNextText()));
            } else if ("OrdersWithLineItemsHash".equalsIgnoreCase(tag)) {
                result.setOrdersWithLineItemsHash(Integer.parseInt(safeNextText()));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return result;
    }

    private Message readUpdateManifestResponseMessage(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        UpdateManifestResponseMessage message = new UpdateManifestResponseMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Id".equalsIgnoreCase(tag)) {
                message.setId(Long.parseLong(safeNextText()));
            } else if ("UpdatedManifest".equalsIgnoreCase(tag)) {
                message.setUpdatedManifest(readManifestWithDetails(tag));
            } else if ("TextMessages".equalsIgnoreCase(tag)) {
                message.setNewTextMessages(readTextMessageList(tag));
            } else if ("CanceledStopIds".equalsIgnoreCase(tag)) {
                message.setCanceledStopIds(readLongList(tag));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    /**
     * Every child element is read as one number whatever its name; two children holding 5 and 9
     * give [5, 9]. An element with no children gives an empty list, never null.
     */
    private List<Long> readLongList(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        List<Long> result = new ArrayList<Long>();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            result.add(Long.valueOf(safeNextText()));
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return result;
    }

    /**
     * Each child is passed to readTextMessage under its own name and then cast. A result that is
     * not a TextMessage throws ClassCastException.
     */
    private List<TextMessage> readTextMessageList(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        List<TextMessage> messages = new ArrayList<TextMessage>();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            Message message = readTextMessage(_parser.getName());
            messages.add((TextMessage) message);
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return messages;
    }

    private Message readLocationCommentsMessage(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        LocationCommentsMessage message = new LocationCommentsMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Comments".equalsIgnoreCase(tag)) {
                message.setComments(readLocationComments(tag));
            } else if (tag.equalsIgnoreCase("Id")) {
                message.setId(Long.parseLong(safeNextText()));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    private Message readSaveLocationCommentsMessage(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        SaveLocationCommentsMessage message = new SaveLocationCommentsMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Comments".equalsIgnoreCase(tag)) {
                message.setComments(readLocationComments(tag));
            } else if (tag.equalsIgnoreCase("Id")) {
                message.setId(Long.parseLong(safeNextText()));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    private Message readDeleteLocationCommentsMessage(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        DeleteLocationCommentsMessage message = new DeleteLocationCommentsMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if (tag.equalsIgnoreCase("Id")) {
                message.setId(Long.parseLong(safeNextText()));
            } else if (tag.equalsIgnoreCase("CommentKeys")) {
                message.setCommentKeys(readPrimaryKeys("CommentKeys"));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    private List<LocationComment> readLocationComments(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        List<LocationComment> comments = new ArrayList<LocationComment>();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("LocationComment".equalsIgnoreCase(tag)) {
                comments.add(readLocationComment(tag));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return comments;
    }

    /**
     * Child order does not matter. Any field absent from the XML keeps whatever the new
     * LocationComment holds.
     */
    private LocationComment readLocationComment(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        LocationComment comment = new LocationComment();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            if ("Comment".equalsIgnoreCase(name)) {
                comment.setContent(safeNextText());
            } else if ("Identity".equalsIgnoreCase(name)) {
                comment.setServerKey(readPrimaryKey(name));
            } else if ("SenderName".equalsIgnoreCase(name)) {
                comment.setSenderName(safeNextText());
            } else if ("Timestamp".equalsIgnoreCase(name)) {
                comment.setTimestamp(readDate(name));
            } else if ("LocationIdentity".equalsIgnoreCase(name)) {
                comment.setLocationIdentity(readLocationIdentity(name));
            } else {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return comment;
    }

    private Message readLocationServiceHistoryMessage(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        LocationServiceHistoryMessage message = new LocationServiceHistoryMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String name = _parser.getName();
            // The ServiceHistory children are walked inline, and this inner loop stops on the
            // ServiceHistory end tag. The outer loop's next nextTag then continues with the
            // siblings of ServiceHistory.
            if ("ServiceHistory".equalsIgnoreCase(name)) {
                List<Map<String, String>> serviceHistory = new ArrayList<Map<String, String>>();
                while (XmlPullParser.START_TAG == _parser.nextTag()) {
                    name = _parser.getName();
                    if ("ServiceHistoryItem".equalsIgnoreCase(name)) {
                        serviceHistory.add(readServiceHistory(name));
                    } else if (name.equalsIgnoreCase("Id")) {
                        message.setId(Long.parseLong(safeNextText()));
                    } else {
                        ignoreTag(name);
                    }
                }
                // The list is set even when ServiceHistory has no items, so the message then holds
                // an empty list rather than null.
                message.setServiceHistory(serviceHistory);
            } else {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    private Map<String, String> readServiceHistory(String elementName) throws XmlPullParserException, IOException {
        return readSerializableDictionary(elementName, "ServiceHistoryItem");
    }

    /**
     * Reads entries shaped as
     * <item><key><string>k</string></key><value><string>v</string></value></item>. For example,
     * two items with keys "A" and "B" yield a two-entry map, and a repeated key keeps the last
     * value.
     */
    private Map<String, String> readSerializableDictionary(String elementName, String entryName) throws XmlPullParserException, IOException {
        String key = null;
        String value = null;
        Map<String, String> dictionary = new HashMap<String, String>();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        // Entries are read only when the current element carries entryName; otherwise the whole
        // element is skipped and an empty map is returned. readServiceHistory passes the same name
        // for both, so entries are read there.
        if (entryName.equalsIgnoreCase(_parser.getName())) {
            while (XmlPullParser.START_TAG == _parser.nextTag()) {
                String name = _parser.getName();
                if ("item".equalsIgnoreCase(name)) {
                    // Key and value are reset for each item, so a missing key or value gives null
                    // instead of carrying over from the previous item. HashMap accepts a null key.
                    key = null;
                    value = null;
                    while (XmlPullParser.START_TAG == _parser.nextTag()) {
                        name = _parser.getName();
                        if ("key".equalsIgnoreCase(name)) {
                            // The first nextTag steps from <key> into its <string> child. The one
                            // after the text is read moves on to </key>, so the inner loop sees an
                            // end tag for this child.
                            _parser.nextTag();
                            _parser.require(XmlPullParser.START_TAG, null, "string");
                            key = safeNextText();
                            _parser.nextTag();
                        } else if ("value".equalsIgnoreCase(name)) {
                            _parser.nextTag();
                            _parser.require(XmlPullParser.START_TAG, null, "string");
                            value = safeNextText();
                            _parser.nextTag();
                        } else {
                            ignoreTag(name);
                        }
                    }
                    // The entry is stored even when the key or the value was absent.
                    dictionary.put(key, value);
                } else {
                    ignoreTag(name);
                }
            }

        } else {
            ignoreTag(_parser.getName());
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);

        return dictionary;
    }

    private Message readKillRouteMessage(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        KillRouteMessage message = new KillRouteMessage();
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Reason".equalsIgnoreCase(tag)) {
                message.setReason(readEnum(KillRouteMessage.ReasonCode.KillRoute));
            } else if (tag.equalsIgnoreCase("Id")) {
                message.setId(Long.parseLong(safeNextText()));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    private Message readArchiveFileMessage(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        ArchiveFileMessage message = new ArchiveFileMessage();

        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Id".equalsIgnoreCase(tag)) {
                message.setId(Long.parseLong(safeNextText()));
            } else if ("ArchiveFilename".equalsIgnoreCase(tag)) {
                message.setArchiveFileName(safeNextText());
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    private Message readStopSignatureMessage(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        StopSignatureMessage message = new StopSignatureMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Id".equalsIgnoreCase(tag)) {
                message.setId(Long.parseLong(safeNextText()));
            } else if ("InternalStopId".equalsIgnoreCase(tag)) {
                message.setInternalStopId(Long.parseLong(safeNextText()));
            } else if ("Signature".equalsIgnoreCase(tag)) {
                // The Signature element's children are read inline into the signature the message
                // already holds. This loop ends on the Signature end tag.
                while (XmlPullParser.START_TAG == _parser.nextTag()) {
                    if (_parser.getName().equalsIgnoreCase("SignatureStrokeData")) {
                        message.getSignature().setSignatureStrokeData(
                                SignatureStrokeData.fromString(safeNextText()));
                    } else if (_parser.getName().equalsIgnoreCase("HelperCaptured")) {
                        // parseBoolean never throws. Only "true", in any letter case, gives true;
                        // empty or other text gives false.
                        message.getSignature().setHelperCaptured(Boolean.parseBoolean(safeNextText()));
                    } else {
                        ignoreTag(tag);
                    }
                }
            } else if ("SkipSignature".equalsIgnoreCase(tag)) {
                // Same rule as above: any text other than "true" gives false here.
                message.setSkipSignature(Boolean.parseBoolean(safeNextText()));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    private Message readSignatureCaptureMessage(String elementName) throws NumberFormatException, XmlPullParserException, IOException {
        SignatureCaptureMessage message = new SignatureCaptureMessage();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("Id".equalsIgnoreCase(tag)) {
                message.setId(Long.parseLong(safeNextText()));
            } else if ("Signatures".equals(tag)) {
                message.setSignatures(readSignatureMap(tag));
            } else if ("SignatureReferences".equals(tag)) {
                message.setSignatureReferences(readArrayOfSignatureReferences(tag));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return message;
    }

    private List<SignatureCaptureMessage.SignatureReferenceContainer> readArrayOfSignatureReferences(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        List<SignatureCaptureMessage.SignatureReferenceContainer> result = new ArrayList<SignatureCaptureMessage.SignatureReferenceContainer>();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            if ("SignatureReferenceContainer".equals(tag)) {
                result.add(readSignatureReferenceContainer(tag));
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return result;
    }

    private SignatureCaptureMessage.SignatureReferenceContainer readSignatureReferenceContainer(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        final SignatureCaptureMessage.SignatureReferenceContainer result = new SignatureCaptureMessage.SignatureReferenceContainer();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            String tag = _parser.getName();
            // Every child name in a reference container is matched case-sensitively.
            if ("InternalStopId".equals(tag)) {
                result.setInternalStopId(Long.parseLong(safeNextText()));
            } else if ("SignatureKey".equals(tag)) {
                result.setSignatureKey(Long.valueOf(safeNextText()));
            } else if ("OrderId".equals(tag)) {
                result.setOrderId(safeNextText());
            } else if ("SkipSignature".equals(tag)) {
                result.setSkipSignature(Boolean.parseBoolean(safeNextText()));
            } else if ("Consignee".equals(tag)) {
                result.setConsignee(safeNextText());
            } else {
                ignoreTag(tag);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return result;
    }

    /**
     * Reads <item><key><long>n</long></key><value><Signature>…</Signature></value></item> entries
     * into a map keyed by that number. For example, an item with key 42 maps 42 to its parsed
     * signature.
     */
    private Map<Long, Signature> readSignatureMap(String elementName) throws NumberFormatException, IOException, XmlPullParserException {
        Map<Long, Signature> result = new HashMap<Long, Signature>();
        _parser.require(XmlPullParser.START_TAG, null, elementName);
        while (XmlPullParser.START_TAG == _parser.nextTag()) {
            if ("item".equalsIgnoreCase(_parser.getName())) {
                // An item without a key is stored under -1, and one without a value maps to null.
                // Several keyless items therefore collapse onto the single -1 entry, and a
                // repeated key keeps the last item.
                long key = -1;
                Signature value = null;
                while (XmlPullParser.START_TAG == _parser.nextTag()) {
                    String name = _parser.getName();
                    // key and value are matched case-sensitively here, while item is not.
                    if ("key".equals(name)) {
                        _parser.nextTag();
                        _parser.require(XmlPullParser.START_TAG, null, "long");
                        key = Long.parseLong(safeNextText());
                        _parser.nextTag();
                    } else if ("value".equals(name)) {
                        _parser.nextTag();
                        _parser.require(XmlPullParser.START_TAG, null, "Signature");
                        // readSignature is entered on the Signature start tag, and the following
                        // nextTag moves from its end tag to </value>.
                        value = readSignature(_parser.getName());
                        _parser.nextTag();
                    } else {
                        ignoreTag(name);
                    }
                }
                result.put(key, value);
            } else {
                ignoreTag(_parser.getName());
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, elementName);
        return result;
    }
}
