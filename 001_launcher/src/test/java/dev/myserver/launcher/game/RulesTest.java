/*
 * Checks Rules.allows against rule lists: operating system name and architecture matched against
 * the current machine's properties, feature flags matched against a given set, and the last
 * matching rule deciding.
 */
package dev.myserver.launcher.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Set;

import org.junit.jupiter.api.Test;

class RulesTest {

    /**
     * A null string passes null JSON straight to Rules.allows, and the listed features form the
     * set of active flags.
     */
    private static boolean allows(String rules, String... features) {
        JsonElement json = rules == null ? null : JsonParser.parseString(rules);
        return Rules.allows(json, Set.of(features));
    }

    @Test
    void osNameAndArchFollowThisMachine() {
        String name = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        try {
            // Rules reads these properties at call time, so they are overridden here and restored
            // in finally.
            System.setProperty("os.name", "Windows 10");
            System.setProperty("os.arch", "amd64");
            // "Windows 10" matches "windows". amd64 does not match x86, while "Mac OS X" with i386
            // matches osx with x86.
            assertTrue(allows("[{\"action\":\"allow\",\"os\":{\"name\":\"windows\"}}]"));
            assertFalse(allows("[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}]"));
            assertTrue(allows("""
                    [{"action":"allow"},{"action":"disallow","os":{"name":"osx"}}]"""));
            assertFalse(allows("[{\"action\":\"allow\",\"os\":{\"arch\":\"x86\"}}]"));
            System.setProperty("os.name", "Mac OS X");
            System.setProperty("os.arch", "i386");
            assertTrue(allows("[{\"action\":\"allow\",\"os\":{\"name\":\"osx\",\"arch\":\"x86\"}}]"));
        } finally {
            System.setProperty("os.name", name);
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    void featuresMustMatchTheirValuesAndLastMatchWins() {
        // Null rules and a non-array rules value allow, but an empty array disallows because no
        // rule matches.
        assertTrue(allows(null));
        assertTrue(allows("{}"));
        assertFalse(allows("[]"));
        // A flag required to be true must be in the set.
        String resolution = "[{\"action\":\"allow\",\"features\":{\"has_custom_resolution\":true}}]";
        assertTrue(allows(resolution, "has_custom_resolution"));
        assertFalse(allows(resolution));
        // A flag required to be false must be absent from the set.
        String notDemo = "[{\"action\":\"allow\",\"features\":{\"is_demo_user\":false}}]";
        assertTrue(allows(notDemo));
        assertFalse(allows(notDemo, "is_demo_user"));
        // A later matching rule overrides an earlier one, in either direction.
        assertFalse(allows("""
                [{"action":"allow"},{"action":"disallow","features":{"x":true}}]""", "x"));
        assertTrue(allows("""
                [{"action":"disallow","features":{"x":true}},{"action":"allow"}]""", "x"));
    }
}
