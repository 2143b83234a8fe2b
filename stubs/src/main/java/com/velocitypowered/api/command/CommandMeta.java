// Stand-in for Velocity's API (not served here): only the members JoinMe calls.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {
    /** The primary name first, then the aliases. */
    Collection<String> getAliases();

    interface Builder {
        Builder aliases(String... aliases);

        CommandMeta build();
    }
}
