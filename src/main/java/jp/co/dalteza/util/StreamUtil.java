package jp.co.dalteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
	private static final String TAG = "StreamUtil";

	/** streamを最後まで読み込み、UTF-8の文字列として返す(streamは閉じる)
	 * 
	 * @param input
	 * @return 読み込めなかった場合は空文字列
	 */
	public static String getString(InputStream input) {
		if (input == null) {
			return "";
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int length;
			while ((length = input.read(buffer)) != -1) {
				output.write(buffer, 0, length);
			}
		} catch (IOException e) {
			LogUtil.e(TAG, e.getLocalizedMessage());
			return "";
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				LogUtil.e(TAG, e.getLocalizedMessage());
			}
		}
		try {
			return output.toString("UTF-8");
		} catch (IOException e) {
			return output.toString();
		}
	}
}
