/*
 * Fixed version constants; VERSION matches the version in the plugin annotation.
 */
package de.obsafen.joinme;

/**
 * Plugin version information
 */
public class PluginVersion {
    public static final String VERSION = "1.0.0";
    public static final String CHANNEL = "stable";
    public static final String VERSION_ID = "1.0.0";
}
