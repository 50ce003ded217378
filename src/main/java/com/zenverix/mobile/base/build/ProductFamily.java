/*
 * Pairs each product family with one configuration instance, created when the enum initialises and
 * returned unchanged by every getConfiguration() call.
 */
package com.zenverix.mobile.base.build;

public enum ProductFamily {
    RTS(new RTSConfiguration()),
    Apex(new ApexConfiguration());

    private final IProductFamilyConfiguration _configuration;

    private ProductFamily(final IProductFamilyConfiguration configuration) {
        _configuration = configuration;
    }

    public IProductFamilyConfiguration getConfiguration() {
        return _configuration;
    }
}
