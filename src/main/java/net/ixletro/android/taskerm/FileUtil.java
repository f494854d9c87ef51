/*
 * Routes file operations either through plain java.io.File calls or through DocFile wrappers over
 * document trees the user has granted. shouldUseDocFile makes the choice for each path: only a
 * write, on Android M or later, to a path under a secondary storage root (built by
 * getExternalRoots) takes the DocFile route. fromFile turns such a path into a DocFile by matching
 * it against the persisted tree URI grants. Each grant's tree URI is resolved to a filesystem path
 * through getPathFromTreeUri and a reflective StorageManager lookup. Copy, rename, delete, gzip,
 * zip, read and write helpers branch on that choice, and a separate group checks, requests and
 * persists tree grants and sorts listing names.
 */
package net.ixletro.android.taskerm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.fenvolia.taskerm.util.FileUriUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@SuppressLint("NewApi")
public final class FileUtil
{
	private static String TAG = "FileUtil";

	/**
	 * Kept in the same order as the SortMode constants, so a mode and its label share an index;
	 * add or move entries in both places together.
	 */
	final private static int [] SORT_LABEL_IDS =
	{
		R.string.ml_sort_alpha,
		R.string.ml_sort_alpha_reverse,
		R.string.ml_sort_directory_file,
		R.string.ml_sort_extension,
		R.string.ml_sort_extension_reverse,
		R.string.ml_sort_file_directory,
		R.string.ml_sort_modification_date,
		R.string.ml_sort_modification_date_reverse,
		R.string.ml_sort_size,
		R.string.ml_sort_size_reverse
	} ;
	/**
	 * Resolves the label ids through ResourceUtil.getStrings, keeping the order of SORT_LABEL_IDS.
	 */
	public static String[] getSortLabels (Resources res) { return ResourceUtil.getStrings (res, SORT_LABEL_IDS) ; }


	/**
	 * False whenever getExternalRoots returns an empty list, which includes a disabled flag and
	 * devices below M.
	 */
	public static boolean hasExternalStorage(Context ctx) {
		ArrayList<String> extRoots = getExternalRoots(ctx);
		return (!CommonUtil.isEmpty(extRoots)) ;
	}
	/**
	 * Returns the first secondary root found, or null when there is none.
	 */
	public static File getFirstExternalRoot(Context ctx) {
		ArrayList<String> roots = getExternalRoots(ctx);
		if (CommonUtil.isEmpty(roots))
			return null;
		else
			return new File(roots.get(0));
	}

	/**
	 * Builds the secondary storage roots from the per-app external files dirs. The list is empty
	 * unless the flag is on and the device is M or later. Example: a dir
	 * "/storage/ABCD-1234/Android/data/pkg/files" yields the root "/storage/ABCD-1234", which is
	 * then canonicalized.
	 */
	private static ArrayList<String> getExternalRoots(Context ctx) {
		ArrayList<String> paths = new ArrayList<String>();

		if (AppFlags.EXTERNAL_FILES_DIRS.isEnabled() && isMarshmallowOrLater()) {
			File[] extDirs = AppFlags.EXTERNAL_FILES_DIRS.getDirs(ctx, "external");

			// the first entry is the primary storage, which is skipped
			File primaryExtDir = extDirs[0];

			// Null entries are skipped, and so is the entry equal to the primary dir, so only
			// secondary volumes end up in the list.
			for (File dir : extDirs) {
				// the storage root is the part of the files dir before /Android/data
				if (dir != null && !dir.equals(primaryExtDir)) {
					// lastIndexOf keeps everything before the last "/Android/data", so a volume
					// path that itself contains that text is still cut at the app-specific part.
					int index = dir.getAbsolutePath().lastIndexOf("/Android/data");
					if (index < 0) {
						Logger.warn(TAG, "unexpected external file dir: " + dir.getAbsolutePath());
						continue;
					}
					String path = dir.getAbsolutePath().substring(0, index);
					// Canonicalizing lets these roots be prefix-matched against other paths. If it
					// throws, the raw path is kept.
					try {
						path = new File(path).getCanonicalPath();
					} catch (IOException e) {
						// nop
					}
					paths.add(path);
				}
			}
		}
		return paths;
	}

	/**
	 * Maps a tree URI to a filesystem path by joining the volume's path with the document path
	 * inside the tree. Example: tree document id "primary:Download/sub", with the primary volume
	 * at "/storage/emulated/0", gives "/storage/emulated/0/Download/sub". Returns null for a null
	 * URI or an unreadable id. If the volume id cannot be matched to a volume it returns
	 * File.separator, which callers that test with startsWith treat as a prefix of every absolute
	 * path.
	 */
	private static String getPathFromTreeUri(Uri treeUri, Context ctx) {
		if (treeUri == null)
			return null;

		final String fun = "getPathFromTreeUri";
		String volumeId = getVolumeIdFromTreeUri(treeUri, fun + "A");     // volume
		if (volumeId == null)
			return null;

		String volPath = getStorageVolumePath(volumeId, ctx);
		if (volPath == null)
			return File.separator;

		// Drops a trailing separator so the join below never produces a doubled one.
		if (volPath.endsWith(File.separator))
			volPath = volPath.substring(0, volPath.length() - 1);

		String docPath = getDocPathFromTreeUri(treeUri, fun + "B");     // doc sub-path

		if (docPath == null)
			return null;

		// A doc path of "/" (no sub-path) becomes empty here, so the result is just the volume
		// path.
		if (docPath.length() > 0 && docPath.endsWith(File.separator))
			docPath = docPath.substring(0, docPath.length() - 1);

		String path;

		if (docPath.length() > 0) {
			if (docPath.startsWith(File.separator))
				path = volPath + docPath;
			else
				path = volPath + File.separator + docPath;
		} else
			path = volPath;

		return path;
	}

	/**
	 * The volume id is the text before the first colon of the tree document id, e.g. "primary"
	 * from "primary:Download".
	 */
	private static String getVolumeIdFromTreeUri(Uri treeUri, String callerName) {
		String fun = callerName + "/" + "getVolumeIdFromTreeUri";

		final String treeDocId = DocFile.getTreeDocumentId(treeUri, fun);
		if (treeDocId != null) {
			String[] split = treeDocId.split(":");
			if (split != null && split.length > 0)
				return split[0];
		}

		return null;
	}

	/**
	 * The doc path is the text after the first colon. An id with nothing after it, such as
	 * "primary" or "primary:", gives "/", meaning the volume root. Returns null only when the tree
	 * document id cannot be read.
	 */
	private static String getDocPathFromTreeUri(Uri treeUri, String callerName) {
		String path = null;
		String fun = callerName + "/" + "getDocPathFromTreeUri";

		final String treeDocId = DocFile.getTreeDocumentId(treeUri, fun);
		if (treeDocId != null) {
			String[] split = treeDocId.split(":");
			if (split != null && split.length >= 2 && split[1] != null)
				path = split[1];
			else
				path = File.separator;
		}
		return path;
	}
	public static boolean isMarshmallowOrLater() {
		return CommonUtil.getSdkInt() >= Build.VERSION_CODES.M;
	}

	/**
	 * Finds the mount path of a storage volume by invoking getVolumeList, getUuid, getPath and
	 * isPrimary through reflection. The id "primary" matches the volume that reports isPrimary,
	 * and any other id must equal the volume's UUID. Any reflective or invocation failure is
	 * swallowed and gives null.
	 */
	private static String getStorageVolumePath(String requestedVolumeId, Context context) {
		try {
			StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			Object volumeList;

			Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			Method getVolumeList;
			getVolumeList = storageManager.getClass().getMethod("getVolumeList");
			Method getUuid = storageVolumeClazz.getMethod("getUuid");
			Method getPath = storageVolumeClazz.getMethod("getPath");
			Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
			volumeList = getVolumeList.invoke(storageManager);

			final int length = Array.getLength(volumeList);
			for (int i = 0; i < length; i++) {
				Object storageVolumeElement = Array.get(volumeList, i);
				String uuid = (String) getUuid.invoke(storageVolumeElement);
				if (((Boolean) isPrimary.invoke(storageVolumeElement)) && ("primary".equals(requestedVolumeId)))
					return (String) getPath.invoke(storageVolumeElement);
				// found the requested volumeId
				if (uuid != null && uuid.equals(requestedVolumeId))
					return (String) getPath.invoke(storageVolumeElement);
			}
		} catch (Exception e) {
			// ignore
		}
		return null;
	}

	/**
	 * Returns null when the provider throws FileNotFoundException, so callers must check the
	 * result before reading.
	 */
	public static InputStream openInputStream (ContentResolver res, DocFile df) {
		InputStream is = null ;
		try {
			is = res.openInputStream(df.getUri());
		} catch (FileNotFoundException e) {
			Logger.error(TAG, "ois: " + df.getName(), e);
		}
		return is;
	}

	public static OutputStream openOutputStream(ContentResolver cr, DocFile df) {
		return openOutputStreamMode(cr, df, "w");
	}

	/**
	 * mode is passed straight to ContentResolver, e.g. "w" to truncate or "wa" to append, as
	 * writeStringToFile does. Returns null on FileNotFoundException.
	 */
	public static OutputStream openOutputStreamMode(ContentResolver cr, DocFile df, String mode) {
		OutputStream os = null;
		try {
			os = cr.openOutputStream(df.getUri(), mode);
		} catch (FileNotFoundException e) {
			Logger.error(TAG, "oos: " + df.getUri() + " mode: " + mode, e);
		}
		return os;
	}

	/**
	 * Plain string prefix test of f's path against each canonical root. A relative or
	 * non-canonical path that names the same place does not match.
	 */
	public static boolean isOnExternalStorage(Context ctx, File f) {
		final String path = f.toString();
		ArrayList<String> extRoots = getExternalRoots(ctx);
		for (String extRoot : extRoots) {
			if (path.startsWith(extRoot)) {
				return true;
			}
		}
		return false;
	}

	public static boolean shouldUseDocFile(Context ctx, File f, boolean write) {
		return shouldUseDocFile(ctx, f, write, "");
	}

	/**
	 * Returns true only for a write, with a non-null file and context, on M or later, to a path on
	 * a secondary root. Every other case returns false and logs the reason, so a call with write
	 * false always gets false.
	 */
	public static boolean shouldUseDocFile(Context ctx, File f, boolean write, String callerName) {
		boolean wantDocFile = false;

		if (f == null) {
			Logger.warn(TAG, callerName + ": wudc: file null");
		} else if (ctx == null) {
			Logger.debug(TAG, callerName + ": wudf: null context");
		} else if (!write) {
			Logger.debug(TAG, callerName + ": wudf: no write needed");
		} else if (!isMarshmallowOrLater()) {
			Logger.debug(TAG, callerName + ": wudf: no support");
		} else {
			if (isOnExternalStorage(ctx, f)) {
				wantDocFile = true;
			} else {
				Logger.debug(TAG, callerName + ": wudf: not external: " + f);
			}
		}
		return wantDocFile;
	}

	/**
	 * True when the listing is neither null nor empty. A directory that cannot be listed counts as
	 * having no files.
	 */
	public static boolean hasFiles(Context ctx, File f) {
		String[] files = listFiles(ctx, f, null);
		return (!CommonUtil.isEmpty(files)) ;
	}
	/**
	 * Called with write false, so shouldUseDocFile is false and f.length() is returned. The
	 * DocFile branch gives 0 when no document is found.
	 */
	public static long getFileLength(Context ctx, File f) {
		if (shouldUseDocFile(ctx, f, false)) {
			DocFile doc = fromFile(ctx, f, "lengthWrapper");
			return (doc == null) ? 0 : doc.length();
		} else {
			return f.length() ;
		}
	}

	/**
	 * Same route as getFileLength: with write false this returns f.lastModified(), and the DocFile
	 * branch gives 0 when no document resolves.
	 */
	public static long getFileLastModified(Context ctx, File f) {
		if (shouldUseDocFile(ctx, f, false)) {
			DocFile doc = fromFile(ctx, f, "modifiedWrapper");
			return (doc == null) ? 0 : doc.lastModified();
		} else {
			return f.lastModified();
		}
	}

	/**
	 * Returns bare child names, like File.list, and passes dirFile with each name to the filter in
	 * both branches. Returns null when the directory cannot be listed or resolved.
	 */
	public static String[] listFiles(Context ctx, File dirFile, FilenameFilter fnf) {
		String[] results = null;
		// return a relative filename if available, as java File lister does

		boolean wantDocFile = shouldUseDocFile(ctx, dirFile, false);
		Logger.debug(TAG, "listWrapper: " + dirFile + " wantDocFile: " + wantDocFile);
		if (wantDocFile) {
			List<String> names = new LinkedList<String>();
			DocFile doc = fromFile(ctx, dirFile, false, null, "listWrapper");
			if (doc != null) {
				for (DocFile kid : doc.listFiles()) {
					String kidName = kid.getName();
					if (fnf == null || fnf.accept(dirFile, kidName))
						names.add(kidName);
				}
				results = CommonUtil.toArray(names);
			}
		} else {
			results = (fnf != null) ? dirFile.list(fnf) : dirFile.list();
		}
		return results;
	}
	/**
	 * Document trees give no cross-location rename here, so when either side needs DocFile the
	 * move is a copy (with lazy true) followed by deleting the source. If the copy fails, the
	 * source is left in place. Otherwise the destination's parent is created first, because
	 * File.renameTo does not create directories.
	 */
	public static boolean renameFile(Context ctx, File from, File to) {
		Logger.debug(TAG, "rename: " + from + " -> " + to);

		boolean success = false;

		if (shouldUseDocFile(ctx, from, true) || shouldUseDocFile(ctx, to, true)) {
			if (copyFiles(ctx, from, to, true)) {
				if (isDirectory(ctx, from))
					success = deleteRecursively(ctx, from);
				else
					success = deleteFile(ctx, from);
			}
		} else {
			// create dest dir if necessary
			if (!ensureParentDir(to))
				return false;
			success = from.renameTo(to);
		}
		return success;
	}

	/**
	 * Uses destFile itself when it is an existing directory, and otherwise its parent. Returns
	 * false only when that directory is missing and mkdirs fails.
	 */
	public static boolean ensureParentDir(File destFile) {
		File destDir = destFile.isDirectory() ? destFile : destFile.getParentFile();

		if (!destDir.exists()) {
			if (!destDir.mkdirs())
				return false;
		}
		return true;
	}

	/**
	 * Copies a single file by opening a source and a destination stream and handing them to
	 * CommonUtil.copyStream. In the DocFile branch the destination is created as a leaf with the
	 * source document's MIME type. lazy means the destination should get the source's
	 * last-modified time.
	 */
	public static boolean copyFile(Context ctx, File from, File to, boolean lazy) {
		Logger.debug(TAG, "copyFile: " + from + " -> " + to);
		boolean success = false;
		InputStream is = null;
		OutputStream os = null;

		if (shouldUseDocFile(ctx, from, false) || shouldUseDocFile(ctx, to, true)) {
			DocFile df = fromFile(ctx, from, "copyFile src");
			DocFile newDf = fromFile(ctx, to, false, df.getType(), "copyFile dst");
			is = openInputStream(ctx.getContentResolver(), df);
			// Without a grant for the destination there is no document to open, so the copy fails.
			os = (newDf == null) ? null : openOutputStream(ctx.getContentResolver(), newDf);
			lazy = false; // these can't be set on files
		} else {
			try {
				is = new FileInputStream(from);
				os = new FileOutputStream(to);
			} catch (FileNotFoundException e) {
				Logger.error(TAG, "copyFile", e);
			}
		}

		// The copy runs only when both streams opened. success stays false otherwise.
		if (is == null) {
			Logger.warn(TAG, "copyFile: no is");
		} else if (os == null) {
			Logger.warn(TAG, "copyFile: no os");
		} else
			success = CommonUtil.copyStream(is, os) ;

		// A failed timestamp update is only logged; the copy still counts as a success.
		if (success && lazy)
			if (!to.setLastModified(from.lastModified()))
				Logger.warn(TAG, "copyFile: set attr failed: " + from + " -> " + to);

		// Both streams are closed after the copy, whether it succeeded or not.
		CommonUtil.closeQuietly(is);
		CommonUtil.closeQuietly(os);

		return success;
	}
	/**
	 * In the DocFile branch a path with no resolvable document reports false.
	 */
	public static boolean isDirectory(Context ctx, File dirFile) {
		if (shouldUseDocFile(ctx, dirFile, false)) {
			DocFile doc = fromFile(ctx, dirFile, "isDirWrapper");
			return (doc != null) ? doc.isDirectory() : false;
		} else {
			return dirFile.isDirectory();
		}
	}

	/**
	 * In the DocFile branch existence means a document could be found under a granted tree; no new
	 * entries are created.
	 */
	public static boolean fileExists (Context ctx, File f) {
		if (shouldUseDocFile(ctx, f, false)) {
			return (fromFile(ctx, f, "existsWrapper") != null) ;
		} else
			return f.exists() ;
	}

	/**
	 * Creates a directory. In the DocFile branch, rec lets fromFile create missing intermediate
	 * directories, and the directory MIME type makes it create the leaf as a directory. Without
	 * rec, a missing parent makes the result null.
	 */
	public static boolean makeDirs(Context ctx, File f, boolean rec) {
		if (shouldUseDocFile(ctx, f, true)) {
			DocFile result = fromFile(ctx, f, rec, "vnd.android.document/directory", "mkdirWrapper");
			return (result != null) ;
		} else {
			return rec ? f.mkdirs() : f.mkdir() ;
		}
	}

	/**
	 * Lists the source with java.io and recurses through copyFiles for each child, so each child
	 * makes its own DocFile-or-File choice. Copying stops at the first failure, and children
	 * already copied stay in the destination.
	 */
	private static boolean copyDirContents (Context ctx, File from, File to, boolean lazy) {
		Logger.debug(TAG, "copyDir: " + from + " -> " + to);

		boolean success = true; // until failure
		String[] children = from.list();
		for (int i = 0; i < children.length; i++) {
			File newTo = new File(to, children[i]);
			File newFrom = new File(from, children[i]);
			if (!copyFiles(ctx, newFrom, newTo, lazy)) {
				success = false;
				break;
			}
		}
		return success;
	}

	/**
	 * Copies a file or a whole tree. A directory source first gets its destination directory (made
	 * with create true in the DocFile branch, or with mkdirs), then copyDirContents copies the
	 * children. A file source goes to copyFile. Returns false when the source cannot be resolved
	 * or the destination directory cannot be made.
	 */
	public static boolean copyFiles (Context ctx, File from, File to, boolean lazy) {
		Logger.debug(TAG, "copyFiles: " + from + " -> " + to);

		boolean success = false;

		// wrap locations in DocFiles unless both are regular

		if (shouldUseDocFile(ctx, from, false) || shouldUseDocFile(ctx, to, true)) {
			DocFile srcFile = fromFile(ctx, from, "copyFiles");
			if (srcFile != null) {
				if (srcFile.isDirectory()) {
					DocFile dest = fromFile(ctx, to, true, "vnd.android.document/directory", "copyFilesDir");
					if (null != dest) {
						success = copyDirContents (ctx, from, to, lazy);
					}
				} else {
					success = copyFile(ctx, from, to, lazy);
				}
			}
		} else {
			// both regular files
			if (from.isDirectory()) {
				// create destination if necessary
				if (to.exists() || to.mkdirs()) {
					success = copyDirContents(ctx, from, to, lazy);
				} else {
					Logger.warn(TAG, "copyFiles: " + from + " -> " + to + ": couldn't make dest");
				}
			} else {
				success = copyFile(ctx, from, to, lazy);
			}
		}

		return success;
	}

	/**
	 * The DocFile branch returns false when no granted tree covers f.
	 */
	public static boolean deleteFile(Context ctx, File f) {
		if (shouldUseDocFile(ctx, f, true)) {
			DocFile doc = fromFile(ctx, f, "deleteWrapper");
			return doc == null ? false : doc.delete();
		} else
			return f.delete();
	}

	/**
	 * Doc trees are deleted by deleteDocTree; plain directories by CommonUtil.deleteDirectory.
	 */
	public static boolean deleteRecursively(Context ctx, File dirFile) {
		if (shouldUseDocFile(ctx, dirFile, true)) {
			DocFile doc = fromFile(ctx, dirFile, "recDirDelete") ;
			if (doc == null)
				return false;
			else
				return deleteDocTree(doc);
		} else
			return CommonUtil.deleteDirectory(dirFile);
	}

	// heavy lifting for deletion
	private static boolean deleteDocTree(DocFile df) {
		// Deletes depth-first: children, then the directory itself. It stops at the first failed
		// child and leaves the rest, including df. A null or empty child list means only df is
		// deleted.
		DocFile[] children = df.listFiles();
		boolean success = true;

		if (!CommonUtil.isEmpty(children)) {
			for (int i = 0; i < children.length; i++) {
				DocFile child = children[i];
				if (child.isDirectory())
					success = deleteDocTree(child);
				else
					success = child.delete();
				if (!success)
					break;
			}
		}
		if (success)
			success = df.delete();
		return success;
	}

	public static boolean gunzipFile(Context ctx, File src, File dest) {
		if (shouldUseDocFile(ctx, src, false) || shouldUseDocFile(ctx, dest, true)) {
			DocFile srcFile = fromFile(ctx, src, "gunzipFile src");
			DocFile destFile = fromFile(ctx, dest, false, "*/*", "gunzipFile dst");
			if (destFile == null || dest == null)
				return false;

			GZIPInputStream gis = null;
			OutputStream os = null;

			try {
				// GZIPInputStream reads the gzip header in its constructor, so a non-gzip source
				// or a null stream from openInputStream fails here and is handled by the catch.
				gis = new GZIPInputStream(new BufferedInputStream(openInputStream(ctx.getContentResolver(), srcFile)));
				os = openOutputStream(ctx.getContentResolver(), destFile);
				return CommonUtil.copyStream(gis, os);
			} catch (Exception e) {
				Logger.error(TAG, "gunzipDocFile", e);
			} finally {
				CommonUtil.closeQuietly(gis);
				CommonUtil.closeQuietly(os);
			}
			return false;
		} else
			return LocalFileUtil.gunzipLocal(src, dest);
	}
	/**
	 * Compresses src into dest. In the DocFile branch dest is created as an "application/gzip"
	 * leaf, and any exception, including a null stream from a missing document, is logged and
	 * gives false.
	 */
	public static boolean gzipFile(Context ctx, File src, File dest) {
		if (shouldUseDocFile(ctx, src, false) || shouldUseDocFile(ctx, dest, true)) {
			boolean result = false;
			GZIPOutputStream out = null;
			InputStream in = null;
			try {
				DocFile srcFile = fromFile(ctx, src, "gzipFile src");
				DocFile dstFile = fromFile(ctx, dest, false, "application/gzip", "gzipFile dst");
				in = openInputStream(ctx.getContentResolver(), srcFile);
				// The gzip trailer is written when out is closed in the finally block.
				out = new GZIPOutputStream(new BufferedOutputStream(openOutputStream(ctx.getContentResolver(), dstFile)));
				result = CommonUtil.copyStream(in, out);
			} catch (Exception e) {
				Logger.error(TAG, "gzipFile", e);
			} finally {
				CommonUtil.closeQuietly(in);
				CommonUtil.closeQuietly(out);
			}
			return result;
		} else
			return LocalFileUtil.gzipLocal(src, dest);
	}

	/**
	 * Builds an ACTION_VIEW intent that grants read access, plus write access when writeOK. When f
	 * resolves to a DocFile, the intent uses its content URI and the provider's type. Otherwise
	 * the URI comes from FileUriUtil.getUri and the type from f's name. A non-empty wantType
	 * overrides the type in both cases.
	 */
	public static Intent getViewFileIntent(Context ctx, File f, String wantType, boolean writeOK) {
		Intent intent = new Intent(Intent.ACTION_VIEW);

		Uri uri = null;
		String type = null;

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (writeOK)
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		DocFile docFile = null;
		if (shouldUseDocFile(ctx, f, false))
			docFile = fromFile(ctx, f, "getViewFileIntent");

		if (docFile == null) {
			if (TextUtils.isEmpty(wantType))
				type = CommonUtil.getMimeType(f);
			else
				type = wantType;

			uri = FileUriUtil.getUri(f, ctx, null, intent);
		} else {
			if (TextUtils.isEmpty(wantType))
				type = docFile.getType();
			else
				type = wantType;
			uri = docFile.getUri();
		}

		Logger.debug(TAG, "getViewFileIntent: file: " + f + " wantType: " + wantType + " uri: " + uri + " type " + type);

		intent.setDataAndType(uri, type);

		return intent;
	}

	/**
	 * Decodes with the platform default charset, since no charset is given. Returns null when the
	 * file cannot be opened; the caller owns and must close the reader.
	 */
	public static InputStreamReader fileToReader(Context ctx, File f) {
		InputStreamReader isr = null;

		try {
			if (!shouldUseDocFile(ctx, f, false))
				isr = new InputStreamReader((new FileInputStream(f)));
			else {
				DocFile docFile = fromFile(ctx, f, "fileToReader");
				if (docFile != null)
					isr = new InputStreamReader(openInputStream(ctx.getContentResolver(), docFile));
			}
		} catch (Exception e) {
			Logger.error(TAG, "fileToReader", e);
		}

		return isr;
	}

	public static String readFileToString(Context ctx, File f) {return CommonUtil.readString(fileToReader(ctx, f)) ; }

	/**
	 * Returns null when the file cannot be opened or no document resolves.
	 */
	public static byte[] readFileBytes(Context ctx, File f) {
		byte[] bytes = null;

		if (shouldUseDocFile(ctx, f, false)) {
			DocFile docFile = fromFile(ctx, f, "fileToBytes");
			if (docFile != null) {
				bytes = CommonUtil.readBytes(openInputStream(ctx.getContentResolver(), docFile));
			}
		} else {
			try {
				bytes = CommonUtil.readBytes(new FileInputStream(f));
			} catch (FileNotFoundException e) {
				Logger.error(TAG, "fileToBytes: " + f, e);
			}
		}
		return bytes;
	}
	/**
	 * In the DocFile branch a leaf is created with the type derived from f's name and opened in
	 * "w" mode, which truncates it. Returns false when no document or stream is obtained.
	 */
	public static boolean writeBytesToFile(Context ctx, byte[] bytes, File f) {
		boolean success = false;

		if (shouldUseDocFile(ctx, f, true)) {
			DocFile doc = fromFile(ctx, f, false, CommonUtil.getMimeType(f), "bytesToFile");
			if (doc != null) {
				success = CommonUtil.writeBytes(bytes, openOutputStream(ctx.getContentResolver(), doc));
			}
		} else {
			try {
				success = CommonUtil.writeBytes(bytes, new FileOutputStream(f));
			} catch (FileNotFoundException e) {
				Logger.error(TAG, "bytesToFile: " + f, e);
			}
		}
		return success;
	}

	/**
	 * Writes every file or directory in fa to one archive at destFile. level goes to
	 * ZipOutputStream.setLevel, which accepts -1 (default) through 9. Each item is added at the
	 * archive root. On the first failing item the stream is closed and the partly written archive
	 * document is deleted.
	 */
	public static boolean zipFiles(Context ctx, File[] fa, File destFile, int level) {
		if (shouldUseDocFile(ctx, destFile, true)) {
			DocFile destDoc = fromFile(ctx, destFile, false, "application/zip", "zipFilesAndDirs");
			if (destDoc == null)
				return false;

			try {
				OutputStream os = openOutputStream(ctx.getContentResolver(), destDoc);
				ZipOutputStream zos = new ZipOutputStream(os);
				zos.setLevel(level);
				for (File f : fa) {
					if (!zipToStream(ctx, f, new File("."), zos)) {
						Logger.warn(TAG, "failed to zip " + f + ", bailing");
						zos.close();
						destDoc.delete();
						return false;
					}
				}
				// Closing the stream writes the zip central directory.
				CommonUtil.closeQuietly(zos);

			} catch (Exception e) {
				Logger.error(TAG, "zipFilesAndDirs", e);
				return false;
			}
			return true;
		} else
			return LocalFileUtil.zipLocal(fa, destFile, level);
	}

	/**
	 * Adds f to zos under relativeDir, recursing into directories. Example: zipping directory
	 * "logs" that holds "a.txt" first adds the entry "logs/". The child is then called with
	 * relativeDir File("logs/"), which prints as "logs", so the child's entry is "logs/a.txt".
	 */
	public static boolean zipToStream(Context ctx, File f, File relativeDir, ZipOutputStream zos) {
		String entryName;
		if (relativeDir.toString().equals("."))
			entryName = new File(f.getName()).toString();
		else
			entryName = new File(relativeDir, f.getName()).toString();

		Logger.debug(TAG, "create entry " + entryName);

		BufferedInputStream bis;
		ZipEntry zipEntry;
		final int zipBufSize = 8192;
		int count = 0;
		byte data[] = new byte[zipBufSize];

		try {
			if (f.isDirectory()) {
				// A trailing separator marks the entry as a directory in the archive.
				entryName += File.separator;
				entryName.replace('\\', '/');

				zipEntry = new ZipEntry(entryName);

				zos.putNextEntry(zipEntry);
				zos.closeEntry();

				// Children are listed through listFiles with no filter, so every child is
				// included. The first child that fails aborts the whole directory.
				String[] kidNames = listFiles(ctx, f, null);
				if (!CommonUtil.isEmpty(kidNames)) {
					for (String kidName : kidNames) {
						File kidFile = new File(f, kidName);
						File kidRelativeDir = new File(entryName);
						Logger.debug(TAG, "zip: " + kidRelativeDir);
						if (!zipToStream(ctx, kidFile, kidRelativeDir, zos)) {
							Logger.warn(TAG, "failed to zip: " + f + ", bailing");
							return false;
						}
					}
				}
				return true;
			} else {
				zipEntry = new ZipEntry(entryName);
				// The source is read through a DocFile only when shouldUseDocFile says so;
				// otherwise a buffered FileInputStream with the same 8192-byte size is used.
				if (shouldUseDocFile(ctx, f, false)) {
					DocFile doc = fromFile(ctx, f, false, CommonUtil.getMimeType(f), "zipFileToStream");
					if (doc == null)
						return false;
					bis = new BufferedInputStream(openInputStream(ctx.getContentResolver(), doc));
				} else
					bis = new BufferedInputStream(new FileInputStream(f), zipBufSize);
				try {
					zos.putNextEntry(zipEntry);

					while ((count = bis.read(data)) != -1) {
						zos.write(data, 0, count);
					}
				} finally {
					// The input is closed even when writing the entry throws; the exception then
					// reaches the outer catch and gives false.
					CommonUtil.closeQuietly(bis);
				}

				zos.closeEntry();
			}
		} catch (Exception e) {
			Logger.error(TAG, "zipToStream: " + f, e);
			return false;
		}

		return true;
	}

	/**
	 * In the DocFile branch entries are extracted into the archive's own parent directory, with no
	 * name filter.
	 */
	public static boolean unzipFile(Context ctx, File zipFile) {
		if (shouldUseDocFile(ctx, zipFile, true))
			return unzipEntries(ctx, zipFile, zipFile.getParentFile(), null);
		else
			return LocalFileUtil.unzipLocal(zipFile);
	}

	// need to handle directory entries, which we get :/
	private static boolean unzipEntries(Context ctx, File zipFile, File destDir, Pattern nameMatcher) {
		boolean success = false;
		ZipInputStream zis = null;

		try {
			DocFile zipDoc = fromFile(ctx, zipFile, "unzipFile");
			if (zipDoc == null)
				return false;

			final int zipBufSize = 8192;

			InputStream fis = openInputStream(ctx.getContentResolver(), zipDoc);
			BufferedInputStream bis = new BufferedInputStream(fis, zipBufSize);
			zis = new ZipInputStream(bis);
			ZipEntry ze;

			int entryCount = 0;
			while ((ze = zis.getNextEntry()) != null) {
				entryCount++;
				String entryName = ze.getName();

				if (nameMatcher == null || nameMatcher.matcher(entryName).matches()) {
					File newFile = new File(destDir, entryName);
					// Example: the entry "../x" with destDir "/sd/out" resolves to "/sd/x", which
					// is outside "/sd/out/", so it is skipped.
					if (!isWithinDir(destDir, newFile)) {
						Logger.warn(TAG, zipFile.toString() + ": skipping entry outside destination: " + entryName);
						continue;
					}

					if (ze.isDirectory()) {
						DocFile newDoc = fromFile(ctx, newFile, true, "vnd.android.document/directory", "unzipFileEntry:dir");
						if (newDoc == null)
							return false;
					} else {
						DocFile newDoc = fromFile(ctx, newFile, true, CommonUtil.getMimeType(newFile), "unzipFileEntry:file");

						byte[] buffer = new byte[2048];
						BufferedOutputStream out = new BufferedOutputStream(openOutputStream(ctx.getContentResolver(), newDoc), buffer.length);
						try {
							int n;
							// ZipInputStream.read returns -1 at the end of the current entry, so
							// this loop copies exactly one entry's bytes.
							while ((n = zis.read(buffer, 0, buffer.length)) != -1) {
								out.write(buffer, 0, n);
							}

							out.flush();
						} finally {
							CommonUtil.closeQuietly(out);
						}
					}
				}
			}
			zis.close();
			bis.close();
			if (entryCount == 0) {
				Logger.warn(TAG, zipFile.toString() + ": no zip entries");
			} else {
				success = true;
			}
		} catch (FileNotFoundException fnf) {
			Logger.warn(TAG, zipFile.toString() + ": file not found: " + fnf.getMessage());
		} catch (IOException ioe) {
			Logger.warn(TAG, zipFile.toString() + ": " + ioe.toString());
		} finally {
			CommonUtil.closeQuietly(zis);
		}
		return success;
	}

	/**
	 * Compares canonical paths so that ".." segments and links are resolved first. The separator
	 * added to dirPath stops "/a/b" from accepting "/a/bc/x". The second test accepts f equal to
	 * dir itself, since "/a/b" plus "/" equals "/a/b/". A null dir stands for the current working
	 * directory, the canonical form of "".
	 */
	private static boolean isWithinDir(File dir, File f) throws IOException {
		String dirPath = (dir == null ? new File("") : dir).getCanonicalPath();
		String path = f.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
			dirPath += File.separator;
		return path.startsWith(dirPath) || (path + File.separator).equals(dirPath);
	}

	public static boolean writeStringToFile(Context ctx, String s, File f, boolean append, boolean mkdirs) {
		// The parent is created with java.io before the branch is chosen, so it is made on the
		// plain filesystem in both routes.
		if (mkdirs) {
			File dir = f.getParentFile();
			if (!dir.exists()) {
				if (!dir.mkdirs())
					return false;
			}
		}

		if (shouldUseDocFile(ctx, f, true)) {
			String type = CommonUtil.getMimeType(f);
			DocFile doc = fromFile(ctx, f, false, TextUtils.isEmpty(type) ? "text/*" : type, "stringToFile");
			if (doc == null)
				return false;
			OutputStream os = openOutputStreamMode(ctx.getContentResolver(), doc, append ? "wa" : "w");
			if (os == null)
				return false;
			return CommonUtil.writeString(s, new OutputStreamWriter(os));
		} else
			return CommonUtil.writeFile(s, f, append);
	}

	/**
	 * A request is needed only when some access is wanted, f is non-null, the DocFile route
	 * applies and no persisted grant covers f. Because shouldUseDocFile returns false without a
	 * write, a read-only check always yields false.
	 */
	public static boolean needsDocAccessRequest (Context ctx, File f, boolean needsRead, boolean needsWrite, boolean shouldExist) {
		boolean needsRequest =
			(needsRead || needsWrite) &&
				f != null &&
				shouldUseDocFile(ctx, f, needsWrite, "needReqDocAccess") &&
				!haveAccess(ctx, f, needsRead, needsWrite);
		Logger.debug(TAG, "nrda: need request: " + f + ": " + needsRequest);
		return needsRequest;
	}
	/**
	 * Looks for a persisted grant that supplies every requested permission and whose tree path is
	 * a prefix of f's path. Example: a read/write grant whose tree resolves to
	 * "/storage/ABCD-1234" covers "/storage/ABCD-1234/dir/x" for either kind of access. The first
	 * covering grant ends the search. Without persistable URI support the result is false.
	 */
	public static boolean haveAccess (Context ctx, File f, boolean needRead, boolean needWrite) {
		boolean haveAccess = false;

		if (AppFlags.PERSISTABLE_URIS.isSupported()) {
			ContentResolver cr = ctx.getContentResolver();
			List<UriPermission> perms = AppFlags.PERSISTABLE_URIS.getPersistedUriPermissions(cr);

			if (!CommonUtil.isEmpty(perms)) {
				for (UriPermission perm : perms) {
					boolean permRead = AppFlags.URI_PERMISSIONS.isReadPermission(perm);
					boolean permWrite = AppFlags.URI_PERMISSIONS.isWritePermission(perm);
					Uri uri = AppFlags.URI_PERMISSIONS.getUri(perm);

					Logger.debug(TAG, "haveAccess: test : " + uri +
							" wr: " + needRead + " ww: " + needWrite + " ir: " + permRead + " iw: " + permWrite);
					if (needRead && !permRead) {
						Logger.debug(TAG, "haveAccess: " + uri + " grants no read for " + f);
						continue;
					}
					if (needWrite && !permWrite) {
						Logger.debug(TAG, "haveAccess: " + uri + " grants no write for " + f);
						continue;
					}

					String end = getPathFromTreeUri(uri, ctx);
					if (end == null) {
						Logger.debug(TAG, "haveAccess: null fullpath for perm: " + perm + " uri: " + uri);
						continue;
					}
					Logger.debug(TAG, "haveAccess: fullPath: " + end);

					if (f.toString().startsWith(end.toString())) {
						haveAccess = true;
						break;
					}
				}
			}
		}
		return haveAccess;
	}

	/**
	 * Keeps only the grant bits that can be persisted: read alone, or read and write. Example:
	 * resultFlags READ|WRITE|PERSISTABLE (0x1|0x2|0x40) with onlyReadPermission gives 0x1, and
	 * without it gives 0x3.
	 */
	public static void persistUriPermission(ContentResolver cr, Uri uri, int resultFlags, boolean onlyReadPermission) {
		Logger.debug(TAG, "persist " + uri + " existing: " + resultFlags + " ro: " + onlyReadPermission);

		if (AppFlags.PERSISTABLE_URIS.isSupported()) {
			int flags = onlyReadPermission ?
				(resultFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION) :
				(resultFlags &
					(Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
			AppFlags.PERSISTABLE_URIS.takePersistableUriPermission(cr, uri, flags);
		} else
			Logger.warn(TAG, "persist " + uri + ": no API");
	}

	// on result from doc tree access request.
	public static void handleDocPermResult(Context ctx, int result, Intent data) {
		if (result == Activity.RESULT_OK) {
			Uri uri = data.getData();
			String path = getPathFromTreeUri(uri, ctx);
			if (path == null) {
				Logger.warn(TAG, "handleDocPermResult: null fullpath for " + uri + ", can't persist uri");
			} else {
				Logger.debug(TAG, "FS perm request: user selected uri: " + uri + " path " + path);
				ContentResolver cr = ctx.getContentResolver();
				persistUriPermission(cr, uri, data.getFlags(), false);
			}
		} else {
			Logger.warn(TAG, "result code " + result + " from FS permission request");
		}
	}

	/**
	 * EXTRA_LOCAL_ONLY limits the tree picker to data on the device. The picker's result is the
	 * kind of intent handleDocPermResult takes.
	 */
	public static Intent createOpenDocTreeIntent(boolean requireLocal) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		if (requireLocal)
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		return intent;
	}


	public static void requestDocTreeAccess(Activity act, Handler handler) {
		CommonUtil.showDialog(act, R.string.ml_grant_doctree_access, R.string.dc_need_document_tree_access, handler);
	}

	/**
	 * Wraps a raw File without consulting any grant, logging the outcome.
	 */
	private static DocFile fromFile(File f, String mesg) {
		DocFile doc = DocFile.fromFile(f);
		if (doc == null)
			Logger.warn(TAG, mesg + ": docFromFile: " + f + ": null");
		else
			Logger.debug(TAG, mesg + ": " + f + " -> " + doc.getUri());
		return doc;
	}
	private static String fixMimeType(File f, String mimeType) {
		if (mimeType != null && !mimeType.equals("vnd.android.document/directory")) {
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			String specifiedExtension = MimeTypeMap.getFileExtensionFromUrl(f.getName());
			Logger.debug(TAG, "extension from mime: " + extension + " existing: " + specifiedExtension);
			if (TextUtils.isEmpty(specifiedExtension))
				specifiedExtension = "*";
			if (extension != null && !extension.equals(specifiedExtension)) {
				mimeType = mimeType.replaceFirst("/.*$", "/" + specifiedExtension);
				Logger.debug(TAG, "new type: " + mimeType);
			}
		}
		return mimeType;
	}

	/**
	 * Lookup only: nothing is created, because create is false and no leaf type is given.
	 */
	public static DocFile fromFile(Context ctx, File f, String mesg) {
		return fromFile(ctx, f, false, null, mesg);
	}


	// finds/creates elements recursively
	public static DocFile fromFile(Context ctx, File f, boolean create, String leafMimeType, String mesg) {
		DocFile foundFile = null;

		Logger.debug(TAG, "fromFileTree: " + mesg + ": " + f + " createIntermediate: " + create + " leafMime: " + leafMimeType);

		// The leaf type is adjusted to f's extension before either route uses it.
		leafMimeType = fixMimeType(f, leafMimeType);

		if (!isOnExternalStorage(ctx, f)) {
			foundFile = fromFile(f, "fromFileTree");
			if (create || leafMimeType != null) {
				DocFile leafParent = foundFile.getParentFile();
				if (create && (leafParent == null || !leafParent.exists())) {
					leafParent = mkdirDocs(f.getParentFile(), true);
					if (leafParent == null) {
						Logger.warn(TAG, "fromFileTree: couldn't create intermediate dirs to " + f.getParentFile());
						foundFile = null;
					}
				}
				// The leaf is created only when its parent exists, either already or because
				// mkdirDocs just made it.
				if (leafMimeType != null && leafParent != null && leafParent.exists()) {
					if ("vnd.android.document/directory".equals(leafMimeType)) {
						DocFile newLeafDir = leafParent.createDirectory(f.getName());
						if (newLeafDir == null) {
							Logger.warn(TAG, "fromFileTree: failed to create leaf of " + f + " type " + leafMimeType);
							return null;
						}
					} else {
						DocFile newLeafFile = leafParent.createFile(leafMimeType, f.getName());
						if (newLeafFile == null) {
							Logger.warn(TAG, "fromFileTree: failed to create leaf of " + f + " type " + leafMimeType);
							return null;
						}
					}
				}
			}
		} else {
			// Without persistable URI support no grant can be used, so paths on secondary storage
			// resolve to null.
			if (AppFlags.PERSISTABLE_URIS.isSupported()) {
				String fullPath = f.toString();

				ContentResolver cr = ctx.getContentResolver();
				List<UriPermission> perms = AppFlags.PERSISTABLE_URIS.getPersistedUriPermissions(cr);
				if (!CommonUtil.isEmpty(perms)) {
					for (UriPermission urip : perms) {
						Uri treeUri = AppFlags.URI_PERMISSIONS.getUri(urip);
						String end = getPathFromTreeUri(treeUri, ctx);
						if (end == null) {
							Logger.debug(TAG, "fromFileTree: perm " + urip + " treeUri: " + treeUri + ": null fullpath");
							continue;
						}
						Logger.debug(TAG, "try tree: " + treeUri + " path: " + end);

						// The first grant whose path is a prefix of f wins; any later grant is not
						// tried, even when the walk under the first one yields null.
						if (fullPath.startsWith(end.toString())) {
							DocFile rootDoc = DocFile.fromTreeUri(ctx, treeUri);
							if (rootDoc == null) {
								Logger.debug(TAG, "fromFileTree: perm: " + urip + " treeUri: " + treeUri + ": null df");
								continue;
							}
							// Pattern.quote makes characters in the tree path match literally.
							// Example: fullPath "/storage/ABCD-1234/a/b.txt" under
							// "/storage/ABCD-1234" leaves "/a/b.txt", trimmed to "a/b.txt", which
							// splits into ["a", "b.txt"].
							String remainder = fullPath.replaceFirst(Pattern.quote(end.toString()), "");
							if (remainder.endsWith(File.separator))
								remainder = remainder.substring(0, remainder.length() - 1);
							if (remainder.startsWith(File.separator))
								remainder = remainder.substring(1, remainder.length());
							Logger.debug(TAG, "tree match: " + rootDoc.getUri() + " remainder: " + remainder);
							String[] parts2;
							// An empty remainder means f is the tree root itself, so rootDoc is
							// returned.
							if (remainder.length() == 0)
								parts2 = new String[0];
							else if (remainder.contains(File.separator))
								parts2 = remainder.split(Pattern.quote(File.separator));
							else
								parts2 = new String[]{remainder};
							DocFile curFile = rootDoc;
							for (int pi = 0; pi < parts2.length; pi++) {
								DocFile newFile = curFile.findFile(parts2[pi]);
								if (newFile == null) {
									boolean lastElem = (pi == parts2.length - 1);
									Logger.debug(TAG, curFile.getUri() + ": has no child " + parts2[pi] + " lastElem: " + lastElem);
									// A missing intermediate segment is created as a directory
									// only when create is set. A missing last segment is created
									// only when a type was passed in leafMimeType, as a
									// directory for the directory type and as a file otherwise.
									if ((!lastElem && create) || (lastElem && leafMimeType != null)) {
										if (!lastElem || "vnd.android.document/directory".equals(leafMimeType)) {
											Logger.debug(TAG, "try to create dir " + parts2[pi]);
											newFile = curFile.createDirectory(parts2[pi]);
										} else {
											Logger.debug(TAG, "try to create leaf file " + parts2[pi]);
											newFile = curFile.createFile(leafMimeType, parts2[pi]);
										}
										if (newFile == null) {
											Logger.warn(TAG, mesg + ": couldn't create missing element under " + curFile.getUri() + " / " + parts2[pi]);
										}
									}
								}
								// A segment that is missing and not created leaves curFile null,
								// which ends the walk and makes the result null.
								curFile = newFile;
								if (curFile == null) {
									Logger.debug(TAG, mesg + ": no tree path for " + f + " at part " + parts2[pi]);
									break;
								}
							}
							foundFile = curFile;
							break;
						}
					}
				}
				if (foundFile == null)
					Logger.warn(TAG, "fromFileTree: " + mesg + ": no permission granted for " + fullPath);
			} else
				Logger.warn(TAG, "fromFileTree: " + mesg + ": on external SD and no persistable URIs");
		}
		return foundFile;
	}

	/**
	 * Walks up from trueFile, collecting names, until it reaches a wrapper that exists, then
	 * creates each collected directory downward. Example: if only "/a" exists, the target "/a/b/c"
	 * with mkParents true collects [b, c], creates b under /a, then c under b, and returns c. With
	 * mkParents false the walk stops after one level. Returns null when any creation fails.
	 */
	private static DocFile mkdirDocs (File trueFile, boolean mkParents) {
		DocFile doc = fromFile(trueFile, "mkdir");
		File intermediateFile = trueFile;
		if (!doc.exists()) {
			List<String> names = new LinkedList<String>();
			while (doc != null && !doc.exists()) {
				names.add(0, intermediateFile.getName());
				Logger.debug(TAG, "added name " + intermediateFile.getName());
				intermediateFile = intermediateFile.getParentFile();
				doc = fromFile(intermediateFile, "mkdir");
				if (doc != null && !mkParents)
					break;
			}
			if (doc != null) {
				for (String name : names) {
					if (doc == null) break;
					doc = doc.createDirectory(name);
					if (doc == null)
						break;
				}
			}
		} else
			Logger.debug(TAG, "mkdir: " + doc.getUri() + ": already exists");
		return doc;
	}

	/**
	 * Pairs a name with its numeric sort key: a timestamp, a size, or 1 for a directory and 0 for
	 * a file.
	 */
	private static class SortEntry {
		public String name;
		public long value;
		public SortEntry(String name, long value) {
			this.name = name; this.value = value;
		}
	}
	/**
	 * Constants are kept in the order of SORT_LABEL_IDS.
	 */
	public enum SortMode
	{
		Alpha,
		AlphaReverse,
		DirectoryFile,
		Extension,
		ExtensionReverse,
		FileDirectory,
		ModifyDate,
		ModifyDateReverse,
		Size,
		SizeReverse;
	}


	/**
	 * Sorts names in place and returns the same array. Date, size and directory modes build a
	 * numeric key for each name; alpha and extension modes compare the names themselves.
	 */
	public static String [] sortFiles(Context ctx, File dirFile, String [] names, SortMode sm) {
		// Key comparisons run descending by default and ascending when reverse, except for dates,
		// where the default is ascending. So DirectoryFile puts directories (key 1) before files
		// (key 0), and FileDirectory, counted as reverse, puts files first. Size lists the largest
		// first and SizeReverse the smallest first. ModifyDate lists the oldest first and
		// ModifyDateReverse the newest first.
		boolean reverse = sm == SortMode.ModifyDateReverse ||
				sm == SortMode.SizeReverse ||
				sm == SortMode.AlphaReverse ||
				sm == SortMode.ExtensionReverse ||
				sm == SortMode.FileDirectory;

		Logger.debug(TAG, "sort: " + sm + " rev: " + reverse);

		switch (sm) {
		case DirectoryFile:
		case FileDirectory:
		case Size:
		case SizeReverse:
		case ModifyDate:
		case ModifyDateReverse:
			boolean useModifyDate = sm == SortMode.ModifyDate || sm == SortMode.ModifyDateReverse;
			boolean useSize = sm == SortMode.Size || sm == SortMode.SizeReverse;
			boolean useDocFile = shouldUseDocFile(ctx, dirFile, false);
			SortEntry[] entries = new SortEntry[names.length];
			Logger.debug(TAG, "use doc: " + useDocFile + " use mod: " + useModifyDate);
			for (int i = 0; i < names.length; i++) {
				long val = 0;
				if (useDocFile) {
					DocFile df = fromFile(ctx, new File(dirFile, names[i]), "sort");
					if (df != null) {
						if (useModifyDate)
							val = df.lastModified();
						else if (useSize) {
							// Directories keep key 0 in size sorts, so they sort together with
							// empty files.
							if (!df.isDirectory())
								val = df.length();
						} else if (df.isDirectory())
							val = 1;
					}
				} else {
					File f = new File(dirFile, names[i]);
					if (useModifyDate)
						val = f.lastModified();
					else if (useSize) {
						if (!f.isDirectory())
							val = f.length();
					} else {
						//directory first sort
						if (f.isDirectory())
							val = 1;
					}
				}
				entries[i] = new SortEntry(names[i], val);
			}
			Arrays.sort(entries,
				new Comparator() {
					public int compare(Object o1, Object o2) {
						return compareEntries((SortEntry) o1, (SortEntry) o2);
					}
					public int compareEntries(SortEntry e1, SortEntry e2) {
						int result;
						if (useModifyDate) {
							if (reverse)
								result = Long.compare(e2.value, e1.value);
							else
								result = Long.compare(e1.value, e2.value);
						} else {
							if (reverse)
								result = Long.compare(e1.value, e2.value);
							else
								result = Long.compare(e2.value, e1.value);
						}

						// alpha sort matching file/directory position
						if (result == 0) {
							if (sm == SortMode.DirectoryFile || sm == SortMode.FileDirectory)
								result = e1.name.compareToIgnoreCase(e2.name);
							else
								result = e2.name.compareToIgnoreCase(e1.name);
						}
						return result;
					}
				}
			);
			for (int i = 0; i < names.length; i++)
				names[i] = entries[i].name;
			break;
		// alpha sort
		default:
			// Alpha and AlphaReverse land here, as does any mode not listed, comparing names
			// case-insensitively.
			Arrays.sort(names,
				new Comparator() {
					public int compare(Object o1, Object o2) {
						return compareNames((String) o1, (String) o2);
					}
					public int compareNames(String s1, String s2) {
						return reverse ? s2.compareToIgnoreCase(s1) : s1.compareToIgnoreCase(s2);
					}
				}
			);
			break;

		case Extension:
		case ExtensionReverse:
			Arrays.sort(names,
				new Comparator() {
					public int compare(Object o1, Object o2) {
						return compareNames((String) o1, (String) o2);
					}
					// Names without an extension get "", so they come first in ascending order.
					// Example: "b.txt", "a.log" and "c" sort as c, a.log, b.txt. Ties on the
					// extension fall back to ascending name order even in reverse mode.
					public int compareNames(String s1, String s2) {
						String s1Ext = MimeTypeMap.getFileExtensionFromUrl(s1);
						String s2Ext = MimeTypeMap.getFileExtensionFromUrl(s2);
						int result = reverse ? s2Ext.compareToIgnoreCase(s1Ext) : s1Ext.compareToIgnoreCase(s2Ext);
						if (result == 0)
							result = s1.compareToIgnoreCase(s2);
						return result;
					}
				}
			);
			break;
		}
		return names;
	}}
