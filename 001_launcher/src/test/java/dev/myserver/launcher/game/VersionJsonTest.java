/*
 * Checks that VersionJson merges a child version over its parent. The parent is parsed from UTF-8
 * bytes and the child from a string, with the parsed parent passed in. The merged libraries and
 * argument lists are then compared with exact expected lists.
 */
package dev.myserver.launcher.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class VersionJsonTest {

    /**
     * Parent fixture. The x:gated library and the width pair sit behind allow rules on features,
     * so they can appear only when a matching feature is requested.
     */
    static final String VANILLA = """
            {"id":"1.20.1","mainClass":"net.minecraft.client.main.Main",
             "libraries":[{"name":"org.ow2.asm:asm:9.3"},{"name":"com.google.guava:guava:31.1"},
               {"name":"x:gated:1","rules":[{"action":"allow","features":{"f":true}}]}],
             "arguments":{"jvm":["-Djava.library.path=${natives_directory}","-cp","${classpath}"],
               "game":["--username","${auth_player_name}",
                 {"rules":[{"action":"allow","features":{"has_custom_resolution":true}}],
                  "value":["--width","${resolution_width}"]}]}}""";
    static final String FORGE = """
            {"id":"1.20.1-forge-47.2.0","inheritsFrom":"1.20.1","mainClass":"cpw.mods.bootstraplauncher.BootstrapLauncher",
             "libraries":[{"name":"org.ow2.asm:asm:9.5"},{"name":"net.minecraftforge:fmlcore:47.2.0"}],
             "arguments":{"jvm":["-DlibraryDirectory=${library_directory}"],"game":["--launchTarget","forgeclient"]}}""";

    static VersionJson forgeOverVanilla() {
        return VersionJson.parse(FORGE, VersionJson.parse(VANILLA.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void childLibrariesWinAndArgumentsComeParentFirst() {
        VersionJson version = forgeOverVanilla();
        // Child libraries come first, and the parent's asm 9.3 is replaced by the child's 9.5.
        // Guava follows from the parent, and x:gated:1 is left out because libraries() is given no
        // feature to satisfy its rule.
        assertEquals(List.of("org.ow2.asm:asm:9.5", "net.minecraftforge:fmlcore:47.2.0", "com.google.guava:guava:31.1"),
                version.libraries().stream().map(Library::name).toList());
        assertEquals(List.of("--username", "${auth_player_name}", "--launchTarget", "forgeclient"),
                version.arguments("game", Set.of()));
        // With has_custom_resolution, the gated pair is kept in its place inside the parent's
        // list, still ahead of the child's arguments.
        assertEquals(List.of("--username", "${auth_player_name}", "--width", "${resolution_width}",
                "--launchTarget", "forgeclient"), version.arguments("game", Set.of("has_custom_resolution")));
        // The parent's jvm list has three entries, so index 3 is the first child argument.
        assertEquals("-DlibraryDirectory=${library_directory}", version.arguments("jvm", Set.of()).get(3));
    }
}
