package com.zenverix.mobile.base.messaging.io;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Xml;

import androidx.core.util.Pair;

import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.FileAttachment;
import com.zenverix.mobile.base.entities.IReasonCode;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentDisplay;
import com.zenverix.mobile.base.entities.ScreenComponentList;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.ScreenConfigurationType;
import com.zenverix.mobile.base.entities.Sku;
import com.zenverix.mobile.base.entities.SkuList;
import com.zenverix.mobile.base.entities.TextAlias;
import com.zenverix.mobile.base.entities.TextAliasList;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.ContactlessSignatureUpdateMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesResponseMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSuspendRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSuspendResponseMessage;
import com.zenverix.mobile.base.messaging.entities.StopTransferRequestMessage;
import com.zenverix.mobile.base.messaging.entities.StopTransferResponseMessage;
import com.zenverix.mobile.base.util.EnumParser;
import com.zenverix.mobile.base.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Every reader shares the single stateful _parser, so an instance must parse only one document at
 * a time. Each readX method expects the parser on its start tag and returns with it on the
 * matching end tag.
 */
public class MessagingEntityReader {

	private final static ILog _logger = LogManager.getLogger("MessagingEntityReader");
	private final XmlPullParser _parser = Xml.newPullParser();

	private Message readRetrieveRoutesResponseMessage(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		RetrieveRoutesResponseMessage message = new RetrieveRoutesResponseMessage();
		// Element names are matched without a namespace. "Id" is matched case-sensitively, so "ID"
		// or "id" falls through to ignoreTag.
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("Id".equals(name))
				message.setId(Long.parseLong(safeNextText()));
			else if ("Routes".equals(name))
				message.setRoutes(readArrayOfRoute(name));
			else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return message;
	}

	private Message readRouteSuspendRequestMessage(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		RouteSuspendRequestMessage message = new RouteSuspendRequestMessage();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("Id".equals(name))
				message.setId(Long.parseLong(safeNextText()));
			else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return message;
	}

	private Message readRouteSuspendResponseMessage(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		RouteSuspendResponseMessage message = new RouteSuspendResponseMessage();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("Id".equals(name))
				message.setId(Long.parseLong(safeNextText()));
			else if ("IsSuspended".equals(name))
				message.setIsSuspended(Boolean.parseBoolean(safeNextText()));
			else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return message;
	}

	private SkuList readSkuList(String startTag) throws XmlPullParserException, IOException {
		SkuList skuList = new SkuList();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("List".equalsIgnoreCase(name)) {
				// Every child of List is read as an item, whatever its name.
				while (XmlPullParser.START_TAG == _parser.nextTag()) {
					String itemName = _parser.getName();
					skuList.getList().add(readSku(itemName));
					// require() confirms that readSku stopped on this item's end tag before
					// nextTag() moves to the next item.
					_parser.require(XmlPullParser.END_TAG, null, itemName);
				}
				_parser.require(XmlPullParser.END_TAG, null, name);
			} else if ("IsUpdated".equalsIgnoreCase(name)) {
				// Boolean.parseBoolean never throws. Any text other than "true", in any case,
				// gives false.
				skuList.setIsUpdated(Boolean.parseBoolean(safeNextText()));
			} else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return skuList;
	}

	private Sku readSku(String startTag) throws XmlPullParserException, IOException {
		Sku sku = new Sku();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("Description".equalsIgnoreCase(name)) {
				sku.setDescription(safeNextText());
			} else if ("Id".equalsIgnoreCase(name)) {
				sku.setId(safeNextText());
			} else if ("PackageTypeDescription".equalsIgnoreCase(name)) {
				sku.setPackageTypeDescription(safeNextText());
			} else if ("PackageTypeId".equalsIgnoreCase(name)) {
				sku.setPackageTypeId(safeNextText());
			} else if ("ServerKey".equalsIgnoreCase(name)) {
				// Long.parseLong throws NumberFormatException on empty text or on values outside
				// the long range.
				sku.setServerKey(Long.parseLong(safeNextText()));
			} else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return sku;
	}

	private ScreenComponentList readScreenComponentList(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		ScreenComponentList list = new ScreenComponentList();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("List".equalsIgnoreCase(name)) {
				while (XmlPullParser.START_TAG == _parser.nextTag()) {
					String itemName = _parser.getName();
					list.getList().add(readScreenComponent(itemName));
					_parser.require(XmlPullParser.END_TAG, null, itemName);
				}
				_parser.require(XmlPullParser.END_TAG, null, name);
			} else if ("IsUpdated".equalsIgnoreCase(name)) {
				list.setIsUpdated(Boolean.parseBoolean(safeNextText()));
			} else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return list;
	}

	private ScreenComponent readScreenComponent(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		ScreenComponent component = new ScreenComponent();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("Alias".equalsIgnoreCase(name)) {
				component.setAlias(safeNextText());
			} else if ("Priority".equalsIgnoreCase(name)) {
				component.setPriority(Integer.parseInt(safeNextText()));
			} else if ("ConfigurationType".equalsIgnoreCase(name)) {
				component.setConfigurationType(readEnum(ScreenConfigurationType.Unknown));
			} else if ("Display".equalsIgnoreCase(name)) {
				component.setDisplay(readEnum(ScreenComponentDisplay.Default));
			} else if ("Type".equalsIgnoreCase(name)) {
				component.setType(readEnum(ScreenComponentType.Unknown));
			} else if ("RelatedEntityKey".equalsIgnoreCase(name)) {
				// An empty RelatedEntityKey becomes null, while an empty Priority throws from
				// Integer.parseInt.
				component.setRelatedServerEntityKey(readLongObject());
			} else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return component;
	}

	private Message readStopTransferRequestMessage(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		StopTransferRequestMessage message = new StopTransferRequestMessage();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("StopIds".equalsIgnoreCase(name))
				message.setStopIds(readLongList(name));
			else if ("SourceRouteKey".equalsIgnoreCase(name))
				message.setSourceRouteKey(Long.parseLong(safeNextText()));
			else if ("DestinationRouteKey".equalsIgnoreCase(name))
				message.setDestinationRouteKey(Long.parseLong(safeNextText()));
			else if ("DestinationRouteId".equalsIgnoreCase(name))
				message.setDestinationRouteId(safeNextText());
			else if ("Id".equals(name))
				message.setId(Long.parseLong(safeNextText()));
			else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return message;
	}

	private Message readStopTransferResponseMessage(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		StopTransferResponseMessage message = new StopTransferResponseMessage();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			// These elements are also matched without regard to case, except "Id".
			if ("UntransferredStopInfo".equalsIgnoreCase(name))
				message.setUntransferredStopInfo(readUntransferredStopInfo(name));
			else if ("DestinationRouteId".equalsIgnoreCase(name))
				message.setDestinationRouteId(safeNextText());
			else if ("Id".equals(name))
				message.setId(Long.parseLong(safeNextText()));
			else if ("RoutePlannedArrivalTime".equalsIgnoreCase(name))
				message.setUpdatedRoutePlannedArrivalTime(readDate(name));
			else if ("RoutePlannedDepartureTime".equalsIgnoreCase(name))
				message.setUpdatedRoutePlannedDepartureTime(readDate(name));
			else if ("RoutePlannedCompleteTime".equalsIgnoreCase(name))
				message.setUpdatedRoutePlannedCompletionTime(readDate(name));
			else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return message;
	}

	private Message readContactlessSignatureUpdateMessage(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		ContactlessSignatureUpdateMessage message = new ContactlessSignatureUpdateMessage();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if (name.equalsIgnoreCase("Consignee")) {
				message.setConsignee(safeNextText());
			} else if (name.equalsIgnoreCase("NotificationId")) {
				// Integer.parseInt throws for values above 2147483647, so a larger NotificationId
				// fails the whole message.
				message.setNotificationId(Integer.parseInt(safeNextText()));
			} else if (name.equalsIgnoreCase("InternalStopId")) {
				message.setInternalStopId(readLong());
			} else if (name.equalsIgnoreCase("Id")) {
				message.setId(Long.parseLong(safeNextText()));
			} else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return message;
	}

	private List<Pair<Long, String>> readUntransferredStopInfo(String startTag) throws NumberFormatException, XmlPullParserException, IOException {
		List<Pair<Long, String>> list = new ArrayList<Pair<Long, String>>();
		// There is no require() on startTag. The outer loop walks the item elements and stops at
		// the wrapper's END_TAG. Each item becomes one Pair, and a missing First or Second child
		// leaves null in that slot.
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			Long rsk = null;
			String spid = null;
			while (XmlPullParser.START_TAG == _parser.nextTag()) {
				String name = _parser.getName();
				if ("First".equalsIgnoreCase(name))
					rsk = Long.valueOf(safeNextText());
				else if ("Second".equalsIgnoreCase(name))
					spid = safeNextText();
				else
					ignoreTag(name);
			}
			list.add(new Pair<Long, String>(rsk, spid));
		}
		return list;
	}

	private TextAliasList readTextAliasList(String startTag) throws XmlPullParserException, IOException {
		TextAliasList textAliasList = new TextAliasList();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("List".equalsIgnoreCase(name)) {
				while (XmlPullParser.START_TAG == _parser.nextTag()) {
					String itemName = _parser.getName();
					textAliasList.getList().add(readTextAlias(itemName));
					_parser.require(XmlPullParser.END_TAG, null, itemName);
				}
				_parser.require(XmlPullParser.END_TAG, null, name);
			} else if ("IsUpdated".equalsIgnoreCase(name)) {
				textAliasList.setIsUpdated(Boolean.parseBoolean(safeNextText()));
			} else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return textAliasList;
	}

	private TextAlias readTextAlias(String startTag) throws XmlPullParserException, IOException {
		TextAlias alias = new TextAlias();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("AliasKey".equalsIgnoreCase(name)) {
				alias.setAliasKey(safeNextText());
			} else if ("AliasValue".equalsIgnoreCase(name)) {
				alias.setAliasValue(safeNextText());
			} else
				ignoreTag(name);
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return alias;
	}

	/**
	 * A wrapper around {@link XmlPullParser#nextText()}: reads the text of the
	 * current element and, if the parser is not left on an end tag, calls
	 * {@link XmlPullParser#nextTag()} to advance to the next tag.
	 *
	 * @return The text between start and end tags.
	 *
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private String safeNextText() throws XmlPullParserException, IOException {
		// nextText() needs the parser on a START_TAG and throws if the element has child elements.
		// Leaving the parser on this element's END_TAG lets the caller's nextTag() reach the next
		// sibling.
		String text = _parser.nextText();
		if (_parser.getEventType() != XmlPullParser.END_TAG) {
			// Advance to the next tag.
			_parser.nextTag();
		}
		return text;
	}

	private List<String> readArrayOfString(String startTag) throws XmlPullParserException, IOException {
		List<String> list = new ArrayList<String>();
		_parser.require(XmlPullParser.START_TAG, null, startTag);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			// Only "string" children, in any case, are collected. Any other child is skipped
			// together with its subtree.
			if (_parser.getName().equalsIgnoreCase("string"))
				list.add(safeNextText());
			else
				ignoreTag(_parser.getName());
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
		return list;
	}

	private Long readLongObject() throws NumberFormatException, IOException, XmlPullParserException {
		String text = safeNextText();
		// An empty element maps to null. Whitespace-only text is not empty and makes Long.valueOf
		// throw NumberFormatException.
		if (text.length() > 0) {
			return Long.valueOf(text);
		}
		return null;
	}

	private BigDecimal readBigDecimal() throws IOException, XmlPullParserException {
		String text = safeNextText();
		// The same empty-to-null rule applies here. new BigDecimal throws NumberFormatException on
		// whitespace or non-numeric text.
		if (text.length() > 0) {
			return new BigDecimal(text);
		}
		return null;
	}

	/**
	 * This Safely ignores all tags. The assumption is once we ignore an
	 * unknown start tag there may also be other child entity tags that are
	 * unknown that we are forced to ignore. So we use basic stack logic to
	 * determine when we have reached the proper end tag.
	 *
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void ignoreTag(String startTag) throws XmlPullParserException, IOException {
		_parser.require(XmlPullParser.START_TAG, null, startTag);

		// level counts the elements still open, including startTag itself. Text and other events
		// leave it unchanged, so the loop stops on the END_TAG that matches startTag. The callers'
		// nextTag() loops depend on that position.
		int level = 1;
		while (level > 0) {
			switch (_parser.next()) {
				case XmlPullParser.START_TAG:
					level++;
					break;
				case XmlPullParser.END_TAG:
					level--;
					break;
			}
		}
		_parser.require(XmlPullParser.END_TAG, null, startTag);
	}

	private void requireStartTag(String start) throws IOException, XmlPullParserException {
		_parser.require(XmlPullParser.START_TAG, null, start);
	}

	private void requireEndTag(String start) throws IOException, XmlPullParserException {
		_parser.require(XmlPullParser.END_TAG, null, start);
	}

	private long readLong() throws NumberFormatException, IOException, XmlPullParserException {
		return Long.parseLong(safeNextText());
	}

	private int readInt() throws NumberFormatException, IOException, XmlPullParserException {
		return Integer.parseInt(safeNextText());
	}

	private double readDouble() throws NumberFormatException, IOException, XmlPullParserException {
		return Double.parseDouble(safeNextText());
	}

	private boolean readBoolean() throws IOException, XmlPullParserException {
		return Boolean.parseBoolean(safeNextText());
	}

	private String readString() throws IOException, XmlPullParserException {
		return safeNextText();
	}

	private <T extends Enum<T>> T readEnum(T defaultValue) throws IOException, XmlPullParserException {
		return EnumParser.readEnum(readString(), defaultValue);
	}

	private DataQuality readDataQuality() throws IOException, XmlPullParserException {
		return readEnum(DataQuality.Unknown);
	}

	private UUID readUuid() throws IOException, XmlPullParserException {
		return UUID.fromString(safeNextText());
	}

	private byte[] readByteArray() throws IOException, XmlPullParserException {
		// Base64.DEFAULT accepts line breaks in the text. Malformed input throws
		// IllegalArgumentException. Empty text gives a zero-length array.
		return Base64.decode(safeNextText(), Base64.DEFAULT);
	}

	private List<FileAttachment> readFileAttachmentList(String start) throws NumberFormatException, IOException, XmlPullParserException {
		List<FileAttachment> list = new ArrayList<FileAttachment>();
		requireStartTag(start);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("FileAttachment".equalsIgnoreCase(name))
				list.add(readFileAttachment(name));
			else
				ignoreTag(name);
		}
		requireEndTag(start);
		return list;
	}

	private FileAttachment readFileAttachment(String start) throws NumberFormatException, IOException, XmlPullParserException {
		FileAttachment fa = new FileAttachment();
		requireStartTag(start);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("ServerKey".equalsIgnoreCase(name))
				fa.setServerKey(readLongObject());
			else if ("FileName".equalsIgnoreCase(name))
				fa.setFileName(readString());
			else if ("File".equalsIgnoreCase(name))
				fa.setFile(readByteArray());
			else if ("FilePath".equalsIgnoreCase(name))
				fa.setFilePath(readString());
			else if ("ImageThumbnail".equalsIgnoreCase(name)) {
				byte[] bytes = readByteArray();
				if (bytes != null) {
					// BitmapFactory returns null for bytes it cannot decode, including an empty
					// array, so the thumbnail may be set to null.
					fa.setImageThumbnail(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
				}
			} else
				ignoreTag(name);
		}
		requireEndTag(start);
		// The save runs after the end tag, so FileName and File are both read whatever order they
		// appear in.
		saveFileAttachment(fa);
		return fa;
	}

	/**
	 * Fills in and returns the object the caller passes, so the caller chooses the concrete reason
	 * code type.
	 */
	private IReasonCode readReasonCode(String start, IReasonCode reasonCode) throws NumberFormatException, IOException, XmlPullParserException {
		requireStartTag(start);
		while (XmlPullParser.START_TAG == _parser.nextTag()) {
			String name = _parser.getName();
			if ("Code".equalsIgnoreCase(name))
				reasonCode.setCode(readString());
			else if ("Description".equalsIgnoreCase(name))
				reasonCode.setDescription(readString());
			else if ("Region".equalsIgnoreCase(name))
				reasonCode.setRegion(readRegion(name));
			else
				ignoreTag(name);
		}
		requireEndTag(start);
		return reasonCode;
	}

	/**
	 * Writes the decoded bytes to the attachments directory under a unique name, then keeps only
	 * the path. It does nothing when there are no bytes or the file is already saved. If the name
	 * is null while bytes are present, new File(null) throws NullPointerException.
	 */
	private static void saveFileAttachment(final FileAttachment fileAttachment) {
		if (fileAttachment != null && !fileAttachment.hasFileSaved() && fileAttachment.getFile() != null) {
			// Only the last name component is used, so the file always lands in the attachments directory
			String fileName = new File(fileAttachment.getFileName()).getName();
			if (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
				_logger.error("Failed to save attachment file. Invalid file name: " + fileAttachment.getFileName());
				return;
			}
			fileAttachment.setFileName(fileName);
			File dstFile = new File(ZenverixApplication.getInstance().getAttachmentsDirectory(), fileAttachment.getFileName());
			int attempt = 1;
			while (dstFile.exists()) {
				// The counter is added to the current name, which already holds the previous
				// counter. If "report.pdf" exists, the next try is "report(1).pdf", then
				// "report(1)(2).pdf". Only split[0] and split[1] are kept.
				String[] split = fileAttachment.getFileName().split("\\.");
				// Names without an extension get only the counter appended
				String newName = split.length > 1
						? String.format(Locale.US, "%s(%d).%s", split[0], attempt, split[1])
						: String.format(Locale.US, "%s(%d)", split[0], attempt);
				fileAttachment.setFileName(newName);
				dstFile = new File(ZenverixApplication.getInstance().getAttachmentsDirectory(), newName);
				attempt++;
			}
			try {
				// The path is set and the bytes are cleared only after the write succeeds. On
				// IOException the bytes stay in memory and the path is unchanged, although the
				// file name may already carry a counter.
				FileUtil.writeBytes(dstFile, fileAttachment.getFile());
				fileAttachment.setFilePath(dstFile.getAbsolutePath());
				fileAttachment.setFile(null);
			} catch (IOException e) {
				_logger.error("Failed to save attachment file. " + "Caught an exception when trying to save file: " + e.getMessage(), e);
			}
		}
	}
}
