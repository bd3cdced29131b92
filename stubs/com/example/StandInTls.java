// Stand-in for the public certificates of the HTTPS hosts the app names (the licence service, the OCR
// language packs), which can't be had: each stand-in server gets a self-signed certificate for its
// host, made when it starts; client() gives an SSLContext trusting every such certificate made so far
// (the host's part: HttpsURLConnection.setDefaultSSLSocketFactory points the client side at it).
package com.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInTls {
    private static final Map<String, Certificate> certificates = new LinkedHashMap<>();

    /** A server SSLContext with a new self-signed certificate for host. */
    public static synchronized SSLContext server(String host) throws Exception {
        char[] password = "standin".toCharArray();
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + host,
                "-ext", "SAN=dns:" + host).redirectErrorStream(true).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        certificates.put(host, keys.getCertificate("server"));
        return serverContext;
    }

    /** A client SSLContext trusting the certificates of the stand-ins started so far. */
    public static synchronized SSLContext client() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        for (Map.Entry<String, Certificate> certificate : certificates.entrySet())
            trusted.setCertificateEntry(certificate.getKey(), certificate.getValue());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        return client;
    }
}
