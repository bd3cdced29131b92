// Stand-in for Google Analytics' HitBuilders (play-services-analytics): each builder fills a plain
// map of hit fields.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        protected final Map<String, String> fields = new HashMap<>();

        @SuppressWarnings("unchecked")
        protected T set(String key, Object value) {
            // Keys are plain names here, not the library's measurement-protocol parameter keys.
            fields.put(key, String.valueOf(value));
            return (T) this;
        }

        public T setValue(Long value) { return set("value", value); }

        /**
         * Each call overwrites the previous product, while the library keeps every added product
         * in the hit.
         */
        public T addProduct(Product product) { return set("product", product.fields()); }

        public T setProductAction(ProductAction action) { return set("productAction", action.fields()); }

        public Map<String, String> build() { return new HashMap<>(fields); }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() { set("type", "event"); }
        public EventBuilder setCategory(String category) { return set("category", category); }
        public EventBuilder setAction(String action) { return set("action", action); }
        public EventBuilder setLabel(String label) { return set("label", label); }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() { set("type", "timing"); }
        public TimingBuilder setVariable(String name) { return set("variable", name); }
        public TimingBuilder setCategory(String category) { return set("category", category); }
        public TimingBuilder setLabel(String label) { return set("label", label); }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() { set("type", "screenview"); }
    }
}
