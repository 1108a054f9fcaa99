package com.google.android.gms.internal.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The app's history of exported puzzles: one row of wordsearch_list per export.
 */
public final class db0 extends SQLiteOpenHelper {
    public db0(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the rowid under its own name, which VACUUM keeps: a listed row's rowid stays its own
        // after other rows are deleted.
        db.execSQL("CREATE TABLE wordsearch_list (id INTEGER PRIMARY KEY, language TEXT, title TEXT, total INTEGER, words TEXT, grid TEXT, results TEXT, created TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores one puzzle: its language code, title, word count, words joined by U+2581, grid text and
     * placement text, with the time it was saved.
     */
    public void a(String language, String title, int total, String words, String grid, String results) {
        ContentValues values = new ContentValues();
        values.put("language", language);
        values.put("title", title);
        values.put("total", total);
        values.put("words", words);
        values.put("grid", grid);
        values.put("results", results);
        values.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        SQLiteDatabase db = getWritableDatabase();
        db.insert("wordsearch_list", null, values);
        db.close();
    }

    /**
     * Every stored puzzle as [language, title, total, words, grid, created, rowid, results].
     */
    public List<List<String>> readAll() {
        List<List<String>> rows = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT language, title, total, words, grid, created, rowid, results FROM wordsearch_list", null);
        while (cursor.moveToNext()) {
            String[] row = new String[8];
            for (int i = 0; i < 8; i++) row[i] = cursor.getString(i);
            rows.add(Arrays.asList(row));
        }
        cursor.close();
        db.close();
        return rows;
    }
}
