/*
 * Stand-in for the crash-report server at https://api.crashreports.example/CrashReport.php, where
 * ASBug posts its reports (see stubs/README.md). It listens on 127.0.0.1:443 over HTTPS with a
 * certificate it makes for api.crashreports.example, keeps every request and answers 200. The test
 * run points the host name here through JVM settings only (pom.xml): the hosts file named by
 * jdk.net.hosts.file, and the trust store named by javax.net.ssl.trustStore, which start() writes
 * with this certificate. The address in the code stays as it is.
 */
package example.crashreports;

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
    private final MockWebServer server = new MockWebServer();

    /**
     * Starts the receiver; call it before the program's first request: ASHttpRequest builds its one
     * client then, and under Robolectric okhttp's ConscryptPlatform takes the JDK's default trust
     * manager, which reads the trust store named by javax.net.ssl.trustStore.
     */
    public CrashReportReceiver start() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry(HOST, certificate.certificate());
        try (OutputStream out = new FileOutputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            trust.store(out, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        }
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
