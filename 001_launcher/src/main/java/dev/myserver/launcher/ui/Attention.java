package dev.myserver.launcher.ui;

import javafx.stage.Stage;

/** Возвращает окно лаунчера игроку: развернуть, показать, поднять наверх, дать фокус. */
public final class Attention {

    private Attention() {
    }

    public static void raise(Stage stage) {
        stage.setIconified(false);
        stage.show();
        stage.toFront();
        stage.requestFocus();
    }
}
