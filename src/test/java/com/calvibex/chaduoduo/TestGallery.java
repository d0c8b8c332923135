/*
 * Every query returns one row with a single DATA column, whatever the projection or selection.
 * That column holds the path mapped to the full Uri string in files, or null for an unregistered
 * Uri. Writes do nothing, and every Uri reports image/png.
 */
package com.calvibex.chaduoduo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

/** Stands in for the gallery: the content Uris a test hands the screens, each naming a picture file. */
public class TestGallery extends ContentProvider {
	/**
	 * This map is static and shared by all tests. Its keys must match Uri.toString() exactly.
	 */
	public static final Map<String, String> files = new HashMap<String, String>();

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		c.addRow(new Object[] { files.get(uri.toString()) });
		return c;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
