// Does Unity's part for the plug-in, and no more, with Robolectric as the Android host: it starts an
// Activity as Unity's player would, fills the stand-in media store from a library file, calls each job
// as Unity's scripts would and prints each call and its answer. Not a test: run it as the README shows,
//   mvn -q test -Dtest=LibraryExample -Dlibrary=example/library.tsv -Dout=target/example
// A library file has one media-store row a line, tab-separated: the table (audio, albums, playlists or
// members), then column=value pairs with MediaStore's column names.

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.example.ExternalStorage;
import com.example.MusicInfo;
import com.example.UnityDebug;
import com.unity3d.player.UnityPlayer;

import device.MediaStoreProvider;

/**
 * The Robolectric runner supplies the Android classes, and JUnit lets Maven's test goal start this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    @Test
    public void run() throws Exception {
        // setup() drives the activity through create, start and resume, leaving it running as a
        // player's activity would be.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is set before any plug-in call, since Unity's player would already have set it by
        // then.
        UnityPlayer.currentActivity = activity;
        // Without this grant every MusicInfo call answers null or false, as MusicInfoTest shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The "media" authority is the one MediaStore's content URIs name, so the plug-in's
        // queries reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentResolver resolver = activity.getContentResolver();

        // The sorted set and map print playlists and albums in ascending id order, each once; an
        // album maps to null while no art path is known.
        TreeSet<Long> playlists = new TreeSet<>();
        Map<Long, String> albumArt = new TreeMap<>();
        List<String> songPaths = new ArrayList<>();
        // The "library" property must be set; Paths.get(null) throws NullPointerException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("library")))) {
            if (line.isBlank()) continue;
            String[] fields = line.split("\t");
            ContentValues values = new ContentValues();
            for (int i = 1; i < fields.length; i++) {
                // The limit of 2 keeps later '=' signs in the value, so "title=a=b" stores "a=b";
                // a field with no '=' throws ArrayIndexOutOfBoundsException.
                String[] pair = fields[i].split("=", 2);
                values.put(pair[0], pair[1]);
            }
            Uri uri;
            switch (fields[0]) {
                case "audio": uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; break;
                case "albums": uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI; break;
                case "playlists": uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI; break;
                case "members":
                    // A members line must carry playlist_id, because a missing one makes getAsLong
                    // give null and the unboxing throws.
                    uri = MediaStore.Audio.Playlists.Members.getContentUri("external", values.getAsLong("playlist_id"));
                    break;
                default: throw new IllegalArgumentException("Unknown table in line: " + line);
            }
            // The id is parsed from the URI that insert returns, so it is the given _id or the one
            // SQLite assigned.
            long id = ContentUris.parseId(resolver.insert(uri, values));
            if (fields[0].equals("audio")) {
                songPaths.add(values.getAsString("_data"));
                // putIfAbsent lets an albums line win whichever order the lines come in, while an
                // album known only from a song is still asked for art and prints the null case.
                if (values.containsKey("album_id")) albumArt.putIfAbsent(values.getAsLong("album_id"), null);
            } else if (fields[0].equals("albums")) {
                // This overwrites the null placeholder a song line may have left.
                albumArt.put(id, values.getAsString("album_art"));
            } else if (fields[0].equals("playlists")) {
                playlists.add(id);
            }
        }

        // The "out" property names the directory that receives the art; missing parents are
        // created.
        Path out = Files.createDirectories(Paths.get(System.getProperty("out")));
        // Initialize runs after the store is filled, so its caches hold every library row.
        MusicInfo.Initialize(activity);
        System.out.println("Initialize() done");
        System.out.println("GetMusicInfo() = " + MusicInfo.GetMusicInfo(activity));
        System.out.println("GetMusicDataJSON() = " + MusicInfo.GetMusicDataJSON(activity));
        System.out.println("GetPlayLists() = " + MusicInfo.GetPlayLists(activity));
        for (long id : playlists) {
            System.out.println("GetPlayListsMembers(" + id + ") = " + MusicInfo.GetPlayListsMembers(activity, id));
        }
        System.out.println("GetAlbums() = " + MusicInfo.GetAlbums(activity));
        for (Map.Entry<Long, String> album : albumArt.entrySet()) {
            long id = album.getKey();
            System.out.println("isAlbumArtExist(" + id + ") = " + MusicInfo.isAlbumArtExist(activity, id));
            byte[] png = MusicInfo.GetAlbumArt(activity, id);
            if (png == null) {
                System.out.println("GetAlbumArt(" + id + ") = null");
            } else {
                // Each PNG is named by album id, so a rerun overwrites the files from an earlier
                // run.
                Path file = Files.write(out.resolve(id + ".png"), png);
                System.out.println("GetAlbumArt(" + id + ") = " + png.length + " PNG bytes, written to " + file);
            }
            // decodeBitmap is tried only where an albums line gave an art path, asking for 64x64.
            if (album.getValue() != null) {
                Bitmap bitmap = MusicInfo.decodeBitmap(album.getValue(), 64, 64);
                System.out.println("decodeBitmap(" + album.getValue() + ", 64, 64) = "
                        + (bitmap == null ? "null" : bitmap.getWidth() + "x" + bitmap.getHeight()));
            }
        }
        for (String path : songPaths) {
            System.out.println("getSuffix(" + path + ") = " + MusicInfo.getSuffix(path));
        }
        System.out.println("ExternalStorage.GetMountedPath() = \"" + ExternalStorage.GetMountedPath() + "\"");
        // getUsedMemorySize is private, so it is reached by reflection and invoked with null
        // because it is static.
        Method usedMemory = UnityDebug.class.getDeclaredMethod("getUsedMemorySize");
        usedMemory.setAccessible(true);
        System.out.println("UnityDebug.getUsedMemorySize() = " + usedMemory.invoke(null) + " KB");
    }
}
