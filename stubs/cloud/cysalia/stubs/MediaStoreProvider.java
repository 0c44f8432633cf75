package cloud.cysalia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the phone's MediaStore (authority "media"), which Robolectric leaves empty: one
 * in-memory SQLite table of its files columns, whatever the collection Uri. Register it with
 * Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").
 */
public class MediaStoreProvider extends ContentProvider {
  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, media_type INTEGER,"
        + " duration INTEGER, date_added INTEGER)");
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, db.insert("files", null, values));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    // Changes nothing and reports 0 rows, whereas the real MediaStore updates matching rows and
    // returns their count.
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Deletes nothing, unlike the real MediaStore, which removes matching rows.
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
