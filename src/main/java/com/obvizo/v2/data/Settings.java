/*
 * Reads the sections object of assets/settings.json on first use and answers per-section flags and
 * types from it. A section id that the object lacks reads as an empty object, so its flags are
 * false and its type is null.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's settings, read once from assets/settings.json. A getter's name is the path of the
 * value: gbsettings, sections, the section's id, then the key.
 */
public final class Settings {

    private static JSONObject sSections;

    private Settings() {
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return section(sectionId).optBoolean("disableNotificationPlayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return section(sectionId).optBoolean("liveNoBufferWhenStopped");
    }

    /** @return the section's type, or null for a section that the settings do not hold */
    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        String type = section(sectionId).optString("type", null);
        // valueOf matches the exact name, so a type string other than LIVE or PODCAST throws
        // IllegalArgumentException.
        return type == null ? null : SettingsConstants.ModuleType.valueOf(type);
    }

    /**
     * Synchronized so the file is read once; it needs GBApplication.onCreate to have run. A failed
     * read leaves sSections null, so every later call tries again and throws again.
     */
    private static synchronized JSONObject section(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open("settings.json")) {
                // Delimiting on the start of input makes next() return the whole file as one
                // token.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("settings.json cannot be read", e);
            }
        }
        JSONObject section = sSections.optJSONObject(sectionId);
        return section != null ? section : new JSONObject();
    }
}
