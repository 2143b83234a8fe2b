/*
 * Loads Config from a fresh temporary plug-in folder and checks both the file it leaves on disk
 * and the values it reads back. The first test expects a commented default file on first load,
 * then expects a hand-edited file to survive a later load byte for byte and to supply its own
 * values. The second test writes partial, quoted or blank YAML and expects the code's own defaults
 * to fill every gap. Each load() builds a new Config, so the file on disk is the only state
 * carried from one load to the next.
 */
package de.obsafen.joinme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class ConfigTest {
    @TempDir
    Path folder;

    private Config load() {
        // Each call builds a new Config on plugins/joinme below the temp folder, so a later load
        // sees only what is on disk.
        Config config = new Config(folder.resolve("plugins/joinme"), LoggerFactory.getLogger("test"));
        config.load();
        return config;
    }

    @Test
    void writesTheCommentedDefaultOnceAndKeepsAnEditedFile() throws Exception {
        Config config = load();
        Path file = folder.resolve("plugins/joinme/config.yml");
        assertTrue(Files.readString(file).contains("# Permission-based cooldowns (in minutes)"));
        // The written default file gives 60 seconds here, while a file without the key gives 30
        // (see the second test), so the default file and the code defaults differ.
        assertEquals(60, config.getCooldownSeconds());
        assertEquals(Map.of("joinme.vip", 0L, "joinme.premium", 5L, "joinme.default", 60L), config.getPermissionCooldowns());
        assertTrue(config.isCommandEnabled("bedwars-7"));

        // The edited file drops most keys and enables commands only on hub; loading it again must
        // leave these exact bytes in place rather than rewrite the file.
        String edited = "command-enabled-servers: [hub]\ncommand-enabled-groups: []\ncooldown-seconds: 120\n";
        Files.writeString(file, edited);
        config = load();
        assertEquals(edited, Files.readString(file));
        assertEquals(120, config.getCooldownSeconds());
        assertTrue(config.isCommandEnabled("hub"));
        assertFalse(config.isCommandEnabled("bedwars-7"));
    }

    @Test
    void readsQuotedLinesAndTakesCodeDefaultsForMissingOrEmptyKeys() throws Exception {
        Files.createDirectories(folder.resolve("plugins/joinme"));
        // The line number is a quoted string, yet it is expected to read as the integer 3.
        Files.writeString(folder.resolve("plugins/joinme/config.yml"), "message-lines:\n  - text: \"<red>hi\"\n    line: \"3\"\n");
        Config config = load();
        assertEquals(1, config.getMessageLines().size());
        assertEquals(3, config.getMessageLines().get(0).getLine());
        assertEquals(30, config.getCooldownSeconds());
        assertTrue(config.isEnablePlayerHead());
        assertTrue(config.getPermissionCooldowns().isEmpty());

        Files.writeString(folder.resolve("plugins/joinme/config.yml"), "cooldown-seconds: 30\n");
        config = load();
        // Without message-lines the code falls back to two lines, at positions 2 and 7.
        assertEquals(2, config.getMessageLines().size());
        assertEquals(2, config.getMessageLines().get(0).getLine());
        assertEquals(7, config.getMessageLines().get(1).getLine());

        Files.writeString(folder.resolve("plugins/joinme/config.yml"),
                "command-enabled-servers:\ncommand-enabled-groups: [bed]\nenable-player-head:\ncooldown-seconds:\n");
        config = load();
        assertTrue(config.isCommandEnabled("bedwars-1"));
        // With no notification-enabled-servers key, lobby is expected to get no notifications.
        assertFalse(config.isNotificationEnabled("lobby"));
        assertTrue(config.isEnablePlayerHead());
        assertEquals(30, config.getCooldownSeconds());
    }
}
