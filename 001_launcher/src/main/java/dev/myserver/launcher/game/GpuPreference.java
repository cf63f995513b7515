package dev.myserver.launcher.game;

import dev.myserver.launcher.Log;

import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Asks Windows to keep the game on the discrete graphics card.
 *
 * <p>Windows lets us set that choice with a registry value: the executable
 * goes under {@code HKCU\Software\Microsoft\DirectX\UserGpuPreferences} with
 * {@code GpuPreference=2;}, which means "discrete GPU". Once written, every
 * later launch finds the value already present and does nothing.
 */
public final class GpuPreference {

    private static final String KEY =
        "HKCU\\Software\\Microsoft\\DirectX\\UserGpuPreferences";

    /** 2 is the "High Performance" preference. */
    private static final String HIGH_PERFORMANCE = "GpuPreference=2;";

    private GpuPreference() {}

    /**
     * Marks {@code executable} for the discrete graphics card if it is not
     * marked already. Any failure is logged and swallowed rather than stopping
     * the launch.
     */
    public static void preferDiscreteGpu(Path executable) {
        if (!isWindows()) {
            return;
        }
        // The registry value is named by this absolute path, so the same executable reached by a
        // relative path matches the same value.
        String exe = executable.toAbsolutePath().toString();
        try {
            // Querying first means later launches write nothing.
            if (alreadySet(exe)) {
                return;
            }
            // /f overwrites an existing value without an interactive prompt, which would otherwise
            // stall until the timeout.
            int code = run("reg", "add", KEY,
                "/v", exe, "/t", "REG_SZ", "/d", HIGH_PERFORMANCE, "/f");
            if (code == 0) {
                Log.info("видеокарта: для {} запрошена дискретная", exe);
            } else {
                Log.info("видеокарта: не удалось прописать предпочтение (код {}), "
                    + "играем как есть", code);
            }
        } catch (Exception e) {
            Log.error("видеокарта: настройка не применена", e);
        }
    }

    /** {@code reg query} prints the value for the executable if it is set. */
    private static boolean alreadySet(String executable) throws Exception {
        Process process = new ProcessBuilder("reg", "query", KEY, "/v", executable)
            .redirectErrorStream(true)
            .start();
        // The output is read to the end before waiting, so a full output pipe cannot hold the
        // process.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor(10, TimeUnit.SECONDS);
        // Only an exact "GpuPreference=2;" counts. Any other preference stored for this path
        // returns false and gets overwritten.
        return containsHighPerformance(output);
    }

    static boolean containsHighPerformance(String regQueryOutput) {
        return regQueryOutput != null && regQueryOutput.contains(HIGH_PERFORMANCE);
    }

    private static int run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            // A timeout is reported as -1 and is logged like any other non-zero exit code.
            return -1;
        }
        return process.exitValue();
    }

    private static boolean isWindows() {
        // A missing os.name reads as "", so the check is skipped.
        return System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT)
            .startsWith("windows");
    }
}
