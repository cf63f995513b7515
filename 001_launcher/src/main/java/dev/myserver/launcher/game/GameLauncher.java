/*
 * Turns version metadata and launch Options into a command line, starts the game process, and
 * writes a session file under the game directory. buildCommand collects feature flags and a
 * placeholder map, then emits the java executable, heap sizes, GC flags, the jvm arguments, the
 * main class and the game arguments, passing each argument through substitute. start runs the
 * resulting list with gameDir as the working directory and sends all output to a log file.
 * describe shortens long parts for logging. Paths follow the same layout under a normalized root
 * as GameInstaller.
 */
package dev.myserver.launcher.game;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Собирает командную строку запуска игры из метаданных версии и параметров
 * запуска.
 */
public final class GameLauncher {

    private final Path gameDir;

    public GameLauncher(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }

    /** Параметры запуска, не зависящие от конкретной версии игры. */
    public record Options(
            Path javaExecutable,
            String minecraftVersion,
            String versionId,
            String assetIndexId,
            String playerName,
            String playerUuid,
            int memoryMegabytes,
            String serverAddress,
            int serverPort,
            boolean autoConnect,
            int windowWidth,
            int windowHeight) {
    }

    /**
     * Записывает ticket входа и идентификатор сборки клиента в файл сессии
     * в каталоге игры и ограничивает права доступа к нему.
     */
    public void writeSession(String joinTicket, String clientBuildId) throws IOException {
        Path sessionDir = gameDir.resolve(".myserver");
        Files.createDirectories(sessionDir);
        // The JSON is built by hand: escape handles only backslashes and quotes, and null values
        // become empty strings.
        String json = "{\"joinTicket\":\"" + escape(joinTicket) + "\","
                + "\"clientBuildId\":\"" + escape(clientBuildId) + "\"}";
        Path file = sessionDir.resolve("session.json");
        // writeString creates or truncates the file; permissions are narrowed only after the
        // content has been written.
        Files.writeString(file, json, StandardCharsets.UTF_8);
        restrictPermissions(file);
    }

    /**
     * Sets owner read and write only; where POSIX attributes are not supported, or setting them
     * fails, the file keeps its default permissions and the session write still succeeds.
     */
    private static void restrictPermissions(Path file) {
        try {
            Files.setPosixFilePermissions(file,
                    EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (UnsupportedOperationException ignored) {
            // Файловая система без POSIX-прав.
        } catch (IOException ignored) {
        }
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are escaped first so the ones added before quotes are not doubled; for
        // example, a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public List<String> buildCommand(VersionJson version, List<Path> classpath, Options options) {
        // These feature names go to version.arguments together with each section name when jvm and
        // game arguments are selected.
        Set<String> features = new HashSet<>();
        if (options.autoConnect()) {
            features.add("is_quick_play_multiplayer");
        }
        if (options.windowWidth() > 0 && options.windowHeight() > 0) {
            features.add("has_custom_resolution");
        }

        // The client jar is appended last, after every library jar.
        Path clientJar = gameDir.resolve("versions").resolve(options.versionId())
                .resolve(options.versionId() + ".jar");
        List<Path> fullClasspath = new ArrayList<>(classpath);
        fullClasspath.add(clientJar);

        Map<String, String> values = placeholders(options, fullClasspath);

        List<String> command = new ArrayList<>();
        command.add(options.javaExecutable().toString());
        command.add("-Xmx" + options.memoryMegabytes() + "M");
        // The initial heap is capped at 1024 MB and never exceeds the maximum heap; 4096 gives
        // -Xms1024M, and 512 gives -Xms512M.
        command.add("-Xms" + Math.min(1024, options.memoryMegabytes()) + "M");

        // Флаги сборщика мусора для этой Java.
        command.addAll(GcFlags.forJava(options.javaExecutable()));

        // The order matters: JVM arguments come first, then the main class, then game arguments.
        for (String argument : version.arguments("jvm", features)) {
            command.add(substitute(argument, values));
        }
        command.add(version.mainClass());
        for (String argument : version.arguments("game", features)) {
            command.add(substitute(argument, values));
        }
        return command;
    }

    private Map<String, String> placeholders(Options options, List<Path> classpath) {
        Map<String, String> values = new HashMap<>();
        // Keys are placeholder names without the ${} wrapper; substitute adds the wrapper when it
        // searches.
        values.put("auth_player_name", options.playerName());
        // UUID передаётся без дефисов.
        values.put("auth_uuid", options.playerUuid().replace("-", ""));
        // Учётная запись Mojang/Microsoft не используется: токены заполняются заглушками.
        values.put("auth_access_token", "0");
        values.put("auth_xuid", "0");
        values.put("clientid", "0");
        values.put("user_type", "legacy");
        values.put("version_name", options.versionId());
        values.put("version_type", "release");
        values.put("game_directory", gameDir.toString());
        values.put("assets_root", gameDir.resolve("assets").toString());
        values.put("assets_index_name", options.assetIndexId());
        // The natives path uses minecraftVersion, so it matches the directory installLibraries
        // filled only when that method received the same value as versionId.
        values.put("natives_directory", gameDir.resolve("natives").resolve(options.minecraftVersion()).toString());
        values.put("launcher_name", "MyServerLauncher");
        values.put("launcher_version", "1.0.0");
        values.put("library_directory", gameDir.resolve("libraries").toString());
        values.put("classpath_separator", File.pathSeparator);
        // Joined with the platform separator, which is ':' on Unix-like systems and ';' on
        // Windows.
        values.put("classpath", buildClasspathString(classpath));
        // The quick-play and resolution values are added under the same conditions that add the
        // matching features in buildCommand.
        if (options.autoConnect()) {
            values.put("quickPlayMultiplayer", options.serverAddress() + ":" + options.serverPort());
        }
        if (options.windowWidth() > 0 && options.windowHeight() > 0) {
            values.put("resolution_width", String.valueOf(options.windowWidth()));
            values.put("resolution_height", String.valueOf(options.windowHeight()));
        }
        return values;
    }

    private static String buildClasspathString(List<Path> classpath) {
        StringBuilder sb = new StringBuilder();
        for (Path path : classpath) {
            if (sb.length() > 0) {
                sb.append(File.pathSeparatorChar);
            }
            sb.append(path.toString());
        }
        return sb.toString();
    }

    /**
     * Подставляет значения в строку аргумента. Аргумент в метаданных может
     * содержать несколько плейсхолдеров сразу, например
     * {@code ${library_directory}/...jar${classpath_separator}...}.
     */
    static String substitute(String argument, Map<String, String> values) {
        // Arguments without a '$', including null, are returned unchanged.
        if (argument == null || argument.indexOf('$') < 0) {
            return argument;
        }
        String result = argument;
        // Every occurrence of each known token is replaced; a token with no entry in the map stays
        // as it is.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String token = "${" + entry.getKey() + "}";
            if (result.contains(token)) {
                result = result.replace(token, entry.getValue());
            }
        }
        return result;
    }

    /**
     * Запускает процесс игры. Стандартный вывод и поток ошибок направляются
     * в файл logs/launcher-game.log в каталоге игры.
     */
    public Process start(List<String> command) throws IOException {
        Path logDir = gameDir.resolve("logs");
        Files.createDirectories(logDir);
        ProcessBuilder builder = new ProcessBuilder(command);
        // The working directory is gameDir, so relative paths used by the game process resolve
        // there.
        builder.directory(gameDir.toFile());
        builder.redirectErrorStream(true);
        Path logFile = logDir.resolve("launcher-game.log");
        // Redirecting to a File truncates the log on each start, so it holds only the latest run's
        // output.
        builder.redirectOutput(logFile.toFile());
        return builder.start();
    }

    /** Возвращает команду в удобочитаемом виде для лога, сокращая слишком длинные части. */
    public static String describe(List<String> command) {
        StringBuilder sb = new StringBuilder();
        for (String part : command) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Parts longer than 300 characters are cut to their first 120 plus the full length;
            // for example, a 5000-character classpath shows 120 characters followed by "…(5000
            // символов)".
            sb.append(part.length() > 300 ? part.substring(0, 120) + "…(" + part.length() + " символов)" : part);
        }
        return sb.toString();
    }
}
