/*
 * Describes a droid image either as one whole drawable resource or as separate top, body, arm and
 * foot resources, and composes it into one ARGB bitmap. getBitmap first asks calcBitmapSize for
 * the canvas size, then draws the parts through AnimationImageProvider and releases each part
 * after drawing it. A nonzero wholeRes selects the single-image path in both methods.
 */
package jp.co.dalteza.droidsearch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

public class DroidImageData{
	public int wholeRes;
	public int topRes;
	public int bodyRes;
	public int leftArmRes;
	public int rightArmRes;
	public int footRes;

	/**
	 * Part resources are stored only when whole is 0; otherwise they stay 0.
	 */
	public DroidImageData(int whole, int top, int leftArm, int body, int rightArm, int foot){
		wholeRes = whole;
		if(wholeRes == 0){
			topRes = top;
			bodyRes = body;
			leftArmRes = leftArm;
			rightArmRes = rightArm;
			footRes = foot;
		}
	}
	
	/**
	 * Decodes each needed part just to read its size, then recycles it. The height adds top, body
	 * and foot, while the width is the body's alone, so the arms must fit inside it. E.g. heights
	 * 30, 50 and 20 with a body width of 60 give a 60 × 100 rect; a part that fails to decode adds
	 * nothing.
	 */
	public Rect calcBitmapSize(Context context){
		Rect rect = new Rect();
		BitmapFactory.Options inputOption = new BitmapFactory.Options();
		Resources resource = context.getResources();
		
		inputOption.inJustDecodeBounds = false;
		Bitmap bmp;
		if(wholeRes != 0){
			bmp = AnimationImageProvider.getPartBitmap(resource, wholeRes, inputOption);
			if(bmp != null){
				rect.right += bmp.getWidth();
				rect.bottom += bmp.getHeight();
				bmp.recycle();
				bmp = null;
			}
		}else{
			bmp = AnimationImageProvider.getPartBitmap(resource, topRes, inputOption);
			if(bmp != null){
				rect.bottom += bmp.getHeight();
				bmp.recycle();
				bmp = null;
			}
			bmp = AnimationImageProvider.getPartBitmap(resource, bodyRes, inputOption);
			if(bmp != null){
				rect.bottom += bmp.getHeight();
				rect.right += bmp.getWidth();
				bmp.recycle();
				bmp = null;
			}
			bmp = AnimationImageProvider.getPartBitmap(resource, footRes, inputOption);
			if(bmp != null){
				rect.bottom += bmp.getHeight();
				bmp.recycle();
				bmp = null;
			}
		}
		return rect;
	}
	
	public Bitmap getBitmap(Context context){
		Bitmap bmp;
		Resources resource = context.getResources();
		int offsetX = 0;
		int offsetY = 0;
		Rect rect = calcBitmapSize(context);
		
		Canvas canvas;

		// If no part decoded, the rect has zero size, which Bitmap.createBitmap rejects with an
		// exception.
		Bitmap ret = Bitmap.createBitmap(rect.right, rect.bottom, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(ret);
		if(wholeRes != 0){
			bmp = AnimationImageProvider.getPartBitmap(resource, wholeRes);
			if(bmp != null){
				canvas.drawBitmap(bmp, 0, 0, null);
				AnimationImageProvider.releasePartBitmap(bmp, wholeRes);
			}
		}else{
			// The top goes at the origin, the body under it, the left arm at the top-left corner,
			// the right arm flush with the body's right edge, and the foot under the body.
			bmp = AnimationImageProvider.getPartBitmap(resource, topRes);
			if(bmp != null){
				canvas.drawBitmap(bmp, offsetX, offsetY, null);
				offsetY += bmp.getHeight();
				AnimationImageProvider.releasePartBitmap(bmp, topRes);
			}
			bmp = AnimationImageProvider.getPartBitmap(resource, bodyRes);
			if(bmp != null){
				canvas.drawBitmap(bmp, 0, offsetY, null);
				offsetX += bmp.getWidth();
				offsetY += bmp.getHeight();
				AnimationImageProvider.releasePartBitmap(bmp, bodyRes);
			}
			bmp = AnimationImageProvider.getPartBitmap(resource, leftArmRes);
			if(bmp != null){
				canvas.drawBitmap(bmp, 0, 0, null);
				AnimationImageProvider.releasePartBitmap(bmp, leftArmRes);
			}
			bmp = AnimationImageProvider.getPartBitmap(resource, rightArmRes);
			if(bmp != null){
				// offsetX is the body width here, so the arm's right edge meets the body's; it is
				// 0 if the body failed to decode.
				canvas.drawBitmap(bmp, offsetX - bmp.getWidth(), 0, null);
				AnimationImageProvider.releasePartBitmap(bmp, rightArmRes);
			}
			bmp = AnimationImageProvider.getPartBitmap(resource, footRes);
			if(bmp != null){
				canvas.drawBitmap(bmp, 0, offsetY, null);
				AnimationImageProvider.releasePartBitmap(bmp, footRes);
			}
		}
		return ret;
	}
}
