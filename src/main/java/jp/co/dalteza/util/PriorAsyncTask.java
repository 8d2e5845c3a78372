/*
 * Runs tasks shaped like Android's AsyncTask on five worker threads shared by every instance, with
 * a high-priority queue that workers drain before the normal one. The first constructor call
 * creates the main-looper handler and starts the workers. execute or executeHighPriority calls
 * onPreExecute on the calling thread and enqueues the task; a worker runs doInBackground and posts
 * the result to the handler, which calls onPostExecute or onCancelled on the main looper and then
 * wakes threads blocked in get. The queues, handler and pool are static and guarded by sMutex,
 * while each task hands its result to waiting threads through its own monitor.
 */
package jp.co.dalteza.util;

import android.content.Context;
import android.os.AsyncTask.Status;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class PriorAsyncTask<Params, Progress, Result> {
    /**
     * The message codes InternalHandler dispatches on: a final result or a progress update.
     */
    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;
    /**
     * Fixed pool size; threads are created once and the pool never grows or shrinks.
     */
    private static final int sPoolThreadCount = 5;
    /**
     * Bound to the main looper of the first Context passed to any constructor.
     */
    private static InternalHandler sHandler = null;
    /**
     * Guards both queues and the one-time creation of the handler and pool; idle workers wait on
     * it.
     */
    private static Object sMutex = new Object();
    private static Thread[] sPoolThread = null;
    /**
     * Both queues are first-in first-out: entries are added at the end and workers remove index 0.
     */
    private static ArrayList<InnerTask> sHighPriorityTaskList = new ArrayList<InnerTask>();
    private static ArrayList<InnerTask> sTaskList = new ArrayList<InnerTask>();

    /**
     * volatile so getStatus on another thread sees changes: PENDING until execute, RUNNING until
     * finish, then FINISHED.
     */
    private volatile Status mStatus = Status.PENDING;
    private Result mResult;
    /**
     * Set by cancel, or by a worker when doInBackground throws a RuntimeException; finish reads it
     * to choose onCancelled.
     */
    private boolean mCanceled = false;

    /**
     * Each add notifies one waiting worker, so one queued task wakes at most one idle thread.
     */
    private static void requestTask(InnerTask task, boolean highPriority) {
        ArrayList<InnerTask> list;
        synchronized (sMutex) {
            if (highPriority) {
                list = sHighPriorityTaskList;
            } else {
                list = sTaskList;
            }
            list.add(task);
            sMutex.notify();
        }
    }

    /**
     * Searches the high-priority queue, then the normal one, each on a copy taken under the lock.
     * Removal is retried under the lock, so if a worker took the task in between, the remove fails
     * and null is returned.
     */
    private static InnerTask removeTask(PriorAsyncTask task) {
        InnerTask taskArray[];
        InnerTask retTask = null;

        synchronized (sMutex) {
            taskArray = sHighPriorityTaskList.toArray(new InnerTask[0]);
        }
        for (InnerTask tempTask : taskArray) {
            if (tempTask.task.equals(task)) {
                retTask = tempTask;
            }
        }

        if (retTask != null) {
            synchronized (sMutex) {
                if (!sHighPriorityTaskList.remove(retTask)) {
                    retTask = null;
                }
            }
        } else {
            synchronized (sMutex) {
                taskArray = sTaskList.toArray(new InnerTask[0]);
            }
            for (InnerTask tempTask : taskArray) {
                if (tempTask.task.equals(task)) {
                    retTask = tempTask;
                }
            }

            if (retTask != null) {
                synchronized (sMutex) {
                    if (!sTaskList.remove(retTask)) {
                        retTask = null;
                    }
                }
            }
        }

        return retTask;
    }

    private static InnerTask getTask(PriorAsyncTask task) {
        InnerTask taskArray[];
        InnerTask retTask = null;

        synchronized (sMutex) {
            taskArray = sHighPriorityTaskList.toArray(new InnerTask[0]);
        }
        for (InnerTask tempTask : taskArray) {
            if (tempTask.task.equals(task)) {
                retTask = tempTask;
            }
        }

        if (retTask == null) {
            synchronized (sMutex) {
                taskArray = sTaskList.toArray(new InnerTask[0]);
            }
            for (InnerTask tempTask : taskArray) {
                if (tempTask.task.equals(task)) {
                    retTask = tempTask;
                }
            }

            if (retTask != null) {
                synchronized (sMutex) {
                    sTaskList.remove(retTask);
                }
            }
        }

        return retTask;
    }

    /**
     * The Context is used only for its main looper, and only on the first construction; the worker
     * threads loop forever and are never stopped.
     */
    public PriorAsyncTask(Context context) {
        synchronized (sMutex) {
            if (sHandler == null) {
                sHandler = new InternalHandler(context.getMainLooper());
            }

            if (sPoolThread == null) {
                sPoolThread = new Thread[sPoolThreadCount];
                for (int i = 0; i < sPoolThreadCount; i++) {
                    sPoolThread[i] = new Thread(new PoolThreadRunnable());
                    sPoolThread[i].start();
                }
            }
        }
    }

    /**
     * タスクの実行状況をリクエストする。
     *
     * @return タスクの実行状況
     */
    public final Status getStatus() {
        return mStatus;
    }

    /**
     * doInBackground()の前に、UIスレッド上で呼び出される。
     */
    protected void onPreExecute() {
    }

    /**
     * doInBackground()の後に、UIスレッド上で呼び出される。
     *
     * @param result バックグランドタスクの実行結果
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * バックグランドタスクの途中経過をUIスレッド上で表示する。
     * バックグランドタスク中に、publishProgress()が呼び出されると、UIスレッド上からこのメソッドが実行される。
     *
     * @param values 途中経過
     */
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * タスクがキャンセルされたときに呼び出される、onPostExecute()のかわりのメソッド。
     *
     * @param result バックグランドタスクの実行結果
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    /**
     * タスクがキャンセルされたときに呼び出される、onPostExecute()のかわりのメソッド。
     */
    protected void onCancelled() {
    }

    /**
     * バックグランドタスクが別スレッド上で実行される。
     *
     * @param params バックグランドタスクに渡されたパラメータ
     * @return バックグランドタスクの結果
     * @see #publishProgress(Object...)
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * このタスクがキャンセル済みかを返す。
     *
     * @return isCanceled タスクがキャンセル済みの場合true、そうでない場合false
     * @see #cancel(boolean)
     */
    public final boolean isCancelled() {
        return mCanceled;
    }

    /**
     * タスクをキャンセルする。
     * 待機中のタスクは実行待ちから取り除かれる。実行中のタスクは、doInBackgroundが終了した後に、onPostExecute()ではなく、onCancelled()が呼び出される。
     *
     * @param mayInterruptIfRunning 未使用
     * @return 実行待ちのタスクを取り除けた場合true、そうでない場合false
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set first so that a task already running ends in onCancelled. If the task
        // was still queued it is removed and a null result is posted, so finish calls
        // onCancelled(null) on the main looper; a running or not yet executed task returns false.
        mCanceled = true;
        if (removeTask(this) != null) {
            // The cast makes the varargs array hold one null element rather than being a null
            // array, so the handler's mData[0] is valid.
            sHandler.obtainMessage(MESSAGE_POST_RESULT,
                    new AsyncTaskResult<Result>(this, (Result) null)).sendToTarget();
            return true;
        }
        return false;
    }

    /**
     * 非同期タスクが終了したらその結果を返す。必要であれば、タスクの終了まで待機する。
     *
     * @return バックグランドタスクの結果
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public final Result get() throws InterruptedException, ExecutionException {
        // Waits on this task's monitor until finish() notifies. If interrupted, the trace is
        // printed and the exception is rethrown.
        synchronized (this) {
            // The status check and wait() share the monitor that finish uses for notifyAll, so a
            // finish between the check and the wait cannot be missed.
            if (mStatus == Status.FINISHED) {
                return mResult;
            } else {
                try {
                    while (mStatus != Status.FINISHED) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }

        return mResult;
    }

    /**
     * 最大timeoutまでの時間非同期タスクが終了したらその結果を返す。
     * タイムアウトまでにタスクが終了しなかった場合はTimeoutExceptionをスローする。
     *
     * @param timeout
     * @param unit
     * @return バックグランドタスクの結果
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        synchronized (this) {
            if (mStatus == Status.FINISHED) {
                return mResult;
            } else {
                try {
                    // Waits once for at most the given time and then checks the status; a timeout
                    // of zero or less returns at once, and an interruption is reported as
                    // TimeoutException.
                    unit.timedWait(this, timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw new TimeoutException();
                }
                if (mStatus != Status.FINISHED) {
                    throw new TimeoutException();
                }
            }
        }

        return mResult;
    }

    /**
     * バックグランドタスクを実行する。
     *
     * @param params バックグランドタスクに渡されるパラメータ。doInBackgroundに受け渡される。
     * @return バックグランドタスク自身
     */
    public final PriorAsyncTask<Params, Progress, Result> execute(Params... params) {
        // Only a PENDING task may start; RUNNING and FINISHED throw, so an instance runs at most
        // once.
        if (mStatus != Status.PENDING) {
            switch(mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed (a task can be executed only once)");
                default:
                    break;
            }
        }

        mStatus = Status.RUNNING;
        // onPreExecute runs on the thread that calls execute, before the task is queued, so it
        // always precedes doInBackground.
        onPreExecute();
        InnerTask task = new InnerTask();
        task.task = this;
        task.params = params;
        PriorAsyncTask.requestTask(task, false);

        return this;
    }

    /**
     * バックグランドタスクを実行する。
     *
     * @param params バックグランドタスクに渡されるパラメータ。doInBackgroundに受け渡される。
     * @return バックグランドタスク自身
     * @note 優先実行
     */
    public final PriorAsyncTask<Params, Progress, Result> executeHighPriority(Params... params) {
        // Same as execute except the entry joins the high-priority queue, which workers empty
        // before taking any normal task; tasks already running are not preempted.
        if (mStatus != Status.PENDING) {
            switch(mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed (a task can be executed only once)");
                default:
                    break;
            }
        }

        mStatus = Status.RUNNING;
        onPreExecute();
        InnerTask task = new InnerTask();
        task.task = this;
        task.params = params;
        PriorAsyncTask.requestTask(task, true);

        return this;
    }

    /**
     * バックグランドタスク内でこのメソッドを呼び出すと、onProgressUpdate()がUIスレッド上で実行される。
     *
     * @param values 途中経過
     */
    protected final void publishProgress(Progress... values) {
        // Progress goes through the handler, so onProgressUpdate runs later on the main looper.
        // The worker posts the result message after these, so queued updates arrive before finish.
        sHandler.obtainMessage(MESSAGE_POST_PROGRESS,
                new AsyncTaskResult<Progress>(this, values)).sendToTarget();
    }

    private void finish(Result result) {
        // The callback runs before the result is published, so get returns only after
        // onPostExecute or onCancelled has finished.
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        // get()で待機しているスレッドに結果を渡す
        synchronized (this) {
            mResult = result;
            mStatus = Status.FINISHED;
            notifyAll();
        }
    }

    /**
     * Runs on the looper given at construction; msg.obj is always an AsyncTaskResult naming the
     * task to call back.
     */
    private static class InternalHandler extends Handler {
        public InternalHandler() {
        }

        public InternalHandler(Looper looper) {
            super(looper);
        }
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public void handleMessage(Message msg) {
            AsyncTaskResult result = (AsyncTaskResult) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    result.mTask.finish(result.mData[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    // The whole varargs array from publishProgress is passed on as
                    // onProgressUpdate's values.
                    result.mTask.onProgressUpdate(result.mData);
                    break;
                default:
            }
        }
    }

    @SuppressWarnings("rawtypes")
    private static class AsyncTaskResult<Data> {
        final PriorAsyncTask mTask;
        final Data[] mData;
        AsyncTaskResult(PriorAsyncTask task, Data... data) {
            mTask = task;
            mData = data;
        }
    }

    /**
     * 管理用クラス
     */
    private static class InnerTask {
        @SuppressWarnings("rawtypes")
        private PriorAsyncTask task;
        private Object[] params;
        private Object result;
    }

    /**
     * プールスレッドタスク
     */
    private class PoolThreadRunnable implements Runnable {
        @SuppressWarnings({"rawtypes", "unused"})
        @Override
        public void run() {
            InnerTask task = null;

            while (true) {
                synchronized (sMutex) {
                    try {
                        task = sHighPriorityTaskList.remove(0);
                    } catch (IndexOutOfBoundsException e) {
                        // 高優先度タスクがないとき、IndexOutOfBoundsExceptionが発生。
                        try {
                            task = sTaskList.remove(0);
                        } catch (IndexOutOfBoundsException ioobE) {
                            // 通常優先度タスクもないとき、IndexOutOfBoundsExceptionが発生。
                        }
                    }

                    // task is null here only when both queues were empty; requestTask's notify, or
                    // an interruption, ends the wait and the loop tries again.
                    if (task == null) {
                        try {
                            sMutex.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (task != null) {
                    // doInBackground runs on the worker thread outside sMutex, so other workers
                    // keep taking tasks. A task that throws is finished as cancelled, and the
                    // worker lives on.
                    Object result = null;
                    try {
                        result = task.task.doInBackground(task.params);
                    } catch (RuntimeException e) {
                        task.task.mCanceled = true;
                    }
                    // The result is posted even after an exception; finish then sees mCanceled and
                    // calls onCancelled(null).
                    Message message = Message.obtain(sHandler, MESSAGE_POST_RESULT, new AsyncTaskResult(task.task, result));
                    message.sendToTarget();
                    // Cleared so the next pass does not run the same entry again and waits when
                    // the queues are empty.
                    task = null;
                }
            }
        }

    }
}
