/*
 * Shows the sign-in screen and offers methods the app calls while sign-in runs. The button passes
 * this view to app.signIn. The app can then report through setStatus, lock the button with
 * setBusy, and reveal the link with showVerificationUrl. The hint and the read-only link field
 * stay hidden and out of the layout until that last call.
 */
package dev.myserver.launcher.ui;

import dev.myserver.launcher.LauncherApp;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Экран входа: кнопка входа через сайт, строка состояния и ссылка для ручного открытия в
 * браузере.
 */
public final class LoginView extends VBox {

    private final Button signIn = new Button("Войти через сайт");
    private final Label status = new Label();
    private final Label linkHint = new Label("Если браузер не открылся, скопируйте ссылку и откройте её вручную:");
    private final TextField link = new TextField();

    public LoginView(LauncherApp app) {
        getStyleClass().add("login-view");
        setAlignment(Pos.CENTER);
        setSpacing(14);

        Label title = new Label("VATARLSREALM");
        title.getStyleClass().add("title");
        Label subtitle = new Label("Войдите через аккаунт сайта, чтобы играть на сервере.");
        subtitle.getStyleClass().add("muted");

        signIn.getStyleClass().addAll("btn", "btn-primary");
        signIn.setOnAction(e -> app.signIn(this));

        status.getStyleClass().add("status");
        status.setWrapText(true);

        // Ссылку можно выделить и скопировать, но не изменить.
        link.setEditable(false);
        link.getStyleClass().add("link-field");
        link.setMaxWidth(560);
        linkHint.getStyleClass().add("muted");
        linkHint.setWrapText(true);
        // Starting hidden and unmanaged lets the VBox centre the other children without an empty
        // gap.
        show(linkHint, false);
        show(link, false);

        getChildren().addAll(title, subtitle, signIn, status, linkHint, link);
    }

    public void setStatus(String text) {
        status.setText(text);
    }

    /** Пока идёт вход, кнопка недоступна. */
    public void setBusy(boolean busy) {
        signIn.setDisable(busy);
    }

    public void showVerificationUrl(String url) {
        // A later call replaces the text. Nothing in this view hides the hint and link again once
        // they are shown.
        link.setText(url);
        show(linkHint, true);
        show(link, true);
    }

    private static void show(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }
}
