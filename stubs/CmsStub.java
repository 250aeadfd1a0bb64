/*
 * STAND-IN for the site's CMS, an outside server that cannot be had here. It serves only what
 * CmsProfileClient asks for, over HTTPS on localhost:
 *   POST /index.php?view=pair with "Authorization: Bearer <code>": a code from the command line is
 *   used up and traded for a fresh random 64-hex token, {"token":"…","expires_in":3600};
 *   GET /index.php?view=sync with "Authorization: Bearer <token>": the profile JSON file, verbatim;
 *   any other code, an unknown or expired token, or another request: 403.
 * Its certificate is a self-signed one for localhost, made with the JDK's keytool in
 * target/cms-stub.p12 (password changeit) on first start; the launcher trusts it through
 * -Djavax.net.ssl.trustStore. Usage: java stubs/CmsStub.java PORT PROFILE.json CODE...
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/// Local HTTPS stand-in for the CMS pairing and profile endpoints.
public final class CmsStub {
    static final Path KEYSTORE = Path.of("target", "cms-stub.p12");
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Path.of(args[1]), List.of(args).subList(2, args.length));
        System.out.println("CMS stand-in on https://localhost:" + args[0] + "/");
    }

    static HttpsServer start(int port, Path profile, List<String> codes) throws Exception {
        if (!Files.exists(KEYSTORE)) {
            Files.createDirectories(KEYSTORE.getParent());
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "cms", "-keyalg", "RSA",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", KEYSTORE.toString(), "-storepass", new String(PASSWORD)).inheritIO().start();
            if (process.waitFor() != 0) throw new IllegalStateException("keytool failed");
            // The certificate is also stored as a trusted entry, so the same file serves the
            // launcher as its trust store.
            KeyStore store = KeyStore.getInstance(KEYSTORE.toFile(), PASSWORD);
            store.setCertificateEntry("trusted", store.getCertificate("cms"));
            try (var out = Files.newOutputStream(KEYSTORE)) {
                store.store(out, PASSWORD);
            }
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(KEYSTORE.toFile(), PASSWORD), PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        Set<String> unused = ConcurrentHashMap.newKeySet();
        unused.addAll(codes);
        Map<String, Long> tokens = new ConcurrentHashMap<>();
        SecureRandom random = new SecureRandom();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/index.php", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            String view = exchange.getRequestURI().getQuery(), method = exchange.getRequestMethod();
            byte[] body = null;
            if ("view=pair".equals(view) && method.equals("POST") && unused.remove(bearer)) {
                byte[] bytes = new byte[32];
                random.nextBytes(bytes);
                String token = HexFormat.of().formatHex(bytes);
                tokens.put(token, System.currentTimeMillis() + 3_600_000);
                body = ("{\"token\":\"" + token + "\",\"expires_in\":3600}").getBytes(StandardCharsets.UTF_8);
            } else if ("view=sync".equals(view) && method.equals("GET") && tokens.getOrDefault(bearer, 0L) > System.currentTimeMillis()) {
                body = Files.readAllBytes(profile);
            }
            if (body == null) {
                exchange.sendResponseHeaders(403, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
