/*
 * Builds the signed-in main screen and offers setters that the app calls while it prepares and
 * starts the game. The play button disables itself and hands the profile and this view to
 * app.startGame. Progress then comes through setStatus, setIndeterminate, setDownloadProgress,
 * setPlayLabel and setError, and resetPlayButton restores the idle state. The progress bar and
 * byte label take no layout space until a progress setter shows them. The bottom line shows the
 * game folder and memory from settings and is rebuilt after the settings dialog closes.
 */
package dev.myserver.launcher.ui;

import dev.myserver.launcher.LauncherApp;
import dev.myserver.launcher.LauncherPaths;
import dev.myserver.launcher.api.Profile;
import dev.myserver.launcher.settings.Settings;

import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Главный экран: игрок, кнопка «Играть» с ходом подготовки, настройки и выход.
 */
public final class HomeView extends BorderPane {

    private static final String PLAY = "ИГРАТЬ";

    /**
     * Kept only so refreshInfo can rebuild the bottom line from the current settings.
     */
    private final LauncherPaths paths;
    private final Settings settings;

    private final Button play = new Button(PLAY);
    private final Label status = new Label();
    private final ProgressBar bar = new ProgressBar();
    private final Label bytes = new Label();
    private final Label info = new Label();

    public HomeView(LauncherApp app, Profile profile, LauncherPaths paths, Settings settings) {
        this.paths = paths;
        this.settings = settings;
        getStyleClass().add("home-view");

        // Верх: игрок и выход.
        Label name = new Label(profile.displayName());
        name.getStyleClass().add("player-name");
        Region spring = new Region();
        HBox.setHgrow(spring, Priority.ALWAYS);
        Button signOut = new Button("Выйти");
        signOut.getStyleClass().addAll("btn", "btn-small");
        signOut.setOnAction(e -> app.signOut());
        HBox top = new HBox(12, name, spring, signOut);
        top.setAlignment(Pos.CENTER_LEFT);
        setTop(top);

        // Середина: запуск и ход подготовки.
        play.getStyleClass().addAll("btn", "btn-primary", "btn-play");
        play.setOnAction(e -> {
            // Disabling before startGame stops a second click from starting a second launch. In
            // this view, only resetPlayButton enables the button again.
            play.setDisable(true);
            app.startGame(profile, this);
        });
        status.getStyleClass().add("status");
        status.setWrapText(true);
        bar.setMaxWidth(480);
        bytes.getStyleClass().add("muted");
        showProgress(false);
        VBox center = new VBox(14, play, status, bar, bytes);
        center.setAlignment(Pos.CENTER);
        setCenter(center);

        // Играть нельзя без ника Minecraft (он нужен для входа в игру) и при бане.
        if (!profile.hasMinecraftProfile()) {
            play.setDisable(true);
            status.setText("Привяжите ник Minecraft в профиле на сайте, чтобы играть.");
        } else if (profile.banned()) {
            play.setDisable(true);
            status.setText(profile.banReason() != null && !profile.banReason().isBlank()
                    ? "Доступ к серверу закрыт: " + profile.banReason()
                    : "Доступ к серверу закрыт.");
        }

        // Низ: папка игры и память, настройки.
        info.getStyleClass().add("muted");
        Region spring2 = new Region();
        HBox.setHgrow(spring2, Priority.ALWAYS);
        Button settingsButton = new Button("Настройки");
        settingsButton.getStyleClass().addAll("btn", "btn-small");
        settingsButton.setOnAction(e -> {
            // Диалог модальный: после возврата настройки уже сохранены или отменены.
            app.showSettings();
            refreshInfo();
        });
        HBox bottom = new HBox(12, info, spring2, settingsButton);
        bottom.setAlignment(Pos.CENTER_LEFT);
        setBottom(bottom);
        refreshInfo();
    }

    public void setStatus(String text) {
        // Clears the error styling left by an earlier setError, so a normal message isn't shown as
        // an error.
        status.getStyleClass().remove("error");
        status.setText(text);
    }

    /** Этап без известной длительности. */
    public void setIndeterminate() {
        bar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        bytes.setText("");
        showProgress(true);
    }

    public void setDownloadProgress(long done, long total) {
        // An unknown total (0 or less) makes the bar indeterminate and shows only the amount done.
        // For example, done 5242880 of total 10485760 gives progress 0.5 and "5.0 из 10.0 МБ".
        // Locale.ROOT keeps a dot as the decimal separator.
        bar.setProgress(total > 0 ? (double) done / total : ProgressBar.INDETERMINATE_PROGRESS);
        bytes.setText(total > 0
                ? String.format(Locale.ROOT, "%.1f из %.1f МБ", mb(done), mb(total))
                : String.format(Locale.ROOT, "%.1f МБ", mb(done)));
        showProgress(true);
    }

    public void setPlayLabel(String text) {
        play.setText(text);
    }

    public void resetPlayButton() {
        play.setText(PLAY);
        play.setDisable(false);
        showProgress(false);
    }

    public void setError(String text) {
        status.setText(text);
        // The guard stops the class from being added twice. Style class lists accept duplicates,
        // and setStatus removes only the first occurrence.
        if (!status.getStyleClass().contains("error")) {
            status.getStyleClass().add("error");
        }
    }

    private void refreshInfo() {
        info.setText("Папка игры: " + settings.gameDir(paths.gameDir()) + "  ·  Память: " + settings.memoryMb() + " МБ");
    }

    private void showProgress(boolean visible) {
        bar.setVisible(visible);
        // Unmanaged nodes are left out of the VBox layout, so hidden progress leaves no gap under
        // the status.
        bar.setManaged(visible);
        bytes.setVisible(visible);
        bytes.setManaged(visible);
    }

    private static double mb(long bytes) {
        return bytes / (1024.0 * 1024.0);
    }
}
