package dev.myserver.launcher;

/**
 * Точка входа, не расширяющая {@link javafx.application.Application}.
 */
public final class Launcher {

    public static void main(String[] args) {
        // Application.launch blocks until the JavaFX platform exits.
        LauncherApp.launchApp(args);
    }
}
