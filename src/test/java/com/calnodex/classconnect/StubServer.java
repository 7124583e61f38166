/*
 * Launches node server.js from the stubs folder under the working directory on a free local port.
 * It blocks until the process prints a line starting with "listening", then echoes the rest of its
 * output from a daemon thread and publishes the base URL. state, user and push talk to the running
 * process over its HTTP admin routes, so start must come first to set url, and stop ends the
 * process.
 */
package com.calnodex.classconnect;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the school server stand-in (stubs/server.js) on a free port of 127.0.0.1 and points the
 * app at it through the "classconnect.server" system property that AppSession.initData reads.
 */
public class StubServer {
	private Process process;
	public int port;
	public String url;

	public static StubServer start() throws Exception {
		StubServer server = new StubServer();
		// Binding port 0 makes the system pick a free port, and the socket is closed right away so
		// node can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			server.port = s.getLocalPort();
		}
		File stubs = new File(System.getProperty("user.dir"), "stubs");
		// Standard error is merged into the one stream read below, so a single reader sees all
		// output.
		ProcessBuilder pb = new ProcessBuilder("node", "server.js").directory(stubs).redirectErrorStream(true);
		pb.environment().put("PORT", String.valueOf(server.port));
		server.process = pb.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.process.getInputStream()));
		String line;
		// Output lines before the ready line are echoed, and the loop ends on that line or at end
		// of stream.
		while ((line = out.readLine()) != null && !line.startsWith("listening")) {
			System.out.println("stub: " + line);
		}
		// A null line means the process closed its output without ever reporting that it was
		// listening.
		if (line == null) {
			throw new IllegalStateException("stub server did not start");
		}
		// Reading goes on after startup so the child's output pipe never fills, and setDaemon lets
		// the JVM exit while the thread is still blocked.
		Thread drain = new Thread(() -> {
			try {
				String l;
				while ((l = out.readLine()) != null) System.out.println("stub: " + l);
			} catch (Exception e) {
				// process ended
			}
		});
		drain.setDaemon(true);
		drain.start();
		server.url = "http://127.0.0.1:" + server.port;
		System.setProperty("classconnect.server", server.url);
		return server;
	}

	public void stop() throws Exception {
		process.destroy();
		// waitFor returns after at most 5 s, even if the process has not yet exited.
		process.waitFor(5, TimeUnit.SECONDS);
	}

	/** GET /admin/state: the stand-in's state (users with online/pending, messages, log). */
	public JSONObject state() throws Exception {
		try (InputStream in = new URL(url + "/admin/state").openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** One user's record in the stand-in's state. */
	public JSONObject user(String uid) throws Exception {
		// Each call fetches a fresh state, so two calls can see different snapshots.
		JSONArray users = state().getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("uid").equals(uid)) {
				return users.getJSONObject(i);
			}
		}
		// Returns null when no user has that uid.
		return null;
	}

	/** POST /admin/push: the server pushes an event (see stubs/server.js) to a user. */
	public void push(String event, String to, JSONObject payload) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + "/admin/push").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(new JSONObject().put("event", event).put("to", to).put("payload", payload)
				.toString().getBytes(StandardCharsets.UTF_8));
		// getResponseCode sends the request, and any status other than 200 throws with the event
		// name.
		if (c.getResponseCode() != 200) {
			throw new IllegalStateException("push " + event + ": HTTP " + c.getResponseCode());
		}
	}
}
