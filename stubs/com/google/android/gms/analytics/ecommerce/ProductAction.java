// Stand-in for Google Analytics' ecommerce ProductAction (play-services-analytics).
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public ProductAction(String action) { fields.put("action", action); }

    public ProductAction setTransactionId(String transactionId) { fields.put("transactionId", transactionId); return this; }
    public ProductAction setTransactionAffiliation(String affiliation) { fields.put("affiliation", affiliation); return this; }
    public ProductAction setTransactionRevenue(double revenue) { fields.put("revenue", revenue); return this; }
    public ProductAction setTransactionTax(double tax) { fields.put("tax", tax); return this; }
    public ProductAction setTransactionShipping(double shipping) { fields.put("shipping", shipping); return this; }

    public Map<String, Object> fields() { return fields; }
}
