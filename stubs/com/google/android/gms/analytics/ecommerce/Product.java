// Stand-in for Google Analytics' ecommerce Product (play-services-analytics), obfuscated setters as called.
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

public class Product {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    /** id */
    public Product a(String id) { fields.put("id", id); return this; }
    /** name */
    public Product b(String name) { fields.put("name", name); return this; }
    /** quantity */
    public Product b(int quantity) { fields.put("quantity", quantity); return this; }
    public Product setPrice(double price) { fields.put("price", price); return this; }

    public Map<String, Object> fields() { return fields; }
}
