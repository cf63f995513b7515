package dev.myserver.launcher.ui;

import dev.myserver.launcher.Log;

import java.io.IOException;
import java.io.InputStream;

import javafx.scene.text.Font;

/** Фирменные шрифты: загружаются из ресурсов до применения launcher.css. */
public final class Brand {

    /** Файлы семейства «Open Sans» в ресурсах. */
    private static final String[] FONTS = {
        "/dev/myserver/launcher/fonts/OpenSans-Regular.ttf",
        "/dev/myserver/launcher/fonts/OpenSans-Bold.ttf",
    };

    private Brand() {
    }

    public static void installFonts() {
        for (String name : FONTS) {
            try (InputStream in = Brand.class.getResourceAsStream(name)) {
                // Без шрифта окно остаётся рабочим — с системным шрифтом.
                if (in == null || Font.loadFont(in, 14) == null) {
                    Log.info("шрифт не загружен: {}", name);
                }
            } catch (IOException e) {
                Log.info("шрифт не загружен: {} ({})", name, e.getMessage());
            }
        }
    }
}
