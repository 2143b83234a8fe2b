/*
 * Prints a framed version report to whoever runs the command: the build's own version and channel,
 * then the latest stable and beta versions, proxy compatibility, and either an update notice or an
 * up-to-date line, all read from the shared VersionChecker. If no release data is loaded yet, it
 * sends a fetching notice, starts checkVersion and prints the rest when that future completes. The
 * second half may therefore arrive later and on another thread. Anyone may run it.
 */
package de.obsafen.joinme;

import com.velocitypowered.api.command.SimpleCommand;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

public class VersionCommand implements SimpleCommand {

    private final JoinMePlugin plugin;
    private final VersionChecker versionChecker;

    public VersionCommand(JoinMePlugin plugin, VersionChecker versionChecker) {
        this.plugin = plugin;
        this.versionChecker = versionChecker;
    }

    @Override
    public void execute(Invocation invocation) {
        String currentVersion = versionChecker.getCurrentVersion();
        String currentChannel = versionChecker.getCurrentChannel();

        // The header and the local version line are sent at once, before any network wait.
        invocation.source().sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.GRAY));
        invocation.source().sendMessage(
                Component.text("[JoinMe] ", NamedTextColor.GOLD)
                        .append(Component.text("Version Information", NamedTextColor.WHITE, TextDecoration.BOLD))
        );
        invocation.source().sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.GRAY));

        // Show current version
        Component versionComponent = Component.text("Plugin Version: ", NamedTextColor.GRAY)
                .append(Component.text(currentVersion, getChannelColor(currentChannel)))
                .append(Component.text(" (", NamedTextColor.GRAY))
                .append(Component.text(currentChannel, getChannelColor(currentChannel)))
                .append(Component.text(")", NamedTextColor.GRAY));
        
        // The version and the channel share the color chosen by getChannelColor.
        invocation.source().sendMessage(versionComponent);

        // Show loading message if data not yet loaded
        if (!versionChecker.hasData()) {
            invocation.source().sendMessage(Component.text("Fetching version data...", NamedTextColor.YELLOW));
            
            // thenRun fires even when the fetch failed, because checkVersion swallows errors; the
            // report then shows Unknown values and the up-to-date line, since isUpdateAvailable
            // returns false without data. Each invocation made before data arrives starts its own
            // fetch.
            versionChecker.checkVersion().thenRun(() -> {
                // Update message after data is loaded
                displayVersionInfo(invocation);
            });
        } else {
            // Data from an earlier fetch is reused as is; no refresh happens on this path.
            displayVersionInfo(invocation);
        }
    }

    /**
     * Sends the second half of the report, including the closing rule, so both paths through
     * execute end with the same footer.
     */
    private void displayVersionInfo(Invocation invocation) {
        String currentChannel = versionChecker.getCurrentChannel();
        // Stable and beta are shown whatever channel this build runs on.
        String latestStable = versionChecker.getLatestVersion("stable");
        String latestBeta = versionChecker.getLatestVersion("beta");
        
        // Show latest versions
        Component latestComponent = Component.text("Latest Stable: ", NamedTextColor.GRAY)
                .append(Component.text(latestStable, NamedTextColor.AQUA))
                .append(Component.text(" | ", NamedTextColor.DARK_GRAY))
                .append(Component.text("Latest Beta: ", NamedTextColor.GRAY))
                .append(Component.text(latestBeta, NamedTextColor.YELLOW));
        
        invocation.source().sendMessage(latestComponent);

        // Show Velocity compatibility
        String velocityCompat = versionChecker.getVelocityCompat();
        Component compatComponent = Component.text("Velocity Compatibility: ", NamedTextColor.GRAY)
                .append(Component.text(velocityCompat, NamedTextColor.AQUA));
        
        invocation.source().sendMessage(compatComponent);

        // Check if update available
        if (versionChecker.isUpdateAvailable()) {
            // The download link follows the running channel; when it is absent, the notice is sent
            // without a clickable part.
            String downloadUrl = versionChecker.getDownloadUrl(currentChannel);
            
            Component updateMessage = Component.text("⚠ Update Available!", NamedTextColor.RED, TextDecoration.BOLD);
            
            if (downloadUrl != null) {
                updateMessage = updateMessage
                        .append(Component.text(" ", NamedTextColor.GRAY))
                        .append(Component.text("[Download]", NamedTextColor.GREEN)
                                .clickEvent(ClickEvent.openUrl(downloadUrl))
                                .hoverEvent(Component.text("Click to download", NamedTextColor.GRAY)));
            }
            
            invocation.source().sendMessage(updateMessage);
        } else {
            // This line also appears when data is missing or lacks version_id for this channel,
            // because isUpdateAvailable returns false in those cases.
            invocation.source().sendMessage(
                    Component.text("✓ ", NamedTextColor.GREEN)
                            .append(Component.text("You are running the latest " + currentChannel + " version!", NamedTextColor.GREEN))
            );
        }

        invocation.source().sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.GRAY));
    }

    /**
     * Matches case-insensitively, e.g. "Beta" maps to yellow, and any other channel name falls
     * back to white.
     */
    private NamedTextColor getChannelColor(String channel) {
        return switch (channel.toLowerCase()) {
            case "stable" -> NamedTextColor.AQUA;
            case "beta" -> NamedTextColor.YELLOW;
            case "dev" -> NamedTextColor.LIGHT_PURPLE;
            default -> NamedTextColor.WHITE;
        };
    }

    /**
     * Returning true means no permission node is checked, so console sources pass as well.
     */
    @Override
    public boolean hasPermission(Invocation invocation) {
        // All players can use the version command
        return true;
    }
}
