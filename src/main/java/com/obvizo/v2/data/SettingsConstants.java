/*
 * Section types; Settings maps a section's type string to them by exact name.
 */
package com.obvizo.v2.data;

public final class SettingsConstants {

    /** The type of a section, as the settings file names it. */
    public enum ModuleType {
        LIVE,
        PODCAST
    }

    private SettingsConstants() {
    }
}
