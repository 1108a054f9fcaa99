package com.syrivex.word.search.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import app.billing.FruitLanguages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void firstOpenShowsTheLanguagePickerOverTheMainScreen() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();

            assertTrue(activity.isDictionaryInflated());
            assertEquals(View.VISIBLE, activity.dictionaryView.getVisibility());
            ListView picker = activity.dictionaryView.findViewById(R.id.listView1);
            // The "recent" and "all" headers, no recent language yet, then every language.
            assertEquals(FruitLanguages.languages.length + 2, picker.getAdapter().getCount());
            assertEquals(" " + activity.getString(R.string.total) + " 0/100", MainActivity.lblTotal.getText().toString());
            assertEquals("en", activity.sharedPref.getString(MainActivity.defaultLocaleLanguageKey, ""));
        }
    }
}
