/*
 * Turns a player's skin into chat text. It looks up the profile on the session server, decodes the
 * base64 textures property to find the skin image URL, downloads the image, and draws the 8x8 face
 * as coloured block characters. The per-row form returns eight components, one per face row, so
 * the message builder can put text beside each row; the single-component form joins the rows with
 * newlines and caches the result by UUID. A failed lookup or download falls back to a solid colour
 * derived from the player name.
 */
package de.obsafen.joinme;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.slf4j.Logger;

public class PlayerHeadRenderer {
    private final Logger logger;
    /**
     * Filled only by renderPlayerHead and only on success, so a fallback head is retried next
     * time; clearCache empties it.
     */
    private final Map<UUID, Component> headCache = new HashMap<>();

    public PlayerHeadRenderer(Logger logger) {
        this.logger = logger;
    }

    public Component renderPlayerHead(UUID uuid, String playerName) {
        if (headCache.containsKey(uuid)) {
            return headCache.get(uuid);
        }

        try {
            String skinUrl = getSkinUrl(uuid);
            if (skinUrl == null) {
                return createFallbackHead(playerName);
            }

            BufferedImage skin = downloadImage(skinUrl);
            if (skin == null) {
                return createFallbackHead(playerName);
            }

            Component head = renderHead(skin);
            headCache.put(uuid, head);
            return head;

        } catch (Exception e) {
            logger.warn("Failed to render player head for " + playerName + ": " + e.getMessage());
            return createFallbackHead(playerName);
        }
    }

    /**
     * Neither reads nor fills headCache, so each call makes both network requests again.
     */
    public Component[] renderPlayerHeadLines(UUID uuid, String playerName) {
        try {
            String skinUrl = getSkinUrl(uuid);
            if (skinUrl == null) {
                return createFallbackHeadLines(playerName);
            }

            BufferedImage skin = downloadImage(skinUrl);
            if (skin == null) {
                return createFallbackHeadLines(playerName);
            }

            return renderHeadLines(skin);

        } catch (Exception e) {
            logger.warn("Failed to render player head for " + playerName + ": " + e.getMessage());
            return createFallbackHeadLines(playerName);
        }
    }

    private String getSkinUrl(UUID uuid) {
        try {
            // The host can be replaced through the joinme.session-server system property; the
            // profile path takes the UUID without dashes.
            String urlString = System.getProperty("joinme.session-server", "https://sessionserver.mojang.com") + "/session/minecraft/profile/" + 
                             uuid.toString().replace("-", "") + "?unsigned=false";
            
            HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod("GET");
            // Three-second connect and read limits bound each request; with the image download as
            // a second request, one head can wait through several such limits.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);

            // Any status other than 200, such as for an unknown profile, gives null and so the
            // fallback head.
            if (connection.getResponseCode() != 200) {
                return null;
            }

            JsonObject response;
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream())) {
                response = JsonParser.parseReader(reader).getAsJsonObject();
            }

            // Reads only the first property and expects its value to be base64 JSON holding
            // textures.SKIN.url; a missing field throws, and the catch below turns that into null.
            String texturesBase64 = response.getAsJsonArray("properties")
                .get(0).getAsJsonObject().get("value").getAsString();

            String texturesJson = new String(Base64.getDecoder().decode(texturesBase64));
            JsonObject textures = JsonParser.parseString(texturesJson).getAsJsonObject();

            return textures.getAsJsonObject("textures")
                .getAsJsonObject("SKIN").get("url").getAsString();

        } catch (Exception e) {
            logger.debug("Failed to get skin URL: " + e.getMessage());
            return null;
        }
    }

    private BufferedImage downloadImage(String urlString) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            try (InputStream stream = connection.getInputStream()) {
                // ImageIO.read returns null when no reader understands the data, and callers treat
                // that like a failed download.
                return ImageIO.read(stream);
            }
        } catch (IOException e) {
            logger.debug("Failed to download skin: " + e.getMessage());
            return null;
        }
    }

    private Component renderHead(BufferedImage skin) {
        Component result = Component.empty();

        // 8x8 Pixel-Grid aus dem Skin extrahieren
        // Die Face-Area ist normalerweise bei (8, 8) im Skin
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // Unterste Schicht (base layer) auslesen
                int facePixel = skin.getRGB(8 + x, 8 + y);
                
                // Oberste Schicht (hat/overlay) auslesen
                int overlayPixel = skin.getRGB(40 + x, 8 + y);

                // Overlay ist transparent? Nutze Face-Pixel
                int pixel = isTransparent(overlayPixel) ? facePixel : overlayPixel;

                // Pixel-Füller mit Farbe
                if (isTransparent(pixel)) {
                    result = result.append(Component.text(" "));
                } else {
                    // getRGB gives packed ARGB, so 0xFF336699 yields r 51, g 102 and b 153; alpha
                    // only decides transparency.
                    int r = (pixel >> 16) & 0xFF;
                    int g = (pixel >> 8) & 0xFF;
                    int b = pixel & 0xFF;
                    
                    result = result.append(Component.text("\u2588")
                        .color(TextColor.color(r, g, b)));
                }
            }
            // No newline after the last row, so the component ends with the face's bottom row.
            if (y < 7) {
                result = result.append(Component.newline());
            }
        }

        return result;
    }

    /**
     * Same pixel choice as renderHead, but each row is its own component so the caller can append
     * text after it.
     */
    private Component[] renderHeadLines(BufferedImage skin) {
        Component[] lines = new Component[8];

        for (int y = 0; y < 8; y++) {
            Component line = Component.empty();
            for (int x = 0; x < 8; x++) {
                // Unterste Schicht (base layer) auslesen
                int facePixel = skin.getRGB(8 + x, 8 + y);
                
                // Oberste Schicht (hat/overlay) auslesen
                int overlayPixel = skin.getRGB(40 + x, 8 + y);

                // Overlay ist transparent? Nutze Face-Pixel
                int pixel = isTransparent(overlayPixel) ? facePixel : overlayPixel;

                // Pixel-Füller mit Farbe
                if (isTransparent(pixel)) {
                    line = line.append(Component.text(" "));
                } else {
                    int r = (pixel >> 16) & 0xFF;
                    int g = (pixel >> 8) & 0xFF;
                    int b = pixel & 0xFF;
                    
                    line = line.append(Component.text("\u2588")
                        .color(TextColor.color(r, g, b)));
                }
            }
            lines[y] = line;
        }

        return lines;
    }

    private boolean isTransparent(int pixel) {
        int alpha = (pixel >> 24) & 0xFF;
        // Alpha below 128 counts as transparent: 0x7F gives 127 and is skipped, while 0x80 gives
        // 128 and is drawn.
        return alpha < 128;
    }

    private Component createFallbackHead(String playerName) {
        // Fallback: ein farbiges Quadrat, Farbe aus dem Hash des Namens
        int color = Math.abs(playerName.hashCode()) % 0xFFFFFF;
        
        return Component.text("▪")
            .color(TextColor.color(color));
    }

    private Component[] createFallbackHeadLines(String playerName) {
        int color = Math.abs(playerName.hashCode()) % 0xFFFFFF;
        Component[] lines = new Component[8];
        
        // 8 gleichfarbige Zeilen mit Quadraten
        for (int i = 0; i < 8; i++) {
            // Each fallback row is eight blocks wide, matching the eight pixel columns of a
            // rendered head.
            lines[i] = Component.text("████████").color(TextColor.color(color));
        }
        
        return lines;
    }

    public void clearCache() {
        headCache.clear();
    }
}
