/*
 * Drives SettingsDialog by finding its controls through lookup by id, setting values and firing
 * the save button. The dialog and its controls are created and used only inside Fx.call lambdas,
 * after Fx.start has run once for the class. Each test then checks three things: the close
 * callback's flag, the settings file on disk, and the in-memory Settings object.
 */
package dev.myserver.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.myserver.launcher.Fx;
import dev.myserver.launcher.settings.RamAdvisor;
import dev.myserver.launcher.settings.Settings;
import dev.myserver.launcher.settings.Settings.AfterLaunch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsDialogTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void fx() {
        Fx.start();
    }

    /** Поля сохраняются в settings.json; нечисловая ширина отклоняется, и ничего не сохраняется. */
    @Test
    void savesFieldsAndRefusesBadWidth() throws Exception {
        Path file = dir.resolve("launcher/settings.json");
        Settings settings = Settings.load(file);
        AtomicBoolean closed = new AtomicBoolean();
        // The close callback only sets a flag, so the test can see whether saving closed the
        // dialog.
        SettingsDialog dialog = Fx.call(() -> new SettingsDialog(settings, dir.resolve("minecraft"), () -> closed.set(true)));

        // Every field gets a valid new value except the width, so a rejection must come from the
        // width alone.
        String error = Fx.call(() -> {
            ((TextField) dialog.lookup("#gameDir")).setText(dir.resolve("games").toString());
            ((Slider) dialog.lookup("#memory")).setValue(3072);
            ((TextField) dialog.lookup("#windowWidth")).setText("abc");
            ((TextField) dialog.lookup("#windowHeight")).setText("720");
            ((CheckBox) dialog.lookup("#autoConnect")).setSelected(false);
            ((CheckBox) dialog.lookup("#discreteGpu")).setSelected(false);
            ((ChoiceBox<?>) dialog.lookup("#afterLaunch")).getSelectionModel().select(AfterLaunch.CLOSE.ordinal());
            ((Button) dialog.lookup("#save")).fire();
            return ((Label) dialog.lookup("#error")).getText();
        });
        assertFalse(error.isEmpty());
        assertFalse(closed.get());
        assertFalse(Files.exists(file));
        // autoConnect is still true, which shows that even the valid checkbox change was not
        // copied into the in-memory settings.
        assertTrue(settings.autoConnect());

        // The same dialog is reused, so every other field keeps the value set above; only the
        // width is corrected.
        Fx.call(() -> {
            ((TextField) dialog.lookup("#windowWidth")).setText("1280");
            ((Button) dialog.lookup("#save")).fire();
            return null;
        });
        assertTrue(closed.get());
        // Loading a fresh Settings from the file shows that each field really reached disk, not
        // just memory.
        Settings saved = Settings.load(file);
        assertEquals(dir.resolve("games"), saved.customGameDir());
        assertEquals(3072, saved.memoryMb());
        assertEquals(1280, saved.windowWidth());
        assertEquals(720, saved.windowHeight());
        assertFalse(saved.autoConnect());
        assertFalse(saved.discreteGpu());
        assertEquals(AfterLaunch.CLOSE, saved.afterLaunch());
    }

    /** Сбой записи: сообщение в диалоге, он открыт, настройки в памяти прежние. */
    @Test
    void failedSaveKeepsDialogOpenAndSettingsUnchanged() throws Exception {
        // A regular file named blocker sits where the settings folder would have to be created, so
        // writing blocker/settings.json fails.
        Files.writeString(dir.resolve("blocker"), "");
        Settings settings = Settings.load(dir.resolve("blocker/settings.json"));
        int before = settings.memoryMb();
        // Picks the opposite end of the RamAdvisor range from the current value. The slider change
        // is then a real change, and an unchanged memoryMb shows that the failed save applied
        // nothing.
        int other = before == RamAdvisor.MIN_MB ? RamAdvisor.MAX_MB : RamAdvisor.MIN_MB;
        AtomicBoolean closed = new AtomicBoolean();

        String error = Fx.call(() -> {
            SettingsDialog dialog = new SettingsDialog(settings, dir, () -> closed.set(true));
            ((Slider) dialog.lookup("#memory")).setValue(other);
            ((Button) dialog.lookup("#save")).fire();
            return ((Label) dialog.lookup("#error")).getText();
        });
        assertFalse(error.isEmpty());
        assertFalse(closed.get());
        assertEquals(before, settings.memoryMb());
    }
}
