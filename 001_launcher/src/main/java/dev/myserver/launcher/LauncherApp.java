/*
 * JavaFX application that opens the launcher window and moves the player between login and home
 * screens. JavaFX calls init first, which resolves folders, opens the log, loads settings and
 * builds the API client and sign-in flow. It then calls start, which builds the window: an update
 * bar on top and a content pane whose single child is swapped on each navigation. Network, game
 * and update work runs on daemon worker threads, and each result goes back to the UI through
 * Platform.runLater. Failures become player-facing text through friendly.
 */
package dev.myserver.launcher;

import dev.myserver.launcher.api.ApiClient;
import dev.myserver.launcher.api.ApiException;
import dev.myserver.launcher.api.Profile;
import dev.myserver.launcher.auth.AuthFlow;
import dev.myserver.launcher.auth.TokenStore;
import dev.myserver.launcher.game.PlaySession;
import dev.myserver.launcher.settings.Settings;
import dev.myserver.launcher.ui.Attention;
import dev.myserver.launcher.ui.Brand;
import dev.myserver.launcher.ui.HomeView;
import dev.myserver.launcher.ui.LoginView;
import dev.myserver.launcher.ui.SettingsDialog;
import dev.myserver.launcher.ui.UpdateBar;
import dev.myserver.launcher.update.LauncherUpdater;

import java.io.IOException;
import java.nio.file.Path;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * Окно и навигация.
 */
public class LauncherApp extends Application {

    /**
     * Read once when the class loads, from the bundled version resource, falling back to "0.0.0"
     * if that resource is missing or empty; the same value is passed to the sign-in flow and the
     * launcher updater.
     */
    public static final String VERSION = LauncherKeys.version();

    /**
     * Initial scene size; start sets a smaller minimum of 760x520, so the player can shrink the
     * window below this.
     */
    private static final int WIDTH = 940;
    private static final int HEIGHT = 600;

    /**
     * These four are filled in init, which JavaFX runs before start, so start and every later
     * handler can rely on them being set.
     */
    private ApiClient api;
    private AuthFlow auth;
    private LauncherPaths paths;
    private Settings settings;

    private Stage stage;
    private final BorderPane root = new BorderPane();
    private final StackPane content = new StackPane();
    private final UpdateBar updateBar = new UpdateBar();

    /**
     * Application.launch blocks until the JavaFX application exits, so main returns only when the
     * launcher shuts down.
     */
    public static void launchApp(String[] args) {
        Application.launch(LauncherApp.class, args);
    }

    @Override
    public void init() throws Exception {
        // Order matters: the directories are created before the log file and the settings file,
        // both of which live inside the launcher folder.
        paths = LauncherPaths.resolve();
        paths.createDirectories();
        Log.init(paths.launcherDir().resolve("launcher.log"));
        settings = Settings.load(paths.settingsFile());

        // The second address is the fallback site; LauncherKeys returns an empty string when none
        // is configured.
        api = new ApiClient(siteUrl(), LauncherKeys.siteUrlFallback());
        auth = new AuthFlow(api, new TokenStore(paths.tokenFile()), VERSION);
    }

    /** Адрес сайта: вшитый в ресурсы либо из системного свойства. */
    private static String siteUrl() {
        return LauncherKeys.siteUrl();
    }

    @Override
    public void start(Stage stage) {
        this.stage = stage;

        Brand.installFonts();
        root.getStyleClass().add("app-root");
        root.setTop(updateBar);
        root.setCenter(content);

        Scene scene = new Scene(root, WIDTH, HEIGHT);
        scene.getStylesheets().add(LauncherApp.class.getResource("/dev/myserver/launcher/launcher.css").toExternalForm());
        stage.setScene(scene);

        stage.setTitle("VATARLSREALM LAUNCHER");
        stage.setMinWidth(760);
        stage.setMinHeight(520);
        stage.show();

        // Login is shown at once so the window is never empty; a successful restore later replaces
        // it with home, and a null profile leaves it as is.
        showLogin(null);
        restoreSession();
        checkLauncherUpdate();
    }

    // === навигация ====================================================================

    private void setView(Node view) {
        // setAll drops the previous screen, so content holds exactly one view at a time.
        content.getChildren().setAll(view);
    }

    public void showLogin(String message) {
        LoginView view = new LoginView(this);
        if (message != null) {
            view.setStatus(message);
        }
        setView(view);
    }

    public void showHome(Profile profile) {
        setView(new HomeView(this, profile, paths, settings));
    }

    public void showSettings() {
        SettingsDialog.show(stage, settings, paths.gameDir());
    }

    // === вход =========================================================================

    private void restoreSession() {
        // Restoring may hit the network, so it runs off the FX thread; a null profile means there
        // is no saved session and nothing changes.
        runInBackground(() -> {
            try {
                Profile profile = auth.restore();
                if (profile != null) {
                    Platform.runLater(() -> showHome(profile));
                }
            } catch (IOException e) {
                // Сессию восстановить не удалось: экран входа с причиной.
                Platform.runLater(() -> showLogin(friendly(e)));
            }
        });
    }

    /** Полный вход через браузер; при успехе показывает главный экран. */
    public void signIn(LoginView view) {
        view.setBusy(true);
        view.setStatus("Открываем браузер…");
        // The update bar stays locked for the whole sign-in and is unlocked on both the success
        // and the failure path.
        updateBar.setLocked(true);

        runInBackground(() -> {
            try {
                // The URL callback arrives on the worker thread, so showing the link is moved onto
                // the FX thread.
                Profile profile = auth.signIn(url -> Platform.runLater(() -> view.showVerificationUrl(url)));
                Platform.runLater(() -> {
                    updateBar.setLocked(false);
                    showHome(profile);
                    Attention.raise(stage);
                });
            } catch (IOException e) {
                Log.error("вход не удался", e);
                Platform.runLater(() -> {
                    updateBar.setLocked(false);
                    view.setBusy(false);
                    view.setStatus(friendly(e));
                    Attention.raise(stage);
                });
            }
        });
    }

    public void signOut() {
        // Runs directly on the FX thread, then returns to login with a sign-out message.
        auth.signOut();
        showLogin("Вы вышли из аккаунта.");
    }

    // === запуск игры ==================================================================

    public void startGame(Profile profile, HomeView view) {
        runInBackground(() -> {
            try {
                // The game folder comes from settings, with paths.gameDir() as the default; the
                // manifest key may be null when none is bundled.
                PlaySession session = new PlaySession(api, settings.gameDir(paths.gameDir()),
                        paths.runtimeDir(), LauncherKeys.manifestPublicKey());

                // The listener is invoked from this worker thread, so each callback wraps its UI
                // update in Platform.runLater.
                Process game = session.play(profile, settings, new PlaySession.Listener() {
                    @Override
                    public void stage(String text) {
                        Platform.runLater(() -> {
                            view.setStatus(text);
                            view.setIndeterminate();
                        });
                    }

                    @Override
                    public void progress(String text, int done, int total) {
                        Platform.runLater(() -> view.setStatus(text + "  " + done + " из " + total));
                    }

                    @Override
                    public void bytes(long done, long total) {
                        Platform.runLater(() -> view.setDownloadProgress(done, total));
                    }
                });

                Platform.runLater(() -> {
                    view.setPlayLabel("ИГРА ЗАПУЩЕНА");
                    view.setStatus(settings.autoConnect()
                            ? "Minecraft запускается. Подключение к серверу произойдёт само."
                            : "Minecraft запускается. Сервер — в списке «Сетевая игра».");
                    // With the CLOSE setting this ends the whole JVM, so the waitFor below never
                    // gets to report the exit.
                    applyAfterLaunch();
                });

                // The worker blocks here until Minecraft exits; being a daemon thread, it does not
                // keep the launcher alive on its own.
                int exit = game.waitFor();
                Platform.runLater(() -> {
                    view.resetPlayButton();
                    if (settings.afterLaunch() == Settings.AfterLaunch.MINIMIZE) {
                        Attention.raise(stage);
                    }
                    if (exit == 0) {
                        view.setStatus("Игра закрыта.");
                    } else {
                        // A non-zero exit code is shown to the player; for example, exit 1 gives
                        // "код 1" plus the log path.
                        view.setError("Игра завершилась с ошибкой (код " + exit + "). Журнал: minecraft/logs/launcher-game.log");
                    }
                });
            } catch (IOException | RuntimeException e) {
                Log.error("подготовка к запуску не удалась", e);
                Platform.runLater(() -> {
                    view.resetPlayButton();
                    view.setError(friendly(e));
                });
            } catch (InterruptedException e) {
                // Restores the interrupt flag before the button is reset on the FX thread.
                Thread.currentThread().interrupt();
                Platform.runLater(view::resetPlayButton);
            }
        });
    }

    private void applyAfterLaunch() {
        // MINIMIZE iconifies the window and CLOSE exits the process; any other value leaves the
        // launcher as it is.
        switch (settings.afterLaunch()) {
            case MINIMIZE -> stage.setIconified(true);
            case CLOSE -> {
                Log.info("игра запущена, лаунчер закрывается по настройке");
                System.exit(0);
            }
            default -> { }
        }
    }

    // === обновление лаунчера ==========================================================

    private void checkLauncherUpdate() {
        // Skips the check entirely, without starting a thread, when the updater is unsupported or
        // the launcher is not installed.
        if (!LauncherUpdater.supported() || !LauncherUpdater.isInstalled()) {
            return;
        }
        runInBackground(() -> {
            LauncherUpdater updater = new LauncherUpdater(api, paths.launcherDir().resolve("update"),
                    VERSION, LauncherKeys.manifestPublicKey());
            // A null result means there is no update, so the bar stays hidden.
            LauncherUpdater.Available update = updater.check();
            if (update == null) {
                return;
            }
            // The bar's action passes the chosen update back into applyLauncherUpdate with this
            // same updater instance.
            Platform.runLater(() -> updateBar.show(update, available -> applyLauncherUpdate(updater, available)));
        });
    }

    private void applyLauncherUpdate(LauncherUpdater updater, LauncherUpdater.Available update) {
        updateBar.setBusy("Готовим обновление…");
        runInBackground(() -> {
            try {
                // Download progress text comes from the worker thread and is moved onto the FX
                // thread for the bar.
                Path staged = updater.download(update, text -> Platform.runLater(() -> updateBar.setBusy(text)));
                Platform.runLater(() -> updateBar.setBusy("Перезапускаем лаунчер…"));
                updater.applyAndRestart(staged);
            } catch (IOException e) {
                // Only IOException is caught here; anything else reaches the worker's uncaught
                // handler and is only logged.
                Platform.runLater(() -> updateBar.setFailed("Не удалось обновить: " + e.getMessage()));
            }
        });
    }

    // === общее ========================================================================

    public ApiClient api() {
        return api;
    }

    public LauncherPaths paths() {
        return paths;
    }

    private static void runInBackground(Runnable task) {
        // Each task gets a new thread with the same name; there is no pool and no limit on
        // concurrent workers.
        Thread thread = new Thread(task, "myserver-worker");
        // A daemon thread does not block JVM exit, so a worker waiting on the game or the network
        // cannot keep the launcher open.
        thread.setDaemon(true);
        // Exceptions that escape a task are only logged; the UI is not told.
        thread.setUncaughtExceptionHandler((t, e) -> Log.error("необработанная ошибка в фоновом потоке " + t.getName(), e));
        thread.start();
    }

    /** Перевод ошибки в понятную игроку строку. */
    public static String friendly(Throwable e) {
        // Any IOException goes to the specific overload; other errors show their class name, e.g.
        // "Сбой лаунчера: NullPointerException" plus the log path.
        if (e instanceof IOException io) {
            return friendly(io);
        }
        return "Сбой лаунчера: " + e.getClass().getSimpleName() + ". Подробности в журнале: " + Log.file();
    }

    public static String friendly(IOException e) {
        if (e instanceof ApiException api) {
            // Known API codes map to fixed texts; any other code falls back to the exception's own
            // message.
            return switch (api.code()) {
                case "NETWORK" -> "Не удалось связаться с сервером. Проверьте интернет.";
                case "AUTH_TIMEOUT" -> "Вход не был завершён. Попробуйте ещё раз.";
                case "RATE_LIMITED" -> "Слишком много попыток. Подождите немного.";
                case "CODE_INVALID", "PKCE_MISMATCH" -> "Ссылка для входа устарела. Попробуйте ещё раз.";
                case "SERVER_ERROR", "BAD_RESPONSE" ->
                        "На сайте ошибка, вход сейчас невозможен. Подробности в журнале: " + Log.file();
                default -> api.getMessage();
            };
        }
        // Non-API I/O errors get a generic prefix followed by the raw exception message.
        return "Что-то пошло не так: " + e.getMessage();
    }
}
