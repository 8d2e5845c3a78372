/*
 * Keeps one invisible, translucent activity that pushes its task to the back, so code that holds
 * only a Context can get an attached Activity. The live instance is published in the static
 * BlankActivity under BlankAcitivityMutex. getActivityInstance and setAdMob reuse it while it is
 * attached to its window. Otherwise they start a new one in a new task and hand a WaitRunnable to
 * a background thread. That thread blocks on the mutex until onAttachedToWindow publishes the
 * instance and calls notifyAll, then posts the callback or runnable to the main looper. unsetAdMob
 * finishes the instance, and onDestroy clears the reference.
 */
package jp.co.dalteza.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class AdMobBlankActivity extends Activity {
    /**
     * Set only in onAttachedToWindow; cleared by unsetAdMob, setAdMob, onDestroy and
     * getActivityInstance.
     */
    public static AdMobBlankActivity BlankActivity;
    public static Object BlankAcitivityMutex = new Object();
    /**
     * An instance that exists but is detached from its window is treated as unusable, and a new
     * one is started.
     */
    private boolean mAttachedToWindow = false;

    public interface Callback {
        void onActivityCreated(Activity activity);
    }

    public static void getActivityInstance(Context context, Callback callback) {
        AdMobBlankActivity tempActivity;

        synchronized (BlankAcitivityMutex) {
            tempActivity = BlankActivity;

            // Unlike setAdMob, a detached instance is dropped here without being finished.
            if ((tempActivity == null) || (tempActivity.mAttachedToWindow == false)) {
                BlankActivity = null;
                Intent intent = new Intent();
                // NEW_TASK is required because the context may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context, AdMobBlankActivity.class);
                context.startActivity(intent);

                // The wait runs on its own thread: onAttachedToWindow runs on the main looper, so
                // blocking the main thread would keep the new activity from ever attaching.
                WaitRunnable wait = new WaitRunnable();
                wait.handler = new Handler(context.getMainLooper());
                wait.callback = callback;
                (new Thread(wait)).start();
                return;
            }
        }

        // The callback runs outside the lock, on the caller's thread.
        callback.onActivityCreated(tempActivity);
    }

    /**
     * Returns true when the runnable ran at once because an attached instance existed. Returns
     * false when it is deferred until a new instance attaches, and then it is posted to the main
     * looper.
     */
    public static boolean setAdMob(Context context, Runnable runnable) {
        synchronized (BlankAcitivityMutex) {
            AdMobBlankActivity tempActivity = BlankActivity;

            if ((tempActivity == null) || (tempActivity.mAttachedToWindow == false)) {
                if (tempActivity != null) {
                    tempActivity.finish();
                    BlankActivity = null;
                }

                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context, AdMobBlankActivity.class);
                context.startActivity(intent);

                WaitRunnable wait = new WaitRunnable();
                wait.handler = new Handler(context.getMainLooper());
                wait.showRunnable = runnable;
                (new Thread(wait)).start();
                return false;
            }
        }

        runnable.run();
        return true;
    }

    /**
     * Finishes any published instance; the result is always true.
     */
    public static boolean unsetAdMob(Context context) {
        synchronized (BlankAcitivityMutex) {
            Activity tempActivity = BlankActivity;

            if (tempActivity != null) {
                tempActivity.finish();
                BlankActivity = null;
            }
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window wind = getWindow();
        // The window feature has to be requested before any content is set, so it is done first in
        // onCreate.
        wind.requestFeature(Window.FEATURE_NO_TITLE);
        wind.setFormat(PixelFormat.TRANSLUCENT);
        // The task is sent to the back on create, on resume and on back press, so the blank
        // activity does not stay in front of the user.
        moveTaskToBack(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (BlankAcitivityMutex) {
            // Clears the reference only if it still points to this instance, so a newer instance
            // that has already attached stays published.
            if (BlankActivity == this) {
                BlankActivity = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The flag is set before the instance is published, so a woken waiter never receives a
        // detached instance.
        mAttachedToWindow = true;
        synchronized (BlankAcitivityMutex) {
            BlankActivity = this;
            BlankAcitivityMutex.notifyAll();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
    }

    private static class WaitRunnable implements Runnable {
        private Handler handler;
        private Runnable showRunnable;
        private Callback callback;

        @Override
        public void run() {
            synchronized (BlankAcitivityMutex) {
                try {
                    // Waits only if no instance has been published by the time this thread takes
                    // the lock. The notifyAll in onAttachedToWindow wakes it. An exception from
                    // wait is swallowed and the posts still happen.
                    if (BlankActivity == null) {
                        BlankAcitivityMutex.wait();
                    }
                } catch (Exception e) {
                }
            }

            if (showRunnable != null) {
                handler.post(showRunnable);
            }

            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // BlankActivity is read when the posted runnable runs on the main thread,
                        // not when the waiter woke.
                        callback.onActivityCreated(BlankActivity);
                    }
                });
            }
        }
    }
}
