package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The launcher activity, which the player notification opens with a deep link to the playing item.
 */
public class SplashscreenActivity extends Activity {
}
