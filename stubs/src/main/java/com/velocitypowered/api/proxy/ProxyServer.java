// Stand-in for the Velocity API (com.velocitypowered.api.proxy.ProxyServer): the proxy as its plug-ins see it.
package com.velocitypowered.api.proxy;

import java.util.Collection;

public interface ProxyServer {

    /** The backend servers registered with the proxy, by name. */
    Collection<String> getAllServers();
}
