// Stand-in for the Velocity proxy's start-up of a proxy plug-in: finds its class through velocity-plugin.json, builds it with Guice and posts ProxyInitializeEvent.
package standin.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Usage: {@code VelocityExample <plugin jar> <proxyRoot> [backend names...]}; the proxy root holds velocity.toml. */
public final class VelocityExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: VelocityExample <plugin jar> <proxyRoot> [backend names...]");
            return;
        }
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        Path root = Path.of(args[1]);
        List<String> backends = List.copyOf(Arrays.asList(args).subList(2, args.length));

        // As Velocity does: the jar's velocity-plugin.json names the plug-in's id and main class.
        URLClassLoader loader = new URLClassLoader(new URL[]{Path.of(args[0]).toUri().toURL()}, VelocityExample.class.getClassLoader());
        JsonObject description;
        try (Reader reader = new InputStreamReader(loader.findResource("velocity-plugin.json").openStream(), StandardCharsets.UTF_8)) {
            description = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Class<?> type = loader.loadClass(description.get("main").getAsString());
        String id = description.get("id").getAsString();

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
