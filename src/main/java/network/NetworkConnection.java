package network;

import adapter.AdaTCP;

import common.ScriptObj;

import game.socket.PacketReader;
import game.socket.PacketWriter;

/**
 * The script's TCP connection: AdaTCP frames, each a message id, the payload size and one script
 * value written by PacketWriter.
 */
public final class NetworkConnection {
	private AdaTCP tcp;
	private PacketReader reader = new PacketReader(1 << 16);
	private PacketWriter writer = new PacketWriter(1024);

	public NetworkConnection(String address, int port, int overTime, int keepTime) {
		try {
			tcp = new AdaTCP(address, port, overTime, keepTime);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Takes the next message as [id, value]; "" when none is waiting, null once the connection
	 * has timed out.
	 */
	public void query(ScriptObj result) {
		byte[] message = tcp == null ? null : tcp.receMessage();
		if (message == null) {
			result.clear();
		} else if (message.length == 0) {
			result.setStr("");
		} else {
			int id = (message[0] & 255) << 24 | (message[1] & 255) << 16 | (message[2] & 255) << 8 | (message[3] & 255);
			ScriptObj value = new ScriptObj();
			try {
				reader.fillBuffer(message, 8, message.length - 8);
				reader.readScriptObj(value);
			} catch (Exception e) {
				value.clear();
			}
			result.clear();
			result.append(new ScriptObj(id));
			result.append(value);
		}
	}

	/**
	 * Sends value as message id. Returns true when the connection is lost and nothing was sent.
	 */
	public boolean receive(int id, ScriptObj value) {
		byte[] data;
		try {
			writer.writeScriptObj(value);
			data = new byte[writer.size() + 8];
			writer.drainTo(data, 8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		for (int i = 0; i < 4; i++) {
			data[i] = (byte) (id >>> (24 - i * 8));
			data[i + 4] = (byte) ((data.length - 8) >>> (24 - i * 8));
		}
		return tcp == null || !tcp.sendMessage(data);
	}

	public void close() {
		if (tcp != null)
			tcp.close();
	}
}
