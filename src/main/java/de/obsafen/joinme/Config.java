/*
 * Reads the plugin's YAML settings into typed fields and answers two questions: which servers may
 * use the command, and which servers receive notifications. load() must run first, because until
 * then the getters for message lines, head flag, click message and cooldowns return null, false or
 * zero. load() writes a commented default file when none exists, then parses each key with a
 * fallback in code. isCommandEnabled and isNotificationEnabled each test the exact server name
 * first and then the name prefixes from the matching group list. JoinMeCommand reads the cooldown
 * values and JoinMessageHandler reads the message settings from this same instance, so a later
 * load() changes what both see.
 */
package de.obsafen.joinme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * Holds the plugin settings read from config.yml in the data directory. The four server lists
 * start empty, so a failed first load enables nothing; every other field stays unset until load()
 * succeeds.
 */
public class Config {
    private final Path dataDirectory;
    private final Logger logger;
    /**
     * Set on each load() call before createDefaultConfig runs, because that method writes to this
     * file.
     */
    private File configFile;
    private List<String> commandEnabledServers = new ArrayList<>();
    private List<String> commandEnabledGroups = new ArrayList<>();
    private List<String> notificationEnabledServers = new ArrayList<>();
    private List<String> notificationEnabledGroups = new ArrayList<>();
    /**
     * Rebuilt as a new list on each load, in configured order; when two entries share a line
     * number, the later one replaces the earlier one as the message is built.
     */
    private List<MessageLine> messageLines;
    private boolean enablePlayerHead;
    private String clickMessage;
    private long cooldownSeconds;
    /**
     * Maps a permission node to a cooldown in minutes, not seconds; a new map replaces it on each
     * load.
     */
    private Map<String, Long> permissionCooldowns;

    public Config(Path dataDirectory, Logger logger) {
        this.dataDirectory = dataDirectory;
        this.logger = logger;
    }

    /**
     * Creates the directory and a default file on first start, then reads the YAML. A missing or
     * empty key, or an empty file, falls back to a code default, and those defaults differ from the
     * generated file (30 vs 60 cooldown seconds, and the click message).
     */
    public void load() {
        try {
            // Erstelle Plugin-Verzeichnis, falls es nicht existiert
            if (!Files.exists(dataDirectory)) {
                // createDirectories also creates any missing parent directories.
                Files.createDirectories(dataDirectory);
            }

            configFile = new File(dataDirectory.toFile(), "config.yml");

            // Erstelle Standard-Konfiguration, falls sie nicht existiert
            if (!configFile.exists()) {
                // An existing file is never overwritten, so edits to it survive restarts and
                // reloads.
                createDefaultConfig();
            }

            // Lade Konfiguration
            Yaml yaml = new Yaml();
            Map<String, Object> config;
            
            try (FileInputStream inputStream = new FileInputStream(configFile)) {
                // SnakeYAML returns null for an empty document; the empty map keeps the key
                // lookups below from failing and lets every default apply.
                config = Objects.requireNonNullElse(yaml.load(inputStream), new HashMap<>());
            }

            // Parse Konfigurationswerte
            this.commandEnabledServers = (List<String>) Objects.requireNonNullElse(config.get("command-enabled-servers"), new ArrayList<>());
            this.commandEnabledGroups = (List<String>) Objects.requireNonNullElse(config.get("command-enabled-groups"), new ArrayList<>());
            this.notificationEnabledServers = (List<String>) Objects.requireNonNullElse(config.get("notification-enabled-servers"), new ArrayList<>());
            this.notificationEnabledGroups = (List<String>) Objects.requireNonNullElse(config.get("notification-enabled-groups"), new ArrayList<>());
            
            // Lade Nachrichtenzeilen
            this.messageLines = new ArrayList<>();
            List<Map<String, Object>> messageLinesConfig = (List<Map<String, Object>>) config.get("message-lines");
            if (messageLinesConfig != null) {
                for (Map<String, Object> lineConfig : messageLinesConfig) {
                    String text = (String) lineConfig.get("text");
                    Object lineObj = lineConfig.get("line");
                    // Accepts an integer or any value whose text parses as one, so a quoted "3"
                    // gives 3; a missing line key makes lineObj null and toString throws. The
                    // range 1 to 8 is only checked when the message is built.
                    int line = lineObj instanceof Integer ? (Integer) lineObj : Integer.parseInt(lineObj.toString());
                    messageLines.add(new MessageLine(text, line));
                }
            } else {
                // Fallback auf Standardzeilen
                messageLines.add(new MessageLine("<gold><player> <gray>is now on <aqua><server>", 2));
                // These two fallback lines match the message-lines block of the generated file.
                messageLines.add(new MessageLine("<click:run_command:/server <server>><green>▶ Click here to join!</click>", 7));
            }
            
            this.enablePlayerHead = (Boolean) Objects.requireNonNullElse(config.get("enable-player-head"), true);
            this.clickMessage = (String) Objects.requireNonNullElse(config.get("click-message"), "<green>Click here to join!");
            
            // Lade Cooldown (Standard)
            Object cooldownObj = Objects.requireNonNullElse(config.get("cooldown-seconds"), 30);
            // SnakeYAML yields Integer for values that fit an int and Long for larger ones, so
            // both are widened to long, and 60 becomes 60L; other types, such as a decimal, fail
            // the cast.
            this.cooldownSeconds = cooldownObj instanceof Integer ? (Integer) cooldownObj : (Long) cooldownObj;
            
            // Lade Berechtigungsbasierte Cooldowns
            this.permissionCooldowns = new HashMap<>();
            Map<String, Object> permCooldowns = (Map<String, Object>) config.get("permission-cooldowns");
            if (permCooldowns != null) {
                for (Map.Entry<String, Object> entry : permCooldowns.entrySet()) {
                    Object value = entry.getValue();
                    // Values stay in minutes here; the command converts the lowest matching value
                    // to seconds by multiplying by 60, so 5 becomes 300.
                    long minutes = value instanceof Integer ? (Integer) value : (Long) value;
                    permissionCooldowns.put(entry.getKey(), minutes);
                }
            }
            
            logger.info("Configuration successfully loaded!");
        } catch (IOException e) {
            // Every IOException source (the directory, the default file, or opening or closing the
            // input) comes before any field is assigned, so a failed load leaves all fields as
            // they were; other exceptions, such as a failed cast, pass out of load().
            logger.error("Error loading configuration", e);
        }
    }

    /**
     * Writes the default as literal text rather than dumping a map, so the explanatory YAML
     * comments end up in the file.
     */
    private void createDefaultConfig() throws IOException {
        // Manuelles Erstellen mit Kommentaren
        String configContent = """
                # Servers where players can use the /joinme command
                command-enabled-servers:
                  - bedwars-1
                  - bedwars-2
                  - skywars-1
                  - lobby
                
                # Server groups where players can use the /joinme command (prefixes)
                command-enabled-groups:
                  - bedwars-
                  - skywars-
                
                # Servers that will receive the join notifications
                notification-enabled-servers:
                  - bedwars-1
                  - bedwars-2
                  - skywars-1
                  - lobby
                
                # Server groups that will receive notifications (prefixes)
                notification-enabled-groups:
                  - bedwars-
                  - skywars-
                  - lobby
                
                # Message lines (MiniMessage format)
                # The player head is 8 lines tall. You can place text on lines 1-8 next to the head.
                # Each message line has 'text' and 'line' (position 1-8)
                # Placeholders: <player> = player name, <server> = server name
                message-lines:
                  - text: "<gold><player> <gray>is now on <aqua><server>"
                    line: 2
                  - text: "<click:run_command:/server <server>><green>▶ Click here to join!</click>"
                    line: 7
                
                # Show player head indicator (8x8 pixel head, 8 lines tall)
                enable-player-head: true
                
                # Hover message when hovering over the message
                click-message: "<green>Click here to join <aqua><server><green>!"
                
                # Default cooldown in seconds (when no permission matches)
                cooldown-seconds: 60
                
                # Permission-based cooldowns (in minutes)
                # Format: permission: minutes
                # 0 = no cooldown (unlimited usage)
                # The plugin will use the first matching permission with the lowest cooldown
                permission-cooldowns:
                  joinme.vip: 0         # VIP players: no cooldown
                  joinme.premium: 5     # Premium players: 5 minutes
                  joinme.default: 60    # Default players: 60 minutes (1 hour)
                """;
        
        // FileWriter replaces the whole file; this method is only reached when the file does not
        // exist.
        try (FileWriter writer = new FileWriter(configFile)) {
            writer.write(configContent);
        }
        
        logger.info("Default configuration created!");
    }

    /**
     * Tests the exact name first, then each group as a prefix: with group "bedwars-", server
     * "bedwars-3" is enabled even though it is not listed. An empty group string matches every
     * server.
     */
    public boolean isCommandEnabled(String serverName) {
        // Prüfe ob Server direkt enthalten ist
        if (commandEnabledServers.contains(serverName)) {
            return true;
        }

        // Prüfe ob Server zu einer aktiven Gruppe gehört
        for (String group : commandEnabledGroups) {
            if (serverName.startsWith(group)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same exact-then-prefix rule as isCommandEnabled, over the notification lists;
     * sendJoinMessage asks it once per registered server.
     */
    public boolean isNotificationEnabled(String serverName) {
        // Prüfe ob Server direkt enthalten ist
        if (notificationEnabledServers.contains(serverName)) {
            return true;
        }

        // Prüfe ob Server zu einer aktiven Gruppe gehört
        for (String group : notificationEnabledGroups) {
            if (serverName.startsWith(group)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it affect the checks
     * above until the next load replaces it.
     */
    public List<String> getCommandEnabledServers() {
        return commandEnabledServers;
    }

    public List<String> getCommandEnabledGroups() {
        return commandEnabledGroups;
    }

    public List<String> getNotificationEnabledServers() {
        return notificationEnabledServers;
    }

    public List<String> getNotificationEnabledGroups() {
        return notificationEnabledGroups;
    }
    
    public List<MessageLine> getMessageLines() {
        return messageLines;
    }

    public boolean isEnablePlayerHead() {
        return enablePlayerHead;
    }

    public String getClickMessage() {
        return clickMessage;
    }

    /**
     * In seconds, unlike the minute values in getPermissionCooldowns.
     */
    public long getCooldownSeconds() {
        return cooldownSeconds;
    }

    /**
     * Null until a parse reaches the permission block; the command treats null and empty alike and
     * falls back to getCooldownSeconds.
     */
    public Map<String, Long> getPermissionCooldowns() {
        return permissionCooldowns;
    }
}
