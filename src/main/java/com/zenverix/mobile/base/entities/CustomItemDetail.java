/*
 * Supplies an item detail whose identifier, description, instructions, package type and SKU fields
 * are set directly through setters rather than derived from other data. Quantity and user-defined
 * values start as fresh objects and have no setters, so callers change them in place.
 */
package com.zenverix.mobile.base.entities;

public class CustomItemDetail implements IItemDetail {
    private String _identifier;
    private String _description;
    private String _instructions;
    private String _packageTypeId;
    private String _skuId;
    private String _skuDescription;
    private UserDefined _userDefined = new UserDefined();
    private Quantity _quantity = new Quantity();

    public CustomItemDetail() {
    }

    public CustomItemDetail(String identifier, String description) {
        this();
        setIdentifier(identifier);
        setDescription(description);
    }

    @Override
    public UserDefined getUserDefined() {
        return _userDefined;
    }

    @Override
    public Quantity getQuantity() {
        return _quantity;
    }

    @Override
    public String getIdentifier() {
        return _identifier;
    }

    public void setIdentifier(String identifier) {
        _identifier = identifier;
    }

    /**
     * The interface's descriptor is served from the description field set by setDescription or the
     * two-argument constructor.
     */
    @Override
    public String getDescriptor() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    @Override
    public String getInstructions() {
        return _instructions;
    }

    public void setInstructions(String instructions) {
        _instructions = instructions;
    }

    @Override
    public String getPackageTypeId() {
        return _packageTypeId;
    }

    public void setPackageTypeId(String packageTypeId) {
        _packageTypeId = packageTypeId;
    }

    @Override
    public String getSkuId() {
        return _skuId;
    }

    public void setSkuId(String skuId) {
        _skuId = skuId;
    }

    @Override
    public String getSkuDescription() {
        return _skuDescription;
    }

    public void setSkuDescription(String skuDescription) {
        _skuDescription = skuDescription;
    }

    @Override
    public PrimaryKey getSignatureKey() {
        // Returns a new key on every call, so two calls never share the same instance.
        return new PrimaryKey();
    }

    @Override
    public String getConsignee() {
        // This item type has no consignee and always reports null.
        return null;
    }
}
