package jp.co.dalteza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the talk-data server, outside code that can't be had here; for runs and tests only.
 * <p>
 * A com.sun.net.httpserver server on 127.0.0.1, on a free port the system picks, that answers
 * GET {@link #PATH} with the bytes of one talk-data XML file (the format of
 * src/main/assets/preset_talk_data.xml; stubs/talkdata.xml holds lines the preset lacks), read
 * afresh on each request. Any other path answers 404, a file that can't be read 500.
 * <p>
 * NwTalkDataSyncService fetches from the setting "pref.talkdata_server_url" in "droid_setting":
 * <pre>
 * TalkDataServerStub server = TalkDataServerStub.start(new File("stubs/talkdata.xml"));
 * context.getSharedPreferences("droid_setting", Context.MODE_PRIVATE).edit()
 *         .putString("pref.talkdata_server_url", server.getUrl()).commit();
 * ...
 * server.stop();
 * </pre>
 * The relative path works from the project folder, where Maven runs the tests and the start.
 */
public class TalkDataServerStub implements HttpHandler {
	public static final String PATH = "/talkdata.xml";
	private final HttpServer mServer;
	private final File mFile;

	private TalkDataServerStub(File file) throws IOException {
		mFile = file;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public static TalkDataServerStub start(File talkDataFile) throws IOException {
		return new TalkDataServerStub(talkDataFile);
	}

	/**
	 * The address of the talk-data file, for "pref.talkdata_server_url".
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body;

		if (!PATH.equals(exchange.getRequestURI().getPath())) {
			status = 404;
			body = "not found".getBytes("UTF-8");
		} else {
			try {
				body = Files.readAllBytes(mFile.toPath());
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			} catch (IOException e) {
				status = 500;
				body = String.valueOf(e).getBytes("UTF-8");
			}
		}

		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
