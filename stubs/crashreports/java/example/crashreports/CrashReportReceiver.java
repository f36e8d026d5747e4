/*
 * Stand-in for the crash-report server at https://api.crashreports.example/CrashReport.php, where
 * ASBug posts its reports (see stubs/README.md). It listens on 127.0.0.1:443 over HTTPS with a
 * certificate it makes for api.crashreports.example, keeps every request and answers 200. The test
 * run points the host name here through JVM settings only: the hosts file named by
 * jdk.net.hosts.file (pom.xml), and the trust store with this certificate, which start() writes and
 * names in javax.net.ssl.trustStore. The address in the code stays as it is.
 */
package example.crashreports;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class CrashReportReceiver {
    public static final String HOST = "api.crashreports.example";
    private static final String PASSWORD = "stand-in";
    private final MockWebServer server = new MockWebServer();

    /**
     * Starts the receiver; call it before the program's first request: ASHttpRequest builds its one
     * client then, and under Robolectric okhttp's ConscryptPlatform takes the JDK's default trust
     * manager, which reads the trust store named by javax.net.ssl.trustStore at that time.
     */
    public CrashReportReceiver start() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry(HOST, certificate.certificate());
        File store = File.createTempFile("crashreports", ".p12");
        try (OutputStream out = new FileOutputStream(store)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        server.start(InetAddress.getByName(HOST), 443);
        return this;
    }

    /** The next request received, or null after 10 s. */
    public RecordedRequest takeReport() throws InterruptedException {
        return server.takeRequest(10, TimeUnit.SECONDS);
    }
}
