package jp.co.dalteza.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one HTTP request per execute call, synchronously on the calling thread, with
 * HttpURLConnection. The response body is read completely, so Params can be read after execute
 * returns; Callback.onReceiveData is called also when the request failed (result() false).
 */
public class HttpConnectionHelper {
	private static final String TAG = "HttpConnectionHelper";

	public enum MethodType {
		GET, POST
	}

	public interface Callback {
		/** 送信前(接続前)に呼ばれる。POST本文はgetOutputStreamに書き込む */
		void onSendData(Params param);

		/** 応答受信後に呼ばれる */
		void onReceiveData(Params param);
	}

	public static class Params {
		public String uri;
		public MethodType methodType = MethodType.GET;
		// リクエストヘッダ("Name: value")
		public String[] params;
		public Callback callback;
		public Object userData;

		private HttpURLConnection mConnection;
		private boolean mResult;
		private int mStatusCode = -1;
		private byte[] mBody;
		private String mContentType;
		private String mRedirectUri;

		/** 通信が成功したか(HTTPステータスは問わない) */
		public boolean result() {
			return mResult;
		}

		/** @return 応答がない場合は-1 */
		public int getStatusCode() {
			return mStatusCode;
		}

		/** 応答本文(4xx/5xxではエラー本文)。応答がない場合はnull */
		public InputStream getInputStream() {
			return (mBody == null) ? null : new ByteArrayInputStream(mBody);
		}

		/** onSendDataの中でのみ有効 */
		public OutputStream getOutputStream() throws IOException {
			if (mConnection == null) {
				throw new IOException("not connecting");
			}
			return mConnection.getOutputStream();
		}

		public String getContentType() {
			return mContentType;
		}

		/** Locationヘッダの値(相対指定は絶対URIにする) */
		public String getRedirectUri() {
			return mRedirectUri;
		}

		/** onSendDataの中でのみ有効 */
		public void setInstanceFollowRedirects(boolean followRedirects) {
			if (mConnection != null) {
				mConnection.setInstanceFollowRedirects(followRedirects);
			}
		}
	}

	public HttpConnectionHelper(Context context) {
	}

	public void execute(Params param) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(param.uri);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(Constant.CONN_TIMEOUT);
			connection.setReadTimeout(Constant.SO_TIMEOUT);
			connection.setRequestMethod(param.methodType.name());
			connection.setRequestProperty("User-Agent", Constant.USER_AGENT);
			if (param.params != null) {
				for (String header : param.params) {
					int index = (header == null) ? -1 : header.indexOf(':');
					if (index > 0) {
						connection.setRequestProperty(header.substring(0, index).trim(), header.substring(index + 1).trim());
					}
				}
			}
			if (param.methodType == MethodType.POST) {
				connection.setDoOutput(true);
			}
			param.mConnection = connection;

			if (param.callback != null) {
				param.callback.onSendData(param);
			}
			if (connection.getDoOutput()) {
				// an empty body when the callback wrote nothing
				connection.getOutputStream().close();
			}

			int statusCode = connection.getResponseCode();
			param.mStatusCode = statusCode;
			param.mContentType = connection.getContentType();
			String location = connection.getHeaderField("Location");
			if (location != null) {
				param.mRedirectUri = new URL(url, location).toString();
			}
			InputStream input = (statusCode >= 400) ? connection.getErrorStream() : connection.getInputStream();
			param.mBody = readAll(input);
			param.mResult = true;
		} catch (IOException e) {
			LogUtil.e(TAG, param.uri + ": " + e);
			param.mResult = false;
		} finally {
			param.mConnection = null;
			if (connection != null) {
				connection.disconnect();
			}
		}

		if (param.callback != null) {
			param.callback.onReceiveData(param);
		}
	}

	private static byte[] readAll(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		if (input != null) {
			try {
				byte[] buffer = new byte[4096];
				int length;
				while ((length = input.read(buffer)) != -1) {
					output.write(buffer, 0, length);
				}
			} finally {
				input.close();
			}
		}
		return output.toByteArray();
	}
}
