// Stand-in for Velocity's API (not served here): only the members JoinMe calls.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
