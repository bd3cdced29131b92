// Stand-in for the obfuscated Base64 encoder (org.a.a.a_2) that the SOAP client's Basic auth uses.
package org.a.a;

public class a_2 {
    /** appends the Base64 form of data[start, start + length) to buffer */
    public static void a(byte[] data, int start, int length, StringBuffer buffer) {
        byte[] part = new byte[length];
        System.arraycopy(data, start, part, 0, length);
        buffer.append(java.util.Base64.getEncoder().encodeToString(part));
    }
}
