package com.calnodex.classconnect;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * A second phone in tests, played with the socket.io client library straight against the server
 * stand-in: it registers (or authenticates) as a seeded user, records every event it receives
 * and sends messages the way the wire format (protocol) has them. Its crypto is written here from
 * the protocol, not taken from the app.
 */
public class PeerPhone {
	public final String phone;
	public String uid;
	public String regn = "0";
	private Socket socket;
	private boolean authenticated;
	private final List<String[]> events = new ArrayList<>();

	private PeerPhone(String phone) {
		this.phone = phone;
	}

	/** Registers the seeded phone number with the server, then connects again and authenticates. */
	public static PeerPhone connect(String serverUrl, String phone) throws Exception {
		PeerPhone peer = new PeerPhone(phone);
		peer.open(serverUrl);
		peer.waitUntil(() -> peer.uid != null && !"0".equals(peer.regn), 15000);
		peer.socket.disconnect();
		peer.open(serverUrl);
		peer.waitUntil(() -> peer.authenticated, 15000);
		return peer;
	}

	private void open(String serverUrl) throws Exception {
		IO.Options opts = new IO.Options();
		opts.forceNew = true;
		opts.reconnection = false;
		// as the app does: a TLS context of the default trust store (okhttp then needs no other)
		opts.sslContext = javax.net.ssl.SSLContext.getInstance("TLS");
		opts.sslContext.init(null, null, null);
		socket = IO.socket(serverUrl, opts);
		on("cc_req_regn_status", a -> emit("cc_regn_status", json(a[0]).put("regnum", regn)
				.put("phonenum", phone).put("imei", "PEERIMEI")));
		on("cc_req_regn_cred", a -> {
			JSONObject d = json(a[0]);
			regn = d.optString("regnum");
			emit("cc_regn_cred", new JSONObject().put("seqnum", d.optString("seqnum")).put("regnum", regn)
					.put("phonenum", phone).put("smscode", "DEFAULT_SMS"));
		});
		on("cc_regn_succ_status", a -> {
			JSONObject d = json(a[0]);
			emit("cc_regn_succack", new JSONObject().put("seqnum", d.optString("seqnum")).put("uid", d.optString("uid")));
			uid = d.optString("uid");
		});
		on("cc_req_auth_cred", a -> {
			JSONObject d = json(a[0]);
			emit("cc_auth_cred", new JSONObject().put("seqnum", d.optString("seqnum")).put("uid", uid)
					.put("cresp", authResponse(uid, regn, d.optString("cstr"))));
		});
		on("cc_auth_succ_status", a -> authenticated = true);
		for (String event : new String[] {"cc_msg", "cc_msgack", "cc_update", "cc_parack", "cc_resp_studinfo", "cc_resp_userinfo"}) {
			on(event, a -> {
				synchronized (events) {
					events.add(new String[] {event, a[0].toString()});
				}
				if (event.equals("cc_msg")) {
					emit("cc_msgack", new JSONObject().put("msgid", json(a[0]).optString("msgid")).put("uid", uid));
				}
			});
		}
		socket.connect();
	}

	interface Handler {
		void call(Object[] args) throws Exception;
	}

	private void on(String event, Handler h) {
		socket.on(event, args -> {
			try {
				h.call(args);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	private static JSONObject json(Object arg) {
		try {
			return arg instanceof JSONObject ? (JSONObject) arg : new JSONObject(arg.toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void emit(String event, JSONObject data) {
		socket.emit(event, data.toString());
	}

	interface Check {
		boolean holds() throws Exception;
	}

	private void waitUntil(Check check, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("peer " + phone + ": timed out");
			}
			Thread.sleep(50);
		}
	}

	/** The first received event of that name whose payload passes the test; waits up to ms (the app's looper idles meanwhile). */
	public JSONObject waitFor(String event, Predicate<JSONObject> test, long ms) {
		JSONObject[] found = new JSONObject[1];
		TestSupport.idleUntil(() -> {
			synchronized (events) {
				for (String[] e : events) {
					if (e[0].equals(event) && test.test(json(e[1]))) {
						found[0] = json(e[1]);
						return true;
					}
				}
			}
			return false;
		}, ms);
		return found[0];
	}

	/** Sends a message as the app's wire format has it; content is encrypted under the message id. */
	public void send(JSONObject msg, String text) throws Exception {
		msg.put("uid", uid).put("content", encrypt(msg.getString("msgid"), text));
		for (String k : new String[] {"ver", "from_name", "to_name", "pmsgid", "gid", "r_gid", "m_gid", "r_uid", "sid", "timestamp", "flags", "filename"}) {
			if (!msg.has(k)) {
				msg.put(k, "");
			}
		}
		if (!msg.has("msgtype")) {
			msg.put("msgtype", 0);
		}
		emit("cc_msg", msg);
	}

	public void close() {
		socket.disconnect();
	}

	static String sha256Hex(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	static byte[] aes(int mode, String keyText, String iv, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(sha256Hex(keyText).substring(0, 32).getBytes(StandardCharsets.US_ASCII), "AES"),
				new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8), 0, 16));
		return c.doFinal(data);
	}

	static String authResponse(String uid, String regn, String cstr) throws Exception {
		return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, uid, cstr.trim(), regn.getBytes(StandardCharsets.UTF_8)));
	}

	public static String encrypt(String msgid, String text) throws Exception {
		return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, msgid, "0000000000000000", text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String msgid, String content) throws Exception {
		return new String(aes(Cipher.DECRYPT_MODE, msgid, "0000000000000000", Base64.getMimeDecoder().decode(content)), StandardCharsets.UTF_8);
	}
}
