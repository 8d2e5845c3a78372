/*
 * Shows the messages of one account's mailbox both as a list and as swipeable pages. getData gets
 * one page of message headers through a list controller. It then fetches each message's metadata
 * in parallel background tasks and waits until every task has reported back before passing the
 * list on. The filter setters only record their values and mark the controller as stale;
 * getController then builds a new controller on its next use and clears the shown list on the main
 * thread. A pager page shows the message body at once if the message already holds one; otherwise
 * a background task loads the full message and fills the page when it arrives.
 */
package jp.co.dalteza.droidsearch.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.api.client.json.GenericJson;
import com.google.api.services.gmail.model.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.googleapi.AbstractGoogleApiHelper;
import jp.co.dalteza.googleapi.GmailAccessHelper;
import jp.co.dalteza.util.PriorAsyncTask;
import jp.co.dalteza.view.SpinnerLoadingView;

public class GmailMessageInLabelAdapter extends AbstractGmailAdapter {
    /**
     * Result codes of the background tasks. getMessageDetails turns the network and authorization
     * codes into exceptions, but only when no task reports ResultCanceled.
     */
    private static final int ResultOK = 0;
    private static final int ResultNwError = -1;
    private static final int ResultAuthError = -2;
    private static final int ResultParamError = -3;
    private static final int ResultCanceled = -4;
    private static final boolean UseWebView = true;
    /**
     * Tag key under which each pager page stores its Message, so getItemPosition can find that
     * message in the list again.
     */
    private static final int ViewTagMessage = "ViewTagMessage".hashCode();

    /**
     * Current list controller; getController replaces it whenever mNeedReconstruct is set.
     */
    private GmailAccessHelper.MeesageListController mController;
    /**
     * Set by the filter setters so that getController builds a new controller and clears the shown
     * list.
     */
    private boolean mNeedReconstruct = false;
    private boolean mOnlyUnread = false;
    private boolean mIncludeSpamTrash = false;
    private String[] mLabelIds = null;
    /**
     * Page size given to the controller. It takes effect only when a controller is next built,
     * because setMaxResults does not set mNeedReconstruct.
     */
    private int mMaxResults = 20;
    private String mQuery = null;
    /**
     * Pager over the same list as the outer adapter. Its count always follows the outer adapter,
     * and each page is a newly inflated view that is never recycled.
     */
    private PagerAdapter mPagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return GmailMessageInLabelAdapter.this.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View ret = null;
            ret = View.inflate(getContext(), R.layout.gmail_message_content, null);
            container.addView(ret);

            // setContent returns false when the message holds neither an HTML nor a plain body
            // yet, as after a metadata-only fetch. The full message is then loaded in the
            // background and the page is filled later.
            Message messageInfo = (Message) getItem(position);
            ret.setTag(ViewTagMessage, messageInfo);
            if (!setContent(messageInfo, ret)) {
                GetMessageFullTask task = new GetMessageFullTask(container, position, ret);
                task.execute(messageInfo);
            }

            return ret;
        }

        @Override
        public int getItemPosition(Object object) {
            // A page keeps its place only while its message is still listed, so after a label
            // change the pages of the old label are built again.
            int ret = mDataList.indexOf(((View) object).getTag(ViewTagMessage));
            return (ret >= 0) ? ret : POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Message messageInfo = (Message) getItem(position);
            return GmailAccessHelper.getSubject(messageInfo);
        }
    };
    /**
     * Links that do not start with "http" (for example mailto: or tel:) are handed to whatever app
     * handles them, in a new task. http and https links keep loading inside the WebView.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret = false;
            if (!url.startsWith("http")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                ret = true;
            }
            return ret;
        }
    };

    public GmailMessageInLabelAdapter(Context context, String accountName, AbstractGmailAdapter.ViewCreator viewCreator, AbstractGmailAdapter.OAuthAuthenticateCallback oauthAuthenticateCallback) {
        super(context, accountName, viewCreator, oauthAuthenticateCallback);
    }

    /**
     * Each filter setter marks the controller stale. The new filter applies on the next getData or
     * getNextDataAsync, which also clears the current list.
     */
    public synchronized void setOnlyUnread(boolean onlyUnread) {
        mNeedReconstruct = true;
        mOnlyUnread = onlyUnread;
    }

    public synchronized void setIncludeSpamTrash(boolean includeSpamTrash) {
        mNeedReconstruct = true;
        mIncludeSpamTrash = includeSpamTrash;
    }

    public synchronized void setLabelIds(String[] labelIds) {
        mNeedReconstruct = true;
        mLabelIds = labelIds;
    }

    public void setMaxResults(int maxResults) {
        mMaxResults = maxResults;
    }

    public synchronized void setQuery(String query) {
        mNeedReconstruct = true;
        mQuery = query;
    }

    /**
     * Returns ResultOK after appending the messages, or ResultNwError when the list call returns
     * null or a detail fetch ends in IOException. An authorization failure during the detail
     * fetches is thrown to the caller. The call blocks until every metadata task has reported
     * back.
     */
    @Override
    protected int getData(List<GenericJson> returnDataList) throws AbstractGoogleApiHelper.GoogleApiAuthorizationException {
        int ret = ResultNwError;
        GmailAccessHelper.MeesageListController controller = getController();
        GmailAccessHelper accessHelper = getGmailAccessHelper();
        // The access token must be on the helper before the list request is made.
        accessHelper.setAccessToken(mAccessToken, mAccessTokenType);
        List<Message> messageInLabelList = accessHelper.getMessageList(getAccountName(), controller);

        if (messageInLabelList != null) {
            try {
                getMessageDetails(messageInLabelList);
                returnDataList.addAll(messageInLabelList);
                ret = ResultOK;
            } catch (IOException e) {
            }
        }

        return ret;
    }

    /**
     * Starts one metadata task per message. Every task shares taskList as both lock and counter:
     * it removes itself and adds its code under that lock, then notifies. Because the lock is held
     * while the tasks start, none can record a result before wait() releases it, so no notify is
     * missed.
     */
    private void getMessageDetails(List<Message> messageList) throws AbstractGoogleApiHelper.GoogleApiAuthorizationException, IOException {
        List<GetMessageDetailTask> taskList = new ArrayList<>();
        List<Integer> resultList = new ArrayList<>();

        synchronized (taskList) {
            GetMessageDetailTask task;
            for (Message message : messageList) {
                task = new GetMessageDetailTask(taskList, resultList);
                taskList.add(task);
                task.execute(message);
            }
            while (taskList.size() > 0) {
                try {
                    // An interrupt does not end the wait; the loop only leaves once the task list
                    // is empty.
                    taskList.wait();
                } catch (InterruptedException e) {
                }
            }

            boolean canceled = false;
            boolean nwError = false;
            boolean authError = false;

            // Example: three tasks return OK, NwError and AuthError, so both flags are set;
            // nwError is checked first and an IOException is thrown. If any task returns
            // ResultCanceled, nothing is thrown at all.
            for (Integer result : resultList) {
                switch (result) {
                    case ResultNwError:
                        nwError = true;
                        break;
                    case ResultAuthError:
                        authError = true;
                        break;
                    case ResultCanceled:
                        canceled = true;
                        break;
                }
            }

            if (!canceled) {
                if (nwError) {
                    throw new IOException();
                } else if (authError) {
                    throw new AbstractGoogleApiHelper.GoogleApiAuthorizationException();
                }
            }
        }
    }

    public PagerAdapter getPagerAdapter() {
        return mPagerAdapter;
    }

    /**
     * Advances the controller and starts an asynchronous load of the next page. Returns false only
     * when a controller exists and has no further page. If a filter changed, getController first
     * builds a new controller and clears the list.
     */
    public boolean getNextDataAsync(DataCallback dataCallback) {
        boolean ret = true;
        GmailAccessHelper.MeesageListController controller = getController();

        if (controller != null) {
            ret = controller.hasNext();
            if (ret) {
                controller.next();
                getDataAsync(dataCallback);
            }
        }

        return ret;
    }

    /**
     * Keeps the pager in step with the list whenever the list adapter is notified.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a controller from the current filter fields when there is none yet or a setter has
     * marked a change. It is synchronized with the setters so that a new controller never mixes
     * old and new values.
     */
    private synchronized GmailAccessHelper.MeesageListController getController() {
        boolean needConstruct = mController == null || mNeedReconstruct;
        GmailAccessHelper.MeesageListController ret = mController;

        if (needConstruct) {
            ret = new GmailAccessHelper.MeesageListController();
            mController = ret;
            mController.setOnlyUnread(mOnlyUnread);
            mController.setIncludeSpamTrash(mIncludeSpamTrash);
            mController.setLabelIds(mLabelIds);
            mController.setMaxResults(mMaxResults);
            mController.setQuery(mQuery);

            // Views may only be touched on the main thread. The list is therefore cleared directly
            // when already on that thread, and otherwise through a post to a Handler on its
            // looper.
            if (Thread.currentThread().equals(getContext().getMainLooper().getThread())) {
                mDataList.clear();
                notifyDataSetChanged();
            } else {
                Handler mainLooperHandler = new Handler(getContext().getMainLooper());
                mainLooperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDataList.clear();
                        notifyDataSetChanged();
                    }
                });
            }

            // Cleared only after the new controller holds every current value.
            mNeedReconstruct = false;
        }

        return ret;
    }

    /**
     * Fills a page from the body the message already holds: HTML in the WebView with JavaScript
     * off, or else plain text in the scrolling TextView. Returns false and hides the content area
     * when the message has neither.
     */
    private boolean setContent(Message messageInfo, View targetView) {
        boolean ret = false;
        String mimeType = null;
        String charset = null;

        String content = GmailAccessHelper.getHtmlTextMessage(messageInfo);
        WebView htmlContentView = (WebView) targetView.findViewById(R.id.wvHtmlMailContent);
        WebSettings settings = htmlContentView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setDomStorageEnabled(true);
        htmlContentView.setWebViewClient(mWebViewClient);
        if (content != null) {
            // The HTML part's own type: for example, "text/html; charset=UTF-8" gives the mime type
            // "text/html" from the first piece and the charset from a later one.
            mimeType = GmailAccessHelper.getHtmlContentType(messageInfo);
            String[] mimeTypeParams = mimeType.split(";");
            if (mimeTypeParams != null && mimeTypeParams.length > 0) {
                mimeType = mimeTypeParams[0];
                for (String param : mimeTypeParams) {
                    if (param.trim().startsWith("charset=")) {
                        charset = param.trim().substring("charset=".length());
                        break;
                    }
                }
            }
            GmailAccessHelper.getContentTransferEncoding(messageInfo);

            htmlContentView.setVisibility(View.VISIBLE);
            // No base URL and no history URL are given. The charset stays null when the content
            // type names none.
            htmlContentView.loadDataWithBaseURL(null, content, mimeType, charset, null);
            targetView.findViewById(R.id.svMailContentTextArea).setVisibility(View.GONE);
            ret = true;
        } else {
            content = GmailAccessHelper.getTextMessage(messageInfo);
            if (content != null) {
                htmlContentView.setVisibility(View.GONE);
                targetView.findViewById(R.id.svMailContentTextArea).setVisibility(View.VISIBLE);
                TextView tvContent = (TextView) targetView.findViewById(R.id.tvMailContent);
                tvContent.setText(content);
                ret = true;
            }
        }

        // The content area is shown only when a body was actually placed in the page.
        targetView.findViewById(R.id.llMessageContent).setVisibility(ret ? View.VISIBLE : View.GONE);
        return ret;
    }

    /**
     * Requests the "metadata" format for one message and reports a result code to
     * getMessageDetails through the shared lists. The code is ResultParamError with no message,
     * ResultNwError when the helper returns false, and ResultAuthError on an authorization
     * exception.
     */
    private class GetMessageDetailTask extends PriorAsyncTask<Message, Void, Integer> {
        private List<GetMessageDetailTask> mTaskList;
        private List<Integer> mResultList;
        private Message mResultMessage;

        public GetMessageDetailTask(List<GetMessageDetailTask> taskList, List<Integer> resultList) {
            super(GmailMessageInLabelAdapter.this.getContext());
            mTaskList = taskList;
            mResultList = resultList;
        }

        @Override
        protected Integer doInBackground(Message... params) {
            Message message = null;
            int ret = ResultParamError;

            if (params != null && params.length > 0) {
                message = params[0];
            }
            if (message != null) {
                GmailAccessHelper accessHelper = getGmailAccessHelper();
                accessHelper.setAccessToken(mAccessToken, mAccessTokenType);

                // Preset so that an authorization exception, caught below, leaves ResultAuthError
                // as the result.
                ret = ResultAuthError;
                try {
                    if (accessHelper.getMessageDetail(message, "metadata", null)) {
                        mResultMessage = message;
                        ret = ResultOK;
                    } else {
                        ret = ResultNwError;
                    }
                } catch (AbstractGoogleApiHelper.GoogleApiAuthorizationException e) {
                }
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            finishTask(result);
        }

        /**
         * Every ending, normal or cancelled, must reach finishTask; otherwise getMessageDetails
         * would wait forever for this task.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            finishTask(ResultCanceled);
        }

        @Override
        protected void onCancelled(Integer result) {
            super.onCancelled(result);
            finishTask(result);
        }

        /**
         * Under the shared lock, removes this task, records its code and wakes the waiting loop.
         */
        private void finishTask(Integer result) {
            synchronized (mTaskList) {
                mTaskList.remove(this);
                mResultList.add(result);
                mTaskList.notifyAll();
            }
        }
    }

    /**
     * Loads the "full" format of one message for a pager page and fills that page when the load
     * succeeds.
     */
    private class GetMessageFullTask extends PriorAsyncTask<Message, Void, Integer> {
        private Message mResultMessage;
        private ViewGroup mContainer;
        private View mItemView;

        public GetMessageFullTask(ViewGroup container, int position, View itemView) {
            super(GmailMessageInLabelAdapter.this.getContext());
            mContainer = container;
            mItemView = itemView;
        }

        @Override
        protected Integer doInBackground(Message... params) {
            Message message = null;
            int ret = ResultParamError;

            if (params != null && params.length > 0) {
                message = params[0];
            }
            if (message != null) {
                GmailAccessHelper accessHelper = getGmailAccessHelper();
                accessHelper.setAccessToken(mAccessToken, mAccessTokenType);

                ret = ResultAuthError;
                try {
                    if (accessHelper.getMessageDetail(message, "full", null)) {
                        mResultMessage = message;
                        ret = ResultOK;
                    } else {
                        ret = ResultNwError;
                    }
                } catch (AbstractGoogleApiHelper.GoogleApiAuthorizationException e) {
                }
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            finishTask(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            finishTask(ResultCanceled);
        }

        @Override
        protected void onCancelled(Integer result) {
            super.onCancelled(result);
            finishTask(result);
        }

        private void finishTask(Integer result) {
            // Only ResultOK updates the page. The body is filled, the loading spinner is hidden
            // and the pager is told the update is finished; any other result leaves the page as it
            // was.
            if (result == ResultOK) {
                setContent(mResultMessage, mItemView);
                mItemView.findViewById(R.id.llMessageContent).setVisibility(View.VISIBLE);
                ((SpinnerLoadingView) mItemView.findViewById(R.id.slvProgressing)).hideLoading();
                mPagerAdapter.finishUpdate(mContainer);
            }
        }
    }
}
