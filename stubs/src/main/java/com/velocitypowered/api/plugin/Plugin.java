// Stand-in for the Velocity API (com.velocitypowered.api.plugin.Plugin): marks a proxy plug-in's main class and describes it.
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {
    String id();

    String name();

    String version();

    String description();

    String[] authors();
}
