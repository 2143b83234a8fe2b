package de.obsafen.joinme;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.slf4j.Logger;

/**
 * Handles /joinme. Cooldown timestamps live only in this instance's memory, keyed by player UUID.
 */
public class JoinMeCommand implements SimpleCommand {
    private final ProxyServer server;
    private final Config config;
    private final JoinMessageHandler messageHandler;
    private final Logger logger;
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public JoinMeCommand(ProxyServer server, Config config, JoinMessageHandler messageHandler, Logger logger) {
        this.server = server;
        this.config = config;
        this.messageHandler = messageHandler;
        this.logger = logger;
    }

    /**
     * Checks run in a fixed order: player, on a server, server allowed, cooldown. The cooldown is
     * recorded before the notifications are sent, so it is spent even if sending throws.
     */
    @Override
    public void execute(Invocation invocation) {
        if (!(invocation.source() instanceof Player)) {
            invocation.source().sendMessage(Component.text("Only players can use this command!", NamedTextColor.RED));
            return;
        }

        Player player = (Player) invocation.source();

        // Prüfe ob Spieler auf einem Server ist
        if (player.getCurrentServer().isEmpty()) {
            player.sendMessage(Component.text("You must be on a server to use this command!", NamedTextColor.RED));
            return;
        }

        // Safe after the isEmpty() check above, since both read the same player.
        String serverName = player.getCurrentServer().get().getServerInfo().getName();

        // Prüfe ob Befehl auf diesem Server erlaubt ist
        if (!config.isCommandEnabled(serverName)) {
            player.sendMessage(Component.text("You cannot use this command on this server!", NamedTextColor.RED));
            return;
        }

        // Ermittle Cooldown basierend auf Berechtigungen
        long cooldownSeconds = getPlayerCooldown(player);
        
        // Prüfe ob Cooldown vorliegt
        if (hasCooldown(player, cooldownSeconds)) {
            long remainingSeconds = getRemainingCooldown(player, cooldownSeconds);
            // Minutes are rounded down. For example, 210 seconds left shows "3 minute(s)".
            if (remainingSeconds >= 60) {
                long minutes = remainingSeconds / 60;
                player.sendMessage(Component.text("Please wait " + minutes + " minute(s) before using this command again!", NamedTextColor.RED));
            } else {
                player.sendMessage(Component.text("Please wait " + remainingSeconds + " second(s) before using this command again!", NamedTextColor.RED));
            }
            return;
        }

        // Cooldown setzen
        setCooldown(player);

        // Sende Nachricht an alle Server, die Benachrichtigungen erhalten
        messageHandler.sendJoinMessage(player, serverName);

        player.sendMessage(Component.text("Join notification sent!", NamedTextColor.GREEN));
    }

    /**
     * Returns seconds. Among the permission-cooldowns entries the player holds, the lowest wins.
     * Without a match it uses cooldown-seconds as it is, so 30 seconds stays 30 seconds.
     */
    private long getPlayerCooldown(Player player) {
        Map<String, Long> permCooldowns = config.getPermissionCooldowns();
        
        // Wenn keine permission-cooldowns konfiguriert sind, nutze den Standard
        if (permCooldowns == null || permCooldowns.isEmpty()) {
            return config.getCooldownSeconds();
        }

        // Finde den niedrigsten Cooldown basierend auf den Berechtigungen des Spielers
        long lowestCooldown = Long.MAX_VALUE;
        boolean hasMatchingPermission = false;

        // Every entry is checked, so map order does not change the result apart from the early
        // exit on 0.
        for (Map.Entry<String, Long> entry : permCooldowns.entrySet()) {
            String permission = entry.getKey();
            long cooldownMinutes = entry.getValue();

            if (player.hasPermission(permission)) {
                hasMatchingPermission = true;
                // Behalte den niedrigsten Cooldown
                if (cooldownMinutes < lowestCooldown) {
                    lowestCooldown = cooldownMinutes;
                }
                // Wenn Cooldown 0 gefunden wird, nutze ihn sofort (kein Limit)
                if (cooldownMinutes == 0) {
                    // Zero means unlimited, and nothing lower is possible from the config, so the
                    // loop can stop here.
                    return 0;
                }
            }
        }

        // Wenn keine passende Berechtigung gefunden wurde, nutze den Standard-Cooldown
        if (!hasMatchingPermission) {
            return config.getCooldownSeconds();
        }

        return lowestCooldown * 60; // Konvertiere Minuten zu Sekunden
    }

    /**
     * Zero seconds never blocks. A player with no stored timestamp is never blocked either.
     */
    private boolean hasCooldown(Player player, long cooldownSeconds) {
        if (cooldownSeconds == 0) {
            return false; // Kein Cooldown
        }

        UUID uuid = player.getUniqueId();
        if (!cooldowns.containsKey(uuid)) {
            return false;
        }

        long lastUsed = cooldowns.get(uuid);
        long currentTime = System.currentTimeMillis();
        // For example, 5 minutes gives 300 * 1000 = 300000 ms.
        long cooldownMillis = cooldownSeconds * 1000;

        return (currentTime - lastUsed) < cooldownMillis;
    }

    /**
     * Call only after hasCooldown returned true. Otherwise get(uuid) can be null and unboxing
     * throws.
     */
    private long getRemainingCooldown(Player player, long cooldownSeconds) {
        UUID uuid = player.getUniqueId();
        long lastUsed = cooldowns.get(uuid);
        long currentTime = System.currentTimeMillis();
        long cooldownMillis = cooldownSeconds * 1000;

        long remainingMillis = cooldownMillis - (currentTime - lastUsed);
        // Truncates toward zero. For example, 1999 ms left gives 1 second.
        return TimeUnit.MILLISECONDS.toSeconds(remainingMillis);
    }

    private void setCooldown(Player player) {
        cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
    }

    /**
     * Besides joinme.use, holding any key listed under permission-cooldowns also allows the
     * command.
     */
    @Override
    public boolean hasPermission(Invocation invocation) {
        // Prüfe Basis-Berechtigung
        if (invocation.source().hasPermission("joinme.use")) {
            return true;
        }

        // Prüfe ob Benutzer eine der Cooldown-Berechtigungen hat
        Map<String, Long> permCooldowns = config.getPermissionCooldowns();
        if (permCooldowns != null) {
            for (String permission : permCooldowns.keySet()) {
                if (invocation.source().hasPermission(permission)) {
                    return true;
                }
            }
        }

        return false;
    }
}
