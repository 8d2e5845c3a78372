/*
 * Runs requests one at a time on a LooperThread worker and reports them back to a callback on the
 * main thread. Callers push a RequestParam onto a high- or low-priority list under that list's
 * lock and start the worker. run then pops the newest entry, preferring the high list, and passes
 * it through beforeDataCreation, create and afterDataCreation, which subclasses supply.
 * Synchronous callers wait on the RequestParam itself until run notifies it or the timeout passes,
 * while a main-thread handler delivers start and end callbacks keyed by request id. The resume
 * flag gates both queuing and the worker loop.
 */
package jp.co.dalteza.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * 処理手順
 * 1、先頭にLogUtil.i("ClassNameTag", ".FunctionName<S>")を仕掛ける
 * 2、最後にLogUtil.i("ClassNameTag", ".FunctionName<E>")を仕掛ける
 * 3、実処理の戻り値の型にCastExceptionが発生する可能性がある場合は２．のLogUtil.i関数直前にcatchする
 */
public abstract class DataCreator implements LooperThread.Runnable {
    private final static String TAG = "DataCreator";
    private final static int START_DATA_CREATION = 1;
    private final static int END_DATA_CREATION = 3;
    /**
     * Wait limit in milliseconds for execute and executeLowPriority: 60 * 1000 gives one minute.
     */
    protected static int MAX_WAIT_PER_ONCE = 60 * 1000;

    protected Context mContext;
    private DataCreatorIf mDataCreatorIf;
    private Handler mUiHandler;
    private LooperThread mWorkThread;
    /**
     * Read by caller threads and by the worker loop; false drops new requests and stops run before
     * its next request.
     */
    private Boolean mResumeFlag;
    private ArrayList<RequestParam> mHighPriorityRequestList;
    private ArrayList<RequestParam> mLowPriorityRequestList;
    /**
     * The request run is processing; finish and abortRequest(int) read it from other threads so
     * they can cancel it.
     */
    private RequestParam mCurrentWorkParam;
    /**
     * Shared by every DataCreator instance; the constructor resets it, so numbering restarts at 1
     * whenever any instance is created.
     */
    protected static Integer mRequestId = new Integer(0);

    public DataCreator(Context context, DataCreatorIf dataCreatorIf) {
        mContext = context;
        mDataCreatorIf = dataCreatorIf;
        mUiHandler = new Handler(context.getMainLooper());
        mResumeFlag = Boolean.valueOf(true);
        mHighPriorityRequestList = new ArrayList<RequestParam>();
        mLowPriorityRequestList = new ArrayList<RequestParam>();

        mRequestId = new Integer(0);
        // The creator starts suspended; until resume is called, the execute methods queue nothing.
        mResumeFlag = false;
        mWorkThread = new LooperThread(this, null);
        // Posting to the main looper makes every DataCreatorIf callback and finishRequest run on
        // the main thread, never on the worker. With no callback object, END messages are dropped
        // and finishRequest is not called.
        mUiHandler = new Handler(context.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (mDataCreatorIf != null) {
                    switch (msg.what) {
                        case START_DATA_CREATION:
                            mDataCreatorIf.startDataCreation(msg.arg1);
                            break;
                        case END_DATA_CREATION:
                            mDataCreatorIf.endDataCreation(msg.arg1, (RequestParam) msg.obj);
                            finishRequest((RequestParam) msg.obj);
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    /**
     * Returns the new id without waiting; if the creator is suspended the request is silently
     * dropped, but its id is still returned.
     */
    public int executeAsync(RequestParam requestParam) {
        requestParam.requestId = getCurrentId();

        synchronized (mHighPriorityRequestList) {
            if (mResumeFlag) {
                // Inserting at index 0 while run removes index 0 makes each list last-in
                // first-out: queuing A and then B leaves [B, A], so B runs first.
                mHighPriorityRequestList.add(0, requestParam);
                mWorkThread.startRunnable();
            }
        }

        return requestParam.requestId;
    }

    /**
     * Queues like executeAsync, then blocks until the worker notifies the parameter or
     * MAX_WAIT_PER_ONCE passes. The result is whatever returnObject holds at that point, which is
     * null on timeout.
     */
    public Object execute(RequestParam requestParam) {
        requestParam.requestId = getCurrentId();

        synchronized (mHighPriorityRequestList) {
            if (mResumeFlag) {
                mHighPriorityRequestList.add(0, requestParam);
                mWorkThread.startRunnable();
            }
        }

        synchronized (requestParam) {
            // Checking returnObject under the lock skips the wait when the worker has already
            // finished and notified before this thread got here; otherwise that notify would be
            // lost and the caller would sleep for the full timeout. When suspended nothing was
            // queued, so the wait runs out and null comes back.
            if (requestParam.returnObject == null) {
                try {
                    requestParam.wait(MAX_WAIT_PER_ONCE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return requestParam.returnObject;
    }

    /**
     * Same as executeAsync but on the low-priority list, which run reads only when the high list
     * is empty.
     */
    public int executeAsyncLowPriority(RequestParam requestParam) {
        requestParam.requestId = getCurrentId();

        synchronized (mLowPriorityRequestList) {
            if (mResumeFlag) {
                mLowPriorityRequestList.add(0, requestParam);
                mWorkThread.startRunnable();
            }
        }

        return requestParam.requestId;
    }

    /**
     * Low-priority counterpart of execute, with the same waiting and null rules.
     */
    public Object executeLowPriority(RequestParam requestParam) {
        requestParam.requestId = getCurrentId();

        synchronized (mLowPriorityRequestList) {
            if (mResumeFlag) {
                mLowPriorityRequestList.add(0, requestParam);
                mWorkThread.startRunnable();
            }
        }

        synchronized (requestParam) {
            if (requestParam.returnObject == null) {
                try {
                    // Waits up to MAX_WAIT_PER_ONCE.
                    requestParam.wait(MAX_WAIT_PER_ONCE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return requestParam.returnObject;
    }

    /**
     * Only re-enables queuing and does not restart the worker; the worker starts again on the next
     * queued request.
     */
    public void resume() {
        LogUtil.i(TAG, ".resume<S>");

        mResumeFlag = true;

        LogUtil.i(TAG, ".resume<E>");
    }

    /**
     * A request already inside create still finishes; run stops before taking the next one.
     */
    public void suspend() {
        mResumeFlag = false;
    }

    /**
     * abortRequest receives null when nothing is running, so subclasses must accept a null
     * parameter.
     */
    public void finish() {
        LogUtil.i(TAG, ".finish<S>");

        // スレッドループを無効化(スレッド自体は残っております)
        suspend();

        // キューイングされたリクエストをすべて削除
        synchronized (mHighPriorityRequestList) {
            mHighPriorityRequestList.clear();
        }
        synchronized (mLowPriorityRequestList) {
            mLowPriorityRequestList.clear();
        }

        // 現在動作中のリクエストを中断
        abortRequest(mCurrentWorkParam);

        // 現在動作中のリクエストをnullに
        mCurrentWorkParam = null;

        LogUtil.i(TAG, ".finish<E>");
    }

    /**
     * Worker-thread body: loops until both lists are empty or the creator is suspended, then
     * returns null.
     */
    @Override
    public Object run(Object param) {
        LogUtil.i(TAG, ".run<S>");

        while (mResumeFlag) {
            RequestParam tempCurrentWorkParam;

            // mCurrentWorkParam is reset to null first so that a value left from the previous
            // request is never treated as current.
            synchronized (mHighPriorityRequestList) {
                mCurrentWorkParam = null;
                if (mHighPriorityRequestList.size() > 0) {
                    mCurrentWorkParam = mHighPriorityRequestList.remove(0);
                }
                tempCurrentWorkParam = mCurrentWorkParam;
            }

            if (tempCurrentWorkParam == null) {
                synchronized (mLowPriorityRequestList) {
                    mCurrentWorkParam = null;
                    if (mLowPriorityRequestList.size() > 0) {
                        mCurrentWorkParam = mLowPriorityRequestList.remove(0);
                    }
                }

                tempCurrentWorkParam = mCurrentWorkParam;
            }

            if (tempCurrentWorkParam == null) {
                // すべてのリストが空なので終了
                break;
            }

            LogUtil.d(TAG, "call beforeDataCreation");
            // If beforeDataCreation or create returns false, there is no notify and no END
            // message, so a synchronous caller waits out its timeout and finishRequest is not
            // called.
            if (beforeDataCreation(tempCurrentWorkParam)) {

                mUiHandler.sendMessage(mUiHandler.obtainMessage(START_DATA_CREATION, tempCurrentWorkParam.requestId, 0));

                LogUtil.d(TAG, "call create");
                if (create(tempCurrentWorkParam)) {
                    synchronized (tempCurrentWorkParam) {
                        LogUtil.d(TAG, ".run notify");
                        // notify wakes a single thread waiting on this parameter, so each
                        // RequestParam should belong to a single call.
                        tempCurrentWorkParam.notify();
                    }

                    // The parameter object travels as msg.obj so the main thread can hand the
                    // result to endDataCreation.
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(END_DATA_CREATION, tempCurrentWorkParam.requestId, 0,
                            tempCurrentWorkParam));

                    LogUtil.d(TAG, "call afterCreate");
                    afterDataCreation(tempCurrentWorkParam);
                }
            }
        }

        LogUtil.i(TAG, ".run<E>");

        return null;
    }

    /**
     * Searches the high list first, then the low list, removing only the first entry with that id.
     * A removed queued request is not passed to abortRequest(RequestParam), and its waiting
     * execute caller is not notified. Only a match on the running request reaches the subclass
     * hook, and an unknown id does nothing.
     */
    public void abortRequest(int requestId) {
        RequestParam requestParam = null;

        synchronized (mHighPriorityRequestList) {
            RequestParam tempParam;
            int requestSize = mHighPriorityRequestList.size();
            for (int iCount = 0; iCount < requestSize; iCount++) {
                tempParam = mHighPriorityRequestList.get(iCount);
                if (tempParam.requestId == requestId) {
                    mHighPriorityRequestList.remove(tempParam);

                    requestParam = tempParam;
                    break;
                }
            }
        }

        if (requestParam == null) {
            synchronized (mLowPriorityRequestList) {
                RequestParam tempParam;
                int requestSize = mLowPriorityRequestList.size();
                for (int iCount = 0; iCount < requestSize; iCount++) {
                    tempParam = mLowPriorityRequestList.get(iCount);
                    if (tempParam.requestId == requestId) {
                        mLowPriorityRequestList.remove(tempParam);

                        requestParam = tempParam;
                        break;
                    }
                }
            }
        }

        if (requestParam == null && mCurrentWorkParam != null && mCurrentWorkParam.requestId == requestId) {
            // 処理中のリクエストを中断
            abortRequest(mCurrentWorkParam);
        }
    }

    /**
     * Wraps before overflowing: at Integer.MAX_VALUE the counter resets to 0 and then increments,
     * so ids run from 1 to MAX_VALUE and then restart at 1; 0 is never returned.
     */
    protected static int getCurrentId() {
        synchronized (DataCreator.class) {
            if (mRequestId == Integer.MAX_VALUE) {
                mRequestId = 0;
            }

            mRequestId = mRequestId + 1;

            return mRequestId.intValue();
        }
    }

    /**
     * Called from finish and abortRequest(int) on the caller's thread, possibly while create runs
     * on the worker, and with null from finish when nothing is running.
     */
    protected abstract void abortRequest(RequestParam requestParam);

    /**
     * Called on the main thread after endDataCreation, only when a DataCreatorIf is set.
     */
    protected abstract void finishRequest(RequestParam requestParam);

    protected abstract boolean beforeDataCreation(RequestParam requestParam);

    /**
     * Does the actual work on the worker thread and must store the result in returnObject;
     * returning true is what lets run notify and release a synchronous caller.
     */
    protected abstract boolean create(RequestParam requestParam);

    protected abstract boolean afterDataCreation(RequestParam requestParam);

    protected abstract boolean isProgressDataCreation(RequestParam requestParam);

    /**
     * Both callbacks run on the main thread, and requestId matches the value returned by the
     * execute methods.
     */
    public interface DataCreatorIf {
        void startDataCreation(int requestId);

        void endDataCreation(int requestId, RequestParam requestParam);
    }

    /**
     * Serves as the monitor for wait and notify in synchronous calls; requestId is overwritten
     * each time the parameter is queued.
     */
    public static class RequestParam {
        public int requestId;
        public Object returnObject;
    }
}
