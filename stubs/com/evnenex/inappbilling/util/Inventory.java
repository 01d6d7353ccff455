// Stand-in for the in-app billing helper's inventory: the purchases the store reports, by SKU.
package com.evnenex.inappbilling.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    void clear() {
        purchases.clear();
    }
}
