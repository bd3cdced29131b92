// Stand-in for the obfuscated SOAP client library (org.b.*): a SOAP object, an element with named
// properties (request bodies, and response elements that have child elements).
package org.b.a;

import java.util.ArrayList;
import java.util.List;

public class h {
    final String namespace;
    final String name;
    final List<String> names = new ArrayList<>();
    final List<Object> values = new ArrayList<>();

    public h(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /** addProperty */
    public h b(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    /** property count */
    public int y_() {
        return values.size();
    }

    /** property by index */
    public Object a_(int index) {
        return values.get(index);
    }
}
