/*
 * Serves a fake ad backend over HTTPS for the InternalAd tests. The constructor makes a
 * certificate for HOST and starts the server. It writes that certificate to a temporary PKCS12
 * trust store and points the JVM's trust store and HTTPS proxy properties here, so traffic to HOST
 * arrives through a CONNECT tunnel. putAd fills the maps that dispatch answers from, and close
 * must run after each test to clear the proxy settings and stop the server.
 */
package com.ixmedor.internalad;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * The ad server in tests: MockWebServer on this machine, acting as the HTTPS proxy (JVM
 * https.proxyHost/Port, its certificate trusted through javax.net.ssl.trustStore) for the host that
 * InternalAd names. It answers from the ads a test puts: the ad list for the posted game_from, each
 * ad's zip (an image under one root folder) and its impression URL; it counts the requests per path.
 */
final class AdServer extends Dispatcher {
    static final String HOST = "api.promo-host.example";
    /**
     * The image every zip holds; the dialog test needs it to decode as a bitmap.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mM4IScHRwzEcQCxYxBB00rMDQAAAABJRU5ErkJggg==", Base64.DEFAULT);

    private final MockWebServer _server = new MockWebServer();
    /**
     * Ads per game_from, then per ad id, so putting the same app and id again replaces the listing
     * that dispatch returns.
     */
    private final Map<String, Map<Integer, JSONObject>> _adsByApp = new ConcurrentHashMap<>();
    private final Map<String, byte[]> _zips = new ConcurrentHashMap<>();
    /**
     * Request counts per path, raised for every request except CONNECT, including ones answered
     * 404 or 500.
     */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();

    AdServer() throws Exception {
        // Names HOST so the TLS hostname check for that host passes inside the tunnel.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
        // The second argument makes MockWebServer act as a tunnelling proxy, as peek and dispatch
        // expect.
        _server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        _server.setDispatcher(this);
        _server.start();

        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ad-server", certificate.certificate());
        File trustStoreFile = File.createTempFile("ad-server", ".p12");
        try (FileOutputStream out = new FileOutputStream(trustStoreFile)) {
            // The password written here must match the javax.net.ssl.trustStorePassword set below.
            trustStore.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("https.proxyHost", _server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(_server.getPort()));
    }

    void close() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        _server.shutdown();
    }

    /** Lists the ad for app, with a zip holding an image and the given text; returns the zip's md5. */
    String putAd(String app, int id, double p, int dayPlayMax, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("ad" + id + "/image.png"));
            zip.write(PNG);
            zip.putNextEntry(new ZipEntry("ad" + id + "/text/ad.txt"));
            zip.write(text.getBytes("UTF-8"));
        }
        // Signum 1 reads the digest as unsigned and %032x keeps leading zeros, so the md5 is
        // always 32 lowercase hex digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes.toByteArray())));
        _zips.put("/res/ad" + id + ".zip", bytes.toByteArray());
        // The listing's res and impression_url point at HOST, so the follow-up requests also come
        // back through this proxy to paths that dispatch knows.
        _adsByApp.computeIfAbsent(app, a -> new ConcurrentHashMap<>()).put(id, new JSONObject()
                .put("id", id).put("md5", md5).put("res", "https://" + HOST + "/res/ad" + id + ".zip").put("p", p)
                .put("day_play_max", dayPlayMax).put("impression_url", "https://" + HOST + "/impression/" + id));
        return md5;
    }

    int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /** Each connection is a proxy tunnel: MockWebServer reads its policy here before the CONNECT. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // Tunnel requests are not counted in hits and carry no path of interest.
        if (request.getMethod().equals("CONNECT")) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        String path = request.getPath();
        hits.merge(path, 1, Integer::sum);
        try {
            if (path.equals("/prod")) {
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                if (body.getString("requestType").equals("internalAds/getAds")) {
                    String app = body.getJSONObject("data").getString("game_from");
                    // An app with no ads gets an empty data array, not an error.
                    JSONArray ads = new JSONArray(_adsByApp.getOrDefault(app, new ConcurrentHashMap<>()).values());
                    return new MockResponse().setBody(new JSONObject().put("status", 0).put("data", ads).toString());
                }
            } else if (_zips.containsKey(path)) {
                return new MockResponse().setBody(new Buffer().write(_zips.get(path)));
            } else if (path.startsWith("/impression/")) {
                return new MockResponse();
            }
        } catch (Exception e) {
            // JSON errors in a /prod body come back as a 500 carrying the exception text.
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
        // Reached for unknown paths and for /prod requests with any other requestType.
        return new MockResponse().setResponseCode(404);
    }
}
