package com.syrivex.word.search.generator;

import static com.syrivex.word.search.generator.UserSteps.click;
import static com.syrivex.word.search.generator.UserSteps.dialog;
import static com.syrivex.word.search.generator.UserSteps.message;
import static com.syrivex.word.search.generator.UserSteps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.billing.FruitLanguages;

import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Generate the puzzle through the native library, export it as PDF or PNG, share it; share the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GenerateExportShareTest {
    /** Picks the language, closes the import panel, types the title and adds the words, then taps Generate. */
    private static MainActivity generate(String code, String title, String... words) {
        MainActivity activity = UserSteps.start(code);
        click(activity.chatbotView.findViewById(R.id.lblCross));
        activity.txt1.setText(title);
        for (String word : words) {
            activity.txt3.setText(word);
            click(activity.lblAdd);
        }
        click(activity.lblGenerate);
        return activity;
    }

    /** Checks that the grid is square and that every word reads in it from its reported cell along its reported direction; returns the cells. */
    private static List<String> assertEveryWordInTheGrid(MainActivity activity, String... words) {
        assertEquals(activity.getString(R.string.export), shadowOf(dialog()).getTitle().toString());
        String[] rows = activity.getPuzzleText().split("\u2582");
        List<String> cells = new ArrayList<>();
        for (String row : rows) {
            assertEquals(rows.length, row.split("\u2581").length);
            cells.addAll(Arrays.asList(row.split("\u2581")));
        }
        List<String> placed = new ArrayList<>();
        for (String row : MainActivity.resultsText.split("\u2582")) {
            String[] field = row.split("\u2581");
            int dRow = field[1].equals("-") ? 0 : 1;
            int dColumn = field[1].equals("|") ? 0 : field[1].equals("/") ? -1 : 1;
            StringBuilder read = new StringBuilder();
            for (int r = Integer.parseInt(field[2]), c = Integer.parseInt(field[3]); read.length() < field[0].length(); r += dRow, c += dColumn) {
                read.append(cells.get(r * rows.length + c));
            }
            assertEquals(field[0], read.toString());
            placed.add(field[0]);
        }
        assertEquals(Arrays.asList(words), placed.stream().sorted().toList());
        // The solution page has the outlines that the puzzle page lacks.
        assertFalse(activity.wordsearchBitmap.sameAs(activity.wordsearchSolutionBitmap));
        return cells;
    }

    @Test
    public void generatePlacesEveryLatinWordAndFillsTheGridFromTheAlphabet() {
        MainActivity activity = generate("en", "Fruits", "PLUM", "APPLE", "GRAPE", "CHERRY", "PEAR");

        List<String> cells = assertEveryWordInTheGrid(activity, "APPLE", "CHERRY", "GRAPE", "PEAR", "PLUM");
        // max(floor(sqrt(2 * 22 letters)), 6 letters of CHERRY)
        assertEquals(36, cells.size());
        for (String cell : cells) assertTrue(cell, cell.matches("[A-Z]"));
        // A user who has not paid gets the app's name on the page.
        assertEquals(activity.getString(R.string.app_name), activity.a4WaterMark1.getText().toString());
    }

    @Test
    public void generatePutsOneLetterClusterOfAComplexScriptInEachCell() {
        String[] sample = null;
        for (String[] language : FruitLanguages.languages) if (language[0].equals("hi")) sample = language[5].split(" ");
        String[] words = Arrays.copyOf(sample, 4);
        MainActivity activity = generate("hi", "Fruits", words);

        Arrays.sort(words);
        for (String cell : assertEveryWordInTheGrid(activity, words)) {
            assertEquals(cell, Character.UnicodeBlock.DEVANAGARI, Character.UnicodeBlock.of(cell.charAt(0)));
            assertEquals(cell, 1, MainActivity.countLetters(cell));
        }
    }

    /** The share chooser's intent, checked to carry both files of the export. */
    private static void sharedFiles(MainActivity activity, String type, String extension) {
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(type, share.getType());
        List<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList("Word_Search." + extension, "Word_Search_Solution." + extension),
                files.stream().map(Uri::getLastPathSegment).toList());
    }

    @Test
    public void exportPdfWritesAndSharesPuzzleAndSolutionAndKeepsThePuzzleInTheHistory() throws Exception {
        MainActivity activity = generate("en", "Fruits", "APPLE", "PEAR");
        press(AlertDialog.BUTTON_POSITIVE);

        sharedFiles(activity, "application/pdf", "pdf");
        for (String name : new String[] {"Word_Search.pdf", "Word_Search_Solution.pdf"}) {
            PdfReader pdf = new PdfReader(new File(activity.getFilesDir(), name).getPath());
            assertEquals(1, pdf.getNumberOfPages());
            pdf.close();
        }
        List<String> stored = MainActivity.dbHelper.readAll().get(0);
        assertEquals(Arrays.asList("en", "Fruits", "2", "APPLE\u2581PEAR", MainActivity.wordListText), stored.subList(0, 5));
    }

    @Test
    public void exportPngWritesAndSharesPuzzleAndSolutionImages() throws Exception {
        MainActivity activity = generate("en", "Fruits", "APPLE", "PEAR");
        press(AlertDialog.BUTTON_NEGATIVE);

        sharedFiles(activity, "image/png", "png");
        for (String name : new String[] {"Word_Search.png", "Word_Search_Solution.png"}) {
            BitmapFactory.Options page = new BitmapFactory.Options();
            page.inJustDecodeBounds = true;
            byte[] png = Files.readAllBytes(new File(activity.getFilesDir(), name).toPath());
            BitmapFactory.decodeByteArray(png, 0, png.length, page);
            assertEquals(Arrays.asList(2480, 3508), Arrays.asList(page.outWidth, page.outHeight));
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void cancelOnAScreenOfAtLeast4Point7InchesExportsNothing() {
        MainActivity activity = generate("en", "Fruits", "APPLE", "PEAR");
        assertEquals(activity.getString(R.string.cancel), dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        press(AlertDialog.BUTTON_NEUTRAL);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, activity.getFilesDir().list().length);
        assertTrue(MainActivity.dbHelper.readAll().isEmpty());
    }

    @Test
    public void generateAsksForATitleAndForWords() {
        MainActivity activity = generate("en", "", "APPLE");
        assertEquals(activity.getString(R.string.title_can), message());
        press(AlertDialog.BUTTON_POSITIVE);

        click(activity.lblClear);
        press(AlertDialog.BUTTON_POSITIVE);
        activity.txt1.setText("Fruits");
        click(activity.lblGenerate);
        assertEquals(activity.getString(R.string.enter_word), message());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareOffersTheAppsLinkAsText() {
        MainActivity activity = UserSteps.start("en");
        click(activity.lblShare);

        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/store/apps/details?id="));
    }
}
