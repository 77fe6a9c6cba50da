/*
 * The bStats metrics of org.bstats:bstats-bukkit under the name that Main imports. The plugin jar
 * shades bStats and relocates org.bstats into this package, as bStats requires.
 */
package com.caldato.customchunklimits.bstats;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics extends org.bstats.bukkit.Metrics {
    public Metrics(JavaPlugin plugin, int serviceId) {
        super(plugin, serviceId);
    }
}
