/*
 * Reports free external storage as available blocks times block size, both read as longs.
 */
package platform.common;

import android.os.Environment;
import android.os.StatFs;

public class MemorySpaceCheck {

	/** Free bytes on the external storage. */
	public static long getSDAvailableSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}
}
