/*
 * Builds one chat component from the configured message lines and the player's face, then sends it
 * to players on notification-enabled servers other than the sender's own. createJoinMessage places
 * each line's MiniMessage text in one of eight rows, optionally beside an eight-row pixel head
 * from PlayerHeadRenderer, and sendJoinMessage delivers that single component to each recipient.
 * Config is read on every call, so a reload changes the next message without rebuilding this
 * handler.
 */
package de.obsafen.joinme;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.Logger;

public class JoinMessageHandler {
    private final ProxyServer server;
    private final Config config;
    private final Logger logger;
    private final MiniMessage miniMessage;
    private final PlayerHeadRenderer headRenderer;

    public JoinMessageHandler(ProxyServer server, Config config, Logger logger) {
        this.server = server;
        this.config = config;
        this.logger = logger;
        this.miniMessage = MiniMessage.miniMessage();
        this.headRenderer = new PlayerHeadRenderer(logger);
    }

    public void sendJoinMessage(Player joiningPlayer, String serverName) {
        // The message, including any head download, is built once before the loop, and every
        // recipient gets the same component.
        Component message = createJoinMessage(joiningPlayer, serverName);

        int sentCount = 0;

        // Durchlaufe alle Server
        for (RegisteredServer registeredServer : server.getAllServers()) {
            String currentServerName = registeredServer.getServerInfo().getName();

            // Überspringe, wenn dieser Server keine Benachrichtigungen erhalten soll
            if (!config.isNotificationEnabled(currentServerName)) {
                continue;
            }

            // Sende an alle Spieler auf diesem Server
            for (Player player : registeredServer.getPlayersConnected()) {
                // Überspringe den Spieler, der beigetreten ist
                if (player.getUniqueId().equals(joiningPlayer.getUniqueId())) {
                    continue;
                }

                // Überspringe Spieler auf demselben Server wie der Beitretende
                if (currentServerName.equals(serverName)) {
                    continue;
                }

                player.sendMessage(message);
                sentCount++;
            }
        }

        logger.info("Join message for " + joiningPlayer.getUsername() + " sent to " + sentCount + " players");
    }

    private Component createJoinMessage(Player player, String serverName) {
        List<MessageLine> messageLines = config.getMessageLines();
        
        // Erstelle 8 Zeilen für den Inhalt
        Component[] textLines = new Component[8];
        for (int i = 0; i < 8; i++) {
            textLines[i] = Component.empty();
        }
        
        // Fülle die Textzeilen in die entsprechenden Positionen
        for (MessageLine messageLine : messageLines) {
            int linePos = messageLine.getLine();
            // Positions outside 1 to 8 are logged and dropped; a later entry with the same
            // position replaces an earlier one in textLines.
            if (linePos >= 1 && linePos <= 8) {
                String text = messageLine.getText();
                
                // Ersetze Platzhalter
                text = text.replace("<player>", player.getUsername());
                text = text.replace("<server>", serverName);
                
                Component lineComponent = miniMessage.deserialize(text);
                // Every placed line gets the same click, which runs /server with the sender's
                // server, and the same hover built from click-message.
                lineComponent = lineComponent.clickEvent(ClickEvent.runCommand("/server " + serverName))
                        .hoverEvent(HoverEvent.showText(miniMessage.deserialize(
                                config.getClickMessage()
                                        .replace("<server>", serverName)
                                        .replace("<player>", player.getUsername())
                        )));
                
                textLines[linePos - 1] = lineComponent;
            } else {
                logger.warn("Invalid line position " + linePos + " (must be 1-8), skipping");
            }
        }

        // Erstelle Kopf-Komponenten pro Zeile
        Component message = Component.empty();
        
        if (config.isEnablePlayerHead()) {
            // Always emits eight rows: each row starts with its head slice, and only rows with
            // text get a space and that text, so text rows line up with head rows.
            Component[] headLines = getPlayerHeadLines(player);
            
            // Kombiniere Kopf-Zeile mit Text-Zeile
            for (int i = 0; i < 8; i++) {
                if (i > 0) message = message.append(Component.newline());
                
                // Füge Kopf-Zeile hinzu
                message = message.append(headLines[i]);
                
                // Füge Text-Zeile hinzu (wenn nicht leer)
                if (!textLines[i].equals(Component.empty())) {
                    message = message.append(Component.text(" "))
                            .append(textLines[i]);
                }
            }
        } else {
            // Nur Textzeilen
            for (int i = 0; i < 8; i++) {
                if (!textLines[i].equals(Component.empty())) {
                    if (i > 0 && !message.equals(Component.empty())) {
                        // Füge Leerzeilen zwischen aufeinanderfolgenden non-leeren Zeilen hinzu
                        int gap = 0;
                        for (int j = i - 1; j >= 0; j--) {
                            if (!textLines[j].equals(Component.empty())) {
                                gap = i - j - 1;
                                break;
                            }
                        }
                        for (int k = 0; k <= gap; k++) {
                            message = message.append(Component.newline());
                        }
                    }
                    message = message.append(textLines[i]);
                }
            }
        }

        return message;
    }

    /**
     * Uses the renderer's per-row method, which has no cache, so each message fetches the profile
     * and skin over the network on the calling thread.
     */
    private Component[] getPlayerHeadLines(Player player) {
        return headRenderer.renderPlayerHeadLines(player.getUniqueId(), player.getUsername());
    }

    private Component createPlayerHeadComponent(Player player) {
        return headRenderer.renderPlayerHead(player.getUniqueId(), player.getUsername());
    }
}
