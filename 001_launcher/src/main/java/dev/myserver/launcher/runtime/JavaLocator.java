package dev.myserver.launcher.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Ищет на машине Java нужной версии: собственную Java лаунчера, {@code JAVA_HOME}
 * и папки из {@code PATH}.
 */
public final class JavaLocator {

    private JavaLocator() {
    }

    /** Найденная Java: исполняемый файл и её основная версия. */
    public record Result(Path executable, int major) {
    }

    /** Основная версия Java, которую ставит RuntimeInstaller (Temurin 17). */
    public static int requiredMajor() {
        return 17;
    }

    /** Первая Java ровно нужной версии или {@code null}. */
    public static Result find() {
        return find(System.getProperty("java.home"), System.getenv("JAVA_HOME"), System.getenv("PATH"));
    }

    /** Ищет по очереди: {@code java.home}, {@code JAVA_HOME}, папки из {@code PATH}. */
    static Result find(String javaHome, String envJavaHome, String path) {
        List<Path> homes = new ArrayList<>();
        addHome(homes, javaHome);
        addHome(homes, envJavaHome);
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                try {
                    // Ссылки (/usr/bin/java и т. п.) ведут в настоящий bin внутри Java.
                    Path real = Path.of(dir).resolve(executableName()).toRealPath();
                    if (real.getParent() != null && real.getParent().getParent() != null) {
                        homes.add(real.getParent().getParent());
                    }
                } catch (IOException | InvalidPathException ignored) {
                    // в этой папке Java нет
                }
            }
        }
        for (Path home : homes) {
            Path executable = home.resolve("bin").resolve(executableName());
            int major = releaseMajor(home);
            if (Files.isRegularFile(executable) && major == requiredMajor()) {
                return new Result(executable, major);
            }
        }
        return null;
    }

    /**
     * Основная версия Java из файла {@code release} в её домашней папке:
     * {@code JAVA_VERSION="17.0.15"} — 17, {@code "1.8.0_392"} — 8; 0, если не прочитать.
     */
    public static int releaseMajor(Path javaHome) {
        if (javaHome == null) {
            return 0;
        }
        try {
            for (String line : Files.readAllLines(javaHome.resolve("release"), StandardCharsets.UTF_8)) {
                if (!line.startsWith("JAVA_VERSION=")) {
                    continue;
                }
                String version = line.substring("JAVA_VERSION=".length()).replace("\"", "").trim();
                if (version.startsWith("1.")) {
                    version = version.substring(2);
                }
                int end = 0;
                while (end < version.length() && Character.isDigit(version.charAt(end))) {
                    end++;
                }
                return end == 0 ? 0 : Integer.parseInt(version.substring(0, end));
            }
        } catch (IOException | RuntimeException ignored) {
            // нет файла или он не читается
        }
        return 0;
    }

    private static void addHome(List<Path> homes, String home) {
        if (home == null || home.isBlank()) {
            return;
        }
        try {
            homes.add(Path.of(home));
        } catch (InvalidPathException ignored) {
            // непригодный путь пропускаем
        }
    }

    private static String executableName() {
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        return windows ? "javaw.exe" : "java";
    }
}
