/*
 * Joins a chat group over RTMP as a second peer, so that a test can trade group messages with the
 * app. The constructor does the handshake, a connect carrying the peer id and a
 * NetStreamGroupJoin, and waits for each _result before taking the next step. It then hands the
 * socket's input to a daemon thread that queues each incoming Message. send writes on the same
 * RtmpIo from the caller's thread, next takes from the queue, and close ends the reader by closing
 * the socket.
 */
package com.selsatix.vjesmobile;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import courseserver.CourseServer;

/**
 * Another client of the course group, such as the teacher, over RTMP.
 */
public class TeacherClient implements AutoCloseable {

	private final Socket socket;
	private final CourseServer.RtmpIo io;
	/** The Message of each group message that comes. */
	public final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

	public TeacherClient(int port, String group, String peerId) throws IOException {
		socket = new Socket("localhost", port);
		io = new CourseServer.RtmpIo(socket);
		io.handshake(false);
		Map<String, Object> connect = new LinkedHashMap<String, Object>();
		connect.put("app", "group");
		Map<String, Object> peer = new LinkedHashMap<String, Object>();
		peer.put("Peer_id", peerId);
		io.command(0, "connect", 1.0, connect, peer);
		readResult();
		Map<String, Object> join = new LinkedHashMap<String, Object>();
		join.put("Group_name", group);
		join.put("Password", "");
		io.command(0, "NetStreamGroupJoin", 2.0, null, join);
		readResult();
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					List<Object> values = CourseServer.Amf.decode(io.read().body);
					// Messages passed on by the server decode as [command, 0, null, {Message}], so
					// the object sits at index 3; the _result answers to send carry a number there
					// and are skipped.
					if (values.size() > 3 && values.get(3) instanceof Map) {
						Object message = ((Map<?, ?>) values.get(3)).get("Message");
						if (message != null) {
							messages.add((String) message);
						}
					}
				}
			} catch (IOException e) {
				// closed
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	private void readResult() throws IOException {
		while (true) {
			CourseServer.Msg m = io.read();
			// Skips the chunk-size and bandwidth messages that come before the _result; the result
			// value itself isn't looked at.
			if (m.type == 20 && "_result".equals(CourseServer.Amf.decode(m.body).get(0))) {
				return;
			}
		}
	}

	public void send(String remotePeerId, String message) throws IOException {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("remotePeerId", remotePeerId);
		body.put("Message", message);
		io.command(0, "NetStreamGroupSendMessage", 3.0, null, body);
	}

	public String next() throws InterruptedException {
		// Gives null if nothing arrives within twenty seconds.
		return messages.poll(20, TimeUnit.SECONDS);
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
