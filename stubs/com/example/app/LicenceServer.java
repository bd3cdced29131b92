// Stand-in for the licence (early-downloader) SOAP service at ServerConfig.getWebServiceUrl()
// (namespace urn:sdsApi), which can't be had. It serves HTTPS on the address the service host resolves
// to (a setting maps it to loopback: the JVM's -Djdk.net.hosts.file), with a self-signed certificate
// made when it starts, and always refuses: addEarlyDownloader and checkEarlyDownloaderExist answer
// false, getActivePaymentMethod answers "". A request without Basic credentials gets a SOAP fault.
package com.example.app;

import com.example.StandInTls;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class LicenceServer implements HttpHandler {
    private static boolean started;

    /**
     * Starts the server once for the given service URL and returns an SSLContext that trusts its
     * certificate and those of the other HTTPS stand-ins (StandInTls; the host's part: the client side
     * of the JVM is pointed at it).
     */
    public static synchronized SSLContext start(String serviceUrl) throws Exception {
        if (started) return StandInTls.client();
        URL url = new URL(serviceUrl);
        SSLContext serverContext = StandInTls.server(url.getHost());

        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        HttpsServer server = null;
        // another JVM's stand-in may hold the port for a while (tests run side by side): wait for it
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(url.getHost()), port), 0);
            } catch (BindException e) {
                if (tries == 600) throw e;
                Thread.sleep(500);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext(url.getPath(), new LicenceServer());
        server.start();
        started = true;
        return StandInTls.client();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        Matcher call = Pattern.compile("<v:Body><\\w+:(\\w+)").matcher(body.toString("UTF-8"));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String operation = call.find() ? call.group(1) : "";
        String answer;
        if (auth == null || !auth.startsWith("Basic ")) {
            answer = fault("Unauthorized");
        } else if (operation.equals("addEarlyDownloader") || operation.equals("checkEarlyDownloaderExist")) {
            answer = result(operation, "xsd:boolean", "false");
        } else if (operation.equals("getActivePaymentMethod")) {
            answer = result(operation, "xsd:string", "");
        } else {
            answer = fault("Unknown operation " + operation);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(answer.contains("Fault>") ? 500 : 200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static String result(String operation, String type, String value) {
        return envelope("<ns1:" + operation + "Response xmlns:ns1=\"urn:sdsApi\"><return xsi:type=\"" + type + "\">"
                + value + "</return></ns1:" + operation + "Response>");
    }

    private static String fault(String message) {
        return envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + message
                + "</faultstring></SOAP-ENV:Fault>");
    }
}
