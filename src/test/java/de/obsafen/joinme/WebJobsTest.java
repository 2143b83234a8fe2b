/*
 * Checks the /jmversion answer and the head drawn from a skin, against the web service started on
 * a free loopback port before each test. The joinme.version-url and joinme.session-server system
 * properties are pointed at that service before any proxy loads JoinMe. Each proxy gets its own
 * data folder under the temp folder, while the versions file and the skins folder are shared with
 * the service. The version answer arrives in the background, so version() polls until it is
 * complete.
 */
package de.obsafen.joinme;

import static de.obsafen.joinme.ProxyJobsTest.PLAIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.TextColor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.proxy.StandInProxy;
import stubs.web.WebService;

/** Jobs 6 and 7, with the stand-in web service on a free loopback port. */
class WebJobsTest {
    /**
     * The answer's lines are framed by this separator, and a third copy marks the answer as
     * complete.
     */
    static final String SEPARATOR = "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━";

    @TempDir
    Path folder;
    HttpServer web;
    String versionUrl;
    String sessionServer;

    @BeforeEach
    void startWebService() throws Exception {
        Files.createDirectories(folder.resolve("skins"));
        // Port 0 takes a free port, so runs on one machine don't collide.
        web = WebService.start(0, folder.resolve("versions.json"), folder.resolve("skins"));
        versionUrl = System.getProperty("joinme.version-url");
        sessionServer = System.getProperty("joinme.session-server");
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        // These properties point JoinMe's version and profile lookups at the loopback service, and
        // they are set before any proxy loads the plug-in.
        System.setProperty("joinme.version-url", base + "/versions");
        System.setProperty("joinme.session-server", base);
    }

    @AfterEach
    void stopWebService() {
        web.stop(0);
        System.setProperty("joinme.version-url", versionUrl);
        System.setProperty("joinme.session-server", sessionServer);
    }

    private StandInProxy proxy(String name) throws Exception {
        StandInProxy proxy = new StandInProxy(folder.resolve(name), new PrintStream(OutputStream.nullOutputStream()));
        proxy.load(JoinMePlugin.class.getName());
        return proxy;
    }

    /** Runs the command and waits for the closing separator of its answer. */
    private List<Component> version(StandInProxy proxy, String who, String line) throws Exception {
        proxy.type(line);
        // Polls every 50 ms until three separators have arrived, giving up after 200 tries (about
        // 10 seconds) and returning whatever came.
        for (int i = 0; i < 200 && proxy.received(who).stream().filter(m -> PLAIN.serialize(m).equals(SEPARATOR)).count() < 3; i++) {
            Thread.sleep(50);
        }
        return proxy.received(who);
    }

    private static List<String> texts(List<Component> messages) {
        return messages.stream().map(PLAIN::serialize).collect(Collectors.toList());
    }

    private String versionsAnswer(String json) throws Exception {
        Files.writeString(folder.resolve("versions.json"), json);
        // A folder named after the JSON's hash gives each answer its own proxy and data folder.
        StandInProxy proxy = proxy("plugin" + json.hashCode());
        return String.join("\n", texts(version(proxy, "console", "/jmv")));
    }

    @Test
    void versionShowsLatestVersionsAndTheDownloadLink() throws Exception {
        // Stable 1.0.1 is newer than the running 1.0.0, so an update notice with a download link
        // is expected.
        Files.writeString(folder.resolve("versions.json"), "{\"joinme\": {\"stable\": \"1.0.1\", \"beta\": \"1.1.0-beta.2\","
                + " \"version_id\": {\"stable\": \"1.0.1\"}, \"download\": {\"stable\": \"https://downloads.example/j.jar\"},"
                + " \"velocity_compat\": {\"stable\": \"3.3.x\"}}}");
        StandInProxy proxy = proxy("plugin");
        proxy.type("connect Alice lobby");
        List<Component> answer = version(proxy, "Alice", "Alice /jmversion");
        List<String> texts = texts(answer);
        assertTrue(texts.contains("Plugin Version: 1.0.0 (stable)"));
        assertTrue(texts.contains("Latest Stable: 1.0.1 | Latest Beta: 1.1.0-beta.2"));
        assertTrue(texts.contains("Velocity Compatibility: 3.3.x"));
        // The update line's second child is the [Download] part, which opens the stable download
        // URL.
        Component update = answer.get(texts.indexOf("⚠ Update Available! [Download]"));
        assertEquals(ClickEvent.openUrl("https://downloads.example/j.jar"), update.children().get(1).clickEvent());
    }

    @Test
    void versionWithoutKeyChannelDownloadOrServerFallsBack() throws Exception {
        String unknown = "Latest Stable: Unknown | Latest Beta: Unknown\nVelocity Compatibility: Unknown\n"
                + "✓ You are running the latest stable version!";
        // With no joinme key, every field reads Unknown, and with no stable version to compare,
        // the answer still says the latest stable is running.
        assertTrue(versionsAnswer("{\"other\": {\"stable\": \"2.0.0\"}}").contains(unknown));
        // With only a beta, stable stays Unknown and no update is reported.
        assertTrue(versionsAnswer("{\"joinme\": {\"beta\": \"1.1.0\", \"version_id\": {\"beta\": \"1.1.0\"}}}")
                .contains("Latest Stable: Unknown | Latest Beta: 1.1.0\nVelocity Compatibility: Unknown\n✓ You are running"));
        // With stable 1.0.1 but no download entry, the update notice stands alone on its line with
        // no [Download] part.
        assertTrue(versionsAnswer("{\"joinme\": {\"stable\": \"1.0.1\", \"version_id\": {\"stable\": \"1.0.1\"}}}")
                .contains("\n⚠ Update Available!\n"));
        assertTrue(versionsAnswer("{\"joinme\": {\"stable\": \"1.0.0\", \"version_id\": {\"stable\": \"1.0.0\"}}}")
                .contains("✓ You are running the latest stable version!"));
        // With the service stopped the fetch fails, and every line after the fetching line falls
        // back to Unknown.
        web.stop(0);
        assertTrue(versionsAnswer("{}").contains("Fetching version data...\n" + unknown));
    }

    @Test
    void headIsTheSkinsFaceWithTheHatOverItAndSeeThroughAsSpaces() throws Exception {
        // (40,8) is the hat pixel over face pixel (8,8), and (41,8) the one over (9,8). The rest
        // of the first row is left fully transparent.
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        skin.setRGB(8, 8, 0xFF0000FF);   // face under an opaque hat pixel
        skin.setRGB(40, 8, 0xFFFF0000);
        skin.setRGB(9, 8, 0xFF00FF00);   // face under a see-through hat pixel
        skin.setRGB(41, 8, 0x7FFF0000);
        // This is the offline UUID the proxy gives Alice. The skin file is named by it without
        // dashes, which is the name the profile lookup checks for.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        ImageIO.write(skin, "png", folder.resolve("skins/" + alice.toString().replace("-", "") + ".png").toFile());

        StandInProxy proxy = proxy("plugin");
        proxy.type("connect Alice lobby joinme.use");
        proxy.type("connect Bob bedwars-1 joinme.use");
        proxy.type("Alice /joinme");
        // The first child is the head's first row, whose children are one component per pixel.
        List<Component> pixels = proxy.received("Bob").get(0).children().get(0).children();
        assertEquals("██      ", PLAIN.serialize(Component.empty().children(pixels)));
        // At (8,8) the opaque hat pixel's colour wins. At (9,8) the hat's alpha is 0x7F, not
        // opaque, so the face's colour shows. (10,8) is transparent in both layers, so a space
        // with no colour is drawn.
        assertEquals(TextColor.color(0xFF0000), pixels.get(0).color());
        assertEquals(TextColor.color(0x00FF00), pixels.get(1).color());
        assertNull(pixels.get(2).color());

        // Bob has no skin file, so the profile request gets 204 and Alice's notification is
        // expected to use a head of solid blocks, still eight rows.
        proxy.type("Bob /joinme");
        String fallback = PLAIN.serialize(proxy.received("Alice").get(1));
        assertTrue(fallback.startsWith("████████\n████████ Bob is now on bedwars-1"));
        assertEquals(8, fallback.split("\n").length);
    }
}
