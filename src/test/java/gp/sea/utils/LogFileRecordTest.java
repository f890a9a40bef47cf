/*
 * Checks that a record saved under a base folder whose parent folders do not exist yet can be read
 * back, and that it is gone once deleted.
 */
package gp.sea.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogFileRecordTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aRecordIsPersistedUnderMissingFoldersAndReadBack() throws Exception {
		// Neither game nor names is created here, so saving has to create them.
		LogFileRecord.recordBaseDir = new File(tmp.getRoot(), "game/names").getPath() + "/";
		LogFileRecord.loadRecord("Log", "log");
		LogFileRecord.saveFileRecord("O1_gems", "payload");
		// Nulling fileRecrd before each read keeps the read from being answered by what the save
		// left in that static field.
		LogFileRecord.fileRecrd = null;
		assertEquals("payload", LogFileRecord.readFileRecord("O1_gems"));
		LogFileRecord.deleteFileRecord("O1_gems");
		LogFileRecord.fileRecrd = null;
		assertNull(LogFileRecord.readFileRecord("O1_gems"));
	}
}
