/*
 * Shows a speech balloon next to the floating droid for a few seconds. work picks a line of text,
 * either a random row from the talk data provider or a string passed in the work parameter, and
 * renders it into a balloon bitmap with a pointer triangle. It posts that bitmap to the main
 * thread to be attached beside the droid, redraws the standing droid, and waits on the animation
 * mutex until a timeout or workEnd. It then posts removal of the balloon and reports to the
 * listener. A cursor cache shared with TalkDataObserver is guarded by mCursorMutex, and the text
 * size follows the text size preference.
 */
package jp.co.dalteza.droidsearch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Calendar;

import jp.co.dalteza.droidsearch.provider.TalkDataProvider;
import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.util.MediaUtil;
import jp.co.dalteza.util.PreferenceUtil;
import jp.co.dalteza.view.AbstractSystemLayerView;

public class DroidController_Talk extends AbstractDroidController implements SharedPreferences.OnSharedPreferenceChangeListener{
	/**
	 * Age in milliseconds after which the cached cursor is queried again: 1 × 60 × 60 × 1000 =
	 * 3,600,000, one hour.
	 */
	protected static final long InvalidCachedCursorIntevalMS = 1 * 60 * 60 * 1000;
	protected static final int AnimationFps = 5;
	protected static final int MaxDrawIntervalMS = 200;
	/**
	 * Each condition column matches when it is NULL or when it globs its argument. The arguments
	 * built in work wrap the current value in stars, so a cond_minute of 05,30 matches the pattern
	 * *05* at minute five, while lang_code has no stars and must equal the language.
	 */
	protected static final String TalkDataSelection = "(lang_code glob ? or lang_code IS NULL) AND (cond_year glob ? or cond_year IS NULL) AND (cond_month glob ? or cond_month IS NULL) AND (cond_day glob ? or cond_day IS NULL) AND (cond_hour glob ? or cond_hour IS NULL) AND (cond_minute glob ? or cond_minute IS NULL) AND (cond_apiver glob ? or cond_apiver IS NULL)";
	/**
	 * Shared by all instances and overwritten by each constructor; text sizes from preferences are
	 * multiplied by this density.
	 */
	protected static float DisplayDensity = 0;
	protected static int OverlappedSizePx = 0;
	protected static int DefaultTextSize = 0;
	protected static final String TalkDataProjection[] = new String[] {"content"};
	
	protected ImageView mTalkBalloonView;
	protected WindowManager.LayoutParams mTalkBalloonViewParams;
	
	protected boolean mAnimationEnd;
	protected Paint mTalkPaint;
	protected Cursor mCachedCursor;
	protected Bitmap mTalkBalloonTopBM;
	protected Bitmap mTalkBalloonMidBM;
	protected Bitmap mTalkBalloonBtmBM;
	protected Bitmap mTalkBalloonTopTriangle;
	protected Bitmap mTalkBalloonBtmTriangle;
	protected TalkDataObserver mTalkDataObserver;
	/**
	 * mCachedCursor and mCachedCursorTimestamp are read and written only inside
	 * synchronized(mCursorMutex), in work and in TalkDataObserver.onChange.
	 */
	protected Object mCursorMutex = new Object();
	protected long mCachedCursorTimestamp;
	/**
	 * Single reusable runnables; work overwrites their fields before each post, so they carry only
	 * the latest balloon.
	 */
	protected AddViewRunnable mAddViewRunnable;
	protected RemoveAllViewRunnable mRemoveAllViewRunnable;
	private Handler mViewHandler;
	
	public DroidController_Talk(Context in_context, AbstractSystemLayerView in_droidView, Object in_animationCtrlMutex, Object in_ctrlThreadMutex) {
		super(in_context, in_droidView, in_animationCtrlMutex, in_ctrlThreadMutex);
		
		mAnimationEnd = false;
		mTalkBalloonViewParams = new WindowManager.LayoutParams();
		mAddViewRunnable = new AddViewRunnable();
		mRemoveAllViewRunnable = new RemoveAllViewRunnable();
		
		DisplayDensity = MediaUtil.getDensity(in_context);
		Resources resources = in_context.getResources();
		// The default size is the third entry of the text size array, parsed as an integer.
		DefaultTextSize = Integer.parseInt(resources.getStringArray(R.array.TalkTextSizeValueArray)[2]);
		OverlappedSizePx = resources.getDimensionPixelSize(R.dimen.OverlappedSize);
		mTalkBalloonView = new ImageView(in_context);
		// The window starts one pixel square; work sets the real size before each balloon is
		// added.
		mTalkBalloonViewParams.width = 1;
		mTalkBalloonViewParams.height = 1;
		mTalkBalloonViewParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		mTalkBalloonViewParams.format = PixelFormat.TRANSLUCENT;
		// Not focusable and not touchable, so the overlay takes no input away from whatever lies
		// beneath it.
		mTalkBalloonViewParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_FULLSCREEN;
		mTalkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		int textSize;
		
		// A missing preference or one that doesn't parse falls back to DefaultTextSize.
		try{
			String value = PreferenceUtil.readPrefString(in_context, "droid_setting", "pref.textsize");
			if(value == null){
				textSize = DefaultTextSize;
			}else{
				textSize = Integer.valueOf(value);
			}
		}catch(NumberFormatException e){
			textSize = DefaultTextSize;
			LogUtil.e("droidSearch", e.getLocalizedMessage());
		}
		// The size is scaled by density, e.g. 16 at density 2.0 gives 32 px.
		mTalkPaint.setTextSize(DisplayDensity * textSize);
		// The observer runs its onChange on the main looper and drops the cached cursor, so the
		// next work call queries fresh rows.
		mTalkDataObserver = new TalkDataObserver(new Handler(in_context.getMainLooper()));
		
		PreferenceUtil.registerOnSharedPreferenceChangeListener(mContext, "droid_setting", this);
		TalkDataProvider.registerContentObserver(in_context.getContentResolver(), "talk_data", true, mTalkDataObserver);
		
		mViewHandler = new Handler(in_context.getMainLooper());
	}
	
	@Override
	public void workStart(WorkParam param){
		// Clears the flag so that an earlier workEnd does not shorten this run.
		mAnimationEnd = false;
		work(param);
	}
	
	@Override
	public void workEnd(){
		// Setting the flag before notifying means work either skips its wait or wakes from it, and
		// then reports -1 to the listener.
		mAnimationEnd = true;
		synchronized(mAnimationCtrlMutex){
			mAnimationCtrlMutex.notify();
		}
	}
	
	@Override
	boolean isWorking(){
		// Always reports not working.
		return false;
	}
	
	/**
	 * Runs on the caller's thread and blocks for the whole display time, 3 to 8 seconds, unless
	 * workEnd ends it early.
	 */
	public void work(WorkParam param){
		Context context = mContext;

		Common.DroidRotateInfo rotateInfo = null;
		Rect srcRect = new Rect();
		Rect srcTalkRect = new Rect();
		Rect dstTalkRect = new Rect();
		int sleep;
		Bitmap bmpTalkBalloon = null;
		int balloonWidth = 0;
		int balloonHeight = 0;

		Rect orgRect = new Rect();
		// Bounds of the droid, centred on its position; used below to place the balloon
		// horizontally and to check for room above it.
		orgRect.left = mDroidView.getPositionX() - mDroidView.getWidth() / 2;
		orgRect.right = mDroidView.getPositionX() + mDroidView.getWidth() / 2;
		orgRect.top = mDroidView.getPositionY() - mDroidView.getHeight() / 2;
		orgRect.bottom = mDroidView.getPositionY() + mDroidView.getHeight() / 2;

		AbstractSystemLayerView droidView = mDroidView;
		// Display time in ms, from 3000 up to just under 8000.
		sleep = (int)(Math.random() * 5000) + 3000;
		
		String text = null;
		String[] contents = null;
		// A copy of the shared paint, so a per-call size change for passed-in text leaves
		// mTalkPaint alone.
		Paint textPaint = new Paint(mTalkPaint);

		synchronized(mCursorMutex){
			if(param.obj == null){
				Cursor cursor = mCachedCursor;
				long currentTime = System.currentTimeMillis();
				boolean queryCursor = false;

				// A query is made when there is no cursor or the cached one is over an hour old;
				// the timestamp restarts at each query.
				if(cursor == null){
					queryCursor = true;
					mCachedCursorTimestamp = currentTime;
				}else if(currentTime - mCachedCursorTimestamp > InvalidCachedCursorIntevalMS){
					queryCursor = true;
					mCachedCursorTimestamp = currentTime;
				}

				if(queryCursor){
					// the expired cursor is replaced, so release it first
					if(cursor != null){
						cursor.close();
					}
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(currentTime);
					// Arguments follow the ? order of TalkDataSelection: language, year, month
					// (Calendar months start at 0, hence +1), day, hour, minute and API level,
					// each zero-padded and wrapped in stars.
					String[] selectionArgs = new String[]{
							mContext.getResources().getConfiguration().locale.getLanguage(),
							String.format("*%04d*", calendar.get(Calendar.YEAR)),
							String.format("*%02d*", calendar.get(Calendar.MONTH) + 1),
							String.format("*%02d*", calendar.get(Calendar.DAY_OF_MONTH)),
							String.format("*%02d*", calendar.get(Calendar.HOUR_OF_DAY)),
							String.format("*%02d*", calendar.get(Calendar.MINUTE)),
							String.format("*%02d*", Build.VERSION.SDK_INT)};
					cursor = TalkDataProvider.query(mContext.getContentResolver(), "talk_data",
							TalkDataProjection, TalkDataSelection, selectionArgs, null);
					mCachedCursor = cursor;
				}

				if(cursor != null){
					int count = cursor.getCount();
					if(count > 0){
						// Picks a row from 0 to count − 1; with 5 rows, random × 4 rounded gives 0
						// to 4.
						int index = (int)Math.round(Math.random() * (count - 1));

						cursor.moveToPosition(index);
						text = cursor.getString(0);

						// The regex matches a backslash followed by n, so stored rows mark line
						// breaks with that two-character sequence, unlike passed-in text, which is
						// split on real newlines.
						contents = text.split("\\\\n");
					}
				}
			}else{
				text = (String)param.obj;
				contents = text.split("\n");

				// An arg1 of 1, 2 or 3 switches to the first entry of the text size array, and
				// other values keep the preference size. An empty array breaks out of the switch
				// with the size unchanged.
				switch(param.arg1){
				case 1:
				case 2:
				case 3:
					try{
						String[] textSizeArray = mContext.getResources().getStringArray(R.array.TalkTextSizeValueArray);
						String fontSize;

						if(textSizeArray != null && textSizeArray.length != 0){
							fontSize = textSizeArray[0];
						}else{
							break;
						}
						textPaint.setTextSize(DisplayDensity * Integer.valueOf(fontSize));
					}catch(NumberFormatException e){
						LogUtil.e("droidSearch", e.getLocalizedMessage());
					}
					break;
				}
			}
			if(contents != null){
				// Each line takes the text size rounded up as its height, e.g. size 32 with 3
				// lines gives a textTotalHeight of 96.
				int y = (int)Math.ceil(textPaint.getTextSize());
				int textMaxWidth = 0;
				int textTotalHeight = 0;
				int side_margin = context.getResources().getDimensionPixelSize(R.dimen.TalkTextSideMargin);

				for(String content : contents){
					int strWidth = (int) Math.ceil(textPaint.measureText(content));
					if(textMaxWidth < strWidth){
						textMaxWidth = strWidth;
					}
					textTotalHeight += y;
				}

				Bitmap balloonTopBM = mTalkBalloonTopBM;
				Bitmap balloonMidBM = mTalkBalloonMidBM;
				Bitmap balloonBtmBM = mTalkBalloonBtmBM;

				// Balloon pieces and triangles are decoded once and kept in fields for later
				// calls.
				if(mTalkBalloonTopBM == null){
					balloonTopBM = BitmapFactory.decodeResource(context.getResources(), R.drawable.talk_balloon_t);
					mTalkBalloonTopBM = balloonTopBM;
				}

				if(mTalkBalloonMidBM == null){
					balloonMidBM = BitmapFactory.decodeResource(context.getResources(), R.drawable.talk_balloon_m);
					mTalkBalloonMidBM = balloonMidBM;
				}

				if(mTalkBalloonBtmBM == null){
					balloonBtmBM = BitmapFactory.decodeResource(context.getResources(), R.drawable.talk_balloon_b);
					mTalkBalloonBtmBM = balloonBtmBM;
				}

				if(mTalkBalloonTopTriangle == null){
					mTalkBalloonTopTriangle = BitmapFactory.decodeResource(context.getResources(), R.drawable.talk_balloon_t_triangle);
				}

				if(mTalkBalloonBtmTriangle == null){
					mTalkBalloonBtmTriangle = BitmapFactory.decodeResource(context.getResources(), R.drawable.talk_balloon_b_triangle);
				}

				// With a 20 px top cap, a 20 px bottom cap and 96 px of text, the balloon is 136
				// px high; the width is the widest line plus a side margin on each side.
				balloonHeight = balloonTopBM.getHeight() + textTotalHeight + balloonBtmBM.getHeight();
				balloonWidth = textMaxWidth + side_margin * 2;
				bmpTalkBalloon = Bitmap.createBitmap(balloonWidth, balloonHeight, Bitmap.Config.ARGB_8888);

				Canvas talkBalloonCanvas = new Canvas(bmpTalkBalloon);
				Rect tmpSrcRect = new Rect();
				Rect tmpDstRect = new Rect();
				int balloonMidMargin = balloonTopBM.getHeight();

				// The middle piece is stretched over the text band first, so the text and then the
				// caps are drawn on top of it.
				tmpSrcRect.set(0, 0, balloonMidBM.getWidth(), balloonMidBM.getHeight());
				tmpDstRect.set(0, balloonMidMargin, balloonWidth, balloonMidMargin + textTotalHeight);
				talkBalloonCanvas.drawBitmap(balloonMidBM, tmpSrcRect, tmpDstRect, null);

				for(int nIndex = 0, textCnt = contents.length; nIndex < textCnt; nIndex++){
					String content = contents[nIndex];
					// The baseline sits one ascent below the top of its line slot, so the glyphs
					// start at the slot's top edge.
					talkBalloonCanvas.drawText(content, side_margin, balloonMidMargin + Math.abs(textPaint.ascent()) + y * nIndex, textPaint);
				}

				tmpSrcRect.set(0, 0, balloonTopBM.getWidth(), balloonTopBM.getHeight());
				tmpDstRect.set(0, 0, balloonWidth, balloonMidMargin);
				talkBalloonCanvas.drawBitmap(balloonTopBM, tmpSrcRect, tmpDstRect, null);

				tmpSrcRect.set(0, 0, balloonBtmBM.getWidth(), balloonBtmBM.getHeight());
				tmpDstRect.set(0, balloonMidMargin + textTotalHeight, balloonWidth, balloonHeight);
				talkBalloonCanvas.drawBitmap(balloonBtmBM, tmpSrcRect, tmpDstRect, null);

				srcTalkRect.set(0, 0, balloonWidth, balloonHeight);
				dstTalkRect.set((int)(-balloonWidth * 0.4), -balloonHeight, (int)(balloonWidth * 0.6), 0);
			}
	}
	droidView.drawTransactionStart(context);

	Bitmap droidBitmap = AnimationImageProvider.getStandDroidImageData().getBitmap(context);

	if(bmpTalkBalloon != null){
		Canvas canvas = new Canvas(bmpTalkBalloon);
		int viewX = 0;
		int viewY = 0;


		mTalkBalloonViewParams.width = balloonWidth;
		mTalkBalloonViewParams.height = balloonHeight;

		// The add runnable takes the bitmap; it is recycled only by the remove runnable posted
		// after the wait.
		mAddViewRunnable.bitmap = bmpTalkBalloon;

		// offsetX shifts the balloon relative to the droid, and viewX is where the triangle's
		// centre lands in the balloon bitmap. A droid wider than the balloon, or one with room on
		// both sides, gets a centred balloon. When the right half would pass the display edge, the
		// balloon moves left by half its width and the triangle goes to three quarters.
		if(orgRect.left >= 0){
			if(orgRect.width() > balloonWidth){
				viewX = 0;
				mAddViewRunnable.offsetX = viewX;
				viewX = bmpTalkBalloon.getWidth() / 2;
			}else if(orgRect.left > (balloonWidth - orgRect.width()) / 2){
				if(orgRect.centerX() + balloonWidth / 2 > mDefaultDisplayRect.width()){
					viewX = -balloonWidth / 2;
					mAddViewRunnable.offsetX = viewX;
					viewX = bmpTalkBalloon.getWidth() * 3 / 4;
				}else{
					viewX = 0;
					mAddViewRunnable.offsetX = viewX;
					viewX = bmpTalkBalloon.getWidth() / 2;
				}
			}else{
				// Near the left edge the balloon moves right. E.g. with a 200 px balloon, a 100 px
				// droid and a left of 20: 20 is not over (200 − 100)/2 = 50, so offsetX is 50 and
				// the triangle sits at 50, a quarter of the width.
				viewX = (balloonWidth - orgRect.width()) / 2;
				mAddViewRunnable.offsetX = viewX;
				viewX = bmpTalkBalloon.getWidth() / 4;
			}
		}else{
			viewX = balloonWidth / 2;
			mAddViewRunnable.offsetX = viewX;
			viewX = bmpTalkBalloon.getWidth() / 4;
		}

		Bitmap bmpTalkTriangle = null;

		// When the droid's top leaves room for the whole balloon, it goes above with a negative
		// offset and the downward triangle at the bitmap's bottom edge; otherwise it goes below
		// with the upward triangle at the top. The offset is half the droid height plus half the
		// balloon height, e.g. (80 + 136)/2 = 108.
		if(orgRect.top - balloonHeight > 0){
			viewY = -(droidBitmap.getHeight() + balloonHeight) / 2 ;
			mAddViewRunnable.offsetY = viewY;
			bmpTalkTriangle = mTalkBalloonBtmTriangle;
			viewY = bmpTalkBalloon.getHeight() - bmpTalkTriangle.getHeight(); 
		}else{
			viewY = (droidBitmap.getHeight() + balloonHeight) / 2 ;
			mAddViewRunnable.offsetY = viewY;
			bmpTalkTriangle = mTalkBalloonTopTriangle;
			viewY = 0; 
		}

		Rect srcTriangleRect = new Rect(0, 0, bmpTalkTriangle.getWidth(), bmpTalkTriangle.getHeight());
		Rect dstTriangleRect = new Rect(
				viewX - bmpTalkTriangle.getWidth() / 2, viewY, 
				viewX + bmpTalkTriangle.getWidth() / 2, viewY + bmpTalkTriangle.getHeight());	

		canvas.drawBitmap(bmpTalkTriangle, srcTriangleRect, dstTriangleRect, textPaint);

		// Views may be changed only on the main thread, so attaching goes through mViewHandler.
		mViewHandler.post(mAddViewRunnable);
	}
	
	srcRect.set(0, 0, droidBitmap.getWidth(), droidBitmap.getHeight());
	rotateInfo = Common.getDroidRotateInfo(context,
			mDroidView.getPositionX(), mDroidView.getPositionY(), 
			srcRect, mDefaultDisplayRect);
	
	droidView.draw(droidBitmap, null, srcRect, rotateInfo.dstRect, rotateInfo.rotation, rotateInfo.rotateCenterX, rotateInfo.rotateCenterY);
	
	droidView.drawTransactionEnd(context);

	// Waits for the display time. workEnd's notify cuts the wait short, and the flag check skips
	// the wait if workEnd already ran; an interrupt also ends it.
	synchronized(mAnimationCtrlMutex){
		if(!mAnimationEnd){
			try{
				mAnimationCtrlMutex.wait(sleep);
			}catch(InterruptedException e){
			}
		}
	}

	// Posted to the same handler after the add runnable, so it runs after the balloon was
	// attached.
	if(bmpTalkBalloon != null){
		mRemoveAllViewRunnable.bitmap = bmpTalkBalloon;
		mViewHandler.post(mRemoveAllViewRunnable);
	}

	if(mListener != null){
		// -1 tells the listener the talk was ended by workEnd, 0 that it ran its full time.
		mListener.finish(this, mAnimationEnd ? -1 : 0);
	}
	
	mAnimationEnd = false;
}

@Override
public void onSharedPreferenceChanged(SharedPreferences key, String pref){
	// Only the text size key is handled. A missing or non-numeric value throws
	// NumberFormatException, which is logged, and the paint keeps its size. A new size applies
	// from the next work call, since each call copies mTalkPaint.
	if(pref.equals("pref.textsize")){
		String value = PreferenceUtil.readPrefString(mContext, "droid_setting", "pref.textsize");
		int textSize;
		
		try{
			textSize = Integer.valueOf(value);
			mTalkPaint.setTextSize(DisplayDensity * textSize);
		}catch(NumberFormatException e){
			LogUtil.e("droidSearch", e.getLocalizedMessage());
		}
	}
}

protected static class TalkData{
	public DroidImageData imageData;
}

protected class TalkDataObserver extends ContentObserver{

	public TalkDataObserver(Handler handler) {
		super(handler);
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		// Drops the cached cursor under the same lock as work and zeroes the timestamp, so the
		// next work call queries again.
		synchronized(mCursorMutex){
			if(mCachedCursor != null){
				mCachedCursor.close();
				mCachedCursor = null;
				mCachedCursorTimestamp = 0;
			}
		}
	}
}

private class RemoveAllViewRunnable implements Runnable{
	Bitmap bitmap;
	@Override
	public void run() {
		try{
			// The view lets go of the bitmap before the bitmap is recycled, and only then is the
			// view removed; any exception is ignored.
			mTalkBalloonView.setImageBitmap(null);
			if(this.bitmap != null){
				this.bitmap.recycle();
				this.bitmap = null;
			}				
			mDroidView.unregisterSupportView(mTalkBalloonView);
		}catch(Exception e){
		}
	}
}

private class AddViewRunnable implements Runnable{
	Bitmap bitmap;
	int offsetX;
	int offsetY;
	@Override
	public void run() {
		mTalkBalloonView.setImageBitmap(bitmap);
		// Alpha is (100 - rate) / 100. A rate of 30 gives 0.7. The default of 0, as for the droid, gives 1.
		mTalkBalloonViewParams.alpha = (100 - PreferenceUtil.readPrefInt(mContext, "droid_setting", 
				"pref.droid_transparent_rate", 0)) / 100.0f;
		mDroidView.registerSupportView(mTalkBalloonView, mTalkBalloonViewParams, this.offsetX, this.offsetY);
	}
}
}
