// Stand-in for the LuckPerms plug-in: the real net.luckperms:api interfaces, implemented for what Friends calls and registered where
// LuckPermsProvider.get() finds them; the loaded users are the online players, each with a primary group a host line sets.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import org.bukkit.Bukkit;

public final class LuckPermsPlugin extends StandInPlugin {
    private final Map<UUID, String> groups = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        UserManager users = implement(UserManager.class, "getUser",
            a -> a[0] instanceof UUID id && Bukkit.getPlayer(id) != null ? user(id) : null);
        provider("register", implement(LuckPerms.class, "getUserManager", a -> users));
    }

    @Override
    public void onDisable() {
        provider("unregister");
    }

    private User user(UUID id) {
        return implement(User.class, "getPrimaryGroup", a -> groups.getOrDefault(id, "default"));
    }

    /** "&lt;player&gt; [group]": sets the player's primary group, then shows it. */
    @Override
    public String hostLine(String line) {
        String[] w = line.split(" ");
        if (w.length > 1) groups.put(id(w[0]), w[1].toLowerCase());
        return w[0] + " is in group " + groups.getOrDefault(id(w[0]), "default");
    }

    /** The API interface, answering one method and refusing the others. */
    @SuppressWarnings("unchecked")
    private static <T> T implement(Class<T> type, String method, Function<Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, a) -> {
            if (m.getName().equals(method)) return answer.apply(a);
            if (m.getName().equals("equals")) return proxy == a[0];
            if (m.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (m.getName().equals("toString")) return type.getSimpleName();
            // Every other API method throws here, whereas LuckPerms implements the whole
            // interface.
            throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName() + " is not in the stand-in");
        });
    }

    /** Calls LuckPermsProvider's register(LuckPerms) or unregister(), which the API keeps for the plug-in. */
    private static void provider(String name, Object... args) {
        try {
            Method m = LuckPermsProvider.class.getDeclaredMethod(name, args.length == 0 ? new Class<?>[0] : new Class<?>[] {LuckPerms.class});
            m.setAccessible(true);
            m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
