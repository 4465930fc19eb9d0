/*
 * Cordova system web view that couples page scrolling and touch drags to the parent fragment's
 * sliding panel and pull-to-refresh view, guards page loads against a missing network, and can
 * lock scrolling. Flings are handled by the gesture listener installed in the constructor, while
 * onTouchEvent moves the panel during drags and snaps it on release. Both read neighboringDeltaY,
 * the vertical change of the last move, negative when the finger moves up. reload(false) only
 * marks a reload, which onActive carries out later.
 */
package com.midavel.android.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.midavel.android.Utils;
import com.midavel.android.classes.SwipeRefreshWebView;
import com.midavel.android.net.NetUtils;
import com.midavel.android.sliding_panel.SlidingPanel;
import com.midavel.tools.MathUtils;

import org.apache.cordova.engine.SystemWebView;

public class WebView extends SystemWebView {
    private WebViewFragment mParent;
    private boolean needReload;
    private boolean enableSwiping = true;

    /**
     * Gesture state in raw screen coordinates: touchX and touchY hold where the finger went down,
     * lastMovingY the previous move position.
     */
    private boolean isDragging = false;
    private float touchX = 0f;
    private float touchY = 0f;
    private float lastMovingY = 0f;
    private float neighboringDeltaY = 0;

    public final static String PAGE_OFFLINE = "file:///android_asset/www/offline.html";
    public final static String PAGE_UNREACHABLE = "file:///android_asset/www/unreach.html";

    private Context context;
    private Boolean mIsLoadError = false;

    private boolean scrollEnabled = true;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;

        // A touch listener runs before onTouchEvent, so when it consumes a qualifying fling,
        // onTouchEvent never sees that up event.
        setOnTouchListener(new OnWebViewGestureListener(context, this) {
            @Override
            public void onVerticalFling(float velocityY) {
                final SlidingPanel slidingPanel = mParent.getSlidingPanel();
                // Velocity is negated so the page scrolls with the finger; resetting the delta
                // keeps the release handling in onTouchEvent from acting on this gesture again.
                flingScroll(0, (int) -velocityY);
                slidingPanel.slideOffScreen();
                slidingPanel.setDraggablePanelVisibleOnScreen(false);

                neighboringDeltaY = 0;
            }
        });
    }

    @Override
    public void destroy() {
        // Clients and the touch listener are detached before the engine is destroyed, and the
        // references are dropped afterward, so a later touch falls through to the base class.
        setWebViewClient(null);
        setWebChromeClient(null);
        setOnTouchListener(null);

        super.destroy();

        context = null;
        mParent = null;
    }

    public void setParentFragment(WebViewFragment fragment) {
        mParent = fragment;
    }

    public WebViewFragment getParentFragment() {
        return this.mParent;
    }

    public float getNeighboringDeltaY() {
        return neighboringDeltaY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        if (mParent == null) {
            return super.onTouchEvent(evt);
        }

        final SlidingPanel panel = mParent.getSlidingPanel();
        final boolean isSticky = panel.isSticky();
        final boolean isPanelShown = panel.isPanelShown();
        final ViewGroup panelView = panel.getSlidingPanelView();
        final SwipeRefreshWebView refresher = mParent.getPull();

        final float touchX = evt.getRawX();
        final float touchY = evt.getRawY();

        switch (evt.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    final int panelHeight = panel.getHeight();
                    if (isPanelShown && !isSticky) {
                        neighboringDeltaY = touchY - lastMovingY;
                        final float deltaY = touchY - this.touchY;

                        // The panel follows the finger only on upward drags or past the panel
                        // height, clamped to [-panelHeight, 0] and the refresher to [0,
                        // panelHeight]. Example: height 100, panel at 0, refresher at 100, finger
                        // moves up 30: panel goes to -30 and refresher to 70.
                        if ((deltaY < 0 || deltaY > panelHeight) && refresher != null) {
                            panelView.setTranslationY(MathUtils.constrain(panelView.getTranslationY() + neighboringDeltaY, -panelHeight, 0));
                            refresher.setTranslationY(MathUtils.constrain(refresher.getTranslationY() + neighboringDeltaY, 0, panelHeight));
                        }
                    }
                    lastMovingY = touchY;
                }

                return super.onTouchEvent(evt);
            case MotionEvent.ACTION_DOWN:
                isDragging = true;
                this.touchX = touchX;
                lastMovingY = touchY;
                this.touchY = touchY;

                if (isPanelShown && !isSticky && refresher != null) {
                    // A new touch stops any running slide so the drag starts from the current
                    // positions.
                    panelView.animate().cancel();
                    refresher.animate().cancel();
                }

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                final boolean isVisibleOnScreen = panel.isDraggablePanelVisibleOnScreen();
                boolean isFlingAnimated = !isSticky && isVisibleOnScreen && neighboringDeltaY < 0;

                if (isPanelShown && !isSticky) {
                    final float deltaY = Math.abs(this.touchY - touchY);
                    final float deltaX = Math.abs(this.touchX - touchX);

                    // Only a mainly vertical gesture snaps the panel: ending below the start
                    // slides it on screen, ending above slides it off.
                    if (deltaY > deltaX) {
                        final boolean wasSlidedOnScreen = this.touchY < touchY;

                        if (wasSlidedOnScreen) {
                            panel.slideOnScreen();
                        } else {
                            panel.slideOffScreen();
                        }

                        panel.setDraggablePanelVisibleOnScreen(wasSlidedOnScreen);
                    }

                    this.touchY = this.touchX = 0;
                    isDragging = false;
                }

                // An upward last move with a visible, non-sticky panel consumes the release so the
                // base class does not handle it, and the delta is reset for the next gesture.
                if (isFlingAnimated || (!isSticky && isVisibleOnScreen && neighboringDeltaY < 0)) {
                    neighboringDeltaY = 0;
                    return true;
                }

                break;
        }

        return super.onTouchEvent(evt);
    }

    public void reload(boolean force) {
        if (force) {
            reload();
        } else {
            needReload = true;
        }
    }

    public void onActive() {
        if (needReload) {
            reload();
        }
    }

    @Override
    public void reload() {
        // With no page loaded there is nothing to reload, and needReload stays set.
        final String url = getUrl();
        if (url != null) {
            Utils.UI_HANDLER.post(() -> {
                    if (!NetUtils.isNetworkAvailable(context)) {
                        // The network is checked when the posted task runs; superClassLoadUrl
                        // skips the network check in loadUrl.
                        superClassLoadUrl(PAGE_OFFLINE);
                    } else {
                        superClassLoadUrl(url);
                    }
                    needReload = false;
            });
        }
    }

    @Override
    public void loadUrl(String url) {
        // Local, bundled and script URLs load without a network check; any other URL loads only
        // with a network, otherwise the offline page is shown.
        if (url.equalsIgnoreCase("about:blank") || url.startsWith("file:") ||
                url.startsWith("javascript:") || url.startsWith("bxlocal://") ||
                url.contains("__bxoffline__") || url.startsWith("bundle://") ||
                url.contains("__bundle__") || url.startsWith("bxfile://") ||
                NetUtils.isNetworkAvailable(context)) {
            superClassLoadUrl(url);
        } else {
            super.loadUrl(PAGE_OFFLINE);
        }
    }

    private void superClassLoadUrl(String url) {
        super.loadUrl(url);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // back key is not passed to the web view
            return false;
        }

        return super.dispatchKeyEvent(event);
    }

    public Boolean isLoadError() {
        return this.mIsLoadError;
    }

    public void setIsLoadError(Boolean isLoadError) {
        this.mIsLoadError = isLoadError;
    }

    public void setScrollEnabled(boolean scrollEnable) {
        // The reset to the top runs before the flag is cleared, because scrollTo ignores calls
        // once scrolling is disabled.
        if (!scrollEnable) {
            scrollTo(0, 0);
        }
        this.scrollEnabled = scrollEnable;
    }

    @Override
    protected void onScrollChanged (int l, int t, int oldl, int oldt) {
        if (mParent!=null) {
            final SlidingPanel slidingPanel = mParent.getSlidingPanel();

            if (slidingPanel!=null && !slidingPanel.isSticky()) {
                // Reaching the top of the page brings a non-sticky panel back on screen.
                if (getScrollY() <= 0) {
                    slidingPanel.slideOnScreen();
                    slidingPanel.setDraggablePanelVisibleOnScreen(true);
                }
            }
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected boolean overScrollBy(
            int deltaX, int deltaY,
            int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent
    ) {
        // While scrolling is disabled, overscroll is refused and scrollTo and computeScroll ignore
        // their calls, so neither touches nor running flings move the page.
        return scrollEnabled && super.overScrollBy(
                deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                maxOverScrollY, isTouchEvent
        );
    }

    @Override
    public void scrollTo(int x, int y) {
        if (scrollEnabled)
            super.scrollTo(x, y);
    }

    @Override
    public void computeScroll() {
        if (scrollEnabled)
            super.computeScroll();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // this method need to prevent horizontal scroll of view
        return !enableSwiping;
    }

    public void setEnableSwiping(boolean enableSwiping) {
        this.enableSwiping = enableSwiping;
    }
}
