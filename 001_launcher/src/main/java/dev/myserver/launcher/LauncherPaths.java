package dev.myserver.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Все пути лаунчера в одном месте.
 *
 * <ul>
 *   <li><b>launcher/</b> — служебное: сессия, настройки, кеш манифеста, журнал, обновления.</li>
 *   <li><b>runtime/</b> — среда выполнения.</li>
 *   <li><b>minecraft/</b> — папка игры по умолчанию.</li>
 * </ul>
 */
public final class LauncherPaths {

    private static final String APP_DIR = "MyServer";

    private final Path home;

    private LauncherPaths(Path home) {
        this.home = home;
    }

    /**
     * Корневая папка лаунчера. {@code -Dmyserver.home} перекрывает умолчание.
     */
    public static LauncherPaths resolve() {
        String override = System.getProperty("myserver.home");
        if (override != null && !override.isBlank()) {
            // A relative override is resolved against the working directory once, here, and
            // normalized.
            return new LauncherPaths(Paths.get(override).toAbsolutePath().normalize());
        }
        return new LauncherPaths(defaultHome());
    }

    private static Path defaultHome() {
        // Locale.ROOT keeps lowercasing independent of the user's locale, so the "win" and "mac"
        // checks match reliably.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Without user.home, the paths end up relative to ".".
        String userHome = System.getProperty("user.home", ".");

        if (os.contains("win")) {
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData != null && !localAppData.isBlank()) {
                return Paths.get(localAppData, APP_DIR).toAbsolutePath().normalize();
            }
            // Запасной путь — AppData/Local в домашней папке.
            return Paths.get(userHome, "AppData", "Local", APP_DIR).toAbsolutePath().normalize();
        }
        if (os.contains("mac")) {
            return Paths.get(userHome, "Library", "Application Support", APP_DIR).toAbsolutePath().normalize();
        }
        // Every system that is not Windows or Mac gets ~/.local/share/MyServer.
        return Paths.get(userHome, ".local", "share", APP_DIR).toAbsolutePath().normalize();
    }

    public Path home() {
        return home;
    }

    /** Служебная папка. */
    public Path launcherDir() {
        return home.resolve("launcher");
    }

    /** Папка среды выполнения. */
    public Path runtimeDir() {
        return home.resolve("runtime");
    }

    /** Папка игры по умолчанию. */
    public Path gameDir() {
        return home.resolve("minecraft");
    }

    /** Файл сохранённой сессии. */
    public Path tokenFile() {
        return launcherDir().resolve("session.json");
    }

    /** Настройки, доступные игроку. */
    public Path settingsFile() {
        return launcherDir().resolve("settings.json");
    }

    public Path manifestCacheFile() {
        return launcherDir().resolve("manifest.json");
    }

    /** Создать папки лаунчера заранее. */
    public void createDirectories() throws IOException {
        // createDirectories also makes missing parents and does nothing for folders that already
        // exist.
        Files.createDirectories(launcherDir());
        Files.createDirectories(runtimeDir());
        Files.createDirectories(gameDir());
    }

    @Override
    public String toString() {
        return home.toString();
    }
}
