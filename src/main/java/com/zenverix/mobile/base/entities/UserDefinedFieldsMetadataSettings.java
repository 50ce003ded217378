/*
 * Holds user-defined-field metadata for five record kinds (route, location, stop, order, line
 * item), one UserDefinedFieldsMetadata group per kind, each with six field slots filled through
 * setField1Metadata to setField6Metadata. getMetadataList flattens the five groups into one list.
 * setMetadataFromList goes the other way, routing each entry by its getField() value into the
 * matching group and slot. Getters hand out the live group objects and setters replace them by
 * reference, so changes made through either are seen by this settings object.
 */
package com.zenverix.mobile.base.entities;

import java.util.ArrayList;
import java.util.List;

public class UserDefinedFieldsMetadataSettings {

    /**
     * Every group starts as a new empty UserDefinedFieldsMetadata, so a fresh instance can be
     * flattened or filled from a list without any setter being called first.
     */
    private UserDefinedFieldsMetadata _routeUdfMetadata = new UserDefinedFieldsMetadata();
    private UserDefinedFieldsMetadata _locationUdfMetadata = new UserDefinedFieldsMetadata();
    private UserDefinedFieldsMetadata _stopUdfMetadata = new UserDefinedFieldsMetadata();
    private UserDefinedFieldsMetadata _orderUdfMetadata = new UserDefinedFieldsMetadata();
    private UserDefinedFieldsMetadata _lineItemUdfMetadata = new UserDefinedFieldsMetadata();

    public UserDefinedFieldsMetadata getRouteUdfMetadata() {
        return _routeUdfMetadata;
    }

    /**
     * Setters store the given reference as is, so a later change to the passed object also shows
     * up here.
     */
    public void setRouteUdfMetadata(UserDefinedFieldsMetadata routeUdfMetadata) {
        this._routeUdfMetadata = routeUdfMetadata;
    }

    public UserDefinedFieldsMetadata getLocationUdfMetadata() {
        return _locationUdfMetadata;
    }

    public void setLocationUdfMetadata(UserDefinedFieldsMetadata locationUdfMetadata) {
        this._locationUdfMetadata = locationUdfMetadata;
    }

    public UserDefinedFieldsMetadata getStopUdfMetadata() {
        return _stopUdfMetadata;
    }

    public void setStopUdfMetadata(UserDefinedFieldsMetadata stopUdfMetadata) {
        this._stopUdfMetadata = stopUdfMetadata;
    }

    public UserDefinedFieldsMetadata getOrderUdfMetadata() {
        return _orderUdfMetadata;
    }

    public void setOrderUdfMetadata(UserDefinedFieldsMetadata orderUdfMetadata) {
        this._orderUdfMetadata = orderUdfMetadata;
    }

    public UserDefinedFieldsMetadata getLineItemUdfMetadata() {
        return _lineItemUdfMetadata;
    }

    public void setLineItemUdfMetadata(UserDefinedFieldsMetadata lineItemUdfMetadata) {
        this._lineItemUdfMetadata = lineItemUdfMetadata;
    }

    /**
     * Builds a new list on each call, in the fixed order route, location, stop, order, line item,
     * so a caller may add to or remove from it without touching the groups. Each group contributes
     * whatever its own getMetadataList returns.
     */
    public List<UserDefinedFieldMetadata> getMetadataList() {

        List<UserDefinedFieldMetadata> metadatas = new ArrayList<>();

        metadatas.addAll(_routeUdfMetadata.getMetadataList());
        metadatas.addAll(_locationUdfMetadata.getMetadataList());
        metadatas.addAll(_stopUdfMetadata.getMetadataList());
        metadatas.addAll(_orderUdfMetadata.getMetadataList());
        metadatas.addAll(_lineItemUdfMetadata.getMetadataList());

        return metadatas;
    }

    /**
     * Entries are applied in list order, so when two entries name the same field the later one
     * reaches that slot's setter last. An empty list changes nothing, and fields not named in the
     * list keep their current metadata.
     */
    public void setMetadataFromList(List<UserDefinedFieldMetadata> metadataList) {

        for (UserDefinedFieldMetadata metadata : metadataList) {
            // Each of the thirty enum constants maps to exactly one group and slot; for example,
            // an entry whose getField() is StopUDF4 goes to _stopUdfMetadata.setField4Metadata.
            switch (metadata.getField()) {

                case RouteUDF1:
                    _routeUdfMetadata.setField1Metadata(metadata);
                    break;
                case RouteUDF2:
                    _routeUdfMetadata.setField2Metadata(metadata);
                    break;
                case RouteUDF3:
                    _routeUdfMetadata.setField3Metadata(metadata);
                    break;
                case RouteUDF4:
                    _routeUdfMetadata.setField4Metadata(metadata);
                    break;
                case RouteUDF5:
                    _routeUdfMetadata.setField5Metadata(metadata);
                    break;
                case RouteUDF6:
                    _routeUdfMetadata.setField6Metadata(metadata);
                    break;

                case LocationUDF1:
                    _locationUdfMetadata.setField1Metadata(metadata);
                    break;
                case LocationUDF2:
                    _locationUdfMetadata.setField2Metadata(metadata);
                    break;
                case LocationUDF3:
                    _locationUdfMetadata.setField3Metadata(metadata);
                    break;
                case LocationUDF4:
                    _locationUdfMetadata.setField4Metadata(metadata);
                    break;
                case LocationUDF5:
                    _locationUdfMetadata.setField5Metadata(metadata);
                    break;
                case LocationUDF6:
                    _locationUdfMetadata.setField6Metadata(metadata);
                    break;

                case StopUDF1:
                    _stopUdfMetadata.setField1Metadata(metadata);
                    break;
                case StopUDF2:
                    _stopUdfMetadata.setField2Metadata(metadata);
                    break;
                case StopUDF3:
                    _stopUdfMetadata.setField3Metadata(metadata);
                    break;
                case StopUDF4:
                    _stopUdfMetadata.setField4Metadata(metadata);
                    break;
                case StopUDF5:
                    _stopUdfMetadata.setField5Metadata(metadata);
                    break;
                case StopUDF6:
                    _stopUdfMetadata.setField6Metadata(metadata);
                    break;

                case OrderUDF1:
                    _orderUdfMetadata.setField1Metadata(metadata);
                    break;
                case OrderUDF2:
                    _orderUdfMetadata.setField2Metadata(metadata);
                    break;
                case OrderUDF3:
                    _orderUdfMetadata.setField3Metadata(metadata);
                    break;
                case OrderUDF4:
                    _orderUdfMetadata.setField4Metadata(metadata);
                    break;
                case OrderUDF5:
                    _orderUdfMetadata.setField5Metadata(metadata);
                    break;
                case OrderUDF6:
                    _orderUdfMetadata.setField6Metadata(metadata);
                    break;

                case LineItemUDF1:
                    _lineItemUdfMetadata.setField1Metadata(metadata);
                    break;
                case LineItemUDF2:
                    _lineItemUdfMetadata.setField2Metadata(metadata);
                    break;
                case LineItemUDF3:
                    _lineItemUdfMetadata.setField3Metadata(metadata);
                    break;
                case LineItemUDF4:
                    _lineItemUdfMetadata.setField4Metadata(metadata);
                    break;
                case LineItemUDF5:
                    _lineItemUdfMetadata.setField5Metadata(metadata);
                    break;
                case LineItemUDF6:
                    _lineItemUdfMetadata.setField6Metadata(metadata);
                    break;

                default:
                    // Any other field value stops the loop with an exception, but entries earlier
                    // in the list have already been stored and are not undone, so the caller is
                    // left with a partially applied list.
                    throw new IllegalArgumentException("Unknown UDF: " + metadata.getField());
            }
        }
    }

    /**
     * Two settings are equal when all five groups are equal pairwise, checked in declaration
     * order. A group is null only if a setter put null there, and two null groups count as equal.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        UserDefinedFieldsMetadataSettings that = (UserDefinedFieldsMetadataSettings) o;

        // When this group is null the other must also be null; otherwise the group's own equals
        // decides.
        if (_routeUdfMetadata != null ? !_routeUdfMetadata.equals(that._routeUdfMetadata) : that._routeUdfMetadata != null)
            return false;

        if (_locationUdfMetadata != null ? !_locationUdfMetadata.equals(that._locationUdfMetadata) : that._locationUdfMetadata != null)
            return false;

        if (_stopUdfMetadata != null ? !_stopUdfMetadata.equals(that._stopUdfMetadata) : that._stopUdfMetadata != null)
            return false;

        if (_orderUdfMetadata != null ? !_orderUdfMetadata.equals(that._orderUdfMetadata) : that._orderUdfMetadata != null)
            return false;

        // The last group's comparison result is returned directly instead of through another early
        // return.
        return _lineItemUdfMetadata != null ? _lineItemUdfMetadata.equals(that._lineItemUdfMetadata) : that._lineItemUdfMetadata == null;
    }
}
