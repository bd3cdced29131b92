// Stand-in for Google Analytics' ecommerce ProductAction (play-services-analytics), obfuscated setters as called.
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public ProductAction(String action) { fields.put("action", action); }

    /** transaction id */
    public ProductAction a(String transactionId) { fields.put("transactionId", transactionId); return this; }
    /** affiliation */
    public ProductAction b(String affiliation) { fields.put("affiliation", affiliation); return this; }
    /** revenue */
    public ProductAction a(double revenue) { fields.put("revenue", revenue); return this; }
    /** tax */
    public ProductAction b(double tax) { fields.put("tax", tax); return this; }
    /** shipping */
    public ProductAction c(double shipping) { fields.put("shipping", shipping); return this; }

    public Map<String, Object> fields() { return fields; }
}
