/*
 * Entry point that Velocity creates with an injected proxy, logger and data directory; it builds
 * everything once the proxy initializes. On that event it loads Config, checks the version,
 * creates one JoinMessageHandler, then registers joinme, a reload command and a version command,
 * in that order. The plugin keeps the shared Config and handler and exposes them through getters.
 */
package de.obsafen.joinme;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;

import org.slf4j.Logger;

@Plugin(
    id = "joinme",
    name = "JoinMe",
    version = "1.0.0",
    description = "Share your current server with others",
    authors = {"ExampleAuthor"}
)
public class JoinMePlugin {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    // Assigned during initialization, so the getters return null before the proxy fires
    // ProxyInitializeEvent.
    private Config config;
    private JoinMessageHandler messageHandler;
    private VersionChecker versionChecker;

    @Inject
    public JoinMePlugin(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        logger.info("Loading JoinMe Plugin...");

        // Lade Konfiguration
        this.config = new Config(dataDirectory, logger);
        // Loading comes before the handler and commands are built, since they keep this same
        // Config instance and read it on each use.
        config.load();

        // Initialisiere Versionsprüfer
        this.versionChecker = new VersionChecker(logger);
        // Runs before any command is registered; the same checker instance is later handed to the
        // version command.
        versionChecker.checkVersion();

        // Initialisiere Nachrichtenbehandlung
        this.messageHandler = new JoinMessageHandler(server, config, logger);

        // Registriere Befehle
        server.getCommandManager().register(
            server.getCommandManager().metaBuilder("joinme").build(),
            new JoinMeCommand(server, config, messageHandler, logger)
        );

        // The reload command gets the plugin itself rather than the Config, so it reaches shared
        // state through the plugin's getters.
        server.getCommandManager().register(
            server.getCommandManager().metaBuilder("joinmereload").aliases("jmreload").build(),
            new ReloadCommand(this)
        );

        server.getCommandManager().register(
            server.getCommandManager().metaBuilder("joinmeversion").aliases("jmversion", "jmv").build(),
            new VersionCommand(this, versionChecker)
        );

        logger.info("JoinMe Plugin successfully loaded!");
    }

    public ProxyServer getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public Config getConfig() {
        return config;
    }

    public JoinMessageHandler getMessageHandler() {
        return messageHandler;
    }
}
