package cn.obvanex.m.sinkiang;

import java.io.File;
import java.net.Socket;

/** Serves stubs/ on 127.0.0.1:8765 with Python's http.server, as startup_url and update_server expect. */
public class Portal {
	public static final String URL = "http://127.0.0.1:8765/";
	private static Process server;

	public static synchronized void start() throws Exception {
		// Several test classes call start, and a live server is reused.
		if (server != null && server.isAlive()) {
			return;
		}
		// Output and errors go to target/portal.log, so the target directory must exist.
		server = new ProcessBuilder("python3", "-m", "http.server", "8765", "--bind", "127.0.0.1",
				"--directory", new File("stubs").getAbsolutePath()).redirectErrorStream(true)
				.redirectOutput(new File("target/portal.log")).start();
		// Kills the server when the JVM exits, even if stop is never called.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Polls up to 100 times at 100 ms apart, about ten seconds, before giving up.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", 8765)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the stand-in portal did not start");
	}

	public static synchronized void stop() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}
}
