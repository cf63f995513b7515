/*
 * Checks how Library.from reads a library entry. It derives the file path and URL from coordinates
 * in the form group:artifact:version[:classifier][@extension], unless an explicit
 * downloads.artifact entry overrides them. It also checks when an entry counts as downloadable or
 * native, and which malformed entries yield null.
 */
package dev.myserver.launcher.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class LibraryTest {

    private static Library lib(String json) {
        return Library.from(JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void pathAndUrlFromCoordinatesAsForgeWritesThem() {
        Library forge = lib("""
                {"name":"net.minecraftforge:forge:1.20.1-47.2.0:universal",
                 "url":"https://maven.minecraftforge.net"}""");
        // Dots in the group become folders, followed by
        // artifact/version/artifact-version-classifier.jar.
        String path = "net/minecraftforge/forge/1.20.1-47.2.0/forge-1.20.1-47.2.0-universal.jar";
        assertEquals(path, forge.path());
        // A slash is inserted between the repository URL and the path when the URL does not end
        // with one.
        assertEquals("https://maven.minecraftforge.net/" + path, forge.url());
        // The key leaves out the version, so two versions of the same artifact share it.
        assertEquals("net.minecraftforge:forge:universal", forge.groupArtifactClassifier());
        assertTrue(forge.downloadable());
        assertFalse(forge.isNative());

        // An @zip suffix replaces the .jar extension.
        assertEquals("de/oceanlabs/mcp/mcp_config/1.20.1/mcp_config-1.20.1.zip",
                lib("{\"name\":\"de.oceanlabs.mcp:mcp_config:1.20.1@zip\"}").path());
        // An entry with no URL is not downloadable.
        assertFalse(lib("{\"name\":\"a:b:1\"}").downloadable());
        // Fewer than three coordinate parts, an empty artifact or a missing name all make from()
        // return null.
        assertNull(lib("{\"name\":\"a:b\"}"));
        assertNull(lib("{\"name\":\"a::1\"}"));
        assertNull(lib("{\"url\":\"https://x/\"}"));
    }

    @Test
    void downloadsArtifactWinsAndNativesAreRecognised() {
        Library lwjgl = lib("""
                {"name":"org.lwjgl:lwjgl:3.3.1:natives-linux",
                 "downloads":{"artifact":{"path":"custom/lwjgl.jar","url":"https://x/l.jar","sha1":"ab12"}}}""");
        // An explicit artifact path, URL and sha1 win over anything derived from the coordinates.
        assertEquals("custom/lwjgl.jar", lwjgl.path());
        assertEquals("https://x/l.jar", lwjgl.url());
        assertEquals("ab12", lwjgl.sha1());
        // The natives-linux classifier marks the library as native.
        assertTrue(lwjgl.isNative());
        assertEquals("org.lwjgl:lwjgl:natives-linux", lwjgl.groupArtifactClassifier());

        // Пустой url у Forge: файл кладёт его установщик.
        Library placed = lib("""
                {"name":"net.minecraftforge:forge:47.2.0:client","url":"https://maven.minecraftforge.net/",
                 "downloads":{"artifact":{"path":"f/client.jar","url":""}}}""");
        // An empty artifact URL makes the entry non-downloadable even though a repository URL is
        // present, and a missing sha1 reads as null.
        assertFalse(placed.downloadable());
        assertNull(placed.sha1());
    }
}
