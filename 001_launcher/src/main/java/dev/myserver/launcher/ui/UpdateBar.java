package dev.myserver.launcher.ui;

import dev.myserver.launcher.update.LauncherUpdater;

import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Полоса с предложением обновить лаунчер. Скрыта, пока нечего показывать. На время входа кнопку
 * можно заблокировать.
 */
public final class UpdateBar extends HBox {

    private final Label text = new Label();
    private final Button action = new Button("Обновить");

    public UpdateBar() {
        getStyleClass().add("update-bar");
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(12);

        text.getStyleClass().add("update-text");

        Region spring = new Region();
        HBox.setHgrow(spring, Priority.ALWAYS);

        action.getStyleClass().addAll("btn", "btn-primary", "btn-small");

        getChildren().addAll(text, spring, action);

        // Невидимый баннер должен быть unmanaged, иначе занимает место и пихает макет.
        setVisible(false);
        setManaged(false);
    }

    /** Блокирует кнопку; если полоса видна, поясняет, что обновление установится после входа. */
    public void setLocked(boolean locked) {
        action.setDisable(locked);
        // The text changes only while the bar is shown; unlocking re-enables the button but keeps
        // whatever text is there.
        if (locked && isVisible()) {
            text.setText("Обновление доступно — установим после входа");
        }
    }

    /** Показывает предложение обновиться; по кнопке вызывается onUpdate с этим обновлением. */
    public void show(LauncherUpdater.Available update, Consumer<LauncherUpdater.Available> onUpdate) {
        String message = "Доступна версия " + update.version();
        if (update.mandatory()) {
            message += " — обновление обязательно";
        }
        // Null or blank notes are left out, so the message ends right after the version or the
        // mandatory note.
        if (update.notes() != null && !update.notes().isBlank()) {
            message += ". " + update.notes();
        }
        text.setText(message);
        // Each call replaces the handler, so the button always passes the update from the latest
        // show call.
        action.setOnAction(e -> onUpdate.accept(update));
        setVisible(true);
        setManaged(true);
    }

    /** Показывает текущий этап и отключает кнопку. */
    public void setBusy(String stage) {
        text.setText(stage);
        action.setDisable(true);
    }

    public void setFailed(String reason) {
        // Only the caption changes; the handler set by show stays, so the retry runs onUpdate
        // again with the same update.
        text.setText(reason);
        action.setDisable(false);
        action.setText("Повторить");
    }
}
