package jp.co.dalteza.util;

import android.util.Log;

/**
 * Logging front end. Messages go to android.util.Log when their level (Log.VERBOSE..Log.ASSERT) is
 * at or above the level set by logoutput; a level above Log.ASSERT (e.g. 11) silences all output.
 */
public class LogUtil {
	// 出力する最低レベル
	private static int sOutputLevel = Log.VERBOSE;

	/** 出力する最低レベルを設定
	 * 
	 * @param level Log.VERBOSE..Log.ASSERT, larger values turn logging off
	 */
	public static void logoutput(int level) {
		sOutputLevel = level;
	}

	/** 指定レベルのログが出力されるか判定
	 * 
	 * @param level
	 * @return
	 */
	public static boolean isOutput(int level) {
		return level >= sOutputLevel;
	}

	public static void d(String tag, String msg) {
		println(Log.DEBUG, tag, msg);
	}

	public static void i(String tag, String msg) {
		println(Log.INFO, tag, msg);
	}

	public static void w(String tag, String msg) {
		println(Log.WARN, tag, msg);
	}

	public static void e(String tag, String msg) {
		println(Log.ERROR, tag, msg);
	}

	/** 呼び出し元のスタックトレースをDEBUGレベルで出力
	 * 
	 */
	public static void printStackTrace() {
		if (isOutput(Log.DEBUG)) {
			Log.d("LogUtil", "stack trace", new Throwable());
		}
	}

	private static void println(int level, String tag, String msg) {
		// msg is often getLocalizedMessage(), which may be null
		if (isOutput(level)) {
			Log.println(level, String.valueOf(tag), String.valueOf(msg));
		}
	}
}
