/*
 * Reads big-endian primitives and tagged ScriptObj values from a single buffer that is allocated
 * once and reused for each packet. fillBuffer copies a packet in and rewinds the stream, so it
 * must come before each round of read calls, and a read past the copied length throws
 * EOFException. The tag values and layouts mirror PacketWriter.
 */
package game.socket;

import common.ScriptObj;

import core.ObjVector;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class PacketReader {
	public static final int TYPE_BOOLEAN = 1;
	public static final int TYPE_NUMBER = 2;
	public static final int TYPE_STRING = 3;
	public static final int TYPE_BYTES = 4;
	public static final int TYPE_ARRAY = 5;
	public static final int TYPE_RESERVED_6 = 6;
	public static final int TYPE_FLOAT = 7;
	public static final int TYPE_RESERVED_8 = 8;
	public static final int TYPE_RESERVED_9 = 9;
	public static final int TYPE_NULL = 0;

	private int messageId;
	private byte[] buffer;
	private ReusableInputBuffer byteStream;
	private DataInputStream dataInput;

	public PacketReader(int bufferSize) {
		buffer = new byte[bufferSize];
		byteStream = new ReusableInputBuffer(buffer);
		dataInput = new DataInputStream(byteStream);
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public int getMessageId() {
		return this.messageId;
	}

	/**
	 * length must not exceed the size given to the constructor, or arraycopy throws. Any bytes
	 * still unread from the previous packet are discarded.
	 */
	public void fillBuffer(byte[] data, int offset, int length) {
		System.arraycopy(data, offset, buffer, 0, length);
		byteStream.resetTo(length);
	}

	public void readFully(byte[] destination, int offset, int length)
			throws IOException {
		dataInput.readFully(destination, offset, length);
	}

	public void readFully(byte[] destination) throws IOException {
		dataInput.readFully(destination);
	}

	public boolean readBoolean() throws IOException {
		return dataInput.readBoolean();
	}

	public byte readByte() throws IOException {
		return dataInput.readByte();
	}

	public short readShort() throws IOException {
		return dataInput.readShort();
	}

	public int readInt() throws IOException {
		return dataInput.readInt();
	}

	public float readFloat() throws IOException {
		return dataInput.readFloat();
	}

	/**
	 * Modified UTF-8 preceded by an unsigned 16-bit byte length, as written by writeUTF.
	 */
	public String readString() throws IOException {
		return dataInput.readUTF();
	}

	/**
	 * Reads a one-byte tag, then that type's payload into obj. An array reads a 16-bit count and
	 * decodes each element recursively, appending to obj's existing array. The null tag, the
	 * reserved tags and any unknown tag clear obj.
	 */
	public ScriptObj readScriptObj(ScriptObj obj) throws IOException {
		int type = this.readByte();
		if (type == TYPE_BOOLEAN) {
			obj.setBol(this.readBoolean());
		} else if (type == TYPE_NUMBER) {
			obj.setNum(this.readInt());
		} else if (type == TYPE_STRING) {
			obj.setStr(this.readString());
		} else if (type == TYPE_BYTES) {
			byte[] bytes = new byte[this.readInt()];
			this.readFully(bytes);
			obj.setObj(bytes);
		} else if (type == TYPE_ARRAY) {
			ObjVector ary = obj.getAry();
			short size = this.readShort();
			for (int i = 0; i < size; i++) {
				ary.append(this.readScriptObj(new ScriptObj()));
			}
		} else if (type == TYPE_FLOAT) {
			obj.setDec(this.readFloat());
		} else {
			obj.clear();
		}
		return obj;
	}

	private class ReusableInputBuffer extends ByteArrayInputStream {
		public ReusableInputBuffer(byte[] buffer) {
			super(buffer);
		}

		/**
		 * Limits the readable range to the first size bytes and moves both position and mark back
		 * to the start.
		 */
		public void resetTo(int size) {
			count = size;
			pos = 0;
			mark = 0;
		}
	}
}
