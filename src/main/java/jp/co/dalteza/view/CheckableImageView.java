/*
 * An ImageView that can show a checkbox image composed over its picture. The uncomposed bitmap is
 * kept in mSrcBitmap, so every state change recomposes from it rather than from an already
 * composed image. mViewStatus is VS_NORMAL when the view is not checkable, otherwise
 * VS_NONE_CHECKED or VS_CHECKED, whose values 0 and 1 also index the off and on images of a pair.
 * Image pairs are decoded once into a static map keyed by both resource ids and shared by all
 * instances; the framework checkbox pair is loaded first and is used when no pair is set. Bitmap
 * images given to the setters pass through changeViewStatusBitmap before display.
 */
package jp.co.dalteza.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import java.util.HashMap;

import jp.co.dalteza.util.MediaUtil;
import jp.co.dalteza.util.ViewUtil;

public class CheckableImageView extends android.widget.ImageView {
    public static final String NAMESPACE = null;
    public static final String ATTR_CHECKABLE = "checkable";
    public static final String ATTR_INIT_CHECK = "init_check";
    public static interface ViewStatus{
        /**
         * -1 means not checkable; 0 and 1 index the Bitmap pairs, so those two values must stay 0
         * and 1.
         */
        public static final int VS_NORMAL = -1;
        public static final int VS_NONE_CHECKED = 0;
        public static final int VS_CHECKED = 1;
    }

    private static final int RES_SIZE = 2; //非チェック時、チェック時の2つ
    // 非チェック時画像ID、チェック時画像IDをkey値とし、画像を取得できるようにする
    private static HashMap<Long, Bitmap[]> CHECK_RESOURCE_BITMAP = null;
    /**
     * Framework off and on checkbox images, also stored in the map under their ids.
     */
    private static final Bitmap[] DEFAULT_CHECK_BITMAP = new Bitmap[RES_SIZE];
    private static final MediaUtil.ComposeData CHECK_BITMAP_COMPOSE_DATA = new MediaUtil.ComposeData();

    static {
        // ベースBitmapに対し、チェック用Bitmapが以下の位置に0.5の大きさで描画される
        CHECK_BITMAP_COMPOSE_DATA.leftPosition = 0.5f;
        CHECK_BITMAP_COMPOSE_DATA.topPosition = 0.5f;
        CHECK_BITMAP_COMPOSE_DATA.rate = 0.5f;
    }

    /**
     * No initialiser, so a bitmap set while the superclass constructor runs is kept.
     */
    private Bitmap mSrcBitmap;
    /**
     * Set to VS_NORMAL after the superclass constructor, whatever state that constructor saw.
     */
    private int mViewStatus = ViewStatus.VS_NORMAL;
    // false while the superclass constructor runs, before field initialisers are applied
    private boolean mConstructed = true;
    private Bitmap[] mCheckBitmaps = null;

    public CheckableImageView(Context context) {
        super(context);
        setDefaultResources(context);
    }

    /**
     * Only this constructor reads checkable and init_check, and init_check counts only when
     * checkable is true.
     */
    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultResources(context);

        if(attrs != null){
            boolean checkable = ViewUtil.getAttributeBooleanValue(attrs, NAMESPACE, ATTR_CHECKABLE, false);

            if(checkable){
                boolean initCheck = ViewUtil.getAttributeBooleanValue(attrs, NAMESPACE, ATTR_INIT_CHECK, false);

                if(initCheck){
                    mViewStatus = ViewStatus.VS_CHECKED;
                }else{
                    mViewStatus = ViewStatus.VS_NONE_CHECKED;
                }
            }
        }
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDefaultResources(context);
    }

    @TargetApi(21)
    public CheckableImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setDefaultResources(context);
    }

    /**
     * First id in the high 32 bits and second in the low 32, e.g. 0x7f020001 and 0x7f020002 give
     * 0x7f0200017f020002; swapping the ids gives a different key.
     */
    private static long joinResIds(int nonCheckResId, int checkedResId){
        return (((long) nonCheckResId) << 32) | checkedResId;
    }

    /**
     * Runs once per process unless loading fails; any Throwable, such as an OutOfMemoryError while
     * decoding, clears the map and recycles the images decoded so far.
     */
    private static void setDefaultResources(Context context){
        if(CHECK_RESOURCE_BITMAP == null){
            // デフォルトでチェックボックスのイメージを登録する
            try{
                CHECK_RESOURCE_BITMAP = new HashMap<Long, Bitmap[]>();
                int[] resIds = {android.R.drawable.checkbox_off_background, android.R.drawable.checkbox_on_background};
                Resources res = context.getResources();

                for (int i = 0; i < RES_SIZE; i++) {
                    DEFAULT_CHECK_BITMAP[i] = BitmapFactory.decodeResource(res, resIds[i]);
                }

                // Keyed with index 0 as the unchecked id and index 1 as the checked one, the same
                // order registCheckResourceBitmap uses.
                CHECK_RESOURCE_BITMAP.put(joinResIds(resIds[ViewStatus.VS_NONE_CHECKED], resIds[ViewStatus.VS_CHECKED]), DEFAULT_CHECK_BITMAP);
            }catch(Throwable e){
                if(CHECK_RESOURCE_BITMAP != null){
                    CHECK_RESOURCE_BITMAP = null;

                    for (int i = 0; i < RES_SIZE; i++) {
                        if (DEFAULT_CHECK_BITMAP[i] != null) {
                            DEFAULT_CHECK_BITMAP[i].recycle();
                            DEFAULT_CHECK_BITMAP[i] = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the cached pair for these ids, decoding and storing it on first use, so every view
     * using the same ids shares one array.
     */
    public static Bitmap[] registCheckResourceBitmap(Context context, int nonCheckResId, int checkedResId){
        setDefaultResources(context);

        long joinedResId = joinResIds(nonCheckResId, checkedResId);
        Bitmap[] tempBitmaps = CHECK_RESOURCE_BITMAP.get(joinedResId);

        if(tempBitmaps == null){
            Resources res = context.getResources();
            tempBitmaps = new Bitmap[RES_SIZE];
            int[] resIds = {nonCheckResId, checkedResId};

            for (int i = 0; i < RES_SIZE; i++) {
                tempBitmaps[i] = BitmapFactory.decodeResource(res, resIds[i]);
            }

            CHECK_RESOURCE_BITMAP.put(joinedResId, tempBitmaps);
        }

        return tempBitmaps;
    }

    /**
     * Recycles the shared pair; views that took this array through setCheckResourceBitmap still
     * hold it with null entries, so call this only once none of them use it.
     */
    public static void unregistCheckResourceBitmap(int nonCheckResId, int checkedResId){
        Bitmap[] tempBitmaps = CHECK_RESOURCE_BITMAP.remove(joinResIds(nonCheckResId, checkedResId));
        if(tempBitmaps != null){
            synchronized (tempBitmaps){
                for (int i = 0; i < RES_SIZE; i++) {
                    tempBitmaps[i].recycle();
                    tempBitmaps[i] = null;
                }
            }
        }
    }

    public Bitmap getImageBitmap(){
        return mSrcBitmap;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Keeps the uncomposed image so later state changes can recompose from it.
        mSrcBitmap = bm;
        // super.setImageBitmap would pass through setImageDrawable below and compose a second time
        super.setImageDrawable(new BitmapDrawable(getResources(), changeViewStatusBitmap(bm)));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Only BitmapDrawable is composed; any other drawable, or null, is shown as is.
        if(!(drawable instanceof BitmapDrawable)){
            // With mSrcBitmap cleared, setCheck and setCheckable no longer redraw.
            mSrcBitmap = null;
            super.setImageDrawable(drawable);
            return;
        }
        Bitmap bm = ((BitmapDrawable)drawable).getBitmap();
        mSrcBitmap = bm;
        BitmapDrawable changedDrawable = new BitmapDrawable(getResources(), changeViewStatusBitmap(bm));
        super.setImageDrawable(changedDrawable);
    }

    @Override
    public void setImageResource(int resId) {
        // Decoded to a Bitmap here so the resource is composed like any other bitmap.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), resId);
        mSrcBitmap = bm;
        super.setImageDrawable(new BitmapDrawable(getResources(), changeViewStatusBitmap(bm)));
    }

    @Override
    public void setImageURI(Uri uri) {
        // The superclass loads the image; passing its drawable back through setImageDrawable
        // composes it.
        super.setImageURI(uri);
        Drawable drawable = getDrawable();
        setImageDrawable(drawable);
    }

    public void setCheckResourceBitmap(Context context, int nonCheckResId, int checkedResId){
        // Nothing is redrawn here; the pair is used at the next setImageBitmap, setCheck or
        // setCheckable.
        mCheckBitmaps = registCheckResourceBitmap(context, nonCheckResId, checkedResId);
    }

    public void setCheckable(boolean checkableFlag){
         // Turning checking on keeps an existing check state and starts unchecked only from
         // VS_NORMAL.
         if((mViewStatus == ViewStatus.VS_NORMAL) && checkableFlag){
            // 通常→チェックモード（Checkedは保留）
            mViewStatus = ViewStatus.VS_NONE_CHECKED;
        }else if((mViewStatus != ViewStatus.VS_NORMAL) && !checkableFlag){
            // チェックモード→通常
            mViewStatus = ViewStatus.VS_NORMAL;
        }

        if(mSrcBitmap != null){
            setImageBitmap(mSrcBitmap);
        }
    }

    public void setCheck(boolean checkFlag){
        // Ignored while the view is not checkable.
        if(mViewStatus != ViewStatus.VS_NORMAL){
            mViewStatus = checkFlag ? ViewStatus.VS_CHECKED : ViewStatus.VS_NONE_CHECKED;

            // 合成済みの表示画像ではなく元画像から合成し直す
            if(mSrcBitmap != null){
                setImageBitmap(mSrcBitmap);
            }
        }
    }

    public boolean isCheck(){
        return mViewStatus == ViewStatus.VS_CHECKED;
    }

    public boolean isCheckable(){
        return mViewStatus != ViewStatus.VS_NORMAL;
    }

    private Bitmap changeViewStatusBitmap(Bitmap srcBitmap){
        Bitmap ret = srcBitmap;

        // While the superclass constructor runs, mViewStatus is still 0, the VS_NONE_CHECKED
        // value, so without the mConstructed test an image set during that constructor would be
        // composed with an unchecked box.
        if(srcBitmap != null && mConstructed) {
            switch (mViewStatus) {
                case ViewStatus.VS_NONE_CHECKED:
                case ViewStatus.VS_CHECKED:
                    Bitmap attachBitmap;

                    if(mCheckBitmaps == null){
                        // Uses the view's own pair when one is set, else the framework checkbox;
                        // mViewStatus is 0 or 1 here, picking the off or on image.
                        attachBitmap = DEFAULT_CHECK_BITMAP[mViewStatus];
                    }else{
                        attachBitmap = mCheckBitmaps[mViewStatus];
                    }

                    ret = MediaUtil.composeBitmap(srcBitmap, attachBitmap, CHECK_BITMAP_COMPOSE_DATA);
                    break;
            }
        }

        return ret;
    }
}
