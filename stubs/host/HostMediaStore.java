/*
 * Gallery stand-in: the MediaStore of a phone where the app keeps legacy storage, which records an
 * image by its file path (the "_data" column) as the app inserts it. Robolectric's own fake takes
 * only the newer scoped-storage form. The start and the tests register it for the "media"
 * authority (Device does).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class HostMediaStore extends ContentProvider {

    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    /** The rows as inserted, with their _id, mime_type and _data columns. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "mime_type", "_data" });
        for (int i = 0; i < rows.size(); i++) {
            cursor.addRow(new Object[] { i + 1, rows.get(i).getAsString("mime_type"), rows.get(i).getAsString("_data") });
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
