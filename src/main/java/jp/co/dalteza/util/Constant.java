package jp.co.dalteza.util;

/**
 * Network settings shared by the HTTP helpers.
 */
public class Constant {
	// 接続タイムアウト(ms)
	public static final int CONN_TIMEOUT = 30000;
	// 読み込みタイムアウト(ms)
	public static final int SO_TIMEOUT = 30000;
	// 送信するUser-Agent
	public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
}
