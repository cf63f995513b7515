/*
 * Runs the launcher's sign-in, token restore, play and self-update flows end to end against the
 * Stubs server. A fresh Stubs server is started for each test from the stubs folder's build
 * output, private key and keystore, and a new ApiClient points at its site URL. Tests that need a
 * token either sign in, store a token issued by the stubs, or set one on the client directly. The
 * helpers act as a browser, wait for the game process and make a public key the stubs did not sign
 * with.
 */
package dev.myserver.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.myserver.launcher.api.ApiClient;
import dev.myserver.launcher.api.ApiException;
import dev.myserver.launcher.api.Profile;
import dev.myserver.launcher.auth.AuthFlow;
import dev.myserver.launcher.auth.TokenStore;
import dev.myserver.launcher.game.PlaySession;
import dev.myserver.launcher.settings.Settings;
import dev.myserver.launcher.update.LauncherUpdater;
import dev.myserver.stubs.Stubs;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Работы лаунчера против стендов stubs/: сайт на свободном порту, Mojang и Forge на 443 (нужен root). */
class StandInJobsTest {

    /**
     * Resolved against the working directory, so the stubs folder must be a sibling of the
     * directory the tests run from.
     */
    private static final Path STUBS = Path.of("..", "stubs").toAbsolutePath().normalize();

    private Stubs stubs;
    private ApiClient api;

    @BeforeEach
    void start() throws Exception {
        // Port 0 makes the site pick a free port, and siteUrl() reports the one in use.
        stubs = Stubs.start("--port", "0", "--build", STUBS.resolve("build").toString(),
                "--key", STUBS.resolve("site-private.key").toString(),
                "--keystore", STUBS.resolve("keystore.p12").toString());
        api = new ApiClient(stubs.siteUrl(), "");
    }

    @AfterEach
    void stop() {
        // The restore test has already closed the stubs itself, so close must tolerate a second
        // call.
        stubs.close();
    }

    /** Вход: ссылку открывает «браузер», идущий по редиректу сайта на loopback лаунчера. */
    @Test
    void signInSavesTokenAndGivesProfile(@TempDir Path tmp) throws Exception {
        // The launcher subfolder does not exist yet, so the test also shows that saving a token
        // creates its parent folders.
        TokenStore tokens = new TokenStore(tmp.resolve("launcher").resolve("session.json"));
        // With redirects followed, the site's redirect reaches the launcher's loopback server and
        // delivers the code there.
        Profile profile = new AuthFlow(api, tokens, LauncherApp.VERSION).signIn(url -> browse(url, HttpClient.Redirect.NORMAL));
        assertEquals("StubPlayer", profile.displayName());
        assertTrue(tokens.loadAccessToken().isPresent());
        // Sign-in also leaves the token on the shared client, not only in the file.
        assertTrue(api.hasToken());
    }

    /** Браузер не вернулся на loopback: код приходит опросом launcher-status.php. */
    @Test
    void signInFallsBackToPollingTheSite(@TempDir Path tmp) throws Exception {
        TokenStore tokens = new TokenStore(tmp.resolve("session.json"));
        // With redirects never followed, the loopback server gets nothing, so the code can only
        // arrive by polling.
        Profile profile = new AuthFlow(api, tokens, LauncherApp.VERSION).signIn(url -> browse(url, HttpClient.Redirect.NEVER));
        assertEquals("StubPlayer", profile.minecraftUsername());
        assertTrue(tokens.loadAccessToken().isPresent());
    }

    /** Сохранённый токен даёт профиль; отвергнутый сайтом забывается вместе с файлом. */
    @Test
    void restoreKeepsLiveTokenAndForgetsRejected(@TempDir Path tmp) throws Exception {
        Path file = tmp.resolve("session.json");
        TokenStore tokens = new TokenStore(file);
        // A token issued by the stubs is accepted by the stub site, so restore returns the
        // profile.
        tokens.save(stubs.issueToken(), null);
        assertEquals("StubPlayer", new AuthFlow(api, tokens, LauncherApp.VERSION).restore().minecraftUsername());

        tokens.save("revoked-token", null);
        // A rejected token makes restore return null and delete the session file.
        assertNull(new AuthFlow(new ApiClient(stubs.siteUrl()), tokens, LauncherApp.VERSION).restore());
        assertFalse(Files.exists(file));

        // Сайт недоступен — это не отказ в токене: ошибка наверх, токен остаётся.
        tokens.save("kept-token", null);
        // With the stubs stopped, the site is unreachable, which must be told apart from a
        // rejected token.
        stubs.close();
        ApiException down = assertThrows(ApiException.class,
                () -> new AuthFlow(new ApiClient(stubs.siteUrl()), tokens, LauncherApp.VERSION).restore());
        assertEquals("NETWORK", down.code());
        assertEquals("kept-token", tokens.loadAccessToken().orElseThrow());
    }

    /** Играть: Java, ванильный клиент, Forge, сборка, билет входа и запуск стенда игры. */
    @Test
    void playSyncsBuildAndStartsGame(@TempDir Path tmp) throws Exception {
        api.setAccessToken(stubs.issueToken());
        // The profile is fetched directly from /api/me.php, bypassing the sign-in flow.
        Profile profile = Profile.from(api.get("/api/me.php").getAsJsonObject("profile"));
        Path game = tmp.resolve("minecraft");
        Files.createDirectories(game.resolve("mods"));
        Files.createDirectories(game.resolve("config"));
        // The stale mod must be removed by the build sync, while the edited config file must keep
        // its user content.
        Files.writeString(game.resolve("mods").resolve("stale.jar"), "old");
        Files.writeString(game.resolve("config").resolve("stub-mod.toml"), "showHud = false\n");
        // Only the window size is set, and it must reach the game as "--width 1280".
        Files.writeString(tmp.resolve("settings.json"), "{\"windowWidth\":1280,\"windowHeight\":720}");
        Settings settings = Settings.load(tmp.resolve("settings.json"));
        PlaySession session = new PlaySession(api, game, tmp.resolve("runtime"), LauncherKeys.manifestPublicKey());
        List<String> assets = new CopyOnWriteArrayList<>();
        // Only progress for the resources step is recorded. The assertion below then requires
        // exactly one such report, with 2 done of 2.
        PlaySession.Listener ui = new PlaySession.Listener() {
            @Override public void stage(String name) { }
            @Override public void progress(String item, int done, int total) {
                if (item.equals("ресурсы")) {
                    assets.add(done + "/" + total);
                }
            }
        };

        assertEquals(0, exitOf(session.play(profile, settings, ui)));
        // Объект, что в индексе под двумя именами, скачан один раз.
        assertEquals(List.of("2/2"), assets);
        String log = Files.readString(game.resolve("logs").resolve("launcher-game.log"));
        // The game's log must show the login ticket, the Forge version argument, the window width,
        // the quick-play server argument and the stub graphics library. The full log is printed if
        // any of these is missing.
        assertTrue(log.contains("Билет входа найден") && log.contains("--fml.forgeVersion 47.2.0")
                && log.contains("--width 1280") && log.contains("--quickPlayMultiplayer 127.0.0.1:25565")
                && log.contains("libstubgl.so"), log);
        assertTrue(Files.isRegularFile(game.resolve("resourcepacks/StubPack/pack.mcmeta")));
        assertFalse(Files.exists(game.resolve("mods").resolve("stale.jar")));
        // The user's config file must keep its content after the sync.
        assertEquals("showHud = false\n", Files.readString(game.resolve("config").resolve("stub-mod.toml")));

        // Первый запуск создал options.txt; второй включает в нём пак сборки.
        assertEquals(0, exitOf(session.play(profile, settings, ui)));
        // The first run only creates options.txt, so the resource pack setting is checked after
        // the second run.
        assertTrue(Files.readString(game.resolve("options.txt")).contains("resourcePacks:[\"vanilla\",\"file/StubPack\"]"));

        PlaySession foreign = new PlaySession(api, game, tmp.resolve("runtime"), otherPublicKey());
        // A manifest signed with a different key must fail with BAD_SIGNATURE before the game
        // starts.
        assertEquals("BAD_SIGNATURE", assertThrows(ApiException.class, () -> foreign.play(profile, settings, ui)).code());
    }

    /** Самообновление: новая версия найдена, пакет проверен и распакован; подделка отвергнута. */
    @Test
    void updateStagesSignedPackageAndRefusesTampered(@TempDir Path tmp) throws Exception {
        // The stubs offer version 1.0.1, newer than the launcher's own version, so check() finds
        // an update.
        LauncherUpdater updater = new LauncherUpdater(api, tmp.resolve("update"), LauncherApp.VERSION,
                LauncherKeys.manifestPublicKey());
        LauncherUpdater.Available update = updater.check();
        assertEquals("1.0.1", update.version());
        // The returned folder holds the unpacked package, with its version file under app/.
        Path staged = updater.download(update, stage -> { });
        assertEquals("1.0.1", Files.readString(staged.resolve("app").resolve("version")));

        // A separate update folder, so the check that nothing was staged is not confused by the
        // first download.
        LauncherUpdater other = new LauncherUpdater(api, tmp.resolve("other"), LauncherApp.VERSION,
                LauncherKeys.manifestPublicKey());
        // Each copy keeps the real update but swaps in a different hash or signature, and either
        // change alone must make download throw.
        LauncherUpdater.Available badHash = new LauncherUpdater.Available(update.version(), update.downloadUrl(),
                "0".repeat(64), update.signature(), update.size(), false, null);
        LauncherUpdater.Available badSignature = new LauncherUpdater.Available(update.version(), update.downloadUrl(),
                update.sha256(), Base64.getEncoder().encodeToString(new byte[64]), update.size(), false, null);
        assertThrows(IOException.class, () -> other.download(badHash, stage -> { }));
        assertThrows(IOException.class, () -> other.download(badSignature, stage -> { }));
        assertFalse(Files.exists(tmp.resolve("other").resolve("staged")));
    }

    /** Как браузер: открыть страницу входа, по редиректу вернуться (или нет) в лаунчер. */
    private static void browse(String url, HttpClient.Redirect redirects) {
        try {
            // The response body is discarded. Only whether the redirect is followed matters, and
            // failures surface as IllegalStateException.
            HttpClient.newBuilder().followRedirects(redirects).build()
                    .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int exitOf(Process process) throws InterruptedException {
        // Waits at most two minutes, then fails with a message instead of hanging the build.
        assertTrue(process.waitFor(2, TimeUnit.MINUTES), "игра не завершилась");
        return process.exitValue();
    }

    /** Сырые 32 байта чужого ключа Ed25519 в base64. */
    private static String otherPublicKey() throws Exception {
        // An X.509-encoded Ed25519 public key ends with the 32 raw key bytes, so the last 32 are
        // taken. For example, a 44-byte encoding gives bytes 12 to 43.
        byte[] x509 = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded();
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(x509, x509.length - 32, x509.length));
    }
}
