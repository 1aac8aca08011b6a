/*
 * Keeps one SQLite database holding a single history table, and offers static helpers that insert
 * and delete its rows. A helper instance opens the file at schema version 1, and onCreate builds
 * the table only when that file is first made. The static methods work on whatever SQLiteDatabase
 * the caller passes, so callers get one from this helper first. Images are turned into JPEG bytes
 * by ImageUtils before they are stored.
 */
package com.welnorex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnorex.database.model.HistoryItem;
import com.welnorex.utills.ImageUtils;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    /**
     * Every instance names the same file and version 1, so all of them share one database and one
     * schema.
     */
    public DatabaseHelper(Context context) {
        super(context, "smarthologram.db", null, 1);
    }

    /**
     * Returns one shared helper. The application context of the first caller is the one kept, and
     * later calls ignore their argument.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                instance = new DatabaseHelper(context.getApplicationContext());
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * The _id column uses AUTOINCREMENT, so inserts leave it out and SQLite assigns it.
     */
    private void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE history_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "code_type TEXT, result_type TEXT, image BOLB, save_time TEXT, save_contents TEXT );";
        db.execSQL(sql);
    }

    /**
     * The constructor always passes version 1, so an existing file never reaches this method.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static void deleteById(SQLiteDatabase db, int id) {
        db.delete("history_table", "_id='" + id + "'", null);
    }

    /**
     * codeType is stored as its String.valueOf text, and item.id is not written because the table
     * assigns _id.
     */
    public static void insertRecord(SQLiteDatabase db, HistoryItem item) {
        ContentValues contentValue = new ContentValues();
        contentValue.put("code_type", String.valueOf(item.codeType));
        contentValue.put("result_type", item.resultType);
        contentValue.put("image", ImageUtils.toJpegBytes(item.image));
        contentValue.put("save_time", item.saveTime);
        contentValue.put("save_contents", item.contents);
        db.insert("history_table", null, contentValue);
    }

    /**
     * Runs one delete per list element, matching each element's id field. An empty list deletes
     * nothing.
     */
    public static void deleteByIds(SQLiteDatabase db, ArrayList<HistoryItem> ids) {
        for (int i = 0; i < ids.size(); i++)
            db.delete("history_table", "_id='" + ids.get(i).id + "'", null);
    }
}
