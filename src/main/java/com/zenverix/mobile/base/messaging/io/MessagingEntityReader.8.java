package com.zenverix.mobile.base.messaging.io;
import android.util.Xml;
import com.zenverix.mobile.base.entities.HazmatType;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityInputQuality;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteTender;
import com.zenverix.mobile.base.entities.RouteTenderState;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.StopWithOrdersWithLineItems;
import com.zenverix.mobile.base.entities.TimeWindow;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.DateUtil;
import com.zenverix.mobile.base.util.EnumParser;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds route and stop entities from XML with one pull parser. Every read method expects the
 * parser on the start tag of its element and leaves it on the matching end tag. The caller's loop
 * relies on this when it calls nextTag again.
 */
public class MessagingEntityReader
{
    private static final ILog _logger = LogManager.getLogger("MessagingEntityReader");
    /**
     * All read methods share this one parser's position, so only one read may run at a time on an
     * instance.
     */
    private final XmlPullParser _parser = Xml.newPullParser();

    /**
     * Route fields not present in the XML keep the defaults of a new Route.
     */
    private Route readRoute(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        Route route = new Route();

        // A null namespace matches any namespace, but the name comparison in require is
        // case-sensitive, unlike the equalsIgnoreCase checks on children.
        _parser.require(XmlPullParser.START_TAG, null, rootName);

        String name;
        // nextTag skips whitespace and returns START_TAG for each child. It returns END_TAG at
        // this element's close, which ends the loop. Text other than whitespace between children
        // makes it throw XmlPullParserException.
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();

            if (name.equalsIgnoreCase("Region"))
            {
                route.setRegion(readRegionId(name));
            }
            else if (name.equalsIgnoreCase("Id"))
            {
                route.setId(safeNextText());
            }
            else if (name.equalsIgnoreCase("LastMessageId"))
            {
                route.setLastMessageId(readLong());
            }
            else if (name.equalsIgnoreCase("Date"))
            {
                route.setDate(readDate(name));
            }
            else if (name.equalsIgnoreCase("Description"))
            {
                route.setDescription(safeNextText());
            }
            else if (name.equalsIgnoreCase("Start"))
            {
                route.setStart(readDateTimeSet(name));
            }
            else if (name.equalsIgnoreCase("Depart"))
            {
                route.setDepart(readDateTimeSet(name));
            }
            else if (name.equalsIgnoreCase("Arrive"))
            {
                route.setArrive(readDateTimeSet(name));
            }
            else if (name.equalsIgnoreCase("Complete"))
            {
                route.setComplete(readDateTimeSet(name));
            }
            else if (name.equalsIgnoreCase("Origin"))
            {
                route.setOrigin(readLocation(name));
            }
            else if (name.equalsIgnoreCase("Destination"))
            {
                route.setDestination(readLocation(name));
            }
            else if (name.equalsIgnoreCase("ServerRouteKey"))
            {
                route.setServerRouteKey(readPrimaryKey(name));
            }
            else if (name.equalsIgnoreCase("UserDefinedFields"))
            {
                route.setUserDefined(readUserDefined(name));
            }
            else if (name.equalsIgnoreCase("PlannedDistance"))
            {
                // Double.parseDouble throws NumberFormatException on empty or non-numeric text,
                // which aborts the whole route read. Surrounding whitespace is trimmed, so " 12.5
                // " gives 12.5.
                route.setPlannedDistance(Double.parseDouble(safeNextText()));
            }
            else if (name.equalsIgnoreCase("LastStopIsDestination"))
            {
                // parseBoolean never throws. Only "true" in any case gives true; empty text, "1"
                // or "yes" give false.
                route.setLastStopIsDestination(Boolean.parseBoolean(safeNextText()));
            }
            else if (name.equalsIgnoreCase("IsLoaded"))
            {
                route.setLoaded(Boolean.parseBoolean(safeNextText()));
            }
            else if (name.equalsIgnoreCase("AssignedDrivers"))
            {
                route.setAssignedDrivers(readArrayOfEmployee(name));
            }
            else if (name.equalsIgnoreCase("IsSuspended"))
            {
                route.setSuspended(Boolean.parseBoolean(safeNextText()));
            }
            else if (name.equalsIgnoreCase("RouteTenders"))
            {
                // This appends to the route's existing list, so several RouteTenders elements
                // accumulate. For the other tags a repeated element overwrites and the last one
                // wins.
                route.getRouteTenders().addAll(readRouteTenderList(name));
            }
            else if (name.equalsIgnoreCase("DeadHeadMiles"))
            {
                // This reads through readDouble rather than Double.parseDouble like
                // PlannedDistance.
                route.setDeadHeadMiles(readDouble());
            }
            else
            {
                ignoreTag(name);
            }
        }

        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return route;
    }

    /**
     * Only RouteTender children are read. An empty element gives an empty list.
     */
    private List<RouteTender> readRouteTenderList(final String name) throws XmlPullParserException, IOException
    {
        final List<RouteTender> list = new ArrayList<RouteTender>();
        _parser.require(XmlPullParser.START_TAG, null, name);
        String routeTenderListElementName;
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            routeTenderListElementName = _parser.getName();
            if ("RouteTender".equalsIgnoreCase(routeTenderListElementName))
            {
                list.add(readRouteTender(routeTenderListElementName));
            }
            else
            {
                ignoreTag(routeTenderListElementName);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, name);
        return list;
    }

    /**
     * A tender with no TenderState keeps the default state of a new RouteTender.
     */
    private RouteTender readRouteTender(final String rootName) throws IOException, XmlPullParserException
    {
        final RouteTender result = new RouteTender();
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        String name;
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if ("DriverId".equalsIgnoreCase(name))
                result.setDriverId(safeNextText());
            else if ("TenderState".equalsIgnoreCase(name))
                result.setState(readEnum(RouteTenderState.None));
            else
                ignoreTag(name);

        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return result;
    }

    /**
     * The two hashes are stored exactly as received; nothing here computes or checks them against
     * the stop or orders.
     */
    private StopWithOrdersWithLineItems readStopWithOrdersWithLineItems(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final StopWithOrdersWithLineItems stopWithOrdersWithLineItems = new StopWithOrdersWithLineItems();
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        String name;
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();

            if ("Stop".equalsIgnoreCase(name))
            {
                stopWithOrdersWithLineItems.setStop(readStop(name));
            }
            else if ("OrdersWithLineItems".equalsIgnoreCase(name))
            {
                stopWithOrdersWithLineItems.setOrdersWithLineItems(readOrdersWithLineItems(name));
            }
            else if ("StopHash".equalsIgnoreCase(name))
            {
                // Integer.parseInt accepts a signed value such as "-42". Text outside the int
                // range, such as "2147483648", throws NumberFormatException and ends the read.
                stopWithOrdersWithLineItems.setStopHash(Integer.parseInt(safeNextText()));
            }
            else if ("OrdersWithLineItemsHash".equalsIgnoreCase(name))
            {
                stopWithOrdersWithLineItems.setOrdersWithLineItemsHash(Integer.parseInt(safeNextText()));
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return stopWithOrdersWithLineItems;
    }

    /**
     * Only OrderWithLineItems children are read, in document order. An empty element gives an
     * empty list.
     */
    private List<OrderWithLineItems> readOrdersWithLineItems(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final List<OrderWithLineItems> ordersWithLineItems = new ArrayList<OrderWithLineItems>();
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        String name;
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if ("OrderWithLineItems".equalsIgnoreCase(name))
            {
                ordersWithLineItems.add(readOrderWithLineItem(name));
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return ordersWithLineItems;
    }

    /**
     * An element without Order or LineItems leaves that part as the new object's default.
     */
    private OrderWithLineItems readOrderWithLineItem(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final OrderWithLineItems orderWithLineItems = new OrderWithLineItems();

        _parser.require(XmlPullParser.START_TAG, null, rootName);
        String name;
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();

            if ("Order".equalsIgnoreCase(name))
            {
                orderWithLineItems.setOrder(readOrder(name));
            }
            else if ("LineItems".equalsIgnoreCase(name))
            {
                orderWithLineItems.setLineItems(readLineItemList(name));
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return orderWithLineItems;
    }

    private Order readOrder(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final Order order = new Order();

        _parser.require(XmlPullParser.START_TAG, null, rootName);
        String name;
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();

            if ("Descriptor".equalsIgnoreCase(name))
            {
                order.setDescriptor(safeNextText());
            }
            else if ("Instructions".equalsIgnoreCase(name))
            {
                order.setInstructions(safeNextText());
            }
            else if ("InternalStopId".equalsIgnoreCase(name))
            {
                // Long.parseLong throws on empty text, so an empty InternalStopId fails the whole
                // order read.
                order.setInternalStopId(Long.parseLong(safeNextText()));
            }
            else if ("OrderId".equalsIgnoreCase(name))
            {
                order.setOrderId(safeNextText());
            }
            else if ("Quantity".equalsIgnoreCase(name))
            {
                order.setQuantity(readQuantity(name));
            }
            else if ("LineItemPreference".equalsIgnoreCase(name))
            {
                order.setLineItemPreference(readEnum(Order.LineItemTypeDefault.Delivery));
            }
            else if ("UserDefinedFields".equalsIgnoreCase(name))
            {
                order.setUserDefined(readUserDefined(name));
            }
            else if ("IsCancelled".equalsIgnoreCase(name))
            {
                order.isCancelled(Boolean.parseBoolean(safeNextText()));
            }
            else if ("Consignee".equalsIgnoreCase(name))
            {
                order.setConsignee(safeNextText());
            }
            else if ("IsConsigneeHelperCaptured".equalsIgnoreCase(name))
            {
                order.setConsigneeHelperCaptured(Boolean.parseBoolean(safeNextText()));
            }
            else if ("SignatureKey".equalsIgnoreCase(name))
            {
                final PrimaryKey temp = readPrimaryKey(name);
                // This copies the value into the key object the order already holds instead of
                // replacing that object.
                order.getSignatureKey().setValue(temp.getValue());
            }
            else if ("HazmatTypeFlags".equalsIgnoreCase(name))
            {
                final String nextText = safeNextText();
                // Empty text leaves the order's hazmat set as it was. Otherwise the flags are
                // space-separated names.
                if (!nextText.isEmpty())
                {
                    order.setHazmatTypes(EnumParser.readEnumSet(nextText, HazmatType.class, EnumParser.EnumSeparator.SPACE));
                }

            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return order;
    }

    /**
     * Tags that are not recognised, including unknown children, are skipped whole by ignoreTag, so
     * newer fields do not break the read.
     */
    private Stop readStop(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final Stop stop = new Stop();
        String name;
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if (name.equalsIgnoreCase("InternalStopId"))
            {
                stop.setInternalStopId(Long.parseLong(safeNextText()));
            }
            else if (name.equalsIgnoreCase("Quantity"))
            {
                stop.setQuantity(readQuantity(name));
            }
            else if (name.equalsIgnoreCase("Type"))
            {
                stop.setType(readEnum(StopType.None));
            }
            else if (name.equalsIgnoreCase("PlannnedSequence"))
            {
                stop.setPlannedSequence(Integer.parseInt(safeNextText()));
            }
            else if (name.equalsIgnoreCase("ActualSequence"))
            {
                stop.setActualSequence(Integer.parseInt(safeNextText()));
            }
            else if (name.equalsIgnoreCase("IsCanceled"))
            {
                stop.isCanceled(Boolean.parseBoolean(safeNextText()));
            }
            else if (name.equalsIgnoreCase("ServiceStart"))
            {
                stop.setServiceStart(readDateTimeSet(name));
            }
            else if (name.equalsIgnoreCase("Window1"))
            {
                stop.setWindow1(readTimeWindow(name));
            }
            else if (name.equalsIgnoreCase("Window2"))
            {
                stop.setWindow2(readTimeWindow(name));
            }
            else if (name.equalsIgnoreCase("Hours"))
            {
                stop.setHours(readTimeWindow(name));
            }
            else if (name.equalsIgnoreCase("Instructions"))
            {
                stop.setInstructions(safeNextText());
            }
            else if (name.equalsIgnoreCase("Arrive"))
            {
                stop.setArrive(readDateTimeSet(name));
            }
            else if (name.equalsIgnoreCase("ArrivalQuality"))
            {
                // This writes onto whatever arrive value the stop holds when the tag is reached,
                // so its effect depends on whether ArrivalQuality comes before or after the Arrive
                // element.
                stop.getArrive().setDataQuality(readDataQuality());
            }

            else if (name.equalsIgnoreCase("Depart"))
            {
                stop.setDepart(readDateTimeSet(name));
            }
            else if (name.equalsIgnoreCase("Location"))
            {
                stop.setLocation(readLocation(name));
            }
            else if (name.equalsIgnoreCase("ServerRouteKey"))
            {
                stop.setServerRouteKey(readPrimaryKey(name));
            }
            else if (name.equalsIgnoreCase("WaitInternalStopId"))
            {
                stop.setWaitInternalStopId(Long.parseLong(safeNextText()));
            }
            else if (name.equalsIgnoreCase("ChainedInternalStopId"))
            {
                stop.setChainedInternalStopId(Long.parseLong(safeNextText()));
            }
            else if (name.equalsIgnoreCase("UserDefinedFields"))
            {
                stop.setUserDefined(readUserDefined(name));
            }
            else if ("PlannedDistance".equals(name))
            {
                stop.setPlannedDistance(Double.parseDouble(safeNextText()));
            }
            else if ("IsSignatureRequired".equals(name))
            {
                stop.isSignatureRequired(Boolean.parseBoolean(safeNextText()));
            }
            else if ("IsConsigneeRequired".equals(name))
            {
                stop.isConsigneeRequired(Boolean.parseBoolean(safeNextText()));
            }
            else if ("StopReasonCode".equals(name))
            {
                stop.setStopReasonCode(safeNextText());
            }
            else if ("IsSuspended".equals(name))
            {
                stop.setSuspended(Boolean.parseBoolean(safeNextText()));
            }
            else if ("Consignee".equalsIgnoreCase(name))
            {
                stop.setConsignee(safeNextText());
            }
            else if ("SignatureKey".equalsIgnoreCase(name))
            {
                final PrimaryKey temp = readPrimaryKey(name);
                // This copies the value into the stop's existing key object, as for orders.
                stop.getSignatureKey().setValue(temp.getValue());
            }
            else if ("GroupStopKey".equals(name))
            {
                stop.setGroupStopKey(readPrimaryKey(name));
            }
            else if ("HideSignatureTask".equalsIgnoreCase(name))
            {
                stop.setHideSignatureTask(readBoolean());
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return stop;
    }

    /**
     * Each component tag replaces the whole part for that component. Tags that are absent keep the
     * defaults of a new Quantity.
     */
    private Quantity readQuantity(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final Quantity quantity = new Quantity();
        String name;
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if (name.equalsIgnoreCase("Type"))
            {
                quantity.setType(readEnum(QuantityType.None));
            }
            else if (name.equalsIgnoreCase("ScanQuality"))
            {
                // ScanQuality and ScanTimestamp write onto the current Actual part. An Actual
                // element read after them is stored with set, so their effect depends on element
                // order.
                quantity.get(Quantity.ComponentPart.Actual).setInputQuality(readEnum(QuantityInputQuality.None));
            }
            else if (name.equalsIgnoreCase("ScanTimestamp"))
            {
                quantity.get(Quantity.ComponentPart.Actual).setInputTimestamp(readDate(name));
            }
            else if (name.equalsIgnoreCase("Planned"))
            {
                quantity.set(Quantity.ComponentPart.Planned, readQuantityPart(name));
            }
            else if (name.equalsIgnoreCase("Actual"))
            {
                quantity.set(Quantity.ComponentPart.Actual, readQuantityPart(name));
            }
            else if (name.equalsIgnoreCase("Over"))
            {
                quantity.set(Quantity.ComponentPart.Over, readQuantityPart(name));
            }
            else if (name.equalsIgnoreCase("Short"))
            {
                quantity.set(Quantity.ComponentPart.Short, readQuantityPart(name));
            }
            else if (name.equalsIgnoreCase("Damaged"))
            {
                quantity.set(Quantity.ComponentPart.Damaged, readQuantityPart(name));
            }
            else if (name.equalsIgnoreCase("Loaded"))
            {
                quantity.set(Quantity.ComponentPart.Loaded, readQuantityPart(name));
            }
            else if (name.equalsIgnoreCase("UnloadedForDelivery"))
            {
                quantity.set(Quantity.ComponentPart.UnloadedForDelivery, readQuantityPart(name));
            }
            else
                ignoreTag(name);
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return quantity;
    }


    /**
     * A Size tag that is missing keeps the part's default for that size. A repeated tag overwrites
     * the earlier value.
     */
    private QuantityPart readQuantityPart(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final QuantityPart quantityPart = new QuantityPart();
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        String name;
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if (name.equalsIgnoreCase("Size1"))
            {
                // Double.valueOf throws NumberFormatException on empty or non-numeric text, which
                // ends the whole read.
                quantityPart.set(QuantityPart.Size.One, Double.valueOf(safeNextText()));
            }
            else if (name.equalsIgnoreCase("Size2"))
            {
                quantityPart.set(QuantityPart.Size.Two, Double.valueOf(safeNextText()));
            }
            else if (name.equalsIgnoreCase("Size3"))
            {
                quantityPart.set(QuantityPart.Size.Three, Double.valueOf(safeNextText()));
            }
            else if (name.equalsIgnoreCase("Count"))
            {
                quantityPart.set(QuantityPart.Size.Count, Double.valueOf(safeNextText()));
            }
            else if (name.equalsIgnoreCase("ReasonCode"))
            {
                quantityPart.setReasonCode(readQuantityReasonCode("ReasonCode"));
            }
            else if (name.equalsIgnoreCase("InputQuality"))
            {
                quantityPart.setInputQuality(readEnum(QuantityInputQuality.None));
            }
            else if (name.equalsIgnoreCase("InputTimestamp"))
            {
                quantityPart.setInputTimestamp(readDate(name));
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return quantityPart;
    }

    /**
     * Children other than StopWithOrdersWithLineItems are skipped. An empty Stops element gives an
     * empty list.
     */
    private ArrayList<StopWithOrdersWithLineItems> readStops(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final ArrayList<StopWithOrdersWithLineItems> stops = new ArrayList<StopWithOrdersWithLineItems>();
        String name;
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if (name.equalsIgnoreCase("StopWithOrdersWithLineItems"))
            {
                stops.add(readStopWithOrdersWithLineItems(name));
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return stops;
    }

    /**
     * A window without Open or Close keeps that side unset, and an unparseable date is stored as
     * null through readDate.
     */
    private TimeWindow readTimeWindow(final String rootName) throws XmlPullParserException, IOException
    {
        final TimeWindow timeWindow = new TimeWindow();
        String name;
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if (name.equalsIgnoreCase("Open"))
            {
                timeWindow.setOpen(readDate(name));
            }
            else if (name.equalsIgnoreCase("Close"))
            {
                timeWindow.setClose(readDate(name));
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return timeWindow;
    }

    /**
     * This returns null when the text cannot be parsed. The error is logged and reading continues,
     * so a bad date only leaves that field null.
     */
    private Date readDate(final String rootName) throws XmlPullParserException, IOException
    {
        Date returnDate = null;
        _parser.require(XmlPullParser.START_TAG, null, rootName);

        try
        {
            returnDate = DateUtil.parseDate(safeNextText());
        }
        catch (final ParseException ex)
        {
            _logger.error("Caught an exception when trying to convert date from string(" + rootName + "): " + ex.getMessage(), ex);
        }
        // This is reached after a parse failure too, because the text was already consumed before
        // parseDate ran. That keeps the caller's loop aligned.
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return returnDate;
    }

    /**
     * This returns null when the element has no Value child. With several Value children the last
     * one wins.
     */
    private PrimaryKey readPrimaryKey(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        _parser.require(XmlPullParser.START_TAG, null, rootName);
        PrimaryKey returnValue = null;
        String name;

        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if (name.equalsIgnoreCase("Value"))
            {
                returnValue = new PrimaryKey(Long.parseLong(safeNextText()));
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);
        return returnValue;
    }

    /**
     * Children other than PrimaryKey are skipped. An empty element gives an empty list, never
     * null.
     */
    private List<PrimaryKey> readPrimaryKeys(final String rootName) throws NumberFormatException, XmlPullParserException, IOException
    {
        final List<PrimaryKey> returnValue = new ArrayList<PrimaryKey>();
        String name;

        _parser.require(XmlPullParser.START_TAG, null, rootName);
        while (XmlPullParser.START_TAG == _parser.nextTag())
        {
            name = _parser.getName();
            if (name.equalsIgnoreCase("PrimaryKey"))
            {
                returnValue.add(readPrimaryKey("PrimaryKey"));
            }
            else
            {
                ignoreTag(name);
            }
        }
        _parser.require(XmlPullParser.END_TAG, null, rootName);

        return returnValue;
    }

}
