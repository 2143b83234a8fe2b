// Stand-in for Velocity's API (not served here): only the members JoinMe calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.util.Optional;
import java.util.UUID;

public interface Player extends CommandSource {
    Optional<ServerConnection> getCurrentServer();

    UUID getUniqueId();

    String getUsername();
}
