// Stand-in for Bukkit's plug-in class loader (org.bukkit.plugin.java.PluginClassLoader): loads one plug-in (jar or classpath) and hands it its setup.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginClassLoader extends URLClassLoader {
    /** The loader whose main class is being constructed on this thread: JavaPlugin() reads it. */
    static final ThreadLocal<PluginClassLoader> LOADING = new ThreadLocal<>();
    final PluginDescriptionFile description;
    final File dataFolder;
    private final boolean ownJar;
    /** The loaders of every plug-in on the server, this one included. */
    private final List<PluginClassLoader> loaders;

    public PluginClassLoader(File jar, ClassLoader parent, PluginDescriptionFile description, File dataFolder, List<PluginClassLoader> loaders) throws IOException {
        super(jar == null ? new URL[0] : new URL[] {jar.toURI().toURL()}, parent);
        this.description = description;
        this.dataFolder = dataFolder;
        this.ownJar = jar != null;
        this.loaders = loaders;
    }

    /** A class that neither the server nor this jar holds comes from another plug-in's jar, as on a Bukkit server. */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            // Bukkit refuses org.bukkit and net.minecraft names here before any lookup; this stub
            // searches the jars for them too.
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            for (PluginClassLoader other : loaders) {
                if (other == this || !other.ownJar) continue;
                try {
                    return other.ownClass(name);
                } catch (ClassNotFoundException ignored) {
                    // not in that jar either
                }
            }
            throw e;
        }
    }

    /** A class from this plug-in's own jar only. */
    private Class<?> ownClass(String name) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : super.findClass(name);
        }
    }

    /** Loads the main class and constructs the plug-in. */
    public JavaPlugin createPlugin() throws ReflectiveOperationException {
        Class<?> main = Class.forName(description.getMain(), true, this);
        LOADING.set(this);
        try {
            return main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            LOADING.remove();
        }
    }

    /** A file in the plug-in's own jar (in the classpath when loaded from there); null when missing. */
    URL resource(String name) {
        return ownJar ? findResource(name) : getResource(name);
    }
}
