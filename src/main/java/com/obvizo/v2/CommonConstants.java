/*
 * Holds the custom URI scheme that starts the deep links into a section's item.
 */
package com.obvizo.v2;

public final class CommonConstants {

    /** The app's own URI scheme, in front of the deep links that open a section's item. */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "villedurobertofficiel://";

    private CommonConstants() {
    }
}
