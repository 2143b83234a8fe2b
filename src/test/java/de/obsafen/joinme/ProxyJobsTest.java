/*
 * Drives JoinMe end to end through StandInProxy. Each test types console lines that connect
 * players to servers with given permissions and run commands, then reads back as plain text what
 * each player or the console received. @BeforeEach and @TempDir give every test a new proxy and
 * data folder, so players, cooldowns and the config file never carry over between tests. reload()
 * applies edited YAML through /jmreload, which the console may always run.
 */
package de.obsafen.joinme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.proxy.StandInProxy;

/** Jobs 1 to 5 and 8, with JoinMe loaded by the stand-in proxy. */
class ProxyJobsTest {
    static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    /**
     * reload() puts this in front of whatever a test adds, so lobby stays the only command server
     * and lobby and hub keep receiving notifications.
     */
    static final String SERVERS = "command-enabled-servers: [lobby]\nnotification-enabled-servers: [lobby, hub]\n";

    @TempDir
    Path folder;
    StandInProxy proxy;

    @BeforeEach
    void start() throws Exception {
        proxy = new StandInProxy(folder, new PrintStream(OutputStream.nullOutputStream()));
        proxy.load(JoinMePlugin.class.getName());
    }

    private void type(String... lines) {
        for (String line : lines) {
            proxy.type(line);
        }
    }

    private List<String> texts(String name) {
        return proxy.received(name).stream().map(PLAIN::serialize).collect(Collectors.toList());
    }

    private void reload(String yaml) throws Exception {
        Files.writeString(folder.resolve("plugins/joinme/config.yml"), SERVERS + yaml);
        type("/jmreload");
    }

    @Test
    void startWritesTheConfigAndRegistersThreeCommandsWithTheirAliases() throws Exception {
        assertTrue(Files.readString(folder.resolve("plugins/joinme/config.yml")).startsWith("# Servers where"));
        // The console runs all seven lines. /joinme is refused because the console is not a
        // player, both reload aliases answer, all three version aliases answer, and /nothing is
        // unknown: hence the counts 2 and 3.
        type("/joinme", "/joinmereload", "/jmreload", "/joinmeversion", "/jmversion", "/jmv", "/nothing");
        List<String> console = texts("console");
        assertTrue(console.contains("Only players can use this command!"));
        assertEquals(2, console.stream().filter("Configuration successfully reloaded!"::equals).count());
        assertEquals(3, console.stream().filter("Plugin Version: 1.0.0 (stable)"::equals).count());
        assertTrue(console.contains("Unknown command."));
    }

    @Test
    void joinmeReachesPlayersOnOtherNotificationServersOnly() {
        // With the default config, Bob shares Alice's server and Dora is on survival, which gets
        // no notifications, so only Carl on lobby should hear of it.
        type("connect Alice bedwars-3 joinme.use", "connect Bob bedwars-3", "connect Carl lobby",
                "connect Dora survival", "Alice /joinme");
        assertEquals(List.of("Join notification sent!"), texts("Alice"));
        assertEquals(List.of(), texts("Bob"));
        assertEquals(List.of(), texts("Dora"));
        assertEquals(1, texts("Carl").size());

        Component message = proxy.received("Carl").get(0);
        String[] rows = PLAIN.serialize(message).split("\n");
        // The head gives eight rows of eight blocks, and the default lines at positions 2 and 7
        // land at indices 1 and 6.
        assertEquals(8, rows.length);
        assertEquals("████████ Alice is now on bedwars-3", rows[1]);
        assertEquals("████████ ▶ Click here to join!", rows[6]);
        // Only the child whose text is that row carries the click and hover events, so it is found
        // by its plain text.
        Component row = message.children().stream()
                .filter(child -> PLAIN.serialize(child).equals("Alice is now on bedwars-3")).findFirst().orElseThrow();
        assertEquals(ClickEvent.runCommand("/server bedwars-3"), row.clickEvent());
        assertEquals("Click here to join bedwars-3!", PLAIN.serialize((Component) row.hoverEvent().value()));
    }

    @Test
    void reloadAppliesTheEditedConfigAndNeedsItsPermission() throws Exception {
        type("connect Alice lobby joinme.use joinme.reload", "connect Bob hub", "Bob /joinmereload", "Bob /jmreload");
        // Bob lacks joinme.reload, so both aliases answer exactly as an unknown command would.
        assertEquals(List.of("Unknown command.", "Unknown command."), texts("Bob"));

        Files.writeString(folder.resolve("plugins/joinme/config.yml"),
                SERVERS + "enable-player-head: false\nmessage-lines:\n  - text: \"<player> @ <server>\"\n    line: 1\n");
        type("Alice /joinmereload", "Alice /joinme");
        assertTrue(texts("Alice").contains("Configuration successfully reloaded!"));
        // Bob's first two messages are the refusals, so index 2 is the notification. With the head
        // off, it is just the one configured line with <player> and <server> filled in.
        assertEquals("Alice @ lobby", texts("Bob").get(2));
    }

    @Test
    void joinmeRefusesConsoleNoServerDisabledServerCooldownAndNoPermission() {
        // Eve is on no server, Fay is on survival, which SERVERS leaves out, and Gus holds no
        // permission. Hal holds only joinme.premium, yet his command goes through.
        type("/joinme", "connect Eve - joinme.use", "Eve /joinme", "connect Fay survival joinme.use", "Fay /joinme",
                "connect Gus lobby", "Gus /joinme", "connect Hal lobby joinme.premium", "Hal /joinme", "Hal /joinme",
                "connect Ida lobby joinme.use", "Ida /joinme", "Ida /joinme");
        assertEquals(List.of("Only players can use this command!"), texts("console"));
        assertEquals(List.of("You must be on a server to use this command!"), texts("Eve"));
        assertEquals(List.of("You cannot use this command on this server!"), texts("Fay"));
        assertEquals("Unknown command.", texts("Gus").get(texts("Gus").size() - 1));
        // joinme.premium carries 5 minutes in the default file. Asked again at once, about 299
        // seconds remain, shown as 4 whole minutes.
        assertEquals("Please wait 4 minute(s) before using this command again!", texts("Hal").get(1));
        // Ida matches no permission cooldown, so cooldown-seconds of 60 applies. Anywhere from 50
        // to 59 seconds may remain, which leaves room for a slow run.
        assertTrue(texts("Ida").get(1).matches("Please wait 5\\d second\\(s\\) before using this command again!"));
    }

    @Test
    void cooldownIsTheLowestHeldZeroMeansNoneAndNoMatchUsesCooldownSeconds() throws Exception {
        // Ann holds slow (10) and fast (3), so the lowest, 3 minutes, applies and shows as 2 on
        // the repeat. Ben's free is 0, so he has no cooldown at all. Cid matches nothing and gets
        // 120 seconds, shown as 1 minute.
        reload("cooldown-seconds: 120\npermission-cooldowns:\n  slow: 10\n  fast: 3\n  free: 0\n");
        type("connect Ann lobby slow fast", "Ann /joinme", "Ann /joinme",
                "connect Ben lobby slow free", "Ben /joinme", "Ben /joinme",
                "connect Cid lobby joinme.use", "Cid /joinme", "Cid /joinme");
        assertEquals("Please wait 2 minute(s) before using this command again!", texts("Ann").get(1));
        assertEquals(List.of("Join notification sent!", "Join notification sent!"), texts("Ben"));
        assertEquals("Please wait 1 minute(s) before using this command again!", texts("Cid").get(1));

        // An empty addition drops cooldown-seconds, so the code default of 30 applies and 10 to 29
        // seconds may remain.
        reload("");
        type("connect Dan lobby joinme.use", "Dan /joinme", "Dan /joinme");
        assertTrue(texts("Dan").get(1).matches("Please wait [12]\\d second\\(s\\) before using this command again!"));
    }

    @Test
    void withoutHeadLeadingRowsAreDroppedGapsKeptAndRowsOutside1To8Skipped() throws Exception {
        reload("enable-player-head: false\nmessage-lines:\n  - {text: A, line: 3}\n  - {text: B, line: 5}\n"
                + "  - {text: C, line: 9}\n  - {text: D, line: 0}\n");
        type("connect Alice lobby joinme.use", "connect Bob hub", "Alice /joinme");
        assertEquals(List.of("A\n\nB"), texts("Bob"));
    }
}
