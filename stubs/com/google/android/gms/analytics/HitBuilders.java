// Stand-in for Google Analytics' HitBuilders (play-services-analytics), with the obfuscated setter
// names the app calls: each builder fills a plain map of hit fields.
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
            fields.put(key, String.valueOf(value));
            return (T) this;
        }

        public T setValue(Long value) { return set("value", value); }

        public T addProduct(Product product) { return set("product", product.fields()); }

        public T setProductAction(ProductAction action) { return set("productAction", action.fields()); }

        public Map<String, String> build() { return new HashMap<>(fields); }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() { set("type", "event"); }
        /** category */
        public EventBuilder a(String category) { return set("category", category); }
        /** action */
        public EventBuilder b(String action) { return set("action", action); }
        /** label */
        public EventBuilder c(String label) { return set("label", label); }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() { set("type", "timing"); }
        /** variable (name) */
        public TimingBuilder a(String name) { return set("variable", name); }
        /** category */
        public TimingBuilder b(String category) { return set("category", category); }
        /** label */
        public TimingBuilder c(String label) { return set("label", label); }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() { set("type", "screenview"); }
    }
}
