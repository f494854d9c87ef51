package net.ixletro.android.taskerm;

import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.List;

/**
 * Platform features the app uses only where the running system has them, each behind one field.
 */
public class AppFlags
{
	public static final DeviceTypeGetter deviceTypeGetter = new DeviceTypeGetter();

	public static final ExternalFilesDirs EXTERNAL_FILES_DIRS = new ExternalFilesDirs();

	public static final PersistableUris PERSISTABLE_URIS = new PersistableUris();

	public static final UriPermissions URI_PERMISSIONS = new UriPermissions();

	/** A Bluetooth device's type (classic, LE, dual). */
	public static class DeviceTypeGetter
	{
		public boolean isAvailable() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2; }

		public int getType(BluetoothDevice device) { return device.getType(); }
	}

	/** The app's files folders on every mounted volume, the primary one first. */
	public static class ExternalFilesDirs
	{
		public boolean isEnabled() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT; }

		public File[] getDirs(Context ctx, String type) { return ctx.getExternalFilesDirs(type); }
	}

	/** Document tree grants kept across restarts. */
	public static class PersistableUris
	{
		public boolean isSupported() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT; }

		public List<UriPermission> getPersistedUriPermissions(ContentResolver cr) { return cr.getPersistedUriPermissions(); }

		public void takePersistableUriPermission(ContentResolver cr, Uri uri, int flags) { cr.takePersistableUriPermission(uri, flags); }
	}

	public static class UriPermissions
	{
		public Uri getUri(UriPermission perm) { return perm.getUri(); }

		public boolean isReadPermission(UriPermission perm) { return perm.isReadPermission(); }

		public boolean isWritePermission(UriPermission perm) { return perm.isWritePermission(); }
	}
}
