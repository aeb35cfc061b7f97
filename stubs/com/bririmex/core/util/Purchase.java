// Part of the in-app billing stand-in (see IabHelper): one owned item.
package com.bririmex.core.util;

public class Purchase {
    private final String m_sku;
    private final String m_developerPayload;

    public Purchase(String sku, String developerPayload) {
        m_sku = sku;
        m_developerPayload = developerPayload;
    }

    public String getSku() {
        return m_sku;
    }

    public String getDeveloperPayload() {
        return m_developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + m_sku;
    }
}
