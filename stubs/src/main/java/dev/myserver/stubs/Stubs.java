// Точка входа стендов: стенд сайта на http://127.0.0.1:<port> и стенды Mojang и Forge на
// https://127.0.0.1:443 в одном процессе (см. README, раздел «Стенды»).
package dev.myserver.stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * {@code java -jar stubs/target/stubs.jar [--port 8080] [--build stubs/build] [--key stubs/site-private.key]
 * [--keystore stubs/keystore.p12] [--storepass stubs-pass] [--mc 1.20.1] [--forge 47.2.0] [--release 1.0.1]}.
 * Относительные пути — от текущей папки (корня репозитория).
 */
public final class Stubs implements AutoCloseable {

    private final HttpServer site;
    private final HttpsServer mojang;
    private final ExecutorService workers;
    private final SiteStub siteStub;

    private Stubs(HttpServer site, HttpsServer mojang, ExecutorService workers, SiteStub siteStub) {
        this.site = site;
        this.mojang = mojang;
        this.workers = workers;
        this.siteStub = siteStub;
    }

    public static void main(String[] args) throws Exception {
        Stubs stubs = start(args);
        System.out.println("Стенд сайта: " + stubs.siteUrl());
        System.out.println("Стенды Mojang и Forge: https://127.0.0.1:443");
    }

    /** Запускает оба сервера; {@code --port 0} — свободный порт. */
    public static Stubs start(String... args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of(
                "port", "8080", "build", "stubs/build", "key", "stubs/site-private.key",
                "keystore", "stubs/keystore.p12", "storepass", "stubs-pass",
                "mc", "1.20.1", "forge", "47.2.0", "release", "1.0.1"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--") || !options.containsKey(args[i].substring(2))) {
                throw new IllegalArgumentException("Неизвестный параметр: " + args[i]);
            }
            options.put(args[i].substring(2), args[i + 1]);
        }
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("Нет значения у параметра " + args[args.length - 1]);
        }

        ExecutorService workers = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stubs");
            thread.setDaemon(true);
            return thread;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        SiteStub siteStub = new SiteStub(Path.of(options.get("build")), privateKey(Path.of(options.get("key"))),
                options.get("mc"), options.get("forge"), options.get("release"));
        MojangStub mojangStub = new MojangStub(options.get("mc"), options.get("forge"));

        HttpServer site = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(options.get("port"))), 0);
        site.createContext("/", siteStub);
        site.setExecutor(workers);
        HttpsServer mojang;
        try {
            mojang = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        } catch (Exception e) {
            site.stop(0);
            throw e;
        }
        // Both the Mojang and Forge servers here answer TLS with the single certificate loaded
        // from the local PKCS12 keystore. The real Mojang and Forge services each present their
        // own publicly issued certificate, so a client must be set to trust this keystore's
        // certificate before it can connect.
        mojang.setHttpsConfigurator(new HttpsConfigurator(
                sslContext(Path.of(options.get("keystore")), options.get("storepass").toCharArray())));
        mojang.createContext("/", mojangStub);
        mojang.setExecutor(workers);
        site.start();
        mojang.start();
        siteStub.setBaseUrl("http://127.0.0.1:" + site.getAddress().getPort());
        return new Stubs(site, mojang, workers, siteStub);
    }

    /** Адрес стенда сайта, например {@code http://127.0.0.1:8080}. */
    public String siteUrl() {
        return "http://127.0.0.1:" + site.getAddress().getPort();
    }

    /** Токен учётной записи стенда, как выданный сайтом при прошлом входе. */
    public String issueToken() {
        return siteStub.issueToken();
    }

    @Override
    public void close() {
        site.stop(0);
        mojang.stop(0);
        workers.shutdownNow();
    }

    /** PKCS#8 в base64; строки с {@code #} — комментарии. */
    private static PrivateKey privateKey(Path file) throws Exception {
        String base64 = Files.readAllLines(file).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .collect(Collectors.joining());
        return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64.trim())));
    }

    private static SSLContext sslContext(Path keystore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
