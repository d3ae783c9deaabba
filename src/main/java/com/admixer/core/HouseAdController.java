/*
 * Requests a house ad from the impression endpoint and renders its html in a single AdWebView,
 * reporting to the inherited listener. start runs an HttpCommand tagged 1. handleResponse keeps
 * hads_id, creates the page and loads the html, and the page's WebViewClient fires the load or
 * error event once, guarded by initialLoadDone. A user-initiated navigation is reported as a click
 * and also sends a separate click request carrying hads_id. stop cancels the request and destroys
 * the page.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.admixer.common.Constants;
import com.admixer.common.Logger;
import com.admixer.common.command.Command;
import com.admixer.common.command.HttpCommand;
import com.admixer.common.command.UrlRequestCommand;
import com.admixer.common.util.DisplayUtil;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a house ad html.
 */

public class HouseAdController extends AdController implements Command.OnCommandCompletedListener
{
    protected final int adType = 1;
    // original ad request config
    AdInfo config;
    Context context;
    // user given size
    Rect size = null;
    // screen size (px)
    Rect screen;
    /**
     * The single page, null until a successful response arrives. Its client callbacks read this
     * field rather than the view they are passed.
     */
    HousePageEntry page;
    boolean started = false;

    enum HouseLoadState
    {
        Init,
        Loading,
        Loaded;
    }

    class HousePageEntry
    {
        AdWebView webView;
        HouseLoadState state;
    }

    HttpCommand request = null;

    // whether the page has finished loading
    boolean initialLoadDone;
    JSONObject response;
    protected String hadsId;

    public HouseAdController(Context context, AdInfo config)
    {
        this.config = config;
        this.context = context;
    }

    /**
     * Keeps its own copy. When fullscreen is 0, width and height are raised to minWidth and
     * minHeight converted to px, keeping left and top: a 50 dp minimum at density 3 is 150 px, so
     * a box 100 px tall grows to 150.
     */
    public void setSize(Rect size)
    {
        if (size == null)
        {
            this.size = null;
            return;
        }

        this.size = new Rect(size);
        if (config.fullscreen == 0)
        {
            int min_width = DisplayUtil.dpToPx(context, config.minWidth);
            int min_height = DisplayUtil.dpToPx(context, config.minHeight);
            if (this.size.width() < min_width)
            {
                this.size.set(this.size.left, this.size.top, this.size.left + min_width, this.size.bottom);
            }

            if (this.size.height() < min_height)
            {
                this.size.set(this.size.left, this.size.top, this.size.right, this.size.top + min_height);
            }
        }
    }

    public void setScreen(Rect screen)
    {
        // size is given in PX
        if (screen == null)
        {
            this.screen = null;
            return;
        }
        this.screen = new Rect(screen);
    }

    void start()
    {
        if (started) return;
        started = true;
        initialLoadDone = false;

        // Unlike the fullscreen request, this one sends no adformat, carrier, package name or
        // coppa. When a size is set, width and height go out in dp.
        String url = Constants.selectedImpressionUrl;

        StringBuilder buff = new StringBuilder(url);


        buff.append("?media_key=" + config.mediaKey);
        buff.append("&adunit_id=" + config.adUnitId);
        buff.append("&fullscreen=" + config.fullscreen);
        buff.append("&platform=android");
        buff.append("&os=android");
        buff.append("&os_ver=" + Constants.getOsVersion());
        buff.append("&sdk_ver=2.1.0");
        buff.append("&network=" + Constants.getNetworkType(context));
        buff.append("&lang=" + Locale.getDefault().getLanguage());

        String adid = Constants.getAppKey();
        if (adid != null)
            buff.append("&adid=" + adid);
        if (Constants.isTestMode())
            buff.append("&adid_use=0");
        else
            buff.append("&adid_use=1");

        buff.append("&model=" + Constants.getDeviceModel());

        if (this.size != null)
        {
            buff.append("&width=" + (int)DisplayUtil.pxToDp(context, this.size.width()));
            buff.append("&height=" + (int)DisplayUtil.pxToDp(context,this.size.height()));
        }
        url = buff.toString();

        request = new HttpCommand(context, url);
        // Tag 1 routes the completion through onCommandCompleted to handleResponse.
        request.setOnCommandResult(this); request.setTag(1); request.execute();
    }

    /**
     * Cancels the request, blanks, detaches and destroys the page, and drops the listener. Does
     * nothing if not started.
     */
    void stop()
    {
        if (!started) return;

        Logger.writeLog(Logger.LogLevel.Debug, "House Stop Request");

        started = false;

        if (request != null)
        {
            request.cancel();
            request = null;
        }
        if (page != null)
        {
            // Blanking and stopping halt the page before its client is cleared and the view
            // destroyed. The entry stays in page with a null webView.
            page.webView.loadUrl("about:blank");
            page.webView.stopLoading();
            page.webView.setWebViewClient(null);
            page.webView.destroy();
            page.webView = null;
        }
        Logger.writeLog(Logger.LogLevel.Debug, "Request Stopped");

        listener = null;
    }

    public void onCommandCompleted(Command command)
    {
        switch (command.getTag())
        {
            case 1:
                handleResponse();
                break;
        }
    }

    /**
     * hads_id is kept so that a later click can be reported with it. A response missing "hads_id"
     * or "html" is reported as a failed request.
     */
    void handleResponse()
    {
        if (request.getErrorCode() == 0)
        {
            response = request.getJsonResult();
            try
            {
                hadsId = response.getString("hads_id");
                String html = response.getString("html");

                createPage();

                // Set to Loading here because createPage leaves it Init. Only a JSONException
                // becomes a failed-request event; other exceptions propagate.
                page.state = HouseLoadState.Loading;
                page.webView.loadDataWithBaseURL("http://localhost", html, "text/html", "utf-8", null);
            }
            catch (JSONException e)
            {
                fireEventWithMessage(1, 1, 0, e.toString());
            }
        }
        else
        {
            fireEventWithMessage(1, 1, 0, request.getErrorMessage());
        }
    }

    @SuppressLint(
        {
            "SetJavaScriptEnabled", "NewApi"
        })
    void createPage()
    {
        // The entry is stored in page only at the end, before any load starts, which the callbacks
        // depend on because they read page.
        HousePageEntry entry = new HousePageEntry();
        entry.state = HouseLoadState.Init;

        AdWebView webView = new AdWebView(context);
        entry.webView = webView;

        webView.setWebViewClient(new WebViewClient()
            {

                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);

                    // Repeat finish callbacks return here. The first one marks the page loaded and
                    // fires the load event unless an error was already reported.
                    if (page.state == HouseLoadState.Loaded) return;

                    page.state = HouseLoadState.Loaded;
                    page.webView.onLoadFinished();

                    if (!initialLoadDone)
                    {
                        initialLoadDone = true;
                        fireEvent(1, 0);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                    if (page.state == HouseLoadState.Loaded)
                        return; // ignore reload

                    // An error marks the page Loaded so its later finish callback returns early;
                    // only an error before the load event is reported.
                    page.state = HouseLoadState.Loaded;

                    if (!initialLoadDone)
                    {
                        initialLoadDone = true;
                        fireEventWithMessage(1, 2, 0, "WebView Error");
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    AdWebView dview = (AdWebView) view;

                    if (dview.isUserClicked())
                    {
                        // Clears the click flag, reports the URL as a click and sends the click
                        // request. Returning true keeps the WebView from navigating; navigations
                        // without a click load in place.
                        dview.resetUserClicked();

                        fireEventWithMessage(2, 0, 0, url);
                        sendHadsRequest();
                        return true;
                    }
                    return false;
                }
            });

        page = entry;
    }

    public JSONObject getResponse()
    {
        return response;
    }

    /**
     * Needs a page created by a successful response. After stop, the returned view is null.
     */
    public WebView getWebView()
    {
        return page.webView;
    }

    /**
     * Builds the click URL with the hads_id from the last response and sends it through a
     * UrlRequestCommand that has no listener, so its result goes unobserved.
     */
    void sendHadsRequest()
    {
        String url = Constants.selectedClickUrl;

        StringBuilder buff = new StringBuilder(url);

        buff.append("?media_key=" + config.mediaKey);
        buff.append("&adunit_id=" + config.adUnitId);
        buff.append("&fullscreen=" + config.fullscreen);
        buff.append("&adformat=" + config.adFormat);
        buff.append("&hads_id=" + hadsId);

        buff.append("&platform=android");
        buff.append("&os=android");
        buff.append("&os_ver=" + Constants.getOsVersion());
        buff.append("&sdk_ver=2.1.0");

        buff.append("&platform=android");

        String adid = Constants.getAppKey();
        if (adid != null)
            buff.append("&adid=" + adid);

        buff.append("&network=" + Constants.getNetworkType(context));
        buff.append("&lang=" + Locale.getDefault().getLanguage());
        buff.append("&model=" + Constants.getDeviceModel());

        url = buff.toString();
        UrlRequestCommand earlyClick = new UrlRequestCommand();
        earlyClick.setUrl(url);
        earlyClick.execute();
    }

    /**
     * Fits size into screen keeping its aspect ratio, with no popup reduction. For 320x50 on a
     * 1080x1920 screen, 6.4 exceeds 0.5625, so the scale is 1080/320 = 3.375. Needs both
     * rectangles set and non-zero heights.
     */
    public float computeScale()
    {
        int width = size.width();
        int height = size.height();
        float scale = 0F;

        if (1F * width / height > 1F * screen.width() / screen.height())
        {
            // scale by width
            scale = 1F * screen.width() / width;
        }
        else
        {
            // scale by height
            scale = 1F * screen.height() / height;
        }
        return scale;
    }
}
