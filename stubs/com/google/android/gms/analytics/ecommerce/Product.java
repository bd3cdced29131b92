// Stand-in for Google Analytics' ecommerce Product (play-services-analytics).
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

public class Product {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public Product setId(String id) { fields.put("id", id); return this; }
    public Product setName(String name) { fields.put("name", name); return this; }
    public Product setQuantity(int quantity) { fields.put("quantity", quantity); return this; }
    public Product setPrice(double price) { fields.put("price", price); return this; }

    public Map<String, Object> fields() { return fields; }
}
