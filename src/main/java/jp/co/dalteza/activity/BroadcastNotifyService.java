/*
 * Turns media-store content changes and media mount, unmount and scan-finished broadcasts into
 * calls on a static list of IntentReceivers. onCreate registers one ContentObserver for each of
 * the external audio, image and video URIs. The static fields stop a second registration while one
 * is active. A change not caused by the observer itself dispatches a fixed Intent carrying
 * ACTION_CHANGE_NOFITICATION with the matching URI as its data. onHandleIntent forwards the three
 * system media actions unchanged, and onDestroy unregisters the observers. Receivers register
 * statically and are called synchronously.
 */
package jp.co.dalteza.activity;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.MediaStore;

import java.util.ArrayList;

public class BroadcastNotifyService extends IntentService {
    public static final String ACTION_CHANGE_NOFITICATION = "jp.co.dalteza.intent.action.change_notification";
    /**
     * Shared by all callers; every access synchronizes on the list itself.
     */
    private static ArrayList<IntentReceiver> mIntentReceiver = new ArrayList<BroadcastNotifyService.IntentReceiver>();
    /**
     * Built once and reused, so a receiver gets the same Intent instance for every change to a
     * given collection.
     */
    private static Intent mNCIntentAudio = new Intent(ACTION_CHANGE_NOFITICATION, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    private static Intent mNCIntentImages = new Intent(ACTION_CHANGE_NOFITICATION, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    private static Intent mNCIntentVideo = new Intent(ACTION_CHANGE_NOFITICATION, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    private static ContentObserver mObserverAudio = null;
    private static ContentObserver mObserverImages = null;
    private static ContentObserver mObserverVideo = null;
    /**
     * A no-argument Handler binds to the looper of the thread that loads this class; observer
     * callbacks are delivered on that looper.
     */
    private static Handler mHandler = new Handler();

    public BroadcastNotifyService() {
        this("BroadcastNotifyService");
    }

    public BroadcastNotifyService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ContentResolver cr = getContentResolver();

        if (mHandler == null) {
            mHandler = new Handler();
        }

        if (mObserverAudio == null) {
            mObserverAudio = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    // Changes flagged as self-caused are ignored; every other change is forwarded.
                    if (!selfChange) {
                        notifyIntetReceiver(mNCIntentAudio);
                    }
                }
            };

            // With true, changes to individual item URIs below the collection URI also trigger the
            // observer.
            cr.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mObserverAudio);
        }

        if (mObserverImages == null) {
            mObserverImages = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    if (!selfChange) {
                        notifyIntetReceiver(mNCIntentImages);
                    }
                }
            };

            cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mObserverImages);
        }

        if (mObserverVideo == null) {
            mObserverVideo = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    if (!selfChange) {
                        notifyIntetReceiver(mNCIntentVideo);
                    }
                }
            };

            cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mObserverVideo);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // IntentService stops itself once its queue is empty, so the observers live only while the
        // service runs; the next start registers them again.
        ContentResolver cr = getContentResolver();

        if (mObserverAudio != null) {
            cr.unregisterContentObserver(mObserverAudio);
            mObserverAudio = null;
        }

        if (mObserverImages != null) {
            cr.unregisterContentObserver(mObserverImages);
            mObserverImages = null;
        }

        if (mObserverVideo != null) {
            cr.unregisterContentObserver(mObserverVideo);
            mObserverVideo = null;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // This runs on the IntentService worker thread, so these receiver calls happen there,
            // not on the observer handler's looper. Other actions are ignored.
            if (intent.getAction().equals(android.content.Intent.ACTION_MEDIA_MOUNTED)) {
                notifyIntetReceiver(intent);
            } else if (intent.getAction().equals(android.content.Intent.ACTION_MEDIA_UNMOUNTED)) {
                notifyIntetReceiver(intent);
            } else if (intent.getAction().equals(android.content.Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                notifyIntetReceiver(intent);
            }
        }
    }

    public static void registIntentReceiver(IntentReceiver intentReceiver) {
        synchronized (mIntentReceiver) {
            // 同じインスタンスが登録されてなければ追加する。
            mIntentReceiver.remove(intentReceiver);
            // Removing before adding means a repeat registration moves the receiver to the end of
            // the dispatch order instead of adding it twice.
            mIntentReceiver.add(intentReceiver);
        }
    }

    public static void unregistIntentReceiver(IntentReceiver intentReceiver) {
        synchronized (mIntentReceiver) {
            // 同じインスタンスが登録されていれば削除する。
            mIntentReceiver.remove(intentReceiver);
        }
    }

    /**
     * Calls each receiver in list order on the caller's thread while holding the lock, so register
     * and unregister calls from other threads wait until dispatch ends.
     */
    public static void notifyIntetReceiver(Intent intent) {
        synchronized (mIntentReceiver) {
            // 登録しているレシーバーに通知する
            int size = mIntentReceiver.size();
            for (int i = 0; i < size; i++) {
                mIntentReceiver.get(i).onReceive(intent);
            }
        }
    }

    /**
     * Implemented by listeners; onReceive gets either a forwarded system Intent or one of the
     * three fixed change Intents.
     */
    public interface IntentReceiver {
        void onReceive(Intent intent);
    }
}
