/*
 * Runs ContentResolver query, update and delete calls on the worker thread that DataCreator
 * drives, with a synchronous and an asynchronous entry point for each kind. Every entry point logs
 * the request and hands it to the high-priority queue through executeAsync or execute. Later,
 * create reads requestType, makes the matching resolver call and stores the result in
 * returnObject. Async methods return the request id that the later DataCreatorIf callbacks carry.
 * Sync methods block until the worker notifies or the wait times out, then cast the stored result.
 * Nothing is queued until resume has been called on the instance.
 */
package jp.co.dalteza.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * 処理手順
 * 1、先頭にLogUtil.i("ClassNameTag", ".FunctionName<S>")を仕掛ける
 * 2、最後にLogUtil.i("ClassNameTag", ".FunctionName<E>")を仕掛ける
 * 3、実処理の戻り値の型にCastExceptionが発生する可能性がある場合は２．のLogUtil.i関数直前にcatchする
 */
public class CursorCreator extends DataCreator {
    private final static String TAG = "CursorCreator";

    /**
     * The base constructor leaves the creator suspended, so resume must be called before any
     * query, update or delete reaches the worker.
     */
    public CursorCreator(Context context, DataCreatorIf dataCreatorIf) {
        super(context, dataCreatorIf);

        LogUtil.i(TAG, ".CursorCreator");
    }

    /**
     * Returns at once with the request id, and the Cursor arrives later in returnObject of the
     * same parameter object passed to endDataCreation. The operation is picked by
     * requestParam.requestType, not by this method, so the caller must set it to
     * RequestType.QUERY.
     */
    public int queryAsync(RequestParam requestParam) {
        LogUtil.i(TAG, ".queryAsync<S>");
        if (LogUtil.isOutput(Log.VERBOSE)) {

            LogUtil.d(TAG, "projection = {" + (requestParam.projection == null ? "null" : requestParam.projection.toString()) + "}");
            LogUtil.d(TAG, "selection = {" + (requestParam.selection == null ? "null" : requestParam.selection) + "}");
            LogUtil.d(TAG, "selectArgs = {" + (requestParam.selectArgs == null ? "null" : requestParam.selectArgs.toString()) + "}");
            LogUtil.d(TAG, "sortOrder = {" + (requestParam.sortOrder == null ? "null" : requestParam.sortOrder) + "}");
        }

        LogUtil.i(TAG, ".queryAsync<E>");

        return super.executeAsync(requestParam);
    }

    /**
     * Blocks the calling thread for up to DataCreator.MAX_WAIT_PER_ONCE milliseconds. The result
     * is null when the wait times out, when the provider returned no cursor, or when requestType
     * selected update or delete so that returnObject holds an Integer.
     */
    public Cursor querySync(RequestParam requestParam) {
        LogUtil.i(TAG, ".querySync<S>");
        if (LogUtil.isOutput(Log.VERBOSE)) {

            LogUtil.d(TAG, "projection = {" + (requestParam.projection == null ? "null" : requestParam.projection.toString()) + "}");
            LogUtil.d(TAG, "selection = {" + (requestParam.selection == null ? "null" : requestParam.selection) + "}");
            LogUtil.d(TAG, "selectArgs = {" + (requestParam.selectArgs == null ? "null" : requestParam.selectArgs.toString()) + "}");
            LogUtil.d(TAG, "sortOrder = {" + (requestParam.sortOrder == null ? "null" : requestParam.sortOrder) + "}");
        }

        Cursor ret = null;

        Object tempRet = super.execute(requestParam);
        try {
            // Casting null succeeds, so a timed-out request just yields null here; only a
            // non-Cursor result reaches the catch.
            ret = (Cursor) tempRet;
        } catch (ClassCastException e) {
            // 処理なし
        }

        LogUtil.i(TAG, ".querySync<E>");

        return ret;
    }

    /**
     * Like queryAsync, this only queues the request. requestType must be RequestType.UPDATE and
     * values must hold the new column values, while create ignores projection and sortOrder for
     * updates.
     */
    public int updateAsync(RequestParam requestParam) {
        LogUtil.i(TAG, ".updateAsync<S>");
        if (LogUtil.isOutput(Log.VERBOSE)) {
            LogUtil.d(TAG, "selection = {" + (requestParam.selection == null ? "null" : requestParam.selection) + "}");
            LogUtil.d(TAG, "selectArgs = {" + (requestParam.selectArgs == null ? "null" : requestParam.selectArgs.toString()) + "}");
        }

        LogUtil.i(TAG, ".updateAsync<E>");

        return super.executeAsync(requestParam);
    }

    /**
     * Returns the number of rows the provider reported as updated, or 0 on timeout, on a null
     * result, or when returnObject is not an Integer.
     */
    public int updateSync(RequestParam requestParam) {
        LogUtil.i(TAG, ".updateSync<S>");
        if (LogUtil.isOutput(Log.VERBOSE)) {
            LogUtil.d(TAG, "selection = {" + (requestParam.selection == null ? "null" : requestParam.selection) + "}");
            LogUtil.d(TAG, "selectArgs = {" + (requestParam.selectArgs == null ? "null" : requestParam.selectArgs.toString()) + "}");
        }

        int ret = 0;

        Object tempRet = super.execute(requestParam);
        try {
            // The null check avoids unboxing a null returnObject, which would throw
            // NullPointerException rather than ClassCastException and escape the catch below.
            if (tempRet != null) {
                ret = (Integer) tempRet;
            }
        } catch (ClassCastException e) {
            // 処理なし
        }

        LogUtil.i(TAG, ".updateSync<E>");

        return ret;
    }

    /**
     * Queues a delete; requestType must be RequestType.DELETE, and create passes only targetUri,
     * selection and selectArgs to the resolver.
     */
    public int deleteAsync(RequestParam requestParam) {
        LogUtil.i(TAG, ".deleteAsync<S>");
        if (LogUtil.isOutput(Log.VERBOSE)) {
            LogUtil.d(TAG, "selection = {" + (requestParam.selection == null ? "null" : requestParam.selection) + "}");
            LogUtil.d(TAG, "selectArgs = {" + (requestParam.selectArgs == null ? "null" : requestParam.selectArgs.toString()) + "}");
        }

        LogUtil.i(TAG, ".deleteAsync<E>");

        return super.executeAsync(requestParam);
    }

    /**
     * Same waiting and fallback rules as updateSync: a result of 0 can mean that no rows matched,
     * that the wait timed out, or that the result was of another type.
     */
    public int deleteSync(RequestParam requestParam) {
        LogUtil.i(TAG, ".deleteSync<S>");
        if (LogUtil.isOutput(Log.VERBOSE)) {
            LogUtil.d(TAG, "selection = {" + (requestParam.selection == null ? "null" : requestParam.selection) + "}");
            LogUtil.d(TAG, "selectArgs = {" + (requestParam.selectArgs == null ? "null" : requestParam.selectArgs.toString()) + "}");
        }

        int ret = 0;

        Object tempRet = super.execute(requestParam);
        try {
            if (tempRet != null) {
                ret = (Integer) tempRet;
            }
        } catch (ClassCastException e) {
            // 処理なし
        }

        LogUtil.i(TAG, ".deleteSync<E>");

        return ret;
    }

    /**
     * Empty, so aborting the running request neither stops the resolver call nor wakes a thread
     * waiting in execute; finish may pass null here, which is harmless since nothing is read.
     */
    @Override
    protected void abortRequest(DataCreator.RequestParam requestParam) {

    }

    /**
     * Runs on the main thread after endDataCreation; nothing needs releasing here.
     */
    @Override
    protected void finishRequest(DataCreator.RequestParam requestParam) {

    }

    /**
     * Always true, so every dequeued request proceeds to create and triggers a startDataCreation
     * callback.
     */
    @Override
    protected boolean beforeDataCreation(DataCreator.RequestParam requestParam) {
        return true;
    }

    /**
     * Runs on the worker thread. Returning true makes run notify the waiting caller and post the
     * end callback, and each resolver result is stored in returnObject before that happens.
     */
    @Override
    protected boolean create(DataCreator.RequestParam captureRequestParam) {
        LogUtil.i(TAG, ".create<S>");
        boolean ret = true;

        ContentResolver cr = mContext.getContentResolver();
        // The cast assumes every queued parameter is this class's RequestParam; a plain
        // DataCreator.RequestParam would throw ClassCastException on the worker thread.
        RequestParam cursorParam = (RequestParam) captureRequestParam;
        LogUtil.d(TAG, "cursorParam.requestType = " + cursorParam.requestType);
        // The switch unboxes requestType, so a null requestType throws NullPointerException here
        // instead of reaching the default branch.
        switch (cursorParam.requestType) {
            case RequestType.QUERY:
                if (LogUtil.isOutput(Log.VERBOSE)) {
                    LogUtil.d(TAG, "targetUri = {" + (cursorParam.targetUri == null ? "null" : cursorParam.targetUri) + "}");
                    LogUtil.d(TAG, "projection = {" + (cursorParam.projection == null ? "null" : cursorParam.projection) + "}");
                    LogUtil.d(TAG, "selection = {" + (cursorParam.selection == null ? "null" : cursorParam.selection) + "}");
                    LogUtil.d(TAG, "selectArgs = {" + (cursorParam.selectArgs == null ? "null" : cursorParam.selectArgs) + "}");
                    LogUtil.d(TAG, "sortOrder = {" + (cursorParam.sortOrder == null ? "null" : cursorParam.sortOrder) + "}");
                }
                // ContentResolver.query may return null; returnObject then stays null, which
                // execute cannot tell apart from a request still pending.
                cursorParam.returnObject = cr.query(cursorParam.targetUri, cursorParam.projection, cursorParam.selection, cursorParam.selectArgs, cursorParam.sortOrder);
                break;
            case RequestType.UPDATE:
                if (LogUtil.isOutput(Log.VERBOSE)) {
                    LogUtil.d(TAG, "targetUri = {" + (cursorParam.targetUri == null ? "null" : cursorParam.targetUri) + "}");
                    LogUtil.d(TAG, "projection = {" + (cursorParam.projection == null ? "null" : cursorParam.projection) + "}");
                    LogUtil.d(TAG, "selection = {" + (cursorParam.selection == null ? "null" : cursorParam.selection) + "}");
                    LogUtil.d(TAG, "selectArgs = {" + (cursorParam.selectArgs == null ? "null" : cursorParam.selectArgs) + "}");
                    LogUtil.d(TAG, "sortOrder = {" + (cursorParam.sortOrder == null ? "null" : cursorParam.sortOrder) + "}");
                }
                // Boxing the row count keeps returnObject non-null even when zero rows change, so
                // execute's null check treats the request as finished. For example, an update
                // matching no rows stores 0 and updateSync returns 0.
                cursorParam.returnObject = new Integer(cr.update(cursorParam.targetUri, cursorParam.values, cursorParam.selection, cursorParam.selectArgs));
                break;
            case RequestType.DELETE:
                if (LogUtil.isOutput(Log.VERBOSE)) {
                    LogUtil.d(TAG, "targetUri = {" + (cursorParam.targetUri == null ? "null" : cursorParam.targetUri) + "}");
                    LogUtil.d(TAG, "projection = {" + (cursorParam.projection == null ? "null" : cursorParam.projection) + "}");
                    LogUtil.d(TAG, "selection = {" + (cursorParam.selection == null ? "null" : cursorParam.selection) + "}");
                    LogUtil.d(TAG, "selectArgs = {" + (cursorParam.selectArgs == null ? "null" : cursorParam.selectArgs) + "}");
                    LogUtil.d(TAG, "sortOrder = {" + (cursorParam.sortOrder == null ? "null" : cursorParam.sortOrder) + "}");
                }
                // Only targetUri, selection and selectArgs take part in a delete; the projection
                // and sortOrder logged above do not.
                cursorParam.returnObject = new Integer(cr.delete(cursorParam.targetUri, cursorParam.selection, cursorParam.selectArgs));
                break;
            // An unknown requestType returns false, so no notify happens. A synchronous caller
            // then waits its full timeout.
            default:
                cursorParam.returnObject = null;
                ret = false;
                break;
        }

        LogUtil.i(TAG, ".create<E>(" + ret + ")");

        return ret;
    }

    /**
     * The base run loop ignores this result.
     */
    @Override
    protected boolean afterDataCreation(DataCreator.RequestParam requestParam) {
        return true;
    }

    @Override
    protected boolean isProgressDataCreation(DataCreator.RequestParam requestParam) {
        return false;
    }

    /**
     * Carries both the input of one resolver call and, through the inherited returnObject, its
     * output. Use one instance per request, since execute waits on it and run notifies on it.
     */
    public static class RequestParam extends DataCreator.RequestParam {
        public Uri targetUri;
        public String[] projection;
        public String selection;
        public String[] selectArgs;
        public String sortOrder;
        public ContentValues values;
        /**
         * Compared against the RequestType constants in create; the query, update and delete
         * methods never set it.
         */
        public Integer requestType;
    }

    /**
     * Values for requestType; any other value makes create return false and store null.
     */
    public interface RequestType {
        public static final int QUERY = 0;
        public static final int UPDATE = 1;
        public static final int DELETE = 2;
    }
}
