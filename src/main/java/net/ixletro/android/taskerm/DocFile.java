/*
 * Wraps a file or folder in one of two backends: PathDoc over a java.io.File, and TreeDoc over a
 * document URI in a granted tree, reached through the ContentResolver. fromFile and fromTreeUri
 * are the entry points. Each TreeDoc child keeps the TreeDoc that listed or created it as its
 * parent, so getParentFile climbs back to the tree root, whose parent is null. TreeDoc runs a
 * fresh query for every attribute and caches nothing, and its failures are logged and come back as
 * null, 0, false or an empty array.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder, either on a plain path or as a document inside a document tree the user
 * granted, reached through the framework's DocumentsContract.
 */
public abstract class DocFile
{
	private static final String TAG = "DocFile";

	public static DocFile fromFile(File f) { return new PathDoc(f); }

	/** The root document of a granted tree. */
	public static DocFile fromTreeUri(Context ctx, Uri treeUri)
	{
		// A null id means the URI was not a tree URI, and then no DocFile is made.
		String docId = getTreeDocumentId(treeUri, "fromTreeUri");
		return (docId == null) ? null : new TreeDoc(ctx, null, DocumentsContract.buildDocumentUriUsingTree(treeUri, docId));
	}

	/** The document id of a tree URI ("primary:Download"), or null for another kind of URI. */
	public static String getTreeDocumentId(Uri treeUri, String callerName)
	{
		try {
			// This throws IllegalArgumentException for a URI that is not a tree URI, and the catch
			// turns that into null for every caller.
			return DocumentsContract.getTreeDocumentId(treeUri);
		} catch (IllegalArgumentException e) {
			Logger.warn(TAG, callerName + ": not a tree uri: " + treeUri);
			return null;
		}
	}

	public abstract Uri getUri();
	public abstract String getName();
	/** The MIME type; null for a plain folder. */
	public abstract String getType();
	public abstract long length();
	public abstract long lastModified();
	public abstract boolean isDirectory();
	public abstract boolean exists();
	public abstract boolean delete();
	public abstract DocFile getParentFile();
	/** The children, empty when there are none or they can't be read. */
	public abstract DocFile[] listFiles();
	/** Makes an empty file named name in this folder (a plain path keeps an existing one); null on failure. */
	public abstract DocFile createFile(String mimeType, String name);
	public abstract DocFile createDirectory(String name);

	public DocFile findFile(String name)
	{
		// A linear scan that returns the first child whose name equals name, so name must not be
		// null. For a TreeDoc each getName is its own query, so the cost grows with the folder's
		// size.
		for (DocFile kid : listFiles())
			if (name.equals(kid.getName()))
				return kid;
		return null;
	}

	private static class PathDoc extends DocFile
	{
		private final File file;

		PathDoc(File file) { this.file = file; }

		public Uri getUri() { return Uri.fromFile(file); }
		public String getName() { return file.getName(); }
		public long length() { return file.length(); }
		public long lastModified() { return file.lastModified(); }
		public boolean isDirectory() { return file.isDirectory(); }
		public boolean exists() { return file.exists(); }
		public boolean delete() { return file.delete(); }

		public String getType()
		{
			if (file.isDirectory())
				return null;
			// A plain file never reports a null type, because an unknown type falls back to
			// application/octet-stream.
			String type = CommonUtil.getMimeType(file);
			return (type == null) ? "application/octet-stream" : type;
		}

		public DocFile getParentFile()
		{
			File parent = file.getParentFile();
			return (parent == null) ? null : new PathDoc(parent);
		}

		public DocFile[] listFiles()
		{
			File[] kids = file.listFiles();
			// File.listFiles gives null for a non-folder or a read error, and the size of 0 turns
			// that into an empty array.
			DocFile[] docs = new DocFile[(kids == null) ? 0 : kids.length];
			for (int i = 0; i < docs.length; i++)
				docs[i] = new PathDoc(kids[i]);
			return docs;
		}

		public DocFile createFile(String mimeType, String name)
		{
			File f = new File(file, name);
			try {
				// createNewFile returns false for an existing file, and that result is ignored.
				f.createNewFile(); // an existing file is kept and returned
				return new PathDoc(f);
			} catch (IOException e) {
				Logger.warn(TAG, "createFile: " + f, e);
				return null;
			}
		}

		public DocFile createDirectory(String name)
		{
			File f = new File(file, name);
			// An existing folder counts as success, and mkdir makes only the last level, so a
			// missing parent gives null.
			return (f.isDirectory() || f.mkdir()) ? new PathDoc(f) : null;
		}
	}

	private static class TreeDoc extends DocFile
	{
		private final Context ctx;
		private final DocFile parent;
		private final Uri uri;

		TreeDoc(Context ctx, DocFile parent, Uri uri) { this.ctx = ctx; this.parent = parent; this.uri = uri; }

		public Uri getUri() { return uri; }
		public String getName() { return queryString(Document.COLUMN_DISPLAY_NAME); }
		public String getType() { return queryString(Document.COLUMN_MIME_TYPE); }
		public long length() { return queryLong(Document.COLUMN_SIZE); }
		public long lastModified() { return queryLong(Document.COLUMN_LAST_MODIFIED); }
		/**
		 * A failed type query gives null, so such a document reports as not a folder.
		 */
		public boolean isDirectory() { return Document.MIME_TYPE_DIR.equals(getType()); }
		/**
		 * The document counts as existing only when the provider returns a row with a non-null id.
		 */
		public boolean exists() { return queryString(Document.COLUMN_DOCUMENT_ID) != null; }
		public DocFile getParentFile() { return parent; }

		public boolean delete()
		{
			try {
				return DocumentsContract.deleteDocument(ctx.getContentResolver(), uri);
			} catch (Exception e) {
				Logger.warn(TAG, "delete: " + uri, e);
				return false;
			}
		}

		public DocFile[] listFiles()
		{
			// The children URI is built from this document's own id, so listing works at any depth
			// of the tree.
			Uri kidsUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
			List<DocFile> kids = new ArrayList<DocFile>();
			try (Cursor c = ctx.getContentResolver().query(kidsUri, new String[] { Document.COLUMN_DOCUMENT_ID }, null, null, null)) {
				while (c != null && c.moveToNext())
					kids.add(new TreeDoc(ctx, this, DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0))));
			} catch (Exception e) {
				Logger.warn(TAG, "listFiles: " + uri, e);
			}
			// A query that fails partway keeps the children read so far.
			return kids.toArray(new DocFile[0]);
		}

		public DocFile createFile(String mimeType, String name)
		{
			try {
				Uri kid = DocumentsContract.createDocument(ctx.getContentResolver(), uri, mimeType, name);
				return (kid == null) ? null : new TreeDoc(ctx, this, kid);
			} catch (Exception e) {
				Logger.warn(TAG, "create: " + name + " in " + uri, e);
				return null;
			}
		}

		/**
		 * A folder is a document created with the directory MIME type.
		 */
		public DocFile createDirectory(String name) { return createFile(Document.MIME_TYPE_DIR, name); }

		private long queryLong(String column)
		{
			String value = queryString(column);
			// A missing row or a NULL column reads as 0.
			return (value == null) ? 0 : Long.parseLong(value);
		}

		private String queryString(String column)
		{
			try (Cursor c = ctx.getContentResolver().query(uri, new String[] { column }, null, null, null)) {
				// A null cursor, an empty result and an SQL NULL all give null.
				return (c != null && c.moveToFirst() && !c.isNull(0)) ? c.getString(0) : null;
			} catch (Exception e) {
				Logger.warn(TAG, "query " + column + ": " + uri, e);
				return null;
			}
		}
	}
}
