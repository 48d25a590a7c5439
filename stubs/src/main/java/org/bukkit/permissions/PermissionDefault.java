// Stand-in for the Bukkit API (org.bukkit.permissions.PermissionDefault): who holds a permission nobody set.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
        };
    }

    /** plugin.yml spellings: true, false, op (isop, operator, admin...); null otherwise. */
    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
            // Unlike Bukkit, there is no NOT_OP; "!op" gives null.
            default -> null;
        };
    }
}
