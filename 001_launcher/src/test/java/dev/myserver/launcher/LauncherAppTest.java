/*
 * Boots the launcher as a real start would, with the myserver.home property pointing at a
 * temporary folder. init() runs on the test thread and start() runs on the FX thread through
 * Fx.call. The test checks the window and its first view, then reads the log after hiding the
 * stage. The property is cleared in finally so later tests do not inherit it.
 */
package dev.myserver.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.myserver.launcher.ui.LoginView;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherAppTest {

    /** Старт: окно со стилями и экраном входа, журнал в launcher/launcher.log. */
    @Test
    void startShowsLoginAndWritesLog(@TempDir Path home) throws Exception {
        // Сайт по умолчанию — 127.0.0.1:8080; без сохранённого токена к нему не обращаются.
        System.setProperty("myserver.home", home.toString());
        try {
            // Fx.start tolerates an already running FX toolkit, so test classes can call it in any
            // order.
            Fx.start();
            LauncherApp app = new LauncherApp();
            app.init();
            Stage stage = Fx.call(() -> {
                Stage s = new Stage();
                app.start(s);
                return s;
            });
            try {
                Fx.call(() -> {
                    assertEquals("VATARLSREALM LAUNCHER", stage.getTitle());
                    assertTrue(stage.isShowing());
                    assertTrue(stage.getScene().getStylesheets().get(0).endsWith("launcher.css"));
                    // The scene root is a BorderPane whose center is a StackPane. The login view
                    // must be that StackPane's first child.
                    StackPane content = (StackPane) ((BorderPane) stage.getScene().getRoot()).getCenter();
                    assertInstanceOf(LoginView.class, content.getChildren().get(0));
                    return null;
                });
            } finally {
                // Hidden in finally so a failed assertion does not leave the window open. Implicit
                // exit is off, so FX keeps running for later tests.
                Fx.call(() -> {
                    stage.hide();
                    return null;
                });
            }
            // The log is expected under launcher/launcher.log inside the overridden home folder.
            Path log = home.resolve("launcher/launcher.log");
            assertTrue(Files.readString(log).contains("запущен"));
        } finally {
            System.clearProperty("myserver.home");
        }
    }
}
