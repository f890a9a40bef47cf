/*
 * Builds big-endian binary packets in a growable in-memory buffer that is reused between packets.
 * Values go in through the write methods, and writeScriptObj emits a one-byte type tag followed by
 * the payload in the layout PacketReader expects. drainTo copies the finished bytes out and
 * empties the buffer for the next packet.
 */
package game.socket;

import common.ScriptObj;

import core.ObjVector;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketWriter {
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

	private ReusableOutputBuffer byteStream;
	private DataOutputStream dataOutput;

	public PacketWriter(int initialSize) {
		byteStream = new ReusableOutputBuffer(initialSize);
		dataOutput = new DataOutputStream(byteStream);
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public int getMessageId() {
		return this.messageId;
	}

	/**
	 * destination needs size() free bytes starting at offset. Only the first count bytes of the
	 * backing array are copied, because the array may be longer. Afterwards the count drops to
	 * zero but the array is kept, so the next packet reuses its capacity.
	 */
	public void drainTo(byte[] destination, int offset) {
		int size = byteStream.getCount();
		System.arraycopy(byteStream.getBuffer(), 0, destination, offset, size);
		byteStream.reset();
	}

	public int size() {
		return byteStream.getCount();
	}

	public void writeBytes(byte[] source, int offset, int length)
			throws IOException {
		dataOutput.write(source, offset, length);
	}

	public void writeBytes(byte[] source) throws IOException {
		dataOutput.write(source);
	}

	public void writeBoolean(boolean value) throws IOException {
		dataOutput.writeBoolean(value);
	}

	public void writeByte(int value) throws IOException {
		dataOutput.writeByte(value);
	}

	public void writeShort(int value) throws IOException {
		dataOutput.writeShort(value);
	}

	public void writeInt(int value) throws IOException {
		dataOutput.writeInt(value);
	}

	public void writeFloat(float value) throws IOException {
		dataOutput.writeFloat(value);
	}

	public void writeString(String value) throws IOException {
		dataOutput.writeUTF(value);
	}

	/**
	 * An array's element count is written as a 16-bit short, and each element is written
	 * recursively with its own tag, while a byte payload gets a 4-byte length first. Any type
	 * outside the six handled here, including the reserved codes, is sent as a lone TYPE_NULL tag,
	 * which the reader turns into a cleared object.
	 */
	public void writeScriptObj(ScriptObj obj) throws IOException {
		int type = obj.type();
		if (type == TYPE_BOOLEAN) {
			this.writeByte(TYPE_BOOLEAN);
			this.writeBoolean(obj.getBol());
		} else if (type == TYPE_NUMBER) {
			this.writeByte(TYPE_NUMBER);
			this.writeInt(obj.getNum());
		} else if (type == TYPE_STRING) {
			this.writeByte(TYPE_STRING);
			this.writeString(obj.getStr());
		} else if (type == TYPE_BYTES) {
			this.writeByte(TYPE_BYTES);
			byte[] bytes = (byte[]) obj.getObj();
			this.writeInt(bytes.length);
			this.writeBytes(bytes);
		} else if (type == TYPE_ARRAY) {
			this.writeByte(TYPE_ARRAY);
			ObjVector ary = obj.getAry();
			this.writeShort(ary.size());
			for (int i = 0; i < ary.size(); i++) {
				this.writeScriptObj((ScriptObj) ary.get(i));
			}
		} else if (type == TYPE_FLOAT) {
			this.writeByte(TYPE_FLOAT);
			this.writeFloat(obj.getDec());
		} else {
			this.writeByte(TYPE_NULL);
		}
	}

	private class ReusableOutputBuffer extends ByteArrayOutputStream {
		public ReusableOutputBuffer(int size) {
			super(size);
		}

		/**
		 * Returns the live backing array, and bytes past getCount() are leftovers from earlier
		 * writes.
		 */
		public byte[] getBuffer() {
			return buf;
		}

		@Override
		public void reset() {
			count = 0;
		}

		public int getCount() {
			return count;
		}
	}
}
