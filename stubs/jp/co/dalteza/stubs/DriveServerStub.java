package jp.co.dalteza.stubs;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import jp.co.dalteza.util.PreferenceUtil;

/**
 * Stand-in for the Google Drive REST server (v2), outside code that can't be had here; for runs and tests only.
 * <p>
 * A com.sun.net.httpserver server on 127.0.0.1, on a free port, that serves the files of one folder, each under its
 * file name as its id: GET {@link #FILES_PATH}ID answers the file's metadata (JSON with id, title, fileSize and
 * downloadUrl), GET {@link #DOWNLOAD_PATH}ID the file's bytes. Both need the header "Authorization: Bearer TOKEN" with
 * the token the stand-in was started with (else 401); an unknown id answers 404.
 * <p>
 * {@link #applySettings(Context)} points GoogleDrive at it through "pref.google_drive_files_uri" in "droid_setting".
 */
public class DriveServerStub implements HttpHandler {
	public static final String FILES_PATH = "/drive/v2/files/";
	public static final String DOWNLOAD_PATH = "/download/";
	private final HttpServer mServer;
	private final File mFolder;
	private final String mAccessToken;

	private DriveServerStub(File folder, String accessToken) throws IOException {
		mFolder = folder;
		mAccessToken = accessToken;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public static DriveServerStub start(File folder, String accessToken) throws IOException {
		return new DriveServerStub(folder, accessToken);
	}

	public void applySettings(Context context) {
		PreferenceUtil.writePref(context, "droid_setting", "pref.google_drive_files_uri", getBase() + FILES_PATH);
	}

	public void stop() {
		mServer.stop(0);
	}

	private String getBase() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String type = "application/json; charset=UTF-8";
		int status = 200;
		byte[] body;
		File file = null;

		if (path.startsWith(FILES_PATH)) {
			file = new File(mFolder, path.substring(FILES_PATH.length()));
		} else if (path.startsWith(DOWNLOAD_PATH)) {
			file = new File(mFolder, path.substring(DOWNLOAD_PATH.length()));
		}
		if (!("Bearer " + mAccessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
			body = "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}".getBytes("UTF-8");
		} else if (file == null || !file.isFile()) {
			status = 404;
			body = "{\"error\":{\"code\":404,\"message\":\"File not found\"}}".getBytes("UTF-8");
		} else if (path.startsWith(FILES_PATH)) {
			body = ("{\"id\":\"" + file.getName() + "\",\"title\":\"" + file.getName() + "\",\"fileSize\":\"" + file.length()
					+ "\",\"downloadUrl\":\"" + getBase() + DOWNLOAD_PATH + file.getName() + "\"}").getBytes("UTF-8");
		} else {
			type = "application/octet-stream";
			body = Files.readAllBytes(file.toPath());
		}

		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
