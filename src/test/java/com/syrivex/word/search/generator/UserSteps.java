package com.syrivex.word.search.generator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a user does in the tests: start the app and pick a language, click, answer a dialog. */
final class UserSteps {
    /** Starts MainActivity (first open: the picker shows) and taps the picker row of the language code. */
    static MainActivity start(String code) {
        forgetFileProviderRoots();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView picker = activity.dictionaryView.findViewById(R.id.listView1);
        for (int row = 0; row < picker.getCount(); row++) {
            if (code.equals(((Object[]) picker.getItemAtPosition(row))[0])) { picker.performItemClick(null, row, row); break; }
        }
        idle();
        return activity;
    }

    /** FileProvider caches its roots statically: without this, exports after the first test's point into that test's data dir and throw. */
    private static void forgetFileProviderRoots() {
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Clicks and lets the main looper run what the click posted (a dialog button posts its listener). */
    static void click(View view) { view.performClick(); idle(); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String message() { return shadowOf(dialog()).getMessage().toString(); }

    /** Presses a button (AlertDialog.BUTTON_*) of the dialog shown last. */
    static void press(int which) { click(dialog().getButton(which)); }
}
