package com.jalvibex.library.activity;

import android.app.Activity;

/**
 * The screenshot editing screen, known to the SDK's screen filters.
 */
public class EditScreenshotActivity extends Activity {
}
