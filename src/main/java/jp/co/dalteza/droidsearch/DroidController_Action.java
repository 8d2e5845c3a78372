/*
 * Plays the action image sequence once on the calling thread at most 5 frames per second, placing
 * and rotating each frame through Common.getDroidRotateInfo from the view position and
 * mDefaultDisplayRect. workEnd sets mAnimationEnd and wakes the frame wait on mAnimationCtrlMutex
 * to stop early; at the end the listener's finish is called.
 */
package jp.co.dalteza.droidsearch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import jp.co.dalteza.view.AbstractSystemLayerView;

public class DroidController_Action extends AbstractDroidController
{
    protected static final int AnimationFps = 5;
    /**
     * 200 ms per frame at 5 fps.
     */
    protected static final int MaxDrawIntervalMS = 1000 / AnimationFps;
    protected static class ActionData
    {
        public DroidImageData[] imageDataArray;
    }

    protected boolean mAnimationEnd = false;
    private volatile boolean mWorking = false;

    public DroidController_Action(Context context, AbstractSystemLayerView droidView, Object animationCtrlMutex, Object ctrlThreadMutex)
    {
        super(context, droidView, animationCtrlMutex, ctrlThreadMutex);
    }

    @Override
    public void workStart(WorkParam param)
    {
        ActionData actData = new ActionData();
        actData.imageDataArray = AnimationImageProvider.getActionDroidImageDataArray();

        mAnimationEnd = false;
        work(actData);
    }

    @Override
    public void workEnd()
    {
        // The flag is set before the notify so the loop, once woken, sees it and exits.
        mAnimationEnd = true;
        synchronized (mAnimationCtrlMutex)
        {
            mAnimationCtrlMutex.notify();
        }
    }

    @Override
    boolean isWorking()
    {
        return mWorking;
    }

    public void work(ActionData actData)
    {
        Context context = mContext;
        Rect srcRect = new Rect();
        int animationCount = 0;
        int animationArrayCount = 0;
        DroidImageData[] imageDataArray = null;
        AbstractSystemLayerView droidView = mDroidView;
        mWorking = true;

        if (actData != null)
        {
            // The array must be non-empty, since the frame index below divides by its length.
            animationArrayCount = (imageDataArray = actData.imageDataArray).length;
            animationCount = 0;
        }

        while (!mAnimationEnd && actData != null)
        {
            long startAnimeTimeMS = System.currentTimeMillis();

            droidView.drawTransactionStart(context);

            Bitmap droidBitmap = imageDataArray[animationCount % animationArrayCount].getBitmap(context);
            srcRect.set(0, 0, droidBitmap.getWidth(), droidBitmap.getHeight());
            Common.DroidRotateInfo rotateInfo = Common.getDroidRotateInfo(context, mDroidView.getPositionX(), mDroidView.getPositionY(), srcRect, mDefaultDisplayRect);
            droidView.draw(droidBitmap, null, srcRect, rotateInfo.dstRect, rotateInfo.rotation, rotateInfo.rotateCenterX, rotateInfo.rotateCenterY);

            droidView.drawTransactionEnd(context);

            animationCount++;
            long intervalAnimeTimeMS = System.currentTimeMillis() - startAnimeTimeMS;

            // The loop stops right after drawing the last frame, so the sequence plays once with
            // no trailing wait; e.g. 4 frames take 3 waits.
            if (animationCount == animationArrayCount)
            {
                break;
            }

            // Waits out the rest of the frame slot, e.g. a 50 ms draw leaves a 150 ms wait;
            // workEnd's notify on the same mutex cuts it short.
            if (MaxDrawIntervalMS > intervalAnimeTimeMS)
            {
                synchronized (mAnimationCtrlMutex)
                {
                    try
                    {
                        mAnimationCtrlMutex.wait(MaxDrawIntervalMS - intervalAnimeTimeMS);
                    }
                    catch (InterruptedException e)
                    {
                        // do nothing
                    }
                }
            }
        }

        mWorking = false;
        if (mListener != null)
        {
            // Reports -1 when mAnimationEnd was set by workEnd and 0 when every frame was drawn.
            mListener.finish(this, mAnimationEnd ? -1 : 0);
        }

        mAnimationEnd = false;
    }
}
