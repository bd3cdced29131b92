/*
 * Calls three remote operations in the urn:sdsApi namespace and turns each reply into a plain Java
 * value. Every call builds a fresh envelope and request, sends it through a new BasicAuthTransport
 * carrying the ServerConfig credentials, and then reads the reply object back from the envelope. A
 * fault reply is wrapped in an Exception and handed to errorListener, and the call then returns
 * its default result.
 */
package com.galmetor.sds.api;

import com.galmetor.sds.ServerConfig;

import java.io.IOException;
import java.util.List;

import org.b.a.h;
import org.b.a.i;
import org.b.a.j;
import org.xmlpull.v1.XmlPullParserException;

public class SdsApiClient {

    public String namespace;
    /**
     * This is read on every call, so changing it after construction redirects later requests. The
     * constructor seeds it from ServerConfig.
     */
    public String serverUrl;
    public int timeoutMillis;
    /**
     * This is optional; every notification site checks it for null first.
     */
    public ErrorListener errorListener;

    public SdsApiClient(){
        namespace = "urn:sdsApi";
        serverUrl = ServerConfig.getWebServiceUrl();
        timeoutMillis = 60000;
    }

    public boolean addEarlyDownloader(String emailAddress, String deviceName, String addedBy){
        return addEarlyDownloader(emailAddress, deviceName, addedBy, null);
    }

    /**
     * A non-null headers list goes to the transport's three-argument send; otherwise the
     * two-argument form is used. The method returns true only when the first reply property is a
     * Boolean true or an i whose text parses as true. A fault, an empty or other-typed reply, or
     * any exception gives false.
     */
    public boolean addEarlyDownloader(String emailAddress, String deviceName, String addedBy, List<org.b.a_2> headers){
        j envelope = new j(110);
        envelope.o = true;
        envelope.p = true;

        h request = new h("urn:sdsApi", "addEarlyDownloader");
        request.b("emailAddress", emailAddress);
        request.b("deviceName", deviceName);
        request.b("addedBy", addedBy);
        envelope.a(request);

        // Credentials are fetched on each call, so changes in ServerConfig apply to the next
        // request.
        BasicAuthTransport ARequest = new BasicAuthTransport(serverUrl, ServerConfig.getUsername(), ServerConfig.getPassword());

        try {
            if(headers != null)
                ARequest.a("urn:sdsApi/addEarlyDownloader",(j) envelope, headers);
            else
                ARequest.a("urn:sdsApi/addEarlyDownloader", (j) envelope);

            Object obj = envelope.a;
            if (obj instanceof org.b.c_2) {
                org.b.c_2 fault = (org.b.c_2) obj;
                Exception e = new Exception(fault.b);
                if(errorListener != null)
                    errorListener.onError(e);

            } else {
                h result = (h) obj;
                // An empty reply skips the lookup and falls through to false.
                if (result.y_() > 0) {
                    Object value = result.a_(0);

                    // The exact-class check means a subclass of i is not parsed here.
                    // Boolean.parseBoolean ignores case, so "TRUE" gives true, while "1" or "yes"
                    // give false.
                    if (value != null && value.getClass().equals(i.class)) {
                        i pri = (i) value;

                        return Boolean.parseBoolean(pri.toString());

                    } else if (value != null && value instanceof Boolean) {
                        return (Boolean) value;
                    }

                }
            }
        }
        catch (Exception e){
            // Send errors and a reply that is not an h both land here. They are reported and
            // printed, and the method then returns false.
            if(errorListener != null)
                errorListener.onError(e);

            e.printStackTrace();
        }

        return false;
    }

    public boolean checkEarlyDownloaderExist(String emailAddress) throws IOException, XmlPullParserException {
        return checkEarlyDownloaderExist(emailAddress, null);
    }

    /**
     * Unlike the other calls, this one catches nothing, so the declared checked exceptions and
     * runtime errors such as a failed cast reach the caller. A fault reply is still reported to
     * errorListener and yields false.
     */
    public boolean checkEarlyDownloaderExist(String emailAddress, List<org.b.a_2> headers) throws IOException, XmlPullParserException {
        j envelope = new j(110);
        envelope.o = true;
        envelope.p = true;

        h request = new h("urn:sdsApi", "checkEarlyDownloaderExist");
        request.b("emailAddress", emailAddress);
        envelope.a(request);

        BasicAuthTransport ARequest = new BasicAuthTransport(serverUrl, ServerConfig.getUsername(), ServerConfig.getPassword());

        if(headers != null)
            ARequest.a("urn:sdsApi/checkEarlyDownloaderExist",(j) envelope, headers);
        else
            ARequest.a("urn:sdsApi/checkEarlyDownloaderExist", (j) envelope);

        Object obj = envelope.a;
        if (obj instanceof org.b.c_2) {
            org.b.c_2 fault = (org.b.c_2) obj;
            Exception e = new Exception(fault.b);
            if(errorListener != null)
                errorListener.onError(e);

        } else {
            h result = (h) obj;
            if (result.y_() > 0) {
                Object value = result.a_(0);

                if (value != null && value.getClass().equals(i.class)) {
                    i pri = (i) value;

                    return Boolean.parseBoolean(pri.toString());

                } else if (value != null && value instanceof Boolean) {
                    return (Boolean) value;
                }

            }
        }

        return false;
    }

    public String getActivePaymentMethod(){
        return getActivePaymentMethod((List<org.b.a_2>)null);
    }

    /**
     * Returns the first reply property as text: an i through toString(), or a String as is.
     * Faults, empty replies, other types and caught exceptions all give an empty string.
     */
    public String getActivePaymentMethod(List<org.b.a_2> headers){
        j envelope = new j(110);
        envelope.o = true;
        envelope.p = true;

        h request = new h("urn:sdsApi", "getActivePaymentMethod");
        envelope.a(request);

        BasicAuthTransport ARequest = new BasicAuthTransport(serverUrl, ServerConfig.getUsername(), ServerConfig.getPassword());

        try {
            if(headers != null)
                ARequest.a("urn:sdsApi/getActivePaymentMethod",(j) envelope, headers);
            else
                ARequest.a("urn:sdsApi/getActivePaymentMethod", (j) envelope);

            Object obj = envelope.a;
            if (obj instanceof org.b.c_2) {
                org.b.c_2 fault = (org.b.c_2) obj;
                Exception e = new Exception(fault.b);
                if(errorListener != null)
                    errorListener.onError(e);

            } else {
                h result = (h) obj;
                if (result.y_() > 0) {
                    Object value = result.a_(0);

                    if (value != null && value.getClass().equals(i.class)) {
                        i pri = (i) value;

                        return pri.toString();

                    } else if (value != null && value instanceof String) {
                        return (String) value;
                    }

                }
            }
        }
        catch (Exception e){
            if(errorListener != null)
                errorListener.onError(e);

            e.printStackTrace();
        }

        return "";
    }
}
