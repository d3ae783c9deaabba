/*
 * A RelativeLayout that holds one banner page. Command 2 gives the area the banner may use, and
 * command 3 builds an AdController from the JSON, sizes it and starts it. The page is added only
 * when the controller reports a successful load, and stop stops the controller and removes the
 * page. Events reach the listener through reflection, as handleAdmixerBannerEvent(sender, name,
 * int, object).
 */
package com.admixer.core;

import android.content.Context;
import android.graphics.Rect;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.admixer.common.util.DisplayUtil;

import org.json.JSONObject;

/**
 * The banner of the ad core, driven through sendCommand. Its events go back by calling the
 * listener's handleAdmixerBannerEvent.
 */
public class AXAdView extends RelativeLayout implements AdController.AdControllerListener
{
    Object listener;
    /**
     * Must be set by command 2 before load for its width to count; without it the width is 0 and
     * the ad unit's own width is used.
     */
    Rect parentRect;
    AdController controller;
    WebView page;
    Rect size;

    public AXAdView(Context context)
    {
        super(context);
    }

    /**
     * 1: set the listener; 2: the area the banner may use; 3: load the ad that the JSON describes;
     * 4: stop; 6: the ad server's response.
     */
    public Object sendCommand(int what, Object param1, Object param2)
    {
        switch (what)
        {
            case 1:
                listener = param1;
                break;
            case 2:
                parentRect = (Rect) param1;
                break;
            case 3:
                load((JSONObject) param1);
                break;
            case 4:
                stop();
                break;
            case 6:
                return controller != null ? controller.getResponse() : null;
        }
        return null;
    }

    /** The banner takes the width it may use, and at least the ad unit's size. */
    void load(JSONObject json)
    {
        Context context = getContext();
        AdInfo info = new AdInfo();
        controller = AdController.create(context, json, info);

        int width = parentRect != null ? parentRect.width() : 0;
        // For example, an area 1080 px wide and an ad unit whose width converts to 960 px gives
        // 1080; an area 600 px wide gives 960. The height is always the ad unit's own height.
        size = new Rect(0, 0, Math.max(width, DisplayUtil.dpToPx(context, info.minWidth)),
                DisplayUtil.dpToPx(context, info.minHeight));
        controller.setSize(size);
        controller.setScreen(new Rect(0, 0, DisplayUtil.getScreenWidth(context), DisplayUtil.getScreenHeight(context)));
        controller.listener = this;
        controller.start();
    }

    void stop()
    {
        if (controller != null)
            controller.stop();
        if (page != null)
            removeView(page);
        // Cleared so that a second stop, or the next load, does not start from a page that has
        // already been removed.
        page = null;
    }

    @Override
    public void onAdEvent(AdController sender, int event, int code, int param, String message)
    {
        if (event == 1 && code == 0)
        {
            // The page joins the layout only after a successful load, sized to the computed size,
            // so a failed load leaves the banner empty.
            page = controller.getPage();
            addView(page, new LayoutParams(size.width(), size.height()));
            sendEvent("onReceivedAd", 0, null);
        }
        else if (event == 1)
        {
            sendEvent("onFailedToReceiveAd", code, message);
        }
        else if (event == 2)
        {
            // As with the interstitial, the url is opened before onClickedAd is sent, and the url
            // goes to the listener as the object parameter.
            ExternalUrlOpener.openUrl(getContext(), message);
            sendEvent("onClickedAd", 0, message);
        }
    }

    void sendEvent(String eventName, int intParam, Object objParam)
    {
        AdController.callHandler(listener, "handleAdmixerBannerEvent", this, eventName, intParam, objParam);
    }
}
