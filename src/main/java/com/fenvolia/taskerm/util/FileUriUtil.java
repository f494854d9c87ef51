package com.fenvolia.taskerm.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import net.ixletro.android.taskerm.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * URIs by which other apps can open the app's files: a file URI before Nougat, a content URI of
 * the app's {@link Provider} from then on (file URIs may no longer leave the app).
 */
public class FileUriUtil
{
	/** A null authority means the app's own Provider. The intent, if any, gets the read grant. */
	public static Uri getUri(File file, Context ctx, String authority, Intent intent)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return Uri.fromFile(file);
		if (intent != null)
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return new Uri.Builder().scheme("content")
			.authority((authority == null) ? ctx.getPackageName() + ".fileprovider" : authority)
			.path(file.getAbsolutePath()).build();
	}

	/** Serves the files named by getUri's content URIs; not exported, reached through URI grants. */
	public static class Provider extends ContentProvider
	{
		public boolean onCreate() { return true; }

		public String getType(Uri uri) { return CommonUtil.getMimeType(new File(uri.getPath())); }

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
	}
}
