// Stand-in for the Velocity API (com.velocitypowered.api.event.proxy.ProxyInitializeEvent): posted once the proxy has started.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
