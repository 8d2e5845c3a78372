/*
 * Decrypts one tagged record from a text stream. Each line holds a tag and a Base64 payload
 * separated by a colon. The first line whose tag matches is Base64-decoded, passed to native code
 * loaded when the class initializes, and the native result is Base64-decoded again. Null
 * arguments, no matching line, a null native result or an I/O error leave the result null.
 */
package jp.co.dalteza.secure;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.dalteza.util.LogUtil;

public class SecureDataManager {
	static {
		System.loadLibrary("cryptwork");
	}
	
	private Context mContext;
	
	public SecureDataManager(Context context){
		mContext = context;
	}
	
	public byte[] getDecryptData(InputStream stream, final String tag){
		byte[] ret = null;
		
		if((stream != null) && (tag != null)){
			InputStreamReader reader = new InputStreamReader(stream);
			BufferedReader br = new BufferedReader(reader);
			
			try {
				for(String line = br.readLine(); line != null; line = br.readLine()){
					String[] data = line.split(":");
					
					if((data.length > 1) && data[0].equals(tag)){
						// Base64でencodeされているため、JNI側にわたす前に
						// decode(Base64)しておく
						byte[] input = Base64.decode(data[1], Base64.DEFAULT);
						byte[] temp = nativeGetDecryptData(input, input.length);

						if(temp != null){
							// JNI側の結果もBase64でencodeされているため、
							// 呼び出し元にわたす前にdecode(Base64)しておく
							ret = Base64.decode(temp, Base64.DEFAULT);
						}
						
						// Stops at the first matching tag even when native decryption returned
						// null.
						break;
					}
				}
			} catch (IOException e) {
				LogUtil.e("SecureDataManager", e.getLocalizedMessage());
			}finally{
				try {
					br.close();
					reader.close();
				} catch (IOException e2) {
					LogUtil.e("SecureDataManager", e2.getLocalizedMessage());
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Implemented in the cryptwork library loaded by the static block.
	 */
	private native byte[] nativeGetDecryptData(byte[] orgData, int orgDataLen);
}
