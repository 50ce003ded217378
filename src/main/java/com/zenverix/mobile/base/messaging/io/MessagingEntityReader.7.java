package com.zenverix.mobile.base.messaging.io;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;
import com.zenverix.mobile.base.entities.Address;
import com.zenverix.mobile.base.entities.Battery;
import com.zenverix.mobile.base.entities.ConsigneeHistory;
import com.zenverix.mobile.base.entities.DateTimeSet;
import com.zenverix.mobile.base.entities.MaintenanceItemsHash;
import com.zenverix.mobile.base.entities.PhoneNumber;
import com.zenverix.mobile.base.entities.Region;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.AssignedRoutesMessage;
import com.zenverix.mobile.base.messaging.entities.AssignedRoutesRequestMessage;
import com.zenverix.mobile.base.messaging.entities.DeviceStatusMessage;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.Polygon;
import com.zenverix.mobile.base.util.PlatformIndependentHash;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Recursive-descent reader that builds messaging entities from XML. Every readX(name) method
 * expects the parser on the START_TAG called name. It leaves the parser on the matching END_TAG,
 * so the caller's loop can call nextTag() again. Any new reader has to keep this contract, or the
 * enclosing require(END_TAG) calls will fail.
 */
public class MessagingEntityReader
{
   private static final ILog _logger = LogManager.getLogger("MessagingEntityReader");

   /**
    * All read methods move this one parser, so a single reader instance cannot serve two parses at
    * the same time.
    */
   private final XmlPullParser _parser = Xml.newPullParser();

   /**
    * Returns null when the element has no Data child. If Data appears more than once, the last one
    * wins. Tags other than Data are skipped whole.
    */
   private byte[] readAttachment(String name) throws IOException, XmlPullParserException
   {
      byte[] data = null;
      _parser.require(XmlPullParser.START_TAG, null, name);
      // nextTag() returns END_TAG once the children run out, which ends the loop with the parser
      // on this element's closing tag. The require below checks exactly that.
      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();
         if (tag.equalsIgnoreCase("Data"))
            data = readFile(tag);
         else
            ignoreTag(tag);
      }
      _parser.require(XmlPullParser.END_TAG, null, name);
      return data;
   }

   private byte[] readFile(final String name) throws IOException, XmlPullParserException
   {
      _parser.require(XmlPullParser.START_TAG, null, name);
      // The text is Base64 with default flags. Malformed padding makes Base64.decode throw
      // IllegalArgumentException, and nothing in this method catches it.
      final String base64EncodedData = safeNextText();
      byte[] data = Base64.decode(base64EncodedData, Base64.DEFAULT);
      _parser.require(XmlPullParser.END_TAG, null, name);
      return data;
   }

   /**
    * Tag names here are matched case-insensitively. A missing or empty Id leaves the message's Id
    * unset. A non-numeric Id, for example "12a", throws NumberFormatException to the caller.
    */
   private DeviceStatusMessage readDeviceStatusMessage(final String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      final DeviceStatusMessage message = new DeviceStatusMessage();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         if (tag.equalsIgnoreCase("StatusTimestamp"))
            message.setStatusTimestamp(readDate(tag));
         else if (tag.equalsIgnoreCase("CurrentBattery"))
            message.setCurrentBattery(readBattery(tag));
         else if (tag.equalsIgnoreCase("Id"))
            message.setId(Long.parseLong(safeNextText()));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return message;
   }

   private AssignedRoutesRequestMessage readAssignedRoutesRequestMessage(final String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      final AssignedRoutesRequestMessage message = new AssignedRoutesRequestMessage();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         // Matching in this method uses equals, so it is case-sensitive. A tag spelled "regionid"
         // is skipped by ignoreTag instead of being read.
         if ("RegionId".equals(tag))
            message.setRegionId(safeNextText());
         else if ("UserId".equals(tag))
            message.setUserId(safeNextText());
         else if ("HashedUser".equals(tag))
            message.setHashedUser(safeNextText());
         else if ("Id".equals(tag))
            message.setId(Long.parseLong(safeNextText()));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return message;
   }

   private AssignedRoutesMessage readAssignedRoutesMessage(String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      final AssignedRoutesMessage message = new AssignedRoutesMessage();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         // Tag names are case-sensitive here, the same as in the request message.
         if ("Routes".equals(tag))
            message.setRoutes(readArrayOfRoute(tag));
         else if ("Id".equals(tag))
            message.setId(Long.parseLong((safeNextText())));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return message;
   }

   /**
    * Always returns a list and never null. An empty Routes element gives an empty list, and child
    * tags not named Route are skipped.
    */
   private ArrayList<Route> readArrayOfRoute(String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      final ArrayList<Route> routes = new ArrayList<Route>();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();
         if ("Route".equalsIgnoreCase(tag))
            routes.add(readRoute(tag));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return routes;
   }

   private Battery readBattery(final String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      Battery battery = new Battery();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         // Double.parseDouble accepts "87.5" but throws on empty text, so a blank Charge element
         // fails the whole message.
         if (tag.equalsIgnoreCase("Charge"))
            battery.setCharge(Double.parseDouble(safeNextText()));
         else if (tag.equalsIgnoreCase("ChargeStatus"))
            battery.setChargeStatus(readEnum(Battery.ChargingStatus.Unknown));
         else if (tag.equalsIgnoreCase("ChargeSource"))
            battery.setChargeSource(readEnum(Battery.ChargingSource.Unknown));
         else if (tag.equalsIgnoreCase("CurrentHealth"))
            battery.setCurrentHealth(readEnum(Battery.Health.Unknown));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return battery;
   }

   private ServiceLocationIdentity readLocationIdentity(String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      ServiceLocationIdentity identity = new ServiceLocationIdentity();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         // The Region child is a full region element, and only its Id is kept on the identity.
         if ("Region".equalsIgnoreCase(tag))
            identity.setRegion(readRegionId(tag));
         else if ("ServerKey".equalsIgnoreCase(tag))
            identity.setServerKey(readPrimaryKey(tag));
         else if ("Type".equalsIgnoreCase(tag))
            identity.setType(safeNextText());
         else if ("Id".equalsIgnoreCase(tag))
            identity.setId(safeNextText());
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return identity;
   }

   /**
    * Each field that is absent keeps whatever the new Address holds. Unknown tags are skipped, so
    * extra address lines are dropped without error.
    */
   private Address readAddress(final String name) throws XmlPullParserException, IOException
   {
      Address address = new Address();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         String tag = _parser.getName();

         if (tag.equalsIgnoreCase("Line1"))
            address.setLine1(safeNextText());
         else if (tag.equalsIgnoreCase("Line2"))
            address.setLine2(safeNextText());
         else if (tag.equalsIgnoreCase("Region1"))
            address.setRegion1(safeNextText());
         else if (tag.equalsIgnoreCase("Region2"))
            address.setRegion2(safeNextText());
         else if (tag.equalsIgnoreCase("Region3"))
            address.setRegion3(safeNextText());
         else if (tag.equalsIgnoreCase("PostalCode"))
            address.setPostalCode(safeNextText());
         else if (tag.equalsIgnoreCase("Country"))
            address.setCountry(safeNextText());
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return address;
   }

   private Coordinate readCoordinate(String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      Coordinate coordinate = new Coordinate();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         // Latitude and longitude are parsed as int. "40" is read, while a decimal text such as
         // "40.5" throws NumberFormatException.
         if (tag.equalsIgnoreCase("Latitude"))
            coordinate.setLatitude(Integer.parseInt((safeNextText())));
         else if (tag.equalsIgnoreCase("Longitude"))
            coordinate.setLongitude(Integer.parseInt((safeNextText())));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return coordinate;
   }

   /**
    * Never returns null. Non-Coordinate children are skipped, and an empty element gives an empty
    * list.
    */
   private List<Coordinate> readArrayOfCoordinate(String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      List<Coordinate> coordinates = new ArrayList<Coordinate>();
      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();
         if (tag.equalsIgnoreCase("Coordinate"))
            coordinates.add(readCoordinate(tag));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return coordinates;
   }

   private DateTimeSet readDateTimeSet(String name) throws XmlPullParserException, IOException
   {
      DateTimeSet dateTimeSet = new DateTimeSet();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         // Each of Planned, Actual and Projected is optional. If a tag repeats, the later value
         // overwrites the earlier one.
         if (tag.equalsIgnoreCase("Planned"))
            dateTimeSet.setPlanned(readDate(tag));
         else if (tag.equalsIgnoreCase("Actual"))
            dateTimeSet.setActual(readDate(tag));
         else if (tag.equalsIgnoreCase("Projected"))
            dateTimeSet.setProjected(readDate(tag));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return dateTimeSet;
   }

   /**
    * Fields are applied in document order as they arrive. When a tag repeats, the last occurrence
    * is the one that stays.
    */
   private ServiceLocation readLocation(String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      ServiceLocation location = new ServiceLocation();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         if (tag.equalsIgnoreCase("Region"))
            location.setRegion(readRegionId(tag));
         else if (tag.equalsIgnoreCase("ServerKey"))
            location.setServerKey(readPrimaryKey(tag));
         else if (tag.equalsIgnoreCase("Id"))
            location.setId(safeNextText());
         else if (tag.equalsIgnoreCase("Type"))
            location.setType(safeNextText());
         else if (tag.equalsIgnoreCase("Name"))
            location.setName(safeNextText());
         else if (tag.equalsIgnoreCase("Address"))
            location.setAddress(readAddress(tag));
         else if (tag.equalsIgnoreCase("Coordinate"))
            location.setCoordinate(readCoordinate(tag));
         else if (tag.equalsIgnoreCase("PhoneNumber"))
            location.setPhoneNumber(readPhoneNumber(tag));
         else if (tag.equalsIgnoreCase("AlternatePhoneNumber"))
            location.setAlternatePhoneNumber(readPhoneNumber(tag));
         else if (tag.equalsIgnoreCase("Url"))
            location.setUrl(safeNextText());
         else if (tag.equalsIgnoreCase("DeliveryRadius"))
            location.setDeliveryRadius(Double.parseDouble(safeNextText()));
         else if (tag.equalsIgnoreCase("UserDefinedFields"))
            location.setUserDefined(readUserDefined(tag));
         else if (tag.equalsIgnoreCase("LastOrderDate"))
            location.setLastOrderDate(readDate(tag));
         else if (tag.equalsIgnoreCase("ConsigneeHistory"))
            location.setConsigneeHistory(readConsigneeHistory(tag, location));
         else if (tag.equalsIgnoreCase("ServiceArea"))
            location.setServiceArea(readPolygon(tag));
         else if (tag.equalsIgnoreCase("ContactName"))
            location.setContactName(safeNextText());
         else if (tag.equalsIgnoreCase("AlternateContactName"))
            location.setAlternateContactName(safeNextText());
         else if (tag.equalsIgnoreCase("EntryPoint"))
            location.setEntryPoint(readCoordinate(tag));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return location;
   }

   /**
    * Without a Points child the polygon is built from an empty list. With several Points children
    * only the last one is used.
    */
   private Polygon readPolygon(String name) throws NumberFormatException, IOException, XmlPullParserException
   {
      List<Coordinate> points = new ArrayList<Coordinate>();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         if (tag.equalsIgnoreCase("Points"))
            points = readArrayOfCoordinate(tag);
         else
            ignoreTag(tag);
      }
      _parser.require(XmlPullParser.END_TAG, null, name);

      return new Polygon(points);
   }

   /**
    * Each string in Consignees becomes its own ConsigneeHistory, and all of them share the given
    * location identity. Several Consignees elements append to one list instead of replacing it.
    * For example, two elements holding 2 and 3 names give 5 entries.
    */
   private List<ConsigneeHistory> readConsigneeHistory(String name, ServiceLocationIdentity locationIdentity) throws XmlPullParserException, IOException
   {
      List<ConsigneeHistory> consigneeHistories = new ArrayList<ConsigneeHistory>();

      _parser.require(XmlPullParser.START_TAG, null, name);
      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         if ("Consignees".equalsIgnoreCase(tag))
         {
            final List<String> consignees = readArrayOfString(tag);
            // Duplicate consignee names are kept as separate entries.
            for (String consignee : consignees)
            {
               ConsigneeHistory history = new ConsigneeHistory();
               history.setConsignee(consignee);
               history.setLocationIdentity(locationIdentity);
               consigneeHistories.add(history);
            }
         }
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return consigneeHistories;
   }

   /**
    * Only the ForCall child is read. Every other form of the number is skipped.
    */
   private PhoneNumber readPhoneNumber(String name) throws XmlPullParserException, IOException
   {
      PhoneNumber res = new PhoneNumber();

      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         String tag = _parser.getName();
         if ("ForCall".equalsIgnoreCase(tag))
            res.setPhoneNumber(safeNextText());
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);
      return res;
   }

   /**
    * Parses the whole Region element but returns just its Id. Description and ServerKey are
    * dropped.
    */
   private String readRegionId(final String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      final Region r = readRegion(name);
      return r.getId();
   }

   private Region readRegion(final String name) throws NumberFormatException, XmlPullParserException, IOException
   {
      final Region r = new Region();

      _parser.require(XmlPullParser.START_TAG, null, name);
      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();
         if (tag.equalsIgnoreCase("Id"))
            r.setId(safeNextText());
         else if (tag.equalsIgnoreCase("Description"))
            r.setDescription(safeNextText());
         else if (tag.equalsIgnoreCase("ServerKey"))
         {
            final String lv = safeNextText();
            r.getServerKey().setValue(TextUtils.isEmpty(lv) ? -1 : Long.parseLong(lv));
         }
         else
            ignoreTag(tag);
      }
      _parser.require(XmlPullParser.END_TAG, null, name);

      return r;
   }

   /**
    * Never returns null. Only children named Region, in any letter case, are read.
    */
   private List<Region> readArrayOfRegion(String name) throws NumberFormatException, IOException, XmlPullParserException
   {
      List<Region> regions = new ArrayList<Region>();
      _parser.require(XmlPullParser.START_TAG, null, name);

      while (XmlPullParser.START_TAG == _parser.nextTag())
      {
         final String tag = _parser.getName();

         if ("Region".equalsIgnoreCase(tag))
            regions.add(readRegion(tag));
         else
            ignoreTag(tag);
      }

      _parser.require(XmlPullParser.END_TAG, null, name);

      return regions;
   }

   /**
    * Hashes that are absent keep the MaintenanceItemsHash defaults. Each recognised tag is read by
    * readPlatformIndependentHash, which can return null.
    */
   private MaintenanceItemsHash readMaintenanceItemsHash(String name) throws XmlPullParserException, IOException
    {
        final MaintenanceItemsHash miHash = new MaintenanceItemsHash();

        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tag = _parser.getName();

            if (tag.equalsIgnoreCase("StopCancelCodesHash"))
                miHash.setStopCancelCodesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("QuantityReasonCodesHash"))
                miHash.setQuantityReasonCodesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("UndeliverableStopCodesHash"))
                miHash.setUndeliverableStopCodesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("SurveysHash"))
                miHash.setSurveysHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("CannedTextMessagesHash"))
                miHash.setCannedTextMessagesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("PrintTemplatesHash"))
                miHash.setPrintTemplatesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("DelayReasonCodesHash"))
                miHash.setDelayReasonCodesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("BreakReasonCodesHash"))
                miHash.setBreakReasonCodesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("SkuListHash"))
                miHash.setSkuListHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("ScreenComponentsHash"))
                miHash.setScreenComponentsHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("EquipmentTypesHash"))
                miHash.setEquipmentTypesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("TextAliasesHash"))
                miHash.setTextAliasesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("RouteTenderReasonCodesHash"))
                miHash.setRouteTenderReasonCodesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("RouteOptimizationRejectionReasonCodesHash"))
                miHash.setRouteOptimizationRejectionReasonCodesHash(readPlatformIndependentHash(tag));
            else if (tag.equalsIgnoreCase("OrderCancelReasonCodesHash"))
                miHash.setOrderCancelReasonCodesHash(readPlatformIndependentHash(tag));
            else
                ignoreTag(tag);
        }

        _parser.require(XmlPullParser.END_TAG, null, name);
        return miHash;
    }

    /**
     * Returns null when there is no Value child or when reading it failed. A later Value
     * overwrites an earlier one.
     */
    private PlatformIndependentHash readPlatformIndependentHash(String name) throws XmlPullParserException, IOException
    {
        PlatformIndependentHash hash = null;
        _parser.require(XmlPullParser.START_TAG, null, name);

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            final String tag = _parser.getName();

            if (tag.equalsIgnoreCase("Value"))
            {
                // Only IOException and XmlPullParserException are caught and logged, so one bad
                // hash does not abort the surrounding maintenance item read. Runtime exceptions
                // still propagate.
                try
                {
                    hash = PlatformIndependentHash.fromString(safeNextText());
                }
                catch (IOException | XmlPullParserException e)
                {
                    _logger.error("Caught an exception when trying to read platform independent hash with message: " + e.getMessage(), e);
                }
            }
            else
                ignoreTag(tag);
        }

        // The caught-error path still ends with this check, so the parser must be on this
        // element's closing tag for the method to return.
        _parser.require(XmlPullParser.END_TAG, null, name);
        return hash;
    }
}
