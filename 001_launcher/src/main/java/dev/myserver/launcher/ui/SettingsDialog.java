/*
 * Edits a shared Settings object through a window-modal dialog. show() builds the stage and blocks
 * until it closes, and the constructor fills each control from the current settings. save() reads
 * every control into a Values record first, so a parse error touches nothing. It then snapshots
 * the current settings into a second Values, applies the new one and writes the file. If the write
 * fails, the snapshot is put back. Both save and cancel end by running the close callback.
 */
package dev.myserver.launcher.ui;

import dev.myserver.launcher.Log;
import dev.myserver.launcher.settings.RamAdvisor;
import dev.myserver.launcher.settings.Settings;
import dev.myserver.launcher.settings.Settings.AfterLaunch;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * Диалог настроек. «Сохранить» применяет поля и пишет файл; при ошибке диалог остаётся открытым, а
 * настройки не меняются. «Отмена» ничего не меняет.
 */
public final class SettingsDialog extends VBox {

    /**
     * Changed in place by save(), so the caller that passed it in sees the new values as soon as
     * the dialog closes.
     */
    private final Settings settings;
    /**
     * Run only after a successful save or on cancel. In show() it is stage::close, which lets
     * showAndWait return.
     */
    private final Runnable close;

    private final TextField gameDir = new TextField();
    private final Slider memory = new Slider(RamAdvisor.MIN_MB, RamAdvisor.MAX_MB, RamAdvisor.MIN_MB);
    private final TextField width = new TextField();
    private final TextField height = new TextField();
    private final CheckBox autoConnect = new CheckBox("Сразу подключаться к серверу");
    private final CheckBox discreteGpu = new CheckBox("Запускать на дискретной видеокарте");
    private final ChoiceBox<AfterLaunch> afterLaunch = new ChoiceBox<>();
    /**
     * Empty until a save attempt fails. A successful save closes the dialog, so the text never
     * needs clearing.
     */
    private final Label error = new Label();

    /** Открывает диалог поверх окна и возвращается, когда он закрыт. */
    public static void show(Stage owner, Settings settings, Path defaultGameDir) {
        // A new stage is built on every call, so no control state carries over between openings.
        Stage stage = new Stage();
        stage.initOwner(owner);
        // WINDOW_MODAL blocks input to the owner window only, not to the rest of the application.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("Настройки");
        Scene scene = new Scene(new SettingsDialog(settings, defaultGameDir, stage::close));
        // Copies the owner's stylesheets so that app-root, btn and the other style classes resolve
        // here. The owner must already have a scene, or this line throws.
        scene.getStylesheets().setAll(owner.getScene().getStylesheets());
        stage.setScene(scene);
        stage.setResizable(false);
        // showAndWait must run on the JavaFX application thread, and it does not return until
        // close runs or the user shuts the window.
        stage.showAndWait();
    }

    /** Панель диалога; close закрывает окно после сохранения или отмены. */
    SettingsDialog(Settings settings, Path defaultGameDir, Runnable close) {
        this.settings = settings;
        this.close = close;
        getStyleClass().addAll("app-root", "settings-dialog");
        setSpacing(14);

        // Папка игры: пустое поле — папка по умолчанию.
        gameDir.setId("gameDir");
        // An empty field shows the default folder as its prompt, and save() turns empty text into
        // null, which means "use the default".
        gameDir.setPromptText(defaultGameDir.toString());
        gameDir.setPrefColumnCount(28);
        // A null customGameDir means the default is in use, so the field stays empty and the
        // prompt stays visible.
        if (settings.customGameDir() != null) {
            gameDir.setText(settings.customGameDir().toString());
        }
        Button choose = new Button("Выбрать…");
        choose.getStyleClass().addAll("btn", "btn-small");
        choose.setOnAction(e -> chooseFolder(defaultGameDir));
        Button reset = new Button("По умолчанию");
        reset.getStyleClass().addAll("btn", "btn-small");
        // Clearing is enough to restore the default, because save() maps empty text to a null
        // folder.
        reset.setOnAction(e -> gameDir.clear());
        HBox.setHgrow(gameDir, Priority.ALWAYS);
        HBox folderRow = new HBox(8, gameDir, choose, reset);
        folderRow.setAlignment(Pos.CENTER_LEFT);

        // Память шагом 256 МБ.
        memory.setId("memory");
        // A major unit of 1024 with 3 minor ticks puts ticks 1024 / (3 + 1) = 256 MB apart from
        // the minimum, and snapping keeps dragged values on those ticks.
        memory.setMajorTickUnit(1024);
        memory.setMinorTickCount(3);
        memory.setSnapToTicks(true);
        // Arrow keys move by the same 256 MB step as the ticks.
        memory.setBlockIncrement(256);
        memory.setValue(settings.memoryMb());
        Label memoryText = new Label();
        memoryText.getStyleClass().add("muted");
        // The number follows the slider live and is rounded by "%.0f". The recommendation is
        // computed once, when the dialog is built, because it is joined as a plain string.
        memoryText.textProperty().bind(memory.valueProperty().asString("%.0f МБ")
                .concat(" (рекомендуется " + RamAdvisor.recommendedMb() + " МБ)"));
        HBox.setHgrow(memory, Priority.ALWAYS);
        HBox memoryRow = new HBox(8, memory, memoryText);
        memoryRow.setAlignment(Pos.CENTER_LEFT);

        // Размер окна игры: пусто — не задавать.
        width.setId("windowWidth");
        height.setId("windowHeight");
        width.setPromptText("ширина");
        height.setPromptText("высота");
        width.setPrefColumnCount(6);
        height.setPrefColumnCount(6);
        // Without a custom size both fields stay empty and show their prompts, and size() reads
        // empty as 0.
        if (settings.hasCustomWindowSize()) {
            width.setText(Integer.toString(settings.windowWidth()));
            height.setText(Integer.toString(settings.windowHeight()));
        }
        HBox sizeRow = new HBox(8, width, new Label("×"), height);
        sizeRow.setAlignment(Pos.CENTER_LEFT);

        autoConnect.setId("autoConnect");
        autoConnect.setSelected(settings.autoConnect());
        discreteGpu.setId("discreteGpu");
        discreteGpu.setSelected(settings.discreteGpu());

        afterLaunch.setId("afterLaunch");
        afterLaunch.getItems().setAll(AfterLaunch.values());
        // ChoiceBox only calls toString to show its items. Picking an item never parses text, so
        // fromString is never relied on.
        afterLaunch.setConverter(new StringConverter<>() {
            @Override
            public String toString(AfterLaunch value) {
                // Guards against a null value, for example when the stored choice is null and
                // nothing is selected.
                return value == null ? "" : value.label();
            }

            @Override
            public AfterLaunch fromString(String text) {
                return null;
            }
        });
        afterLaunch.setValue(settings.afterLaunch());

        // Labels go in column 0 and controls in column 1. The two check boxes sit in column 1 with
        // no label, so they line up with the controls above.
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.addRow(0, new Label("Папка игры"), folderRow);
        grid.addRow(1, new Label("Память"), memoryRow);
        grid.addRow(2, new Label("Размер окна игры"), sizeRow);
        grid.addRow(3, new Label("После запуска игры"), afterLaunch);
        grid.add(autoConnect, 1, 4);
        grid.add(discreteGpu, 1, 5);

        error.setId("error");
        error.getStyleClass().add("error");
        error.setWrapText(true);

        Button save = new Button("Сохранить");
        save.setId("save");
        save.getStyleClass().addAll("btn", "btn-primary");
        // Enter fires save and Escape fires cancel, because these are the scene's default and
        // cancel buttons.
        save.setDefaultButton(true);
        save.setOnAction(e -> save());
        Button cancel = new Button("Отмена");
        cancel.setId("cancel");
        cancel.getStyleClass().add("btn");
        cancel.setCancelButton(true);
        // Cancel only closes the window, so nothing set in the controls reaches settings.
        cancel.setOnAction(e -> close.run());
        HBox buttons = new HBox(8, save, cancel);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        getChildren().addAll(grid, error, buttons);
    }

    private void chooseFolder(Path defaultGameDir) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Папка игры");
        // Starts from the saved folder, not from text typed into the field. If that folder does
        // not exist as a directory, the chooser opens at its own default.
        File start = settings.gameDir(defaultGameDir).toFile();
        if (start.isDirectory()) {
            chooser.setInitialDirectory(start);
        }
        File dir = chooser.showDialog(getScene().getWindow());
        // The chooser returns null when dismissed, which leaves the field as it was.
        if (dir != null) {
            gameDir.setText(dir.getAbsolutePath());
        }
    }

    private void save() {
        Values fresh;
        try {
            // Surrounding spaces are dropped, so a field holding only spaces counts as empty and
            // means the default folder.
            String folder = gameDir.getText().trim();
            // All parsing happens here, before settings change. An invalid path throws
            // InvalidPathException. Width "abc", "12.5" or "99999999999" (beyond int range) throws
            // NumberFormatException. Either exception is caught below and leaves settings as they
            // were.
            fresh = new Values(folder.isEmpty() ? null : Paths.get(folder),
                    (int) Math.round(memory.getValue()),
                    size(width), size(height),
                    autoConnect.isSelected(), discreteGpu.isSelected(), afterLaunch.getValue());
        } catch (NumberFormatException e) {
            error.setText("Размер окна — целое число пикселей, либо оставьте поля пустыми.");
            return;
        } catch (InvalidPathException e) {
            error.setText("Папка игры указана неверно.");
            return;
        }
        // The snapshot must be taken before applyTo, because applyTo overwrites the same object.
        Values old = Values.of(settings);
        // settings.save() takes no arguments, so the new values must be on the object before it
        // writes.
        fresh.applyTo(settings);
        try {
            settings.save();
        } catch (IOException e) {
            // Несохранённое не должно остаться в памяти.
            old.applyTo(settings);
            // The failure is logged and shown, and the dialog stays open so the user can retry or
            // cancel.
            Log.error("настройки не сохранены", e);
            error.setText("Не удалось сохранить настройки: " + e.getMessage());
            return;
        }
        // Reached only after a successful write.
        close.run();
    }

    /** Пустое поле — 0, «не задан». */
    private static int size(TextField field) {
        // Examples: "" or "  " gives 0 (not set), " 720 " gives 720, and "-5" parses to -5 because
        // no range is checked here.
        String text = field.getText().trim();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    /** Значения полей настроек, чтобы применить их разом или вернуть прежние. */
    private record Values(Path gameDir, int memoryMb, int width, int height,
                          boolean autoConnect, boolean discreteGpu, AfterLaunch afterLaunch) {

        /**
         * Reads customGameDir rather than the resolved folder, so restoring a snapshot keeps
         * "default" as null. Width and height are copied even when no custom size is set, so
         * setWindowSize gets them back unchanged.
         */
        static Values of(Settings s) {
            return new Values(s.customGameDir(), s.memoryMb(), s.windowWidth(), s.windowHeight(),
                    s.autoConnect(), s.discreteGpu(), s.afterLaunch());
        }

        /**
         * Width and height go through one setter call, so they are always applied as a pair.
         */
        void applyTo(Settings s) {
            s.setGameDir(gameDir);
            s.setMemoryMb(memoryMb);
            s.setWindowSize(width, height);
            s.setAutoConnect(autoConnect);
            s.setDiscreteGpu(discreteGpu);
            s.setAfterLaunch(afterLaunch);
        }
    }
}
