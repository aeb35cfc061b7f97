// Part of the in-app billing stand-in (see IabHelper): the items the player owns.
package com.bririmex.core.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> m_purchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase p) {
        m_purchases.put(p.getSku(), p);
    }

    /** The purchase of sku, or null if it is not owned */
    public Purchase getPurchase(String sku) {
        return m_purchases.get(sku);
    }
}
