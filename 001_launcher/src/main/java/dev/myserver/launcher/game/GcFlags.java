package dev.myserver.launcher.game;

import dev.myserver.launcher.runtime.JavaLocator;

import java.nio.file.Path;
import java.util.List;

/**
 * Флаги сборщика мусора для запуска игры.
 */
public final class GcFlags {

    private GcFlags() {
    }

    /**
     * G1 с обычными настройками пауз и регионов для Java не старше нужной
     * ({@link JavaLocator#requiredMajor()}); пустой список, если версию не прочитать.
     */
    public static List<String> forJava(Path javaExecutable) {
        // Домашняя папка Java — над bin.
        Path bin = javaExecutable.toAbsolutePath().getParent();
        int major = JavaLocator.releaseMajor(bin == null ? null : bin.getParent());
        if (major < JavaLocator.requiredMajor()) {
            return List.of();
        }
        return List.of(
                "-XX:+UnlockExperimentalVMOptions",
                "-XX:+UseG1GC",
                "-XX:G1NewSizePercent=20",
                "-XX:G1ReservePercent=20",
                "-XX:MaxGCPauseMillis=50",
                "-XX:G1HeapRegionSize=32M");
    }
}
