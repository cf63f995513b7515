// Стоит вместо установщика Forge (forge-<mc>-<forge>-installer.jar): по --installClient <dir>
// проверяет ванильную установку и пишет version.json Forge, наследующий ванильный.
package dev.myserver.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/** Главный класс jar установщика; версии берёт из forge-installer.properties внутри jar. */
public final class ForgeInstallerStub {

    static final String PROPERTIES = "forge-installer.properties";

    private ForgeInstallerStub() {
    }

    /** Путь библиотеки Forge в Maven — его отдаёт стенд Forge и прописывает установщик. */
    static String libraryPath(String mc, String forge) {
        String version = mc + "-" + forge;
        return "net/minecraftforge/forge/" + version + "/forge-" + version + "-universal.jar";
    }

    /** Библиотека Forge: jar с классом стенда игры. */
    static byte[] libraryJar() throws IOException {
        return Jars.of(null, Map.of(), GameStub.class);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 || !"--installClient".equals(args[0])) {
            fail("Использование: java -jar installer.jar --installClient <папка игры>");
        }
        Properties versions = new Properties();
        try (InputStream in = ForgeInstallerStub.class.getResourceAsStream("/" + PROPERTIES)) {
            if (in == null) {
                fail("В установщике нет " + PROPERTIES);
            }
            versions.load(in);
        }
        String mc = versions.getProperty("minecraft");
        String forge = versions.getProperty("forge");
        Path dir = Path.of(args[1]).toAbsolutePath();
        System.out.println("Установка Forge " + mc + "-" + forge + " в " + dir);

        // The real installer adds a profile to launcher_profiles.json; this stub only checks that
        // the file exists.
        if (!Files.isRegularFile(dir.resolve("launcher_profiles.json"))) {
            fail("Нет launcher_profiles.json в " + dir + ": сначала нужен профиль лаунчера");
        }
        Path vanilla = dir.resolve("versions").resolve(mc);
        if (!Files.isRegularFile(vanilla.resolve(mc + ".json")) || !Files.isRegularFile(vanilla.resolve(mc + ".jar"))) {
            fail("Нет ванильной версии " + mc + " (json и jar) в " + vanilla);
        }

        String id = mc + "-forge-" + forge;
        byte[] library = libraryJar();
        String path = libraryPath(mc, forge);
        // Unlike the real Forge installer, which also downloads libraries and runs its install
        // processors, this stub writes only the version json. Its jvm list is empty, and the
        // library jar is not placed under libraries.
        String json = "{\"id\":\"" + id + "\",\"inheritsFrom\":\"" + mc + "\",\"type\":\"release\","
                + "\"mainClass\":\"" + GameStub.class.getName() + "\","
                + "\"libraries\":[{\"name\":\"net.minecraftforge:forge:" + mc + "-" + forge + ":universal\","
                + "\"downloads\":{\"artifact\":{\"path\":\"" + path + "\","
                + "\"url\":\"https://maven.minecraftforge.net/" + path + "\","
                + "\"sha1\":\"" + Jars.sha1(library) + "\",\"size\":" + library.length + "}}}],"
                + "\"arguments\":{\"game\":[\"--launchTarget\",\"forgeclient\",\"--fml.forgeVersion\",\"" + forge + "\","
                + "\"--fml.mcVersion\",\"" + mc + "\",\"--fml.forgeGroup\",\"net.minecraftforge\"],\"jvm\":[]}}";
        Path target = dir.resolve("versions").resolve(id).resolve(id + ".json");
        Files.createDirectories(target.getParent());
        Files.writeString(target, json, StandardCharsets.UTF_8);
        System.out.println("Записан " + target);
    }

    private static void fail(String message) {
        System.err.println(message);
        System.exit(1);
    }
}
