/*
 * Requests a sized or fullscreen ad from the ad server and renders its html in AdWebView pages,
 * reporting to the inherited listener. start builds the request URL and runs an HttpCommand tagged
 * 1, whose completion reaches handleResponse; that creates the first page and loads the html. Each
 * page's WebViewClient moves its entry from Init through Loading to Loaded, and once no page is
 * Loading the load event fires one time, guarded by initialLoadDone. When fullscreen is 1, setSize
 * and setScreen must have been called before the response arrives, since loadHtml and computeScale
 * read both rectangles. stop cancels the request and destroys every page.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.admixer.common.AdMixerManager;
import com.admixer.common.Constants;
import com.admixer.common.Logger;
import com.admixer.common.command.Command;
import com.admixer.common.command.HttpCommand;
import com.admixer.common.util.DisplayUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Loads a list of fullscreen ad htmls.
 */

class FullscreenAdController extends AdController implements Command.OnCommandCompletedListener
{
    // original ad request config
    AdInfo adConfig;
    Context context;

    // user given size
    Rect size = null;

    // screen size (px)
    Rect screen;

    /**
     * Pages in creation order. findPage matches WebView callbacks back to their entry by identity,
     * and stop empties the list.
     */
    ArrayList<PageEntry> pages = new ArrayList<PageEntry>();
    /**
     * Makes a second start or stop a no-op; start after stop issues a fresh request.
     */
    boolean started = false;

    enum FullscreenLoadState
    {
        Init,
        Loading,
        Loaded;
    }

    class PageEntry
    {
        AdWebView webView;
        FullscreenLoadState state;
    }

    HttpCommand request = null;
    String dspName;

    // whether all pages have finished loading
    boolean initialLoadDone;

    /**
     * Last JSON result read from the request, set by handleResponse and again by getPageView.
     */
    JSONObject response;

    public FullscreenAdController(Context context, AdInfo config)
    {
        this.adConfig = config;
        this.context = context;
    }

    /**
     * Keeps its own copy of the rectangle. When fullscreen is 0, width and height are raised to
     * minWidth and minHeight converted from dp to px, moving right and bottom while left and top
     * stay put. For example, 320 dp at density 2 is 640 px, so a box spanning 10 to 610 becomes 10
     * to 650.
     */
    public void setSize(Rect size)
    {
        if (size == null)
        {
            this.size = null;
            return;
        }

        this.size = new Rect(size);
        if (adConfig.fullscreen == 0)
        {
            int min_width = DisplayUtil.dpToPx(context, adConfig.minWidth);
            int min_height = DisplayUtil.dpToPx(context, adConfig.minHeight);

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

    public void start()
    {
        if (started) return;
        started = true;
        initialLoadDone = false;

        StringBuilder buff = new StringBuilder(Constants.selectedAdRequestUrl);
        buff.append("?media_key=" + adConfig.mediaKey);
        buff.append("&adunit_id=" + adConfig.adUnitId);
        buff.append("&adformat=" + adConfig.adFormat);
        buff.append("&fullscreen=" + adConfig.fullscreen);
        buff.append("&platform=android");
        buff.append("&os=android");
        buff.append("&os_ver=" + Constants.getOsVersion());
        buff.append("&sdk_ver=2.1.0");
        buff.append("&network=" + Constants.getNetworkType(context));
        buff.append("&lang=" + Locale.getDefault().getLanguage());
        buff.append("&model=" + Constants.getDeviceModel());

        if (adConfig.fullscreen == 1)
        {
            buff.append(adConfig.fullscreenType.equals(
                AdInfo.FullscreenType.Basic) ? "&fullscreen_type=basic" : "&fullscreen_type=popup"
            );
        }

        if (this.size != null)
        {
            // Width and height are sent in dp: a 640x100 px size at density 2 goes out as 320x50.
            buff.append("&width=" + (int)DisplayUtil.pxToDp(context, this.size.width()));
            buff.append("&height=" + (int)DisplayUtil.pxToDp(context,this.size.height()));
        }

        String adid = Constants.getAppKey();
        if (adid != null)
            buff.append("&adid=" + adid);

        if (Constants.isTestMode())
            buff.append("&adid_use=0");
        else
            buff.append("&adid_use=1");

        buff.append("&carrier=" + Constants.getCarrierName(context));
        buff.append("&pkg_name=" + Constants.getEncodedPackageName(context));
        // A negative value counts as unset and sends an empty coppa parameter; 0 or above is sent
        // as is.
        int coppa = AdMixerManager.getInstance().tagForChildDirectedTreatment;
        if (coppa > -1)
            buff.append("&coppa=" + coppa);
        else
            buff.append("&coppa=");

        String url = buff.toString();

        request = new HttpCommand(context, url);
        request.setOnCommandResult(this);
        request.setTag(1);
        request.execute();
    }

    /**
     * Cancels the pending request, blanks, detaches and destroys every page, and drops the
     * listener so no event fires after stopping. Does nothing if not started.
     */
    public void stop()
    {
        if (!started) return;

        Logger.writeLog(Logger.LogLevel.Debug, "Admixer Stop Request");

        started = false;

        if (request != null)
        {
            request.cancel();
            request = null;
        }

        while (pages.size() > 0)
        {
            PageEntry entry = pages.get(0);
            pages.remove(0);
            // Blanking and stopping halt page content before the client is cleared and the view
            // destroyed, so callbacks arriving after stop no longer reach this controller.
            entry.webView.loadUrl("about:blank");
            entry.webView.stopLoading();
            entry.webView.setWebViewClient(null);
            entry.webView.destroy();
            entry.webView = null;
        }

        Logger.writeLog(Logger.LogLevel.Debug, "Request Stopped");
        listener = null;
    }

    public JSONObject getResponse()
    {
        return response;
    }

    /**
     * Returns the page at pageIndex. When load is true and the page is still Init, it loads the
     * page from the html field of the request's current JSON result. Needs a valid index and, when
     * loading, a request not yet cleared by stop; load errors are only printed.
     */
    public WebView getPageView(int pageIndex, boolean load)
    {
        PageEntry entry = pages.get(pageIndex);

        if (load && entry.state == FullscreenLoadState.Init)
        {
            ++pageIndex;
            response =  request.getJsonResult();

            try
            {
                loadHtml(entry, response.getString("html"));
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        return entry.webView;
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
     * On success, the first page is created and loaded from the "html" field. A response missing
     * "dsp_name" or "html", or a page that cannot be loaded, is reported as a failed request.
     */
    void handleResponse()
    {
        if (request.getErrorCode() == 0)
        {
            response = request.getJsonResult();
            try
            {
                dspName = response.getString("dsp_name");
                String html = response.getString("html");

                // createPage adds the entry to pages before loading starts, and loadHtml marks it
                // Loading, so onAllPagesLoaded waits for it.
                PageEntry entry = createPage();
                Logger.writeLog(Logger.LogLevel.Debug, "Initial HTML Loading");
                loadHtml(entry, html);

            }
            catch (Throwable e)
            {
                fireEventWithMessage(1, 1, 0, e.toString());
            }
        }
        else
        {
            fireEventWithMessage(1, 1, 0, request.getErrorMessage());
        }
    }

    /**
     * Adds a new Init entry to pages and gives its AdWebView a client that drives that entry's
     * state; the caller starts the load.
     */
    @SuppressLint(
        {
            "SetJavaScriptEnabled", "NewApi"
        })
    PageEntry createPage()
    {
        PageEntry entry = new PageEntry();
        pages.add(entry);

        entry.state = FullscreenLoadState.Init;

        AdWebView webView = new AdWebView(context);
        entry.webView = webView;

        webView.setWebViewClient(new WebViewClient()
        {

            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                PageEntry entry = findPage(view);

                // Repeat finish callbacks for a page already Loaded return here, so the load event
                // cannot fire twice.
                if (entry.state == FullscreenLoadState.Loaded) return;

                entry.state = FullscreenLoadState.Loaded;
                entry.webView.onLoadFinished();

                // Until the initial load is reported, each finish rechecks all pages. A page
                // finishing later, such as one loaded through getPageView, gets the beacon script
                // instead when fullscreen is 0.
                if (!initialLoadDone)
                {
                    onAllPagesLoaded();
                }
                else if (adConfig.fullscreen == 0)
                {
                    injectSendBeacon(view);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                PageEntry entry = findPage(view);

                if (entry.state == FullscreenLoadState.Loaded)
                    return; // ignore reload

                // An error also marks the page Loaded, so its later finish callback returns early.
                // Only an error before the first load event is reported, with codes 1 and 2.
                entry.state = FullscreenLoadState.Loaded;

                if (!initialLoadDone)
                {
                    initialLoadDone = true;
                    fireEventWithMessage(1, 2, 0, "WebView Error");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // A navigation that follows a user click is reported with its URL and consumed,
                // and the click flag is cleared. Navigations without a click load normally inside
                // the WebView.
                AdWebView dview = (AdWebView) view;

                if (dview.isUserClicked())
                {
                    fireEventWithMessage(2, 0, 0, url);
                    dview.resetUserClicked();

                    return true;
                }
                return false;
            }
        });

        return entry;
    }

    /**
     * Calls the page's own Nas.setSendBeacon() through a javascript: URL.
     */
    void injectSendBeacon(WebView view)
    {
        String js = "javascript:Nas.setSendBeacon()";
        view.loadUrl(js);
    }

    /**
     * For fullscreen 1, a script setting Device.width and Device.height to the scaled size in dp
     * is prepended. For example, 300x250 px at scale 3.6 is 1080x900 px, which at density 3 is
     * 360x300. Content loads against a localhost base URL.
     */
    void loadHtml(PageEntry entry, String html)
    {
        Logger.writeLog(Logger.LogLevel.Debug, html);

        if (adConfig.fullscreen == 1)
        {
            int width = size.width();
            int height = size.height();

            float scale = this.computeScale();

            float dw = DisplayUtil.pxToDp(context, (int)(width * scale));
            float dh = DisplayUtil.pxToDp(context, (int)(height * scale));

            String size_script = "<script type=\"text/javascript\">"
                    + "Device = {}; "
                    + "Device.width = " + dw + ";"
                    + "Device.height = " + dh + ";"
                    + "</script>";

            html = size_script + html;
        }

        entry.state = FullscreenLoadState.Loading;
        entry.webView.loadDataWithBaseURL("http://localhost", html, "text/html", "utf-8", null);
    }

    PageEntry findPage(WebView target)
    {
        int c = pages.size();
        for (int i = 0 ; i < c ; ++i)
        {
            PageEntry entry = pages.get(i);

            if (entry.webView == target)
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns while any page is still Loading; Init pages do not block. Otherwise it marks the
     * initial load done and fires the success event.
     */
    void onAllPagesLoaded()
    {
        int c = pages.size();
        for (int i = 0 ; i < c ; ++i)
        {
            PageEntry entry = pages.get(i);
            if (entry.state == FullscreenLoadState.Loading)
                return;
        }

        initialLoadDone = true;
        fireEvent(1, 0);
    }

    /**
     * Fits size inside screen keeping its aspect ratio. For 300x250 on a 1080x1920 screen, 1.2
     * exceeds 0.5625, so the scale is 1080/300 = 3.6, and a popup reduces it to 3.06. Needs both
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

        if (adConfig.fullscreenType.equals(AdInfo.FullscreenType.Popup))
        {
            scale *= 0.85;  // reduce by 15% for popup
        }

        return scale;
    }
}
