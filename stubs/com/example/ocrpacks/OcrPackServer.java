// Stand-in for the OCR language-pack servers (ocr-files.example, lang.ocrdata.example,
// lang.ocrpacks.example): loopback servers answering /<lang>/<lang>.traineddata.zip and
// /all/<lang>.traineddata.zip with a zip of the traineddata Debian's tesseract-ocr-* packages ship:
// HTTP for the size checks' hosts, HTTPS (a self-signed certificate from StandInTls) for
// lang.ocrpacks.example, where the packs are downloaded. The app reaches them by the JVM's
// -Djdk.net.hosts.file naming the HTTP hosts 127.0.0.1 and lang.ocrpacks.example 127.0.0.2.
package com.example.ocrpacks;

import com.example.StandInTls;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

public final class OcrPackServer {

    private static final Pattern PACK = Pattern.compile("/([A-Za-z_]+)/([A-Za-z_]+)\\.traineddata\\.zip");
    private static final Map<String, byte[]> zips = new HashMap<>();
    private static final String HTTPS_HOST = "lang.ocrpacks.example";
    private static HttpServer server;
    private static HttpsServer httpsServer;

    /**
     * HTTP port: -Docrpacks.port (default 80, the port of the size checks' http URLs); HTTPS on port 443
     * of the address HTTPS_HOST resolves to. Returns an SSLContext that trusts the HTTPS certificate
     * (StandInTls.client(), for HttpsURLConnection.setDefaultSSLSocketFactory).
     */
    public static synchronized SSLContext start() throws Exception {
        if (httpsServer == null) {
            SSLContext serverContext = StandInTls.server(HTTPS_HOST);
            // another JVM's stand-in (another certificate) may hold the port for a while: wait for it
            for (int tries = 0; httpsServer == null; tries++) {
                try {
                    httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HTTPS_HOST), 443), 0);
                } catch (BindException e) {
                    if (tries == 600) throw e;
                    Thread.sleep(500);
                }
            }
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(serverContext));
            serve(httpsServer);
        }
        if (server == null) {
            int port = Integer.getInteger("ocrpacks.port", 80);
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                serve(server);
            } catch (BindException e) {
                // another run serves the same packs on this port
            }
        }
        return StandInTls.client();
    }

    private static void serve(HttpServer httpServer) {
        httpServer.createContext("/", OcrPackServer::handle);
        // one thread per request: a size check leaves its body unread, which must not hold up the next
        httpServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ocr-packs");
            t.setDaemon(true);
            return t;
        }));
        httpServer.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (httpsServer != null) {
            httpsServer.stop(0);
            httpsServer = null;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Matcher m = PACK.matcher(ex.getRequestURI().getPath());
        byte[] body = null;
        if (m.matches() && (m.group(1).equals("all") || m.group(1).equals(m.group(2)))) {
            body = pack(m.group(2));
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(200, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            } catch (IOException ignored) {
                // a size check reads the headers only and closes the connection
            }
        }
        ex.close();
    }

    private static synchronized byte[] pack(String lang) throws IOException {
        if (zips.containsKey(lang)) return zips.get(lang);
        File data = findTrainedData(lang);
        byte[] zip = null;
        if (data != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
                zos.putNextEntry(new ZipEntry(lang + ".traineddata"));
                Files.copy(data.toPath(), zos);
                zos.closeEntry();
            }
            zip = bytes.toByteArray();
        }
        zips.put(lang, zip);
        return zip;
    }

    /** -Docrpacks.tessdata, else the tessdata folders of Debian's tesseract-ocr. */
    private static File findTrainedData(String lang) {
        String dir = System.getProperty("ocrpacks.tessdata");
        File[] dirs = dir != null ? new File[]{new File(dir)} : new File("/usr/share/tesseract-ocr").listFiles();
        if (dirs == null) return null;
        for (File d : dirs) {
            File f = new File(dir != null ? d : new File(d, "tessdata"), lang + ".traineddata");
            if (f.isFile()) return f;
        }
        return null;
    }

    /** Serves until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }
}
