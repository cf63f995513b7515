package dev.myserver.shared;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Фильтр путей манифеста. Недопустимый {@code path} мог бы привести к записи файлов
 * вне {@code gameDir}. Поэтому:
 *
 * <ul>
 *   <li>путь — всегда POSIX-относительный ({@code mods/Create-1.20.1.jar}), а не
 *       {@code Path}: один и тот же запрет для Windows и Linux, поведение не зависит
 *       от ОС;
 *   <li>{@link #reject(String)} и {@link #resolve(Path, String)} применяют один набор правил;
 *   <li>пустые сегменты, {@code "."}, {@code ".."}, абсолютные пути, пути с буквой
 *       диска, сегменты с завершающей точкой/пробелом или начальным пробелом (Windows
 *       молча режет хвостовые, и файлы {@code a.jar.} и {@code a.jar} оказываются одним)
 *       и имена, которые Windows трактует особо ({@code CON}, {@code NUL}, {@code LPT1}…)
 *       — всё отвергается.
 * </ul>
 */
public final class SafePath {

    /** Предельная длина относительного пути. */
    private static final int MAX_LENGTH = 200;

    private SafePath() {
    }

    /** Возвращает нормализованный абсолютный путь внутри {@code root} или бросает. */
    public static Path resolve(Path root, String relative) {
        String problem = reject(relative);
        if (problem != null) {
            throw new IllegalArgumentException("Недопустимый путь в манифесте (" + problem + "): " + relative);
        }
        Path base = root.toAbsolutePath().normalize();
        // Проверка startsWith ниже — последняя линия обороны от выхода за корень.
        Path resolved = base.resolve(relative).normalize();
        if (!resolved.startsWith(base)) {
            throw new IllegalArgumentException("Путь выходит за пределы каталога игры: " + relative);
        }
        return resolved;
    }

    /** true — путь принимается; тот же набор правил, что в {@link #resolve}. */
    public static boolean isValid(String relative) {
        return reject(relative) == null;
    }

    /** null — путь допустим; иначе короткая причина. */
    public static String reject(String relative) {
        if (relative == null || relative.isEmpty()) {
            return "пустой";
        }
        if (relative.length() > MAX_LENGTH) {
            return "слишком длинный";
        }
        // NUL в середине строки ломает native-путь.
        if (relative.indexOf('\u0000') >= 0) {
            return "нулевой байт";
        }
        // Управляющие символы (< 0x20) в имени пути — заведомый мусор и способ
        // подделать строки в логе.
        for (int i = 0; i < relative.length(); i++) {
            if (relative.charAt(i) < 0x20) {
                return "управляющий символ";
            }
        }
        // На Windows обратный слэш — разделитель каталогов; запрет убирает неоднозначность.
        if (relative.indexOf('\\') >= 0) {
            return "обратный слэш";
        }
        // Абсолютный POSIX-путь начинается со слэша.
        if (relative.charAt(0) == '/') {
            return "абсолютный путь";
        }
        // Путь вида "C:..." на Windows указывает на диск.
        if (relative.length() >= 2 && relative.charAt(1) == ':') {
            return "путь с буквой диска";
        }
        for (String segment : relative.split("/", -1)) {
            if (segment.isEmpty()) {
                return "пустой сегмент";
            }
            if (segment.equals(".") || segment.equals("..")) {
                return "переход по каталогам";
            }
            // Windows тихо выбрасывает завершающие точки и пробелы из имени — два разных
            // файла сливаются в один.
            if (segment.endsWith(".") || segment.endsWith(" ") || segment.startsWith(" ")) {
                return "точка или пробел на краю имени";
            }
            if (isWindowsReservedName(segment)) {
                return "зарезервированное имя Windows";
            }
        }
        return null;
    }

    /** CON, PRN, AUX, NUL, COM1–9, LPT1–9 и их формы с расширением. */
    private static boolean isWindowsReservedName(String segment) {
        int dot = segment.indexOf('.');
        String base = (dot >= 0 ? segment.substring(0, dot) : segment).toUpperCase(Locale.ROOT);
        return switch (base) {
            case "CON", "PRN", "AUX", "NUL": yield true;
            default:
                if (base.length() == 4 && base.regionMatches(0, "COM", 0, 3) && isDigit1to9(base.charAt(3))) {
                    yield true;
                }
                yield base.length() == 4 && base.regionMatches(0, "LPT", 0, 3) && isDigit1to9(base.charAt(3));
        };
    }

    private static boolean isDigit1to9(char c) {
        return c >= '1' && c <= '9';
    }
}
