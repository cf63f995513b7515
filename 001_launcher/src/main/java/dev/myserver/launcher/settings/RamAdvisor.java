package dev.myserver.launcher.settings;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * Подбор количества RAM под текущую машину: дефолт берётся от фактического объёма системной
 * памяти и ограничен границами {@link #MIN_MB}..{@link #MAX_MB}.
 */
public final class RamAdvisor {

    /** Нижняя граница выделяемой памяти. */
    public static final int MIN_MB = 2048;

    /** Верхняя граница выделяемой памяти. */
    public static final int MAX_MB = 8192;

    private RamAdvisor() {
    }

    /** Физическая память машины в мегабайтах или -1, если JVM её не сообщает. */
    public static long totalSystemMemoryMb() {
        try {
            OperatingSystemMXBean b = ManagementFactory.getOperatingSystemMXBean();
            // com.sun.management даёт размер памяти, стандартный MXBean — нет.
            if (b instanceof com.sun.management.OperatingSystemMXBean os) {
                // Bytes to MB, e.g. 17_179_869_184 / 1_048_576 = 16384.
                return os.getTotalMemorySize() / (1024 * 1024);
            }
        } catch (Throwable ignored) {
            // JVM без com.sun.management — размер неизвестен
        }
        return -1;
    }

    /**
     * Дефолт для лаунчера: половина памяти машины, но не больше, чем остаётся после 2 ГБ
     * под систему, и в границах {@link #MIN_MB}..{@link #MAX_MB}.
     */
    public static int recommendedMb() {
        long total = totalSystemMemoryMb();
        if (total <= 0) {
            return 4096; // JVM не сообщила объём памяти
        }
        // Examples: 16384 MB gives min(8192, 14336) = 8192. 3072 MB gives min(1536, 1024) = 1024,
        // raised to 2048. 32768 MB gives 16384, cut to 8192.
        long half = total / 2;
        // Оставляем системе 2 ГБ; clamp не даст опуститься ниже минимума.
        long capped = Math.min(half, total - 2048);
        return clamp(capped);
    }

    /** Приводит значение к границам {@link #MIN_MB}..{@link #MAX_MB}. */
    public static int clamp(long megabytes) {
        if (megabytes < MIN_MB) {
            return MIN_MB;
        }
        // The cast cannot overflow, since the value here is at most 8192.
        return (int) Math.min(megabytes, MAX_MB);
    }
}
