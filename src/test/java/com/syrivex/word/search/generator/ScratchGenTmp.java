package com.syrivex.word.search.generator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import app.billing.FruitLanguages;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchGenTmp {
    @Test
    public void run() throws Exception {
        go("en", new String[]{"APPLE", "PEAR", "CHERRY", "PLUM", "GRAPE"});
    }
    @Test
    public void runHi() throws Exception {
        String[] w = FruitLanguages.languages[13][5].split(" ");
        go("hi", new String[]{w[0], w[1], w[2], w[3]});
    }

    void go(String code, String[] words) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView picker = a.dictionaryView.findViewById(R.id.listView1);
        int pos = -1;
        for (int i = 0; i < FruitLanguages.dictionaryRows.size(); i++) if (code.equals(FruitLanguages.dictionaryRows.get(i)[0])) { pos = i; break; }
        System.out.println("pos=" + pos);
        picker.performItemClick(picker.getAdapter().getView(pos, null, picker), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        a.chatbotView.findViewById(R.id.lblCross).performClick();
        ((EditText) a.findViewById(R.id.txt1)).setText("My Fruits");
        for (String w : words) { ((EditText) a.findViewById(R.id.txt3)).setText(w); a.findViewById(R.id.lblAdd).performClick(); }
        System.out.println("words=" + MainActivity.wordList);
        a.findViewById(R.id.lblGenerate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("puzzle=" + a.getPuzzleText().replace('\u2582', '\n'));
        System.out.println("results=" + MainActivity.resultsText.replace('\u2582', '\n'));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog=" + d + " " + (d != null && d.isShowing()));
        save(a.wordsearchBitmap, code + "-puzzle.png");
        save(a.wordsearchSolutionBitmap, code + "-solution.png");
        System.out.println("same=" + a.wordsearchBitmap.sameAs(a.wordsearchSolutionBitmap));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        System.out.println("chooser=" + chooser + " inner=" + (chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT)));
        for (String f : a.getFilesDir().list()) System.out.println("file " + f + " " + new File(a.getFilesDir(), f).length());
    }

    static void save(Bitmap b, String name) throws Exception {
        File f = new File("target-generate", name);
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
