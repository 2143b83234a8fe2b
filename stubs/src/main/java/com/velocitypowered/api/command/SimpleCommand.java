// Stand-in for Velocity's API (not served here): only the members JoinMe calls.
package com.velocitypowered.api.command;

public interface SimpleCommand {
    void execute(Invocation invocation);

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    interface Invocation {
        CommandSource source();
    }
}
