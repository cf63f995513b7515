// Стоит вместо самой игры (Minecraft с Forge): печатает полученные аргументы, проверяет билет
// входа в .myserver/session.json и, как игра при первом запуске, создаёт options.txt.
package dev.myserver.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Запускается командой лаунчера; рабочий каталог — папка игры. */
public final class GameStub {

    private GameStub() {
    }

    public static void main(String[] args) throws IOException {
        // Unlike the game, which opens a window and runs until closed, this stub only prints and
        // returns.
        System.out.println("Стенд игры, аргументы: " + String.join(" ", args));
        System.out.println("java.library.path: " + System.getProperty("java.library.path"));
        String[] natives = new File(System.getProperty("java.library.path", ".").split(File.pathSeparator)[0]).list();
        System.out.println("нативы: " + (natives == null ? "нет" : String.join(", ", natives)));

        Path gameDir = Path.of("").toAbsolutePath();
        Path session = gameDir.resolve(".myserver").resolve("session.json");
        Matcher ticket = Pattern.compile("\"joinTicket\"\\s*:\\s*\"([^\"]+)\"")
                .matcher(Files.isRegularFile(session) ? Files.readString(session, StandardCharsets.UTF_8) : "");
        if (!ticket.find()) {
            System.out.println("Нет билета входа в " + session);
            System.exit(2);
        }
        System.out.println("Билет входа найден: " + ticket.group(1).substring(0, Math.min(6, ticket.group(1).length())) + "…");

        Path options = gameDir.resolve("options.txt");
        if (!Files.exists(options)) {
            // The game writes its full option list; this stub writes just four keys.
            Files.writeString(options, "version:3465\nresourcePacks:[\"vanilla\"]\nincompatibleResourcePacks:[]\nlang:ru_ru\n",
                    StandardCharsets.UTF_8);
            System.out.println("Создан " + options);
        }
        System.out.println("Игра завершена.");
    }
}
