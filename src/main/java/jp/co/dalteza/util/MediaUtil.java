package jp.co.dalteza.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class MediaUtil {
	private static final String TAG = "MediaUtil";
	// MICRO_KIND thumbnail size
	private static final int MICRO_THUMBNAIL_SIZE = 96;

	/** composeBitmapで重ねる位置と大きさ(いずれもベースBitmapに対する割合) */
	public static class ComposeData {
		public float leftPosition;
		public float topPosition;
		public float rate = 1.0f;
	}

	/** getMicroThumbnailで読み込んだサムネイルのキャッシュ(呼び出し側にはコピーを渡す) */
	public static class BitmapPool {
		private static final HashMap<String, Bitmap> sCache = new HashMap<String, Bitmap>();

		/** 保持しているビットマップをすべて解放 */
		public static void removeAllCache() {
			synchronized (sCache) {
				for (Bitmap bitmap : sCache.values()) {
					bitmap.recycle();
				}
				sCache.clear();
			}
		}
	}

	public static DisplayMetrics getDefaultDisplayMetrics(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null && windowManager.getDefaultDisplay() != null) {
			windowManager.getDefaultDisplay().getMetrics(metrics);
		} else {
			metrics.setTo(context.getResources().getDisplayMetrics());
		}
		return metrics;
	}

	public static float getDisplayWidth(Context context) {
		return getDefaultDisplayMetrics(context).widthPixels;
	}

	public static float getDisplayHeight(Context context) {
		return getDefaultDisplayMetrics(context).heightPixels;
	}

	public static float getDensity(Context context) {
		return getDefaultDisplayMetrics(context).density;
	}

	/** baseの上に、dataの位置・割合でoverlayを重ねた新しいBitmapを作成
	 * 
	 * @return どちらかがnullの場合はbaseをそのまま返す
	 */
	public static Bitmap composeBitmap(Bitmap base, Bitmap overlay, ComposeData data) {
		if (base == null || overlay == null) {
			return base;
		}
		int width = base.getWidth();
		int height = base.getHeight();
		Bitmap ret = base.copy(Bitmap.Config.ARGB_8888, true);
		float left = width * data.leftPosition;
		float top = height * data.topPosition;
		RectF dst = new RectF(left, top, left + width * data.rate, top + height * data.rate);
		new Canvas(ret).drawBitmap(overlay, null, dst, null);
		return ret;
	}

	/** uri(content://, file://, パス)の画像から96x96のサムネイルを作成
	 * 
	 * @param outPadding BitmapFactoryに渡すpadding(null可)
	 * @param options デコード用オプション(null可)
	 * @return 読み込めない場合、uriがnullの場合はnull
	 */
	public static Bitmap getMicroThumbnail(Context context, String uri, Rect outPadding, BitmapFactory.Options options) {
		if (uri == null) {
			return null;
		}
		Bitmap cached;
		synchronized (BitmapPool.sCache) {
			cached = BitmapPool.sCache.get(uri);
			if (cached != null && !cached.isRecycled()) {
				// callers recycle what they get, so the pool keeps its own bitmap
				return cached.copy(cached.getConfig(), false);
			}
		}
		if (cached == null || cached.isRecycled()) {
			cached = decodeMicroThumbnail(context, uri, outPadding, options == null ? new BitmapFactory.Options() : options);
			if (cached == null) {
				return null;
			}
			synchronized (BitmapPool.sCache) {
				BitmapPool.sCache.put(uri, cached);
				return cached.copy(cached.getConfig(), false);
			}
		}
		// callers recycle what they get, so the pool keeps its own bitmap
		return cached.copy(cached.getConfig(), false);
	}

	private static Bitmap decodeMicroThumbnail(Context context, String uri, Rect outPadding, BitmapFactory.Options options) {
		options.inJustDecodeBounds = true;
		decode(context, uri, outPadding, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= MICRO_THUMBNAIL_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = decode(context, uri, outPadding, options);
		if (bitmap == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, MICRO_THUMBNAIL_SIZE, MICRO_THUMBNAIL_SIZE, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	private static Bitmap decode(Context context, String uri, Rect outPadding, BitmapFactory.Options options) {
		InputStream input = null;
		try {
			Uri parsed = Uri.parse(uri);
			if (parsed.getScheme() == null) {
				input = new FileInputStream(uri);
			} else {
				input = context.getContentResolver().openInputStream(parsed);
			}
			return BitmapFactory.decodeStream(input, outPadding, options);
		} catch (IOException e) {
			LogUtil.e(TAG, e.getLocalizedMessage());
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					LogUtil.e(TAG, e.getLocalizedMessage());
				}
			}
		}
	}
}
