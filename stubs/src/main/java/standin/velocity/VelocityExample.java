// Stand-in for the Velocity proxy's start-up of the Friends proxy plug-in: builds it with Guice and posts ProxyInitializeEvent.
package standin.velocity;

import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Usage: {@code VelocityExample <proxyRoot> [backend names...]}; the proxy root holds velocity.toml. */
public final class VelocityExample {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("Usage: VelocityExample <proxyRoot> [backend names...]");
            return;
        }
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        Path root = Path.of(args[0]);
        List<String> backends = List.copyOf(Arrays.asList(args).subList(1, args.length));
        Class<?> type = Class.forName("com.torvovio.velocity.Proxy");
        String id = type.getAnnotation(Plugin.class).id();

        // As Velocity does: the proxy, a logger named after the plug-in id, and plugins/<id> as data directory.
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(() -> backends);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(root.resolve("plugins").resolve(id));
        }).getInstance(type);

        ProxyInitializeEvent event = new ProxyInitializeEvent();
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)
                    && method.getParameterTypes()[0].isInstance(event)) {
                method.invoke(plugin, event);
            }
        }
    }
}
