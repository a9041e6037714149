/*
 * Builds a fresh Robolectric activity and in-memory media store before each test, then checks
 * MusicInfo's JSON answers, its caches, album art, the permission check, image sampling and
 * suffixes. The store holds three songs (two audio/mpeg, one audio/ogg), two albums (only album 1
 * has art), and two playlists, of which only playlist 1 has members: songs 3, 1 and 2, added in
 * that order. The static caches are cleared first because static fields can outlive one test in
 * the same runner, and a cached answer would hide the rows that setUp inserts.
 */
package com.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import device.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MusicInfoTest {
    /**
     * A new folder is made for each test and deleted after it, so art files never leak between
     * tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private String artPath;

    @Before
    public void setUp() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The provider must be registered under the "media" authority before any insert, because
        // every MediaStore URI used below resolves to that authority.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MusicInfo.jsonObjectMusicInfo = null;
        MusicInfo.jsonObjectMusicInfoQuery = null;
        MusicInfo.jsonObjectPlayLists = null;
        MusicInfo.jsonObjectAlbums = null;
        MusicInfo.pngAlbumArt = null;

        // Album 1's art is a plain 300x200 red PNG, so the scaling and colour checks have known
        // input.
        artPath = writePng(300, 200, Color.RED);
        song(1, "/sdcard/Music/bolero.mp3", "Bolero", "Ravel", 1, "audio/mpeg");
        song(2, "/sdcard/Music/aria.mp3", "Aria", "Bach", 2, "audio/mpeg");
        song(3, "/sdcard/Music/canon.ogg", "Canon", "Pachelbel", 1, "audio/ogg");
        insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "_id", "1", "album_art", artPath);
        insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "_id", "2");
        insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id", "1", "name", "Warm-up");
        insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id", "2", "name", "Cool-down");
        // Members are added out of title and id order, so the member test can tell insertion order
        // from a sort by title or id.
        member(1, 3);
        member(1, 1);
        member(1, 2);
    }

    /**
     * Pairs alternate key then value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private void insert(Uri uri, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        activity.getContentResolver().insert(uri, values);
    }

    /**
     * Every value goes in as a string, including ids and album_id; the table's INTEGER columns
     * hold them as numbers.
     */
    private void song(int id, String path, String title, String artist, int album, String mime) {
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", "" + id, "_data", path, "title", title,
                "artist", artist, "album_id", "" + album, "mime_type", mime);
    }

    private void member(long playlist, int audio) {
        insert(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist), "audio_id", "" + audio);
    }

    /**
     * newFile gives a unique name with no extension, so the art is found by its content, not by a
     * suffix.
     */
    private String writePng(int w, int h, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void listsEverySong() {
        // All three songs appear in id order, the ogg one included, with only title and path; each
        // "/" is escaped as "\/" in the expected text.
        assertEquals("{\"MusicInfo\":[{\"title\":\"Bolero\",\"path\":\"\\/sdcard\\/Music\\/bolero.mp3\"},"
                + "{\"title\":\"Aria\",\"path\":\"\\/sdcard\\/Music\\/aria.mp3\"},"
                + "{\"title\":\"Canon\",\"path\":\"\\/sdcard\\/Music\\/canon.ogg\"}]}", MusicInfo.GetMusicInfo(activity));
    }

    @Test
    public void listsOnlyMp3SongsByTitle() {
        // Only audio/mpeg rows are kept and they are sorted by title, so Aria (id 2) comes before
        // Bolero (id 1); album_id is a JSON number, not a string.
        assertEquals("{\"MusicInfo\":["
                + "{\"path\":\"\\/sdcard\\/Music\\/aria.mp3\",\"title\":\"Aria\",\"artist\":\"Bach\",\"album_id\":2},"
                + "{\"path\":\"\\/sdcard\\/Music\\/bolero.mp3\",\"title\":\"Bolero\",\"artist\":\"Ravel\",\"album_id\":1}]}",
                MusicInfo.GetMusicDataJSON(activity));
    }

    @Test
    public void listsPlaylists() {
        assertEquals("{\"PlayLists\":[{\"title\":\"Warm-up\",\"id\":1},{\"title\":\"Cool-down\",\"id\":2}]}",
                MusicInfo.GetPlayLists(activity));
    }

    @Test
    public void listsOnePlaylistsMp3Members() {
        // Playlist 1 was given songs 3, 1 and 2; canon.ogg is dropped as non-mpeg, which leaves
        // Bolero then Aria in the order they were added.
        assertEquals("{\"PlayListsMembers\":["
                + "{\"path\":\"\\/sdcard\\/Music\\/bolero.mp3\",\"title\":\"Bolero\",\"artist\":\"Ravel\",\"album_id\":1},"
                + "{\"path\":\"\\/sdcard\\/Music\\/aria.mp3\",\"title\":\"Aria\",\"artist\":\"Bach\",\"album_id\":2}]}",
                MusicInfo.GetPlayListsMembers(activity, 1));
        // A playlist with no members gives an empty array, not null.
        assertEquals("{\"PlayListsMembers\":[]}", MusicInfo.GetPlayListsMembers(activity, 2));
    }

    @Test
    public void listsAlbumsAndKeepsThemCached() {
        String albums = MusicInfo.GetAlbums(activity);
        // Album 2 has no art, so its object carries no album_art key at all.
        assertEquals("{\"Albums\":[{\"album_art\":\"" + artPath.replace("/", "\\/") + "\",\"id\":1},{\"id\":2}]}", albums);
        // Album 3 is inserted after the first call; the unchanged answer shows that GetAlbums
        // serves its cache.
        insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "_id", "3", "album_art", artPath);
        assertEquals(albums, MusicInfo.GetAlbums(activity));
    }

    @Test
    public void initializeCachesSongsAndPlaylistsButNotMembers() {
        // Initialize runs before the new rows go in; the songs and playlists answers keep the old
        // rows, while the members query reads the store afresh.
        MusicInfo.Initialize(activity);
        song(4, "/sdcard/Music/air.mp3", "Air", "Bach", 2, "audio/mpeg");
        insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id", "3", "name", "Later");
        member(1, 4);
        assertFalse(MusicInfo.GetMusicInfo(activity).contains("Air"));
        assertFalse(MusicInfo.GetMusicDataJSON(activity).contains("Air"));
        assertFalse(MusicInfo.GetPlayLists(activity).contains("Later"));
        assertTrue(MusicInfo.GetPlayListsMembers(activity, 1).contains("Air"));
    }

    @Test
    public void tellsWhetherAnAlbumHasArt() {
        assertTrue(MusicInfo.isAlbumArtExist(activity, 1));
        assertFalse(MusicInfo.isAlbumArtExist(activity, 2));
        // An album id with no row gives false rather than an exception.
        assertFalse(MusicInfo.isAlbumArtExist(activity, 99));
    }

    @Test
    public void givesAlbumArtAs128SquarePngOfItsColour() {
        // The 300x200 source comes back as 128x128, so the aspect ratio is not kept; the centre
        // pixel shows the colour survives.
        byte[] png = MusicInfo.GetAlbumArt(activity, 1);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // The returned array is the very one kept in the static pngAlbumArt field.
        assertSame(png, MusicInfo.pngAlbumArt);
        Bitmap art = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(128, art.getWidth());
        assertEquals(128, art.getHeight());
        assertEquals(Color.RED, art.getPixel(64, 64));

        // An album without art gives null and also clears pngAlbumArt, as the next assertion
        // shows.
        assertNull(MusicInfo.GetAlbumArt(activity, 2));
        assertNull(MusicInfo.pngAlbumArt);
        assertNull(MusicInfo.GetAlbumArt(activity, 99));
    }

    @Test
    public void answersNothingWithoutReadPermission() {
        // Permission is denied before Initialize, so no cache is filled and every call must answer
        // null or false.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MusicInfo.Initialize(activity);
        assertNull(MusicInfo.GetMusicInfo(activity));
        assertNull(MusicInfo.GetMusicDataJSON(activity));
        assertNull(MusicInfo.GetPlayLists(activity));
        assertNull(MusicInfo.GetPlayListsMembers(activity, 1));
        assertNull(MusicInfo.GetAlbums(activity));
        assertFalse(MusicInfo.isAlbumArtExist(activity, 1));
        assertNull(MusicInfo.GetAlbumArt(activity, 1));
    }

    @Test
    public void decodesAnImageSampledDown() throws IOException {
        // For 400x200 asked at 100x100, the short side is 200 and 200/100 = 2, so the decoded size
        // is 200x100.
        Bitmap bitmap = MusicInfo.decodeBitmap(writePng(400, 200, Color.BLUE), 100, 100);
        assertEquals(200, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
    }

    @Test
    public void samplesOnTheShortSide() {
        // 1000x400 at 200x200 uses the short side, 400, giving 2; 200x100 is already within the
        // request and gives 1.
        assertEquals(2, sampleSize(1000, 400, 200, 200));
        assertEquals(2, sampleSize(400, 1000, 200, 200));
        assertEquals(1, sampleSize(200, 100, 200, 200));
    }

    private static int sampleSize(int w, int h, int reqWidth, int reqHeight) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Only the bounds are filled in, as a decode that reads bounds only would leave them.
        opt.outWidth = w;
        opt.outHeight = h;
        return MusicInfo.calculateInSampleSize(opt, reqWidth, reqHeight);
    }

    @Test
    public void takesTheSuffixAfterTheLastDot() {
        assertEquals("mp3", MusicInfo.getSuffix("a.b.mp3"));
        // A name with no dot comes back whole.
        assertEquals("readme", MusicInfo.getSuffix("readme"));
    }
}
