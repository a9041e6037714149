// Stand-in for the device's media store, the "media" content provider behind MediaStore's URIs,
// which Robolectric does not have. It keeps its rows in SQLite, answers the audio, album, playlist
// and playlist-member URIs with the projection, selection and sort order it is given, takes rows by
// insert on those same URIs, and serves each album's art file at .../audio/albumart/<id>.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    private static final int AUDIO = 1, ALBUMS = 2, PLAYLISTS = 3, MEMBERS = 4, ALBUM_ART = 5;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI("media", "*/audio/media", AUDIO);
        URIS.addURI("media", "*/audio/albums", ALBUMS);
        URIS.addURI("media", "*/audio/playlists", PLAYLISTS);
        URIS.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        URIS.addURI("media", "*/audio/albumart/#", ALBUM_ART);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT,"
                + " album_id INTEGER, mime_type TEXT)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album_art TEXT)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE members (playlist_id INTEGER, audio_id INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        switch (URIS.match(uri)) {
            case AUDIO: return "audio";
            case ALBUMS: return "albums";
            case PLAYLISTS: return "playlists";
            case MEMBERS: return "members";
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (URIS.match(uri) == MEMBERS) {
            // A playlist's members are its songs, in the order they were added.
            table = "members JOIN audio ON audio._id = members.audio_id";
            selection = DatabaseUtils.concatenateWhere(selection, "playlist_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getPathSegments().get(3)});
            if (sortOrder == null) sortOrder = "members.rowid";
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        if (URIS.match(uri) == MEMBERS) {
            values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (URIS.match(uri) != ALBUM_ART) throw new FileNotFoundException("Unknown URI " + uri);
        try (Cursor c = db.query("albums", new String[] {"album_art"}, "_id = ?",
                new String[] {uri.getLastPathSegment()}, null, null, null)) {
            if (!c.moveToFirst() || c.isNull(0)) throw new FileNotFoundException("No album art at " + uri);
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the device's media provider answers each of its URIs with a
        // MIME type.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always throws here, whereas the device's media provider updates rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always throws here, whereas the device's media provider deletes rows.
        throw new UnsupportedOperationException();
    }
}
