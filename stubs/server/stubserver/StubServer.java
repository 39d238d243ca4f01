/*
 * Server replacement for this build (stubs/server): one small in-memory stand-in for every host that
 * the app calls (backend API under /service/, rpc helpers, Viltrapport, tracker vendors, tile
 * servers). Host names are pointed at 127.0.0.1 by -Djdk.net.hosts.file=stubs/hosts; it listens on
 * 443 (https, key store from -Dstubserver.keystore, password "changeit"), 80 and 8080, and routes by
 * the Host header and the path.
 */
package stubserver;

import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** JVM-wide marker, shared by every class loader that loads this class. */
    public static final String RUNNING_PROPERTY = "stubserver.running";
    public static final String KEYSTORE_PROPERTY = "stubserver.keystore";
    /** JVM-wide, holding JDK types only: the writer into the app's Firebase databases, and the test's call that grants a subscription. */
    public static final String REALTIME_PROPERTY = "stubserver.realtime";
    public static final String GRANT_PROPERTY = "stubserver.grant";
    public static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    public static final int HTTPS_PORT = 443;
    public static final int[] HTTP_PORTS = {80, 8080};

    private final Backend backend = new Backend();
    private final Rpc rpc = new Rpc(backend);

    private StubServer() {
    }

    /**
     * Starts the servers once per JVM. A second class loader finds the marker property set, or the
     * ports taken (BindException), and leaves the running instance alone.
     */
    public static synchronized void ensureStarted() {
        // The app's Firebase databases are stubs/java's in-memory replacement, in the class loader
        // of the test that runs now, while the server may run in an earlier test's: the server
        // writes its channel events and hunt reports through this, as the real backend writes
        // through Firebase's server API.
        System.getProperties().put(REALTIME_PROPERTY, (BiConsumer<String[], Object>) (databaseAndPath, value) ->
                (databaseAndPath[0] == null ? FirebaseDatabase.getInstance() : FirebaseDatabase.getInstance(databaseAndPath[0]))
                        .getReference(databaseAndPath[1]).setValue(value));
        synchronized (System.class) {
            if (System.getProperty(RUNNING_PROPERTY) != null) {
                return;
            }
            final IOException[] failure = new IOException[1];
            // Threads inherit the daemon flag, so the servers' dispatcher threads made here are
            // daemons and never keep the JVM alive.
            Thread starter = new Thread(() -> {
                try {
                    new StubServer().start();
                } catch (IOException e) {
                    failure[0] = e;
                }
            }, "stubserver-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (failure[0] instanceof BindException) {
                System.setProperty(RUNNING_PROPERTY, "elsewhere");
                return;
            }
            if (failure[0] != null) {
                throw new IllegalStateException("Stub server failed to start", failure[0]);
            }
            System.setProperty(RUNNING_PROPERTY, "true");
        }
    }

    /**
     * A test's own call: gives the user a subscription on the running server replacement (see
     * Backend.grant). Nothing else grants one.
     */
    @SuppressWarnings("unchecked")
    public static void grantSubscription(String userId, String type, String imei) {
        ensureStarted();
        ((Consumer<String[]>) System.getProperties().get(GRANT_PROPERTY)).accept(new String[] {userId, type, imei});
    }

    /** The address that the JVM's hosts file (-Djdk.net.hosts.file) gives the host names; 127.0.0.1 without one. */
    static String hostsAddress() throws IOException {
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts != null) {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(hosts))) {
                String[] words = line.trim().split("\\s+");
                if (words.length > 1 && !words[0].startsWith("#")) return words[0];
            }
        }
        return "127.0.0.1";
    }

    private void start() throws IOException {
        System.getProperties().put(GRANT_PROPERTY, (Consumer<String[]>) grant -> {
            synchronized (backend) {
                backend.grant(grant[0], grant[1], grant[2]);
            }
        });
        // TCP_NODELAY on the accepted sockets: the JDK server sends headers and body as two writes, and
        // on a kept-alive connection Nagle held the body ~40 ms for the client's delayed ACK, so answers
        // landed out of order (an earlier subscription state after a later one).
        System.setProperty("sun.net.httpserver.nodelay", "true");
        InetAddress loopback = InetAddress.getByName(hostsAddress());
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-worker");
            t.setDaemon(true);
            return t;
        });
        String keystore = System.getProperty(KEYSTORE_PROPERTY);
        if (keystore != null) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
            https.createContext("/", exchange -> serve(exchange, "https"));
            https.setExecutor(executor);
            https.start();
        } else {
            System.err.println("stubserver: no -D" + KEYSTORE_PROPERTY + ", https (port 443) not served");
        }
        for (int port : HTTP_PORTS) {
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 64);
            http.createContext("/", exchange -> serve(exchange, "http"));
            http.setExecutor(executor);
            http.start();
        }
    }

    private static SSLContext sslContext(String keystorePath) throws IOException {
        try (InputStream in = new FileInputStream(keystorePath)) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot use key store " + keystorePath, e);
        }
    }

    private void serve(HttpExchange http, String scheme) {
        try {
            Exchange ex = new Exchange(http, scheme);
            try {
                route(ex);
            } catch (RuntimeException e) {
                e.printStackTrace();
                ex.error(500, -1);
            }
            ex.send();
        } catch (IOException e) {
            http.close();
        }
    }

    private void route(Exchange ex) {
        String host = ex.host;
        if (host.equals("service-test.example") && ex.path.startsWith("/service/")) {
            synchronized (backend) {
                backend.handle(ex, ex.path.substring("/service/".length()));
            }
        } else if (host.startsWith("rpc.")) {
            synchronized (backend) {
                rpc.handleRpc(ex);
            }
        } else if (host.equals("viltrapport.wehuntapp.com")) {
            synchronized (backend) {
                rpc.handleViltrapport(ex);
            }
        } else if (host.startsWith("gps") ) {
            synchronized (backend) {
                rpc.handleTrackerVendor(ex);
            }
        } else if (host.equals("maps.tanger.example")) {
            rpc.handleMaps(ex);
        } else {
            ex.text(404, "text/plain; charset=UTF-8", "Unknown host or path: " + host + ex.path);
        }
    }
}
