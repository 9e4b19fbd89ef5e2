/*
 * Opens the SQLite file MyDatabase.db at schema version 1. When the file is first created, it
 * builds a my_likes table with an autoincrement id, image_id, a likes count defaulting to 0 and a
 * timestamp.
 */
package app.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LikesDatabaseHelper extends SQLiteOpenHelper {
    public LikesDatabaseHelper (
        Context context
    ) {
        super ( context, "MyDatabase.db", null, 1 );
    }

    @Override
    public void onCreate (
        SQLiteDatabase db
    ) {
        String CREATE_LIKES_TABLE = "CREATE TABLE my_likes (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "image_id integer, " +
                        "likes integer default 0, "+
                        "timestamp bigint" +
                    ");";
        db.execSQL( CREATE_LIKES_TABLE );
    }

    /**
     * Left empty, so raising the version number would leave the existing schema as it is.
     */
    @Override
    public void onUpgrade (
        SQLiteDatabase db,
        int oldVersion,
        int newVersion
    ) {

    }
}
