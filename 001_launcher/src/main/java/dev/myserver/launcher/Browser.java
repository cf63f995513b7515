package dev.myserver.launcher;

import java.util.Locale;

/**
 * Открывает ссылку в системном браузере командой самой ОС (не через AWT: его GTK
 * конфликтует с JavaFX). Сбой только пишется в журнал — ссылка уже видна на экране входа.
 */
public final class Browser {

    private Browser() {
    }

    public static void open(String url) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String[] command = os.contains("win") ? new String[] {"rundll32", "url.dll,FileProtocolHandler", url}
                : os.contains("mac") ? new String[] {"open", url}
                : new String[] {"xdg-open", url};
        try {
            new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (Exception e) {
            Log.error("браузер не открылся, ссылку можно открыть вручную", e);
        }
    }
}
