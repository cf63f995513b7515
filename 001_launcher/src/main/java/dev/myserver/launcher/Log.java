/*
 * Appends timestamped lines to the file set by init, or to stderr before init or when the file
 * can't be written. info fills {} placeholders through format and error adds the stack trace. Both
 * go through the synchronized write, which shares one lock with init and file, so concurrent
 * entries don't interleave.
 */
package dev.myserver.launcher;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Журнал лаунчера: строки с меткой времени в файл (до {@link #init} — в stderr).
 * Плейсхолдеры {@code {}} заполняются аргументами по порядку.
 */
public final class Log {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Stays null until init succeeds, and write checks it on every call, so logging works from the
     * very first call.
     */
    private static Path file;

    private Log() {
    }

    /** Открывает журнал на дозапись, создавая папку. */
    public static synchronized void init(Path logFile) throws IOException {
        // toAbsolutePath keeps getParent non-null for a bare name such as launcher.log. If
        // creating the folder throws, file stays null and output keeps going to stderr.
        Files.createDirectories(logFile.toAbsolutePath().getParent());
        file = logFile;
        info("лаунчер {} запущен", LauncherKeys.version());
    }

    /** Путь журнала — для текстов ошибок. */
    public static synchronized Path file() {
        return file;
    }

    public static void info(String message, Object... args) {
        write("INFO  " + format(message, args));
    }

    public static void error(String message, Throwable error) {
        StringWriter trace = new StringWriter();
        if (error != null) {
            error.printStackTrace(new PrintWriter(trace));
        }
        write("ERROR " + message + System.lineSeparator() + trace);
    }

    /**
     * Each argument replaces the next {} from left to right; unused placeholders stay as text and
     * extra arguments are dropped. For format("a {} b {}", 1): at=2 appends "a 1" and sets from=4,
     * the arguments run out, and the tail " b {}" gives "a 1 b {}".
     */
    static String format(String message, Object... args) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            out.append(message, from, at).append(arg);
            from = at + 2;
        }
        return out.append(message.substring(from)).toString();
    }

    private static synchronized void write(String line) {
        // stripTrailing removes the final newline of a stack trace, so every entry ends with
        // exactly one line separator.
        String text = LocalDateTime.now().format(TIME) + " " + line.stripTrailing() + System.lineSeparator();
        if (file != null) {
            try {
                Files.writeString(file, text, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return;
            } catch (IOException e) {
                // файл недоступен — пишем хотя бы в stderr
            }
        }
        System.err.print(text);
    }
}
