/*
 * A floating window that shows web search results in a WebView with JavaScript and DOM storage
 * enabled, plus a menu bar of navigation, zoom, help and close buttons. The menu fades out after a
 * delay and reappears on any page touch or button click. Touch-down and onClick run
 * mShowMenuRunnable, which cancels pending hides, while touch-up, cancel and show() post
 * mHideMenuRunnable after StartHideMenuDelayedMS. Move and edge trigger views drive onTouch, which
 * saves the window's position, size and pointer on touch-down, then on each move edits mParams in
 * place and calls updateViewLayout to drag or resize. loadUrl builds the query URL, and the
 * WebView clients feed the progress bar and the back/forward buttons.
 */
package jp.co.dalteza.droidsearch.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.window.AbstractWindow;

@SuppressLint({"InflateParams", "SetJavaScriptEnabled"})
public class SearchResultWindow extends AbstractWindow {
    // The fade-out length in ms, applied after a 3000 ms idle delay; the fade-in lasts 0 ms, so
    // the menu appears at once.
    private static final int HideMenuIntervalMS = 2000;
    private static final int StartHideMenuDelayedMS = 3000;
    private static final int ShowMenuIntervalMS = 0;

    private ProgressBar mLoadingProgress;
    private View mHelpContent;
    private WebView mWebView;
    private View mBackButton;
    private View mForwardButton;
    private OnStateChangeListener mOnStateChangeListener;
    // These are saved on a trigger's ACTION_DOWN: the window position, the raw pointer position
    // and the window size. Each ACTION_MOVE measures its offset from these values, not from the
    // previous move.
    private int mPrevResultX = 0;
    private int mPrevResultY = 0;
    private int mPrevX = 0;
    private int mPrevY = 0;
    private int mPrevW = 0;
    private int mPrevH = 0;
    private Handler mMainLooperHandler = null;
    private View.OnTouchListener mWebViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Shows the menu and removes any queued hide, so a hide posted by an earlier
                    // touch-up cannot fire during this touch.
                    mShowMenuRunnable.run();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Each release queues a fade-out; several releases may queue several, but the
                    // next touch-down's removeCallbacks clears them all.
                    mMainLooperHandler.postDelayed(mHideMenuRunnable, StartHideMenuDelayedMS);
                    break;
            }

            // Returning false leaves scrolling and clicks to the WebView itself.
            return false;
        }
    };
    private Runnable mShowMenuRunnable = new Runnable() {
        @Override
        public void run() {
            View targetView = mMainView.findViewById(R.id.llMenuButtons);
            targetView.setVisibility(View.VISIBLE);
            mMainLooperHandler.removeCallbacks(mHideMenuRunnable);

            // A zero-length fade-in, so the menu is fully shown as soon as the animation starts.
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(ShowMenuIntervalMS);
            animation.setAnimationListener(mShowAnimationListener);
            targetView.startAnimation(animation);
        }
    };
    private Runnable mHideMenuRunnable = new Runnable() {
        @Override
        public void run() {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(HideMenuIntervalMS);
            animation.setAnimationListener(mHideAnimationListener);
            mMainView.findViewById(R.id.llMenuButtons).startAnimation(animation);
        }
    };
    private Animation.AnimationListener mShowAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mMainView.findViewById(R.id.llMenuButtons).setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }
    };
    private Animation.AnimationListener mHideAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The menu is removed from layout only when the fade-out finishes, so it keeps its
            // place while fading.
            mMainView.findViewById(R.id.llMenuButtons).setVisibility(View.GONE);
        }
    };

    private class SearchWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // newProgress runs from 0 to 100 and is copied straight into the bar; onPageStarted
            // resets it to 0 for each new page.
            mLoadingProgress.setProgress(newProgress);
        }
    }

    private class SearchWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // load every link inside this WebView
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mLoadingProgress.setProgress(0);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Back and forward are disabled when pressed and are re-enabled only here, when the
            // history allows another step in that direction.
            if (mWebView.canGoBack()) {
                mBackButton.setEnabled(true);
            }

            if (mWebView.canGoForward()) {
                mForwardButton.setEnabled(true);
            }
        }
    }

    public SearchResultWindow(Context context, String admobKey) {
        super(context);
        setShowButtonType(Show_Button_None);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without attaching; the layout then replaces every existing child of mMainView,
        // which gets zero padding.
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.search_result, mMainView, false);

        mLoadingProgress = (ProgressBar) linearLayout.findViewById(R.id.LoadingProgress);
        mWebView = (WebView) linearLayout.findViewById(R.id.SearchResultWV);
        mWebView.setWebViewClient(new SearchWebViewClient());
        mWebView.setWebChromeClient(new SearchWebChromeClient());
        mWebView.setOnTouchListener(mWebViewTouchListener);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        mHelpContent = linearLayout.findViewById(R.id.HelpContent);
        // Button clicks go to onClick, and the six trigger views below go to onTouch for moving
        // and resizing.
        linearLayout.findViewById(R.id.HelpBtn).setOnClickListener(this);
        linearLayout.findViewById(R.id.HelpHideBtn).setOnClickListener(this);
        linearLayout.findViewById(R.id.CloseSearchResultBtn).setOnClickListener(this);
        linearLayout.findViewById(R.id.ViewByBrowserBtn).setOnClickListener(this);
        linearLayout.findViewById(R.id.ZoomOutBtn).setOnClickListener(this);
        linearLayout.findViewById(R.id.ZoomInBtn).setOnClickListener(this);
        mBackButton = linearLayout.findViewById(R.id.BackBtn);
        mBackButton.setOnClickListener(this);
        mForwardButton = linearLayout.findViewById(R.id.ForwardBtn);
        mForwardButton.setOnClickListener(this);
        linearLayout.findViewById(R.id.ReloadBtn).setOnClickListener(this);
        linearLayout.findViewById(R.id.MoveTopTrigger).setOnTouchListener(this);
        linearLayout.findViewById(R.id.MoveBottomTrigger).setOnTouchListener(this);
        linearLayout.findViewById(R.id.LeftTrigger).setOnTouchListener(this);
        linearLayout.findViewById(R.id.TopTrigger).setOnTouchListener(this);
        linearLayout.findViewById(R.id.RightTrigger).setOnTouchListener(this);
        linearLayout.findViewById(R.id.BottomTrigger).setOnTouchListener(this);

        mMainView.setPadding(0, 0, 0, 0);
        mMainView.removeAllViews();
        mMainView.addView(linearLayout);

        // Main-looper handler that schedules and cancels mHideMenuRunnable.
        mMainLooperHandler = new Handler(context.getMainLooper());
    }

    @Override
    protected void selectButton(int which) {
        // do nothing because show no button
    }

    @Override
    public void onClick(View view) {
        // The base class handles the click first; every click then re-shows the menu and cancels a
        // pending hide.
        super.onClick(view);
        Context context = mContext;

        mShowMenuRunnable.run();

        switch (view.getId()) {
            case R.id.HelpBtn:
                mHelpContent.setVisibility(View.VISIBLE);
                break;
            case R.id.HelpHideBtn:
                mHelpContent.setVisibility(View.GONE);
                break;
            case R.id.ViewByBrowserBtn:
                if (mWebView != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Opens the current page URL in another activity. FLAG_ACTIVITY_NEW_TASK is
                    // required by Android when starting an activity from a non-Activity context.
                    intent.setData(Uri.parse(mWebView.getUrl()));
                    context.startActivity(intent);
                }
                // falls through: close this window after handing over to the browser
            case R.id.CloseSearchResultBtn:
                // Closing is delegated to the state listener with State_Hide rather than hiding
                // directly; with no listener set, this branch changes nothing.
                if (mOnStateChangeListener != null) {
                    mOnStateChangeListener.onStateChange(this, State_Hide);
                }
                break;
            case R.id.BackBtn:
                mWebView.goBack();
                // Stays disabled until onPageFinished finds more history in this direction.
                view.setEnabled(false);
                break;
            case R.id.ReloadBtn:
                mWebView.reload();
                break;
            case R.id.ForwardBtn:
                mWebView.goForward();
                view.setEnabled(false);
                break;
            case R.id.ZoomOutBtn:
                mWebView.zoomOut();
                break;
            case R.id.ZoomInBtn:
                mWebView.zoomIn();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean ret = false;
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = mParams;

        // Without layout params nothing is handled here, and the event goes to super.onTouch.
        if (params == null) {
            // do nothing
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.MoveTopTrigger:
                case R.id.LeftTrigger:
                case R.id.RightTrigger:
                case R.id.TopTrigger:
                case R.id.BottomTrigger:
                case R.id.MoveBottomTrigger:
                    // Consuming the down event (ret true) skips super.onTouch and starts a drag
                    // from these saved values.
                    mPrevResultX = params.x;
                    mPrevResultY = params.y;

                    mPrevX = (int) event.getRawX();
                    mPrevY = (int) event.getRawY();

                    mPrevW = params.width;
                    mPrevH = params.height;
                    ret = true;
                    break;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int beginX, beginY, currentX, currentY, diffX, diffY;

            beginX = mPrevX;
            beginY = mPrevY;
            currentX = (int) event.getRawX();
            currentY = (int) event.getRawY();
            diffX = currentX - beginX;
            diffY = currentY - beginY;
            // The minimum for both width and height is five trigger sizes. For example, with a 20
            // px trigger dimension, a drag that would make the window 90 px wide is ignored
            // because 90 < 100.
            int minWidth = 5 * mContext.getResources().getDimensionPixelSize(R.dimen.WebViewSizeChangeTriggerSize);
            boolean fChangeWindow = true;
            int newWidth = 0;
            int newHeight = 0;

            switch (v.getId()) {
                case R.id.MoveTopTrigger:
                case R.id.MoveBottomTrigger:
                    // Moving adds the pointer offset to the position saved at touch-down; for
                    // example, a saved x of 100 and a 30 px drag to the right give x = 130.
                    params.x = mPrevResultX + diffX;
                    params.y = mPrevResultY + diffY;
                    break;
                case R.id.LeftTrigger:
                    // Dragging the left edge to the left (negative diffX) widens the window. For
                    // example, mPrevW 600 and diffX -80 give a width of 680, with x shifted by
                    // -40, half the change.
                    newWidth = mPrevW - diffX;
                    if (newWidth < minWidth) {
                        fChangeWindow = false;
                    } else {
                        params.width = newWidth;
                        params.x = mPrevResultX + diffX / 2;
                    }
                    break;
                case R.id.RightTrigger:
                    newWidth = mPrevW + diffX;
                    if (newWidth < minWidth) {
                        fChangeWindow = false;
                    } else {
                        params.width = newWidth;
                        // The same half-offset as the left edge, but the width grows with diffX;
                        // Java integer division truncates, so a diffX of -5 shifts x by -2.
                        params.x = mPrevResultX + diffX / 2;
                    }
                    break;
                case R.id.TopTrigger:
                    // Height is checked against the same minimum, minWidth.
                    newHeight = mPrevH - diffY;
                    if (newHeight < minWidth) {
                        fChangeWindow = false;
                    } else {
                        params.height = newHeight;
                        params.y = mPrevResultY + diffY / 2;
                    }
                    break;
                case R.id.BottomTrigger:
                    newHeight = mPrevH + diffY;
                    if (newHeight < minWidth) {
                        fChangeWindow = false;
                    } else {
                        params.height = newHeight;
                        params.y = mPrevResultY + diffY / 2;
                    }
                    break;
            }
            // A rejected resize leaves params untouched for this event, but the event is still
            // consumed below.
            if (fChangeWindow) {
                windowManager.updateViewLayout(mMainView, params);
            }
            ret = true;
        }

        if (!ret) {
            // Events not consumed above, such as other actions, downs on other views or events
            // with no params, fall back to the base window's handling.
            ret = super.onTouch(v, event);
        }
        return ret;
    }

    @Override
    public void setOnStateChangeListener(OnStateChangeListener listener) {
        super.setOnStateChangeListener(listener);
        // A copy is kept so onClick can send State_Hide to the same listener the base class was
        // given.
        mOnStateChangeListener = listener;
    }

    @Override
    public void show() {
        super.show();
        // Each show restarts the idle timer that fades the menu out 3000 ms later.
        mMainLooperHandler.postDelayed(mHideMenuRunnable, StartHideMenuDelayedMS);
    }

    public View getRootView() {
        // Runs show() and then hide() back to back, which also posts the delayed menu hide, before
        // the main view is returned.
        show();
        hide();
        return mMainView;
    }

    public WindowManager.LayoutParams getRootViewLayoutParam() {
        // Returns the same mParams object that onTouch edits in place during moves and resizes.
        return mParams;
    }

    public void loadUrl(String searchWord) {
        setTitle(searchWord);
        // The word is percent-encoded with Uri.encode and substituted into the URL template
        // resource; for example, "a b" becomes "a%20b". The title shows the raw word.
        String encodedUrlStr = String.format(mContext.getString(R.string.google_url_str), Uri.encode(searchWord));
        mWebView.loadUrl(encodedUrlStr);
    }
}
