/*
 * Parses a binary version list into a JSON string. The data starts with a three-byte signature, a
 * zero version byte and a four-byte key. Strings are a one-byte length followed by bytes XORed
 * with a key, and integers are four little-endian bytes. Resource names and variants use the key
 * from the stream, while each resource's dependency strings use the little-endian bytes of that
 * resource's hashCode field. Records go into a ResourceNameList array, and all dependencies go
 * into one dependencyAssetNames object.
 */
package game.extension;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 版本列表解析器
 *
 */
public class VersionListParser {

	/**
	 * Returns the little-endian bytes, the same as intToLeBytes.
	 */
	public static byte[] toLeBytes(int value) {
		return VersionListParser.intToLeBytes(value);
	}

	/**
	 * Decodes the whole array through decodeUtf8; a null array throws.
	 */
	public static String decodeUtf8Checked(byte[] value, int offset, int length) throws Exception {
		if (value != null) {
			return VersionListParser.decodeUtf8(value);
		} else {
			throw new Exception("Value is invalid.");
		}
	}

	/**
	 * The length byte is unsigned, 0 to 255, and only that many bytes are XORed. A zero length
	 * returns null, which StringBuffer.append writes as the text null.
	 */
	private static String readPrefixedString(DataInputStream dis, byte[] code) throws Exception {
		int length = (short) dis.readUnsignedByte();
		byte[] data = new byte[length];
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				data[i] = dis.readByte();
			}
			VersionListParser.xorWithKeyLimit(data, code, length);
			return VersionListParser.decodeUtf8Checked(data, 0, length);
		}
		return null;
	}

	public static String parseVersionList(byte[] value) throws Exception {

		StringBuffer sb1 = new StringBuffer();
		StringBuffer sb2 = new StringBuffer();
		StringBuffer sb3 = new StringBuffer();
		if (value != null && value.length != 0) {

			ByteArrayInputStream bis = null;
			DataInputStream dis = null;
			try {

				bis = new ByteArrayInputStream(value);
				dis = new DataInputStream(bis);

				char[] header = new char[3];
				header[0] = 69;
				header[1] = 76;
				header[2] = 86;
				char[] header2 = new char[3];
				header2[0] = (char) dis.readByte();
				header2[1] = (char) dis.readByte();
				header2[2] = (char) dis.readByte();

				// A mismatch throws; the catch below rewraps the exception with the prefix "Parse
				// version list exception:".
				if (header2[0] != header[0] || header2[1] != header[1] || header2[2] != header[2]) {
					throw new Exception("Version list header is invalid.");
				} else {

					int version = dis.readByte();
					if (version != 0) {
						throw new Exception("Version list version is invalid.");
					} else {

						byte[] code1 = readBytes(dis, 4);

						// 跳过未使用的字段
						readPrefixedString(dis, code1);
						readIntLe(dis);
						readIntLe(dis);

						int ResourceNameCount = readIntLe(dis);
						for (int i = 0; i < ResourceNameCount; i++) {
							String ResourceName = readPrefixedString(dis, code1);
							String ResourceVariant = readPrefixedString(dis, code1);

							// readByte is signed, so loadType ranges from -128 to 127.
							int loadType = dis.readByte();
							int length = readIntLe(dis);
							int hashCode = readIntLe(dis);
							// For example, a hashCode of 0x01020304 gives the key {4, 3, 2, 1} for
							// this resource's dependency strings.
							byte[] zipCode = VersionListParser.toLeBytes(hashCode);

							int zipLength = readIntLe(dis);
							int zipHashCode = readIntLe(dis);

							int DependencyAssetCount = readIntLe(dis);

							if (sb1.length() > 0) {
								sb1.append(",");
							}

							sb1.append("{\"name\":\"");
							sb1.append(ResourceName);
							sb1.append("\",");

							sb1.append("\"variant\":\"");
							sb1.append(ResourceVariant);
							sb1.append("\",");

							sb1.append("\"loadType\":\"");
							sb1.append(loadType);
							sb1.append("\",");

							sb1.append("\"length\":");
							sb1.append(length);
							sb1.append(",");

							sb1.append("\"hashCode\":");
							sb1.append(hashCode);
							sb1.append(",");

							sb1.append("\"zipLength\":");
							sb1.append(zipLength);
							sb1.append(",");

							sb1.append("\"zipHashCode\":");
							sb1.append(zipHashCode);
							sb1.append(",");

							sb1.append("\"assetNamesCount\":");
							sb1.append(DependencyAssetCount);
							sb1.append(",");

							// Nothing is written between here and the closing "]}", so assetNames
							// is always an empty array; the dependency names read below go into
							// sb2.
							sb1.append("\"assetNames\":[");

							for (int j = 0; j < DependencyAssetCount; j++) {
								String DependencyAssetName = readPrefixedString(dis, zipCode);

								// sb2 is shared across all resources, so this comma also joins
								// keys that come from different records.
								if (sb2.length() > 0) {
									sb2.append(",");
								}
								sb2.append("\"");
								sb2.append(DependencyAssetName);
								sb2.append("\":[");

								int DependencyResourceCount = readIntLe(dis);
								for (int k = 0; k < DependencyResourceCount; k++) {
									String DependencyResourceName = readPrefixedString(dis, zipCode);
									if (k > 0) {
										sb2.append(",");
									}
									sb2.append("\"");
									sb2.append(DependencyResourceName);
									sb2.append("\"");
								}
								sb2.append("]");
							}
							sb1.append("]}");
						}

						StringBuffer result = new StringBuffer();
						result.append("{\"ResourceNameList\":[");
						result.append(sb1);
						result.append("],");
						result.append("\"dependencyAssetNames\":{");
						result.append(sb2);
						result.append("},");
						result.append("\"resourceGroup\":[");
						result.append(sb3);
						result.append("]}");

						return result.toString();
					}
				}
			} catch (Exception e) {
				// A truncated stream ends in an EOFException here, and only its message is kept.
				throw new Exception("Parse version list exception:" + e.getMessage());
			} finally {

				if (dis != null) {
					dis.close();
				}

				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			throw new Exception("byte is null");
		}

	}

	/**
	 * For example, bytes 01 00 00 00 give 1, and FF FF FF FF give -1.
	 */
	public static int readIntLe(DataInputStream in) throws IOException {
		int b1 = in.readUnsignedByte();
		int b2 = b1 | in.readUnsignedByte() << 8;
		b2 |= in.readUnsignedByte() << 16;
		b2 |= in.readUnsignedByte() << 24;
		return b2;

	}

	/**
	 * The cast to short keeps the sign of bit 15; for example, FF FF gives -1.
	 */
	public static short readShortLe(DataInputStream dis) throws IOException {
		short b1 = (short) dis.readUnsignedByte();
		b1 = (short) (b1 | dis.readUnsignedByte() << 8);
		return b1;
	}

	public static byte[] readBytes(DataInputStream in, int size) throws IOException {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = in.readByte();
		}
		return data;
	}

	public static byte[] xorWithKey(byte[] data, byte[] code) throws Exception {

		return xorWithKeyLimit(data, code, -1);
	}

	/**
	 * A limit below 0 or above data.length means the whole array. The key repeats in a cycle, so
	 * with 6 data bytes and a 4-byte key, bytes 4 and 5 use key[0] and key[1]. data is changed in
	 * place and returned.
	 */
	public static byte[] xorWithKeyLimit(byte[] data, byte[] code, int limit) throws Exception {
		if (data == null) {
			return null;
		} else if (code == null) {
			throw new Exception("Code is invalid.");
		} else {
			int codeLength = code.length;
			if (codeLength <= 0) {
				throw new Exception("Code length is invalid.");
			} else {
				int dataLength = data.length;
				limit = limit >= 0 && limit <= dataLength ? limit : dataLength;
				int i = 0;
				for (int k = 0; i < limit; ++i) {
					int b = data[i];
					b ^= code[k];
					data[i] = (byte) b;
					k = ++k % codeLength;
				}

				return data;
			}
		}
	}

	public static byte[] intToBytes(int value) {

		// Despite the general name, the result is little-endian.
		return VersionListParser.intToLeBytes(value);
	}

	/**
	 * Reads the first four bytes as big-endian; for example, {1, 2, 3, 4} gives 0x01020304.
	 */
	public static int readIntBe(byte[] data) {
		return data[3] & 255 | (data[2] & 255) << 8 | (data[1] & 255) << 16 | (data[0] & 255) << 24;
	}

	public static String decodeUtf8(byte[] value) throws Exception {
		if (value != null) {
			return new String(value, "UTF-8");
		} else {
			throw new Exception("Value is invalid.");
		}
	}

	/**
	 * For example, 0x01020304 gives {1, 2, 3, 4}.
	 */
	public static byte[] intToBeBytes(int value) {

		byte[] data = new byte[] { (byte) (0xff & value >> 24), (byte) (0xff & value >> 16),
				(byte) (0xff & value >> 8), (byte) (0xff & value) };
		return data;
	}

	/**
	 * For example, 0x01020304 gives {4, 3, 2, 1}.
	 */
	public static byte[] intToLeBytes(int value) {
		byte[] data = new byte[] { (byte) (0xff & value), (byte) (0xff & value >> 8), (byte) (0xff & value >> 16),
				(byte) (0xff & value >> 24) };

		return data;
	}
}
