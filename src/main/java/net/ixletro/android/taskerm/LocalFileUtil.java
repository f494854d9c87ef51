package net.ixletro.android.taskerm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Archive helpers for plain java.io paths.
 */
public class LocalFileUtil
{
	private static final String TAG = "LocalFileUtil";

	/** The UTF-8 text of a data file's bytes; null for null. */
	public static String fromBytes(byte[] bytes)
	{
		return (bytes == null) ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	public static boolean gunzipLocal(File src, File dest)
	{
		try (InputStream in = new GZIPInputStream(new FileInputStream(src)); OutputStream out = new FileOutputStream(dest)) {
			return CommonUtil.copyStream(in, out);
		} catch (IOException e) {
			Logger.error(TAG, "gunzip: " + src, e);
			return false;
		}
	}

	public static boolean gzipLocal(File src, File dest)
	{
		try (InputStream in = new FileInputStream(src); OutputStream out = new GZIPOutputStream(new FileOutputStream(dest))) {
			return CommonUtil.copyStream(in, out);
		} catch (IOException e) {
			Logger.error(TAG, "gzip: " + src, e);
			return false;
		}
	}

	public static byte[] toBytes(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Unpacks next to the zip file. An entry that would land outside that folder ("../x") is
	 * skipped. False, as on the document path, for a file without entries.
	 */
	public static boolean unzipLocal(File zipFile)
	{
		File destDir = zipFile.getParentFile();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
			String destPath = destDir.getCanonicalPath() + File.separator;
			ZipEntry ze;
			boolean any = false; // a file with no entries is no zip
			while ((ze = zis.getNextEntry()) != null) {
				any = true;
				File f = new File(destDir, ze.getName());
				if (!(f.getCanonicalPath() + File.separator).startsWith(destPath))
					Logger.warn(TAG, zipFile + ": skipping entry outside destination: " + ze.getName());
				else if (ze.isDirectory())
					f.mkdirs();
				else if (!FileUtil.ensureParentDir(f))
					return false;
				else try (OutputStream out = new FileOutputStream(f)) {
					if (!CommonUtil.copyStream(zis, out))
						return false;
				}
			}
			return any;
		} catch (IOException e) {
			Logger.error(TAG, "unzip: " + zipFile, e);
			return false;
		}
	}

	/** Entries are named as FileUtil.zipToStream names them. */
	public static boolean zipLocal(File[] files, File destFile, int level)
	{
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destFile))) {
			zos.setLevel(level);
			for (File f : files)
				if (!FileUtil.zipToStream(null, f, new File("."), zos))
					return false;
			return true;
		} catch (IOException e) {
			Logger.error(TAG, "zip: " + destFile, e);
			return false;
		}
	}
}
