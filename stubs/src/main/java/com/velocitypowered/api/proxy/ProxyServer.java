// Stand-in for Velocity's API (not served here): only the members JoinMe calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Collection;

public interface ProxyServer {
    Collection<RegisteredServer> getAllServers();

    CommandManager getCommandManager();
}
