package com.jalvibex.library.activity;

import android.app.Activity;

/**
 * The feedback chat screen the SDK opens (its chat view belongs to the screens' own work).
 */
public class FeedbackActivity extends Activity {
}
