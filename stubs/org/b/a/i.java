// Stand-in for the obfuscated SOAP client library (org.b.*): a primitive value of a response (an element
// holding only text); toString() is the text.
package org.b.a;

public class i {
    final String namespace;
    final String name;
    final String value;

    public i(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
