/*
 * Exposes the device's audio library to the Unity side as JSON strings or PNG bytes, read through
 * MediaStore queries. Each query method first checks READ_EXTERNAL_STORAGE and returns null (or
 * false) without it. The string wrappers cache their JSON in static fields on first success, so
 * later calls reuse that snapshot and never see library changes. Playlist members are queried
 * fresh on every call. Album art is scaled to 128x128, encoded as PNG and held in a shared static
 * buffer.
 */
package com.example;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicInfo
{
	
	/**
	 * Static caches filled lazily by the string getters. They stay null while permission is
	 * missing, so the next call retries the query.
	 */
	public static JSONObject jsonObjectMusicInfo = null;
	public static JSONObject jsonObjectMusicInfoQuery = null; 
	public static JSONObject jsonObjectPlayLists = null;
	public static JSONObject jsonObjectAlbums = null;
	/**
	 * Holds the PNG from the latest GetAlbumArt call; each call overwrites it, so callers must
	 * copy it before requesting another album.
	 */
	public static byte[] pngAlbumArt = null;

	/**
	 * Warms three caches in order: plain track list, MP3 details, playlists. Albums are left to
	 * load on their first request.
	 */
	public static void Initialize(Activity activity) 
	{
		GetMusicInfo(activity);
		GetMusicDataJSON(activity);
		GetPlayLists(activity);
	}

	/**
	 * Returns the text after the last dot, e.g. "a.b.mp3" gives "mp3"; a name without a dot is
	 * returned whole, and null stays null.
	 */
	public static String getSuffix(String filename) {
		if (filename == null) {
			return null;
		}
		int point = filename.lastIndexOf(".");
		if (point != -1) {
			return filename.substring(point + 1);
		}
		return filename;
	}

	/**
	 * Lists every audio file as title and path with no MIME filter. If the query returns no
	 * cursor, the result is an empty object with no "MusicInfo" key.
	 */
	public static JSONObject GetJSONMusinInfo(Activity activity)
	{
	    String[] FILLED_PROJECTION = new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE };

		if (PermissionChecker.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			return null;
		}

		JSONObject jo = new JSONObject();

		ContentResolver cr = activity.getContentResolver();
	    Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, FILLED_PROJECTION, null, null, null);

	    if(cursor != null) 
	    {
	    	JSONArray jsonArray = new JSONArray();
	        while (cursor.moveToNext()) 
	        {
	            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
	            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
	            JSONObject jsonOneData = new JSONObject();
	            try {
		            jsonOneData.put("title", title);
		            jsonOneData.put("path", path);
			        jsonArray.put(jsonOneData);
				} catch (JSONException e) {
					Log.e("Unity", e.getMessage());
				}
	        }
	        cursor.close();
	        try {
				jo.put("MusicInfo", jsonArray);
			} catch (JSONException e) {
				Log.e("Unity", e.getMessage());
			}
	    }

	    return jo;
		
	}

	/**
	 * A null return means permission was denied; nothing is cached in that case.
	 */
	public static String GetMusicInfo(Activity activity)
	{
		if (jsonObjectMusicInfo == null)
		{
			jsonObjectMusicInfo = GetJSONMusinInfo(activity);
			if (jsonObjectMusicInfo == null) return null;
		}

		return jsonObjectMusicInfo.toString();
	}

	/**
	 * Unlike the plain list, this keeps only audio/mpeg rows sorted by title, adds artist and
	 * album id, and always writes a "MusicInfo" array, empty if the query fails. Albums can be
	 * matched through album_id against the ids from GetAlbums.
	 */
	public static JSONObject GetJSONMusicDataJSON(Activity activity) 
	{
		if (PermissionChecker.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			return null;
		}
		JSONObject jo = new JSONObject();
		
		JSONArray jsonArray = new JSONArray();

		String[] projection = {
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM_ID
		};
		ContentResolver cr = activity.getContentResolver();
		Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String selection = MediaStore.Audio.Media.MIME_TYPE + " = 'audio/mpeg'";
		Cursor cursor = cr.query(musicUri, projection , selection , null, MediaStore.Audio.Media.TITLE);

		if(cursor != null) 
		{
			while (cursor.moveToNext()) 
			{
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
			String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
			String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			int album_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

			getSuffix(path);
			JSONObject jsonOneData = new JSONObject();
			try {
				jsonOneData.put("path", path);
				jsonOneData.put("title", title);
				jsonOneData.put("artist", artist);
				jsonOneData.put("album_id", album_id);
				jsonArray.put(jsonOneData);
			} catch (JSONException e) {
				Log.e("Unity", e.getMessage());
			}
			}
			cursor.close();
		}
		try {
			// Runs even when the cursor is null, so callers can rely on the key being present.
			jo.put("MusicInfo", jsonArray);
		} catch (JSONException e) {
			Log.e("Unity", e.getMessage());
		}
		return jo;
	}

	public static String GetMusicDataJSON(Activity activity)
	{
		if (jsonObjectMusicInfoQuery == null)
		{
			jsonObjectMusicInfoQuery = GetJSONMusicDataJSON(activity);
			if (jsonObjectMusicInfoQuery == null) return null;
		}

		return jsonObjectMusicInfoQuery.toString();
	}

    public static JSONObject GetJSONPlayLists(Activity activity)
    {
		if (PermissionChecker.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			return null;
		}
		JSONObject jo = new JSONObject();
		JSONArray jsonArray = new JSONArray();

		//Find PlayLists
		String[] projectionPlayLists = new String[] {
		MediaStore.Audio.Playlists._ID, 
		MediaStore.Audio.Playlists.NAME};

		Uri playlistsUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		ContentResolver contentResolver = activity.getContentResolver();
		// Playlist ids read here are the values GetPlayListsMembers expects.
		Cursor cursor = contentResolver.query(playlistsUri, projectionPlayLists, null, null, null);

		if(cursor != null) 
		{
			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
			// body never runs.
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) 
			{
				String listName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
				Long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
				Log.v("PlayLists", "Name = " + listName);
				JSONObject jsonOneData = new JSONObject();
				try {
					jsonOneData.put("title", listName);
					jsonOneData.put("id", id);
					jsonArray.put(jsonOneData);
				} catch (JSONException e) {
					Log.e("Unity", e.getMessage());
				}
				cursor.moveToNext();
			}
			cursor.close();
		}

		try {
			jo.put("PlayLists", jsonArray);
		} catch (JSONException e) {
			Log.e("Unity", e.getMessage());
		}

		return jo;
    }

    /**
     * Cached like the track lists, so playlists created after the first successful call are not
     * reported.
     */
    public static String GetPlayLists(Activity activity)
    {
    	if (jsonObjectPlayLists == null)
    	{
    		jsonObjectPlayLists = GetJSONPlayLists(activity);
    		if (jsonObjectPlayLists == null) return null;
    	}

    	return jsonObjectPlayLists.toString();
    }

    /**
     * Reads one playlist's tracks through the "external" members URI for the given id, with the
     * same MP3-only filter and fields as GetJSONMusicDataJSON. No sort order is passed, so the
     * provider decides the order.
     */
    public static JSONObject GetJSONPlayListsMembers(Activity activity, long playlists_id)
    {
		if (PermissionChecker.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			return null;
		}
		JSONObject jo = new JSONObject();
		JSONArray jsonArray = new JSONArray();

		String[] projection = {
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM_ID
		};

		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlists_id);
		ContentResolver contentResolver = activity.getContentResolver();
		String selection = MediaStore.Audio.Media.MIME_TYPE + " = 'audio/mpeg'";
		Cursor cursor = contentResolver.query(uri, projection, selection, null, null);

		if(cursor != null) 
		{
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) 
			{
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
			String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
			String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			int album_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			JSONObject jsonOneData = new JSONObject();
			try {
				jsonOneData.put("path", path);
				jsonOneData.put("title", title);
				jsonOneData.put("artist", artist);
				jsonOneData.put("album_id", album_id);
				jsonArray.put(jsonOneData);
			} catch (JSONException e) {
				Log.e("Unity", e.getMessage());
			}
			cursor.moveToNext();
			}
			cursor.close();
		}

		try {
			jo.put("PlayListsMembers", jsonArray);
		} catch (JSONException e) {
			Log.e("Unity", e.getMessage());
		}

		return jo;
    }

    /**
     * Not cached, so each call reflects the playlist's current contents.
     */
    public static String GetPlayListsMembers(Activity activity, long playlists_id)
    {
		JSONObject jo = GetJSONPlayListsMembers(activity, playlists_id);
    	if (jo == null) return null;

    	return jo.toString();
    }

    /**
     * Pairs each album id with its art file path. org.json drops a key whose value is null, so
     * albums without art produce entries holding only "id".
     */
    public static JSONObject GetJSONAlbums(Activity activity)
    {
	    if(PermissionChecker.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	    {
	        return null;
	    }

	    JSONObject jo = new JSONObject();
	    JSONArray jsonArray = new JSONArray();
	
	    String[] projectionAlbums = {
	        MediaStore.Audio.Albums._ID,
	        MediaStore.Audio.Albums.ALBUM_ART};
	
	    Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
	    ContentResolver contentResolver = activity.getContentResolver();
	    Cursor cursor = contentResolver.query(uri, projectionAlbums, null, null, null);
	
	   if(cursor != null)
	    {
	       cursor.moveToFirst();
	         while(!cursor.isAfterLast())
	         {
	             String album_art = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
	             Long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                 JSONObject jsonOneData = new JSONObject();
                 try {
                    jsonOneData.put("album_art", album_art);
                    jsonOneData.put("id", id);
                    jsonArray.put(jsonOneData);
                    Log.v("PlayLists", album_art + " " + id);
                } catch (JSONException e) {
                    Log.e("Unity", e.getMessage());
                }
	             cursor.moveToNext();
	         }
	        cursor.close();
	    }
	
	    try {
	        jo.put("Albums", jsonArray);
	    } catch (JSONException e) {
	        Log.e("Unity", e.getMessage());
	    }
	
	    return jo;
    }

    public static String GetAlbums(Activity activity)
    {
    	if (jsonObjectAlbums == null)
    	{
    		jsonObjectAlbums = GetJSONAlbums(activity);
    		if (jsonObjectAlbums == null) return null;
    	}

    	return jsonObjectAlbums.toString();
    }

	/**
	 * Returns true only when a row with this id exists and its ALBUM_ART column is non-null. It
	 * does not check that the file itself is present.
	 */
	public static boolean isAlbumArtExist(Activity activity, long album_Id)
	{
		if(PermissionChecker.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
		    return false;
		}
        ContentResolver resolver = activity.getContentResolver();
        String[] columns = new String[]{MediaStore.Audio.Albums.ALBUM_ART};
        // The id is a long, so the clause is plain digits, e.g. "_id=42".
        String where =MediaStore.Audio.Albums._ID+"="+String.valueOf(album_Id);
        Cursor cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,columns, where, null, null);
        if(cursor==null){
            return false;
        }
        // 該当アルバムなし
        if(!cursor.moveToFirst()){
            cursor.close();
            return false;
        }
        String file = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
        cursor.close();
        if(file==null){
        Log.v("Unity", "album_art=null return;");
        return  false;
        }
        Log.v("Unity", "album_art=" + file);
		return true;
	}

	public static byte[] GetAlbumArt(Activity activity, long album_Id)
	{
		// Clearing the shared buffer first means a failed call leaves null behind instead of the
		// previous album's image.
		if(pngAlbumArt != null)
		{
			pngAlbumArt = null;
		}
		if(PermissionChecker.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
		    return null;
		}
		final Uri ART_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(ART_CONTENT_URI,album_Id);
        try{
			Log.v("Unity", "getOrgBitMap:" + albumArtUri.toString());

       		ContentResolver resolver = activity.getContentResolver();

       		Bitmap orgbitmap = MediaStore.Images.Media.getBitmap(resolver, albumArtUri);
			if(orgbitmap == null){
				Log.v("Unity", "orgbitmap = null");
				return null;
			}
			Log.v("Unity", "getScaledBitMap");
			// Both sides are forced to 128 without filtering, so non-square art is stretched, e.g.
			// 500x300 becomes 128x128.
			Bitmap bitmap = Bitmap.createScaledBitmap(orgbitmap,128, 128, false);
			Log.v("Unity", "cnvertPng");
			ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG,100,baoStream);
			baoStream.close();
			pngAlbumArt = baoStream.toByteArray();
			Log.v("Unity", "AlbumArt ID:" + album_Id + " size:" + pngAlbumArt.length + " sz:" + bitmap.getHeight());   
		}catch(FileNotFoundException e){
			return null;
		}catch(Exception e)
		{
			return null;
		}       		
		return pngAlbumArt;
	}

    /**
     * Decodes in two passes: the first reads only the image bounds into opt, then the sample size
     * is chosen from them and the second pass decodes the downsampled pixels.
     */
    public static Bitmap decodeBitmap(String url,int w, int h){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, opt);
        opt.inSampleSize = calculateInSampleSize(opt, w, h);
        opt.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(url, opt);
    }


    /**
     * Scales by the ratio of the image's shorter side to its target. Example: 4000x3000 with a
     * 1000x1000 request has w > h, so round(3000/1000) = 3. Example: 1000x2000 with a 500x500
     * request uses round(1000/500) = 2. The result stays 1 when both sides already fit.
     */
    public static int calculateInSampleSize(BitmapFactory.Options opt,int reqWidth, int reqHeight)
    {
        final int w = opt.outWidth;
        final int h = opt.outHeight;
        int inSampleSize = 1;
        if( h > reqHeight || w > reqWidth)
        {
            if (w > h)
            {
                inSampleSize = Math.round((float)h/(float)reqHeight);
            }else
            {
                inSampleSize = Math.round((float)w/(float)reqWidth);
            }
        }
        return inSampleSize;
    }
}
