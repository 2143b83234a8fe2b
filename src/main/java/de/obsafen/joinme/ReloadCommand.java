/*
 * Handles a proxy command that reloads the plugin configuration: it tells the sender a reload is
 * starting, calls load on the plugin's config, then reports success or failure to both the sender
 * and the plugin logger. Only sources holding the joinme.reload permission can run it.
 */
package de.obsafen.joinme;

import com.velocitypowered.api.command.SimpleCommand;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class ReloadCommand implements SimpleCommand {

    private final JoinMePlugin plugin;

    public ReloadCommand(JoinMePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(Invocation invocation) {
        invocation.source().sendMessage(
                Component.text("Reloading JoinMe configuration...", NamedTextColor.YELLOW)
        );

        // Any exception from load is caught, so a bad config gives the sender a red notice and the
        // console a stack trace instead of reaching the command system.
        try {
            plugin.getConfig().load();
            invocation.source().sendMessage(
                    Component.text("Configuration successfully reloaded!", NamedTextColor.GREEN)
            );
            plugin.getLogger().info("Configuration reloaded by " + invocation.source());
        } catch (Exception e) {
            invocation.source().sendMessage(
                    Component.text("Error reloading configuration! Check console for details.", NamedTextColor.RED)
            );
            plugin.getLogger().error("Error reloading configuration", e);
        }
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        return invocation.source().hasPermission("joinme.reload");
    }
}
