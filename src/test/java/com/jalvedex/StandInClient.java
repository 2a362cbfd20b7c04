package com.jalvedex;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

/**
 * Another user on the stand-in server, speaking the client's wire format over its own socket.
 */
public class StandInClient {
	private final Socket socket;
	private final DataOutputStream out;
	private final DataInputStream in;

	public StandInClient(String phone, String password) throws Exception {
		socket = new Socket("127.0.0.1", 1237);
		out = new DataOutputStream(socket.getOutputStream());
		in = new DataInputStream(socket.getInputStream());
		// Command 0 goes first. The password is sent as the UTF-8 bytes of its md5.
		send(0, 6, 144, phone, util.utf8_encode(IOUtils.md5(password)), -1, "market", 320, "zh_CN", 480);
		Vector<?> reply = receive(0);
		// A String in the reply's second slot means success; anything else makes the constructor
		// throw.
		if (!(reply.get(1) instanceof String)) {
			throw new AssertionError("login failed: " + reply);
		}
	}

	public void send(Object... values) throws Exception {
		byte[] data = util.dumps(new Vector<Object>(Arrays.asList(values)));
		// Each frame is a 4-byte big-endian length followed by the dumps bytes.
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	/** The next message of command cmd; the others are skipped. */
	public Vector<?> receive(int cmd) throws Exception {
		while (true) {
			// End of stream throws EOFException; a negative length throws
			// NegativeArraySizeException.
			byte[] frame = new byte[in.readInt()];
			in.readFully(frame);
			Vector<?> v = (Vector<?>) util.loads(frame);
			// Messages of other commands are dropped, not queued, so a later receive cannot get
			// them.
			if (((Integer) v.get(0)) == cmd) {
				return v;
			}
		}
	}

	/** Closes once the server has read all that was sent: it ends the connection when it sees the end. */
	public void close() {
		try {
			// A half-close signals the end while still reading, so the server gets everything
			// sent.
			socket.shutdownOutput();
			while (in.read() != -1) {
				// what the server still sends
			}
		} catch (Exception e) {
			// already gone
		}
		IOUtils.close(socket);
	}
}
