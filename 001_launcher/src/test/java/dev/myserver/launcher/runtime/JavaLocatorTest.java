/*
 * Builds fake Java homes in a temp folder and checks how JavaLocator reads their major version and
 * picks an executable. Each home is an empty bin/java plus a release file with a JAVA_VERSION
 * line. The same homes show which GcFlags.forJava gives per major.
 */
package dev.myserver.launcher.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.myserver.launcher.game.GcFlags;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

class JavaLocatorTest {

    @TempDir
    Path dir;

    /**
     * The release file's second line is the given JAVA_VERSION line; bin/java is only an empty
     * file.
     */
    private Path home(String name, String release) throws Exception {
        Path home = Files.createDirectories(dir.resolve(name));
        Files.createFile(Files.createDirectories(home.resolve("bin")).resolve("java"));
        Files.writeString(home.resolve("release"), "IMPLEMENTOR=\"Eclipse Adoptium\"\n" + release + "\n");
        return home;
    }

    @Test
    void majorFromReleaseFileDecidesGcFlags() throws Exception {
        Path java17 = home("17", "JAVA_VERSION=\"17.0.15\"");
        Path java8 = home("8", "JAVA_VERSION=\"1.8.0_392\"");
        // "17.0.15" yields 17 and the old scheme "1.8.0_392" yields 8, while a folder without a
        // release file yields 0.
        assertEquals(17, JavaLocator.releaseMajor(java17));
        assertEquals(8, JavaLocator.releaseMajor(java8));
        assertEquals(0, JavaLocator.releaseMajor(dir.resolve("none")));

        assertTrue(GcFlags.forJava(java17.resolve("bin/java")).contains("-XX:+UseG1GC"));
        // Major 8 and an unknown major both get an empty flag list.
        assertEquals(0, GcFlags.forJava(java8.resolve("bin/java")).size());
        assertEquals(0, GcFlags.forJava(dir.resolve("none/bin/java")).size());
    }

    @Test
    @DisabledOnOs(OS.WINDOWS)
    void findTakesTheFirstHomeOfTheRequiredMajorFollowingPathLinks() throws Exception {
        Path java8 = home("8", "JAVA_VERSION=\"1.8.0_392\"");
        Path java17 = home("17", "JAVA_VERSION=\"17.0.15\"");
        Path usrBin = Files.createDirectories(dir.resolve("usr/bin"));
        Files.createSymbolicLink(usrBin.resolve("java"), java17.resolve("bin/java"));

        // The home in the first argument is major 8 and is passed over. The search list's first
        // entry does not exist, and the second holds a link to the 17 home, so the result is the
        // link's real target.
        JavaLocator.Result found = JavaLocator.find(java8.toString(), null, dir + "/nope:" + usrBin);
        assertEquals(java17.toRealPath().resolve("bin/java"), found.executable());
        assertEquals(17, found.major());
        // Found through the second argument alone, the executable is the home's bin/java as given,
        // not a real path.
        assertEquals(java17.resolve("bin/java"), JavaLocator.find(null, java17.toString(), null).executable());
        // Neither the 8 home, the empty second argument, nor a search folder lacking a java file
        // gives a match, so the result is null.
        assertNull(JavaLocator.find(java8.toString(), "", dir.toString()));
    }
}
