// Stand-in for Velocity's API (not served here): only the members JoinMe calls.
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, SimpleCommand command);
}
