package panda0.natalia.filerecord;

import platform.common.FileRecord;

/**
 * Pay messages waiting to be handled, kept by order id in a record file.
 */
public class FileRecordHelper {
	public static String FOLDER = "record/pay";
	public static String FILE = "paymessage";

	public static void savePayMessage(String orderId, String msg) {
		FileRecord.loadRecord(FOLDER, FILE);
		FileRecord.saveFileRecord(orderId, msg);
	}

	/** {count, orderId, message, ...} */
	public static Object[] readPayMesssage() {
		FileRecord.loadRecord(FOLDER, FILE);
		return FileRecord.readFileRecord();
	}

	public static void deletePayMessage() {
		FileRecord.loadRecord(FOLDER, FILE);
		FileRecord.clearFileRecord();
	}
}
