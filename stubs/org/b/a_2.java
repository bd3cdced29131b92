// Stand-in for the obfuscated SOAP client library (org.b.*): a SOAP header element. SdsApiClient passes
// a list of these to the transport, which writes each as <name xmlns="namespace">text</name> in the header.
package org.b;

public class a_2 {
    public String namespace;
    public String name;
    public String text;
}
