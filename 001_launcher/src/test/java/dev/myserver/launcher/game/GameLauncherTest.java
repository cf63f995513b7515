/*
 * Checks the exact command that GameLauncher builds from a Forge-over-vanilla version JSON, a
 * single library and fixed options. It asserts the order: java, memory flags, library path,
 * classpath, the remaining JVM arguments, the main class, then the game arguments.
 */
package dev.myserver.launcher.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameLauncherTest {

    @TempDir
    Path dir;

    @Test
    void commandHasValuesFilledAndMainClassBetweenJvmAndGameArguments() {
        Path java = dir.resolve("jdk/bin/java");
        Path lib = dir.resolve("libraries/a.jar");
        // 2048 MB of memory, with the window size and server given as options.
        GameLauncher.Options options = new GameLauncher.Options(java, "1.20.1", "1.20.1-forge-47.2.0", "5",
                "Steve", "0000-1111", 2048, "127.0.0.1", 25565, false, 854, 480);

        List<String> command = new GameLauncher(dir).buildCommand(
                VersionJsonTest.forgeOverVanilla(), List.of(lib), options);

        Path jar = dir.resolve("versions/1.20.1-forge-47.2.0/1.20.1-forge-47.2.0.jar");
        // -Xms is half of -Xmx (2048 → 1024). The natives folder is named after the vanilla
        // version, while the client jar is named after the Forge version. The classpath puts the
        // library before the version jar, joined by the platform's path separator.
        assertEquals(List.of(java.toString(), "-Xmx2048M", "-Xms1024M",
                "-Djava.library.path=" + dir.resolve("natives/1.20.1"),
                "-cp", lib + File.pathSeparator + jar,
                "-DlibraryDirectory=" + dir.resolve("libraries"),
                "cpw.mods.bootstraplauncher.BootstrapLauncher",
                "--username", "Steve", "--width", "854", "--launchTarget", "forgeclient"), command);
    }
}
