/*
 * Stand-in for the course server, which can't be had here. One program, on this machine:
 *  - HTTP: POST /vjems2/plugins/callLogin.jsp checks account and passwd (hex MD5) against
 *    accounts.txt and answers the XML that LoginActivity reads;
 *  - RTMP, app "group": connect, NetStreamGroupJoin, NetStreamGroupSendMessage,
 *    NetStreamGroupBroadcastMessage and NetStreamTestConnect, as the chat group's server;
 *  - RTMP, app "live": connect, createStream, publish, then audio and video, counted and written
 *    to <stream>.flv in the output folder.
 * It prints each request and command it gets.
 *
 * Start: java stubs/server/courseserver/CourseServer.java [--http 8080] [--rtmp 1935]
 *        [--accounts stubs/server/accounts.txt] [--out target/streams]
 */
package courseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;

public class CourseServer {

	/** One line of accounts.txt: account password myid courseid teacherid casterid. */
	static class Account {
		String name, password, myId, courseId, teacherId, casterId;
	}

	private final List<Account> accounts = new ArrayList<>();
	private final Map<String, Map<String, Conn>> groups = new ConcurrentHashMap<>();
	/** The streams whose publisher ended, in order. */
	public final List<String> endedStreams = new CopyOnWriteArrayList<>();
	private final Path outDir;
	private HttpServer http;
	private ServerSocket rtmp;

	public CourseServer(Path accountsFile, Path outDir) throws IOException {
		this.outDir = outDir;
		for (String line : Files.readAllLines(accountsFile)) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 6 || f[0].startsWith("#")) continue;
			Account a = new Account();
			a.name = f[0]; a.password = f[1]; a.myId = f[2]; a.courseId = f[3]; a.teacherId = f[4]; a.casterId = f[5];
			accounts.add(a);
		}
	}

	/** Starts both servers on this machine; port 0 takes a free one. */
	public void start(int httpPort, int rtmpPort) throws IOException {
		InetAddress local = InetAddress.getLoopbackAddress();
		rtmp = new ServerSocket(rtmpPort, 50, local);
		http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		http.createContext("/vjems2/plugins/callLogin.jsp", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			log("HTTP " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? local.getHostAddress() : host.replaceAll(":\\d+$", "");
			byte[] answer = login(form(body), host).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		http.start();
		Thread accept = new Thread(() -> {
			while (!rtmp.isClosed()) {
				try {
					Socket s = rtmp.accept();
					new Thread(new Conn(s)).start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "rtmp-accept");
		accept.setDaemon(true);
		accept.start();
		log("HTTP on " + local.getHostAddress() + ":" + httpPort() + ", RTMP on " + local.getHostAddress() + ":" + rtmpPort());
	}

	public int httpPort() { return http.getAddress().getPort(); }

	public int rtmpPort() { return rtmp.getLocalPort(); }

	/** Drops a group member's connection, as a server that loses it. */
	public void drop(String peerId) {
		for (Map<String, Conn> group : groups.values()) {
			Conn c = group.get(peerId);
			if (c != null) c.close();
		}
	}

	public void stop() throws IOException {
		http.stop(0);
		rtmp.close();
		for (Map<String, Conn> group : groups.values()) {
			for (Conn c : group.values()) c.close();
		}
	}

	static void log(String line) {
		System.out.println("[course-server] " + line);
		System.out.flush();
	}

	private static Map<String, String> form(String body) {
		Map<String, String> map = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private String login(Map<String, String> form, String host) {
		for (Account a : accounts) {
			if (a.name.equals(form.get("account")) && md5(a.password).equalsIgnoreCase(String.valueOf(form.get("passwd")))) {
				return "<result>1</result><address>" + host + ":" + rtmpPort() + "</address>"
						+ "<course><id>" + a.courseId + "</id><teacher_id>" + a.teacherId + "</teacher_id><caster_id>"
						+ a.casterId + "</caster_id></course><myinfo><id>" + a.myId + "</id></myinfo>";
			}
		}
		return "<result>0</result><reason>Wrong user name or password</reason>";
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean holdsGroup(String name) {
		for (Account a : accounts) if (a.courseId.equals(name)) return true;
		return false;
	}

	// ---------------------------------------------------------------- RTMP chunks and AMF0

	/** One RTMP message. */
	public static class Msg {
		public int type, timestamp, streamId;
		public byte[] body;
		Msg(int type, int timestamp, int streamId, byte[] body) {
			this.type = type; this.timestamp = timestamp; this.streamId = streamId; this.body = body;
		}
	}

	/** Reads and writes RTMP chunks on one socket, for either side. */
	public static class RtmpIo {
		private final DataInputStream in;
		private final OutputStream out;
		private int inChunk = 128;
		private final int outChunk = 4096;
		private final Map<Integer, int[]> headers = new HashMap<>(); // csid: timestamp, length, type, streamId, delta, extended
		private final Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();

		public RtmpIo(Socket s) throws IOException {
			in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			out = new BufferedOutputStream(s.getOutputStream());
		}

		/** The simple handshake; the client sends C0 and C1 first. */
		public void handshake(boolean server) throws IOException {
			byte[] c1 = new byte[1536];
			new Random().nextBytes(c1);
			Arrays.fill(c1, 0, 8, (byte) 0);
			if (!server) { out.write(3); out.write(c1); out.flush(); }
			in.readUnsignedByte();
			byte[] peer = new byte[1536];
			in.readFully(peer);
			if (server) { out.write(3); out.write(c1); }
			out.write(peer);
			out.flush();
			in.readFully(new byte[1536]);
		}

		private int read3() throws IOException {
			return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
		}

		/** The next whole message; chunk size changes are taken here. */
		public Msg read() throws IOException {
			while (true) {
				int b = in.readUnsignedByte();
				int fmt = b >> 6, csid = b & 0x3f;
				if (csid == 0) csid = 64 + in.readUnsignedByte();
				else if (csid == 1) csid = 64 + in.readUnsignedByte() + in.readUnsignedByte() * 256;
				int[] h = headers.computeIfAbsent(csid, k -> new int[6]);
				ByteArrayOutputStream buf = partial.get(csid);
				boolean start = buf == null;
				if (fmt <= 2) {
					int ts = read3();
					if (fmt <= 1) {
						h[1] = read3();
						h[2] = in.readUnsignedByte();
						if (fmt == 0) h[3] = Integer.reverseBytes(in.readInt());
					}
					h[5] = ts == 0xffffff ? 1 : 0;
					if (h[5] == 1) ts = in.readInt();
					if (fmt == 0) h[0] = ts; else { h[4] = ts; h[0] += ts; }
				} else {
					if (h[5] == 1) in.readInt();
					if (start) h[0] += h[4];
				}
				if (start) { buf = new ByteArrayOutputStream(); partial.put(csid, buf); }
				byte[] chunk = new byte[Math.min(inChunk, h[1] - buf.size())];
				in.readFully(chunk);
				buf.write(chunk);
				if (buf.size() < h[1]) continue;
				partial.remove(csid);
				Msg m = new Msg(h[2], h[0], h[3], buf.toByteArray());
				if (m.type == 1) inChunk = readInt(m.body);
				return m;
			}
		}

		private static int readInt(byte[] b) {
			return ((b[0] & 0x7f) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
		}

		public synchronized void write(int csid, int type, int streamId, byte[] body) throws IOException {
			// The chunk stream id goes into the single basic-header byte, which RTMP reads as an
			// id only from 2 to 63; this writer has no two- or three-byte form for larger ids.
			out.write(csid);
			// Every message goes out with a type 0 header whose timestamp is fixed at zero, where
			// RTMP lets the sender carry a real one; the rest follows in type 3 chunks of outChunk
			// bytes.
			out.write(new byte[] { 0, 0, 0, (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length, (byte) type });
			out.write(new byte[] { (byte) streamId, (byte) (streamId >> 8), (byte) (streamId >> 16), (byte) (streamId >> 24) });
			for (int pos = 0; pos < body.length; pos += outChunk) {
				if (pos > 0) out.write(0xc0 | csid);
				out.write(body, pos, Math.min(outChunk, body.length - pos));
			}
			out.flush();
		}

		public void writeChunkSize() throws IOException {
			write(2, 1, 0, new byte[] { 0, 0, (byte) (outChunk >> 8), (byte) outChunk });
		}

		public void command(int streamId, Object... values) throws IOException {
			write(3, 20, streamId, Amf.encode(values));
		}
	}

	/** AMF0: numbers, booleans, strings, objects, arrays and null. */
	public static class Amf {
		public static List<Object> decode(byte[] b) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
			List<Object> values = new ArrayList<>();
			try {
				while (in.available() > 0) values.add(value(in, in.readUnsignedByte()));
			} catch (IOException | RuntimeException e) {
				// a short or unknown tail ends the list
			}
			return values;
		}

		private static Object value(DataInputStream in, int marker) throws IOException {
			switch (marker) {
				case 0: return in.readDouble();
				case 1: return in.readUnsignedByte() != 0;
				case 2: return string(in, in.readUnsignedShort());
				case 3: return object(in);
				case 5: case 6: return null;
				case 8: in.readInt(); return object(in);
				case 0x0a: {
					List<Object> list = new ArrayList<>();
					for (int n = in.readInt(); n > 0; n--) list.add(value(in, in.readUnsignedByte()));
					return list;
				}
				case 0x0b: double d = in.readDouble(); in.readShort(); return d;
				case 0x0c: return string(in, in.readInt());
				// AMF0 also defines markers such as reference (7), XML document (0x0f) and typed
				// object (0x10), which this decoder doesn't read; one of them throws here, and
				// decode ends its list at that value.
				default: throw new IOException("AMF0 marker " + marker);
			}
		}

		private static String string(DataInputStream in, int length) throws IOException {
			byte[] s = new byte[length];
			in.readFully(s);
			return new String(s, StandardCharsets.UTF_8);
		}

		private static Map<String, Object> object(DataInputStream in) throws IOException {
			Map<String, Object> map = new LinkedHashMap<>();
			while (true) {
				String key = string(in, in.readUnsignedShort());
				int marker = in.readUnsignedByte();
				if (key.isEmpty() && marker == 9) return map;
				map.put(key, value(in, marker));
			}
		}

		public static byte[] encode(Object... values) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			try {
				for (Object v : values) put(out, v);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return bytes.toByteArray();
		}

		@SuppressWarnings("unchecked")
		private static void put(DataOutputStream out, Object v) throws IOException {
			if (v == null) { out.write(5); }
			else if (v instanceof Number) { out.write(0); out.writeDouble(((Number) v).doubleValue()); }
			else if (v instanceof Boolean) { out.write(1); out.write((Boolean) v ? 1 : 0); }
			else if (v instanceof String) {
				byte[] s = ((String) v).getBytes(StandardCharsets.UTF_8);
				out.write(2); out.writeShort(s.length); out.write(s);
			} else {
				out.write(3);
				for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
					byte[] k = e.getKey().getBytes(StandardCharsets.UTF_8);
					out.writeShort(k.length); out.write(k);
					put(out, e.getValue());
				}
				out.write(new byte[] { 0, 0, 9 });
			}
		}
	}

	static Map<String, Object> status(String code, String description) {
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("level", "status");
		info.put("code", code);
		info.put("description", description);
		return info;
	}

	// ---------------------------------------------------------------- one client

	class Conn implements Runnable {
		private final Socket socket;
		private RtmpIo io;
		private String app = "";
		private String peerId;
		private String group;
		private String stream;
		private OutputStream flv;
		private int video, audio;

		Conn(Socket socket) { this.socket = socket; }

		public void run() {
			try {
				io = new RtmpIo(socket);
				io.handshake(true);
				while (true) {
					Msg m = io.read();
					if (m.type == 20 || m.type == 17) {
						byte[] body = m.type == 17 ? Arrays.copyOfRange(m.body, 1, m.body.length) : m.body;
						command(m, Amf.decode(body));
					} else if ((m.type == 8 || m.type == 9) && flv != null) {
						media(m);
					}
				}
			} catch (IOException e) {
				// the client went
			} finally {
				close();
			}
		}

		@SuppressWarnings("unchecked")
		private void command(Msg m, List<Object> args) throws IOException {
			String name = args.isEmpty() ? "" : String.valueOf(args.get(0));
			double txn = args.size() > 1 && args.get(1) instanceof Double ? (Double) args.get(1) : 0;
			Map<String, Object> obj = null;
			for (int i = 2; i < args.size(); i++) {
				if (args.get(i) instanceof Map) obj = (Map<String, Object>) args.get(i);
			}
			log(app + (peerId == null ? "" : " " + peerId) + " <- " + name + " " + args.subList(Math.min(2, args.size()), args.size()));
			switch (name) {
				case "connect": {
					Map<String, Object> cmd = (Map<String, Object>) args.get(2);
					app = String.valueOf(cmd.get("app"));
					if (args.size() > 3 && args.get(3) instanceof Map) peerId = (String) ((Map<String, Object>) args.get(3)).get("Peer_id");
					io.write(2, 5, 0, new byte[] { 0, 0x26, 0x25, (byte) 0xa0 });
					io.write(2, 6, 0, new byte[] { 0, 0x26, 0x25, (byte) 0xa0, 2 });
					io.writeChunkSize();
					Map<String, Object> props = new LinkedHashMap<>();
					props.put("fmsVer", "FMS/3,5,7,7009");
					props.put("capabilities", 31.0);
					io.command(0, "_result", txn, props, status("NetConnection.Connect.Success", "Connection succeeded."));
					break;
				}
				case "NetStreamGroupJoin": {
					String groupName = obj == null ? null : (String) obj.get("Group_name");
					int result;
					if (groupName == null || groupName.isEmpty() || peerId == null) result = 5;
					else if (!holdsGroup(groupName)) result = 3;
					else {
						Map<String, Conn> members = groups.computeIfAbsent(groupName, k -> new ConcurrentHashMap<>());
						result = members.putIfAbsent(peerId, this) == null || members.get(peerId) == this ? 0 : 2;
						if (result == 0) group = groupName;
					}
					io.command(0, "_result", txn, null, (double) result);
					break;
				}
				case "NetStreamGroupSendMessage": {
					Map<String, Conn> members = group == null ? null : groups.get(group);
					Conn to = members == null || obj == null ? null : members.get(String.valueOf(obj.get("remotePeerId")));
					if (to != null) to.deliver("NetStreamGroupSendMessage", obj.get("Message"));
					io.command(0, "_result", txn, null, to == null ? 4.0 : 0.0);
					break;
				}
				case "NetStreamGroupBroadcastMessage": {
					Map<String, Conn> members = group == null ? null : groups.get(group);
					if (members != null && obj != null) {
						for (Conn to : members.values()) if (to != this) to.deliver(name, obj.get("Message"));
					}
					break;
				}
				case "createStream":
					io.command(0, "_result", txn, null, 1.0);
					break;
				case "publish":
					stream = String.valueOf(args.get(3));
					Files.createDirectories(outDir);
					flv = new BufferedOutputStream(Files.newOutputStream(outDir.resolve(stream + ".flv")));
					flv.write(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 });
					io.command(m.streamId, "onStatus", 0.0, null, status("NetStream.Publish.Start", stream + " is published."));
					log(app + " stream " + stream + " publishing to " + outDir.resolve(stream + ".flv"));
					break;
				case "FCUnpublish":
				case "deleteStream":
				case "closeStream":
					endStream();
					break;
				default:
					break;
			}
		}

		private void media(Msg m) throws IOException {
			int size = m.body.length, ts = m.timestamp;
			flv.write(new byte[] { (byte) m.type, (byte) (size >> 16), (byte) (size >> 8), (byte) size,
					(byte) (ts >> 16), (byte) (ts >> 8), (byte) ts, (byte) (ts >> 24), 0, 0, 0 });
			flv.write(m.body);
			int tag = size + 11;
			flv.write(new byte[] { (byte) (tag >> 24), (byte) (tag >> 16), (byte) (tag >> 8), (byte) tag });
			if (m.type == 9) video++; else audio++;
			if ((video + audio) % 100 == 0) log(app + " stream " + stream + ": " + video + " video, " + audio + " audio");
		}

		private synchronized void endStream() throws IOException {
			if (flv != null) {
				flv.close();
				flv = null;
				endedStreams.add(stream);
				log(app + " stream " + stream + " ended: " + video + " video, " + audio + " audio");
			}
		}

		void deliver(String command, Object message) {
			Map<String, Object> obj = new LinkedHashMap<>();
			obj.put("Message", message);
			try {
				io.command(0, command, 0.0, null, obj);
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				endStream();
				socket.close();
			} catch (IOException e) {
				// already closed
			}
			if (group != null && groups.get(group) != null && groups.get(group).remove(peerId, this)) {
				log(app + " " + peerId + " left group " + group);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> opts = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);
		CourseServer server = new CourseServer(Paths.get(opts.getOrDefault("--accounts", "stubs/server/accounts.txt")),
				Paths.get(opts.getOrDefault("--out", "target/streams")));
		server.start(Integer.parseInt(opts.getOrDefault("--http", "8080")), Integer.parseInt(opts.getOrDefault("--rtmp", "1935")));
	}
}
