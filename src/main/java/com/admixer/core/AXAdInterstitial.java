/*
 * Shows a full-screen ad described by a JSON of options. Command 3 builds an AdController from
 * that JSON, sizes its page from the ad unit's size and starts it. A successful load sets loaded
 * and sends onReceivedAd. Command 5 then puts the page in the centre of a translucent dialog, adds
 * either a popup button bar or a top-right Close button, may arm an auto-close timer, and sends
 * onDisplayedAd. Every way of closing ends in the single dismiss listener, which detaches the page
 * and sends onClosedAd. show returns FALSE before a successful load.
 */
package com.admixer.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.admixer.common.util.DisplayUtil;

import org.json.JSONObject;

/**
 * The interstitial of the ad core, driven through sendCommand and shown over the activity in a
 * dialog. Its events go back by calling the listener's handleAdmixerInterstitialEvent.
 */
public class AXAdInterstitial implements AdController.AdControllerListener
{
    /**
     * Any object can be the listener; it only needs a public
     * handleAdmixerInterstitialEvent(Object, String, Integer, Object), which callHandler finds by
     * reflection. A null listener or a missing method only prints a stack trace.
     */
    Object listener;
    Activity activity;
    JSONObject options;
    AdInfo info;
    AdController controller;
    /**
     * In pixels, converted from the ad unit's dp width and height.
     */
    Rect size;
    /**
     * Set only by a load event with code 0; until then show refuses.
     */
    boolean loaded = false;
    /**
     * Non-null only while a dialog is up; the dismiss listener sets it back to null, so calling
     * show while a dialog is open returns FALSE.
     */
    Dialog dialog;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by show when close_delay is positive. The dismiss listener removes it, so a timer
     * from an earlier showing cannot close a later dialog.
     */
    final Runnable closeTask = new Runnable()
    {
        @Override
        public void run()
        {
            close();
        }
    };

    /**
     * 1: set the listener; 3: load, param1 the activity and param2 the options; 4: stop;
     * 5: show (Boolean.TRUE when shown); 6: the ad server's response.
     */
    public Object sendCommand(int what, Object param1, Object param2)
    {
        switch (what)
        {
            case 1:
                listener = param1;
                break;
            case 3:
                // param1 must be an Activity and param2 a JSONObject, otherwise the cast throws
                // ClassCastException.
                load((Activity) param1, (JSONObject) param2);
                break;
            case 4:
                // Dismisses any open dialog, which also sends onClosedAd through the dismiss
                // listener, and then stops the controller if there is one.
                close();
                if (controller != null)
                    controller.stop();
                break;
            case 5:
                return show();
            case 6:
                return controller != null ? controller.getResponse() : null;
        }
        return null;
    }

    void load(Activity activity, JSONObject json)
    {
        this.activity = activity;
        this.options = json;
        info = new AdInfo();
        info.fullscreen = 1;
        // A missing key reads as 0, which is Basic, and 1 is Popup; any other value throws
        // ArrayIndexOutOfBoundsException.
        info.fullscreenType = AdInfo.FullscreenType.values()[json.optInt("interstitial_ad_type")];
        // create copies the ad unit's width and height into info, so size can only be computed
        // after this call.
        controller = AdController.create(activity, json, info);

        size = new Rect(0, 0, DisplayUtil.dpToPx(activity, info.minWidth), DisplayUtil.dpToPx(activity, info.minHeight));
        controller.setSize(size);
        controller.setScreen(new Rect(0, 0, DisplayUtil.getScreenWidth(activity), DisplayUtil.getScreenHeight(activity)));
        // The listener is set before start, so an event fired during start still reaches
        // onAdEvent.
        controller.listener = this;
        controller.start();
    }

    Boolean show()
    {
        if (!loaded || dialog != null)
            return Boolean.FALSE;

        // popup_option is optional; an empty object makes every opt call below fall back to its
        // default.
        JSONObject popup = options.optJSONObject("popup_option");
        if (popup == null)
            popup = new JSONObject();

        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        RelativeLayout root = new RelativeLayout(activity);
        // With background alpha the screen around the ad is dimmed; otherwise it is covered.
        root.setBackgroundColor(options.optBoolean("use_background_alpha") ? 0x80000000 : Color.BLACK);

        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        // The page is laid out at size times scale, truncated to ints; for example, 300x250 px
        // with a scale of 2 becomes 600x500.
        float scale = controller.computeScale();
        WebView page = controller.getPage();
        frame.addView(page, new LinearLayout.LayoutParams((int) (size.width() * scale), (int) (size.height() * scale)));

        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(frame, frameParams);

        if (info.fullscreenType == AdInfo.FullscreenType.Popup)
        {
            LinearLayout bar = new LinearLayout(activity);
            // If the colour cannot be parsed, the bar falls back to dark grey.
            bar.setBackgroundColor(color(popup.optString("button_frame_color"), Color.DKGRAY));
            // The left button is always added, with the default text "Close", and sends
            // onLeftButtonClicked. Both buttons have weight 1 and width 0, so two buttons split
            // the bar evenly.
            bar.addView(button(popup.optString("left_button_text", "Close"), color(popup.optString("left_button_color"), Color.GRAY), "onLeftButtonClicked"),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The right button appears only when use_right_button is true.
            if (popup.optBoolean("use_right_button"))
                bar.addView(button(popup.optString("right_button_text", "OK"), color(popup.optString("right_button_color"), Color.BLUE), "onRightButtonClicked"),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            frame.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else
        {
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // This Close button passes a null event name, so clicking it only closes the dialog;
            // onClosedAd still comes from the dismiss listener.
            root.addView(button("Close", Color.DKGRAY, null), closeParams);
        }

        dialog.setContentView(root);
        // When disable_backKey is true the dialog is not cancelable, so the back key does not
        // dismiss it.
        dialog.setCancelable(!popup.optBoolean("disable_backKey"));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface d)
            {
                // Cancels a pending auto-close, then takes the WebView out of its parent. A view
                // that still has a parent cannot be added to another layout, so without this the
                // page could not be shown again.
                handler.removeCallbacks(closeTask);
                ((ViewGroup) page.getParent()).removeView(page);
                // Clearing dialog lets a later show build a new dialog.
                dialog = null;
                sendEvent("onClosedAd", 0, null);
            }
        });
        dialog.show();

        // postDelayed takes milliseconds, so close_delay is in ms; a missing or zero value leaves
        // the dialog open until the user or a stop closes it.
        int closeDelay = options.optInt("close_delay");
        if (closeDelay > 0)
            handler.postDelayed(closeTask, closeDelay);

        // Sent only after dialog.show(), so the listener hears onDisplayedAd once the dialog is
        // actually on screen.
        sendEvent("onDisplayedAd", 0, null);
        return Boolean.TRUE;
    }

    void close()
    {
        if (dialog != null)
            dialog.dismiss();
    }

    /** A button that sends its event, if any, and closes the ad. */
    Button button(String text, int background, final String eventName)
    {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(background);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (eventName != null)
                    sendEvent(eventName, 0, null);
                close();
            }
        });
        return button;
    }

    /**
     * Color.parseColor throws IllegalArgumentException on text it cannot read, for example
     * "12345"; that is caught here and the fallback is returned. "#FF0000" gives red.
     */
    static int color(String value, int fallback)
    {
        try
        {
            return Color.parseColor(value);
        }
        catch (RuntimeException e)
        {
            return fallback;
        }
    }

    @Override
    public void onAdEvent(AdController sender, int event, int code, int param, String message)
    {
        // Event 1 with code 0 is a finished load; event 1 with any other code is a failure, passed
        // on with its code and message.
        if (event == 1 && code == 0)
        {
            loaded = true;
            sendEvent("onReceivedAd", 0, null);
        }
        else if (event == 1)
        {
            sendEvent("onFailedToReceiveAd", code, message);
        }
        else if (event == 2)
        {
            // The click's url is opened before onClickedAd is sent, and the same url goes to the
            // listener as the object parameter.
            ExternalUrlOpener.openUrl(activity, message);
            sendEvent("onClickedAd", 0, message);
        }
    }

    void sendEvent(String eventName, int intParam, Object objParam)
    {
        AdController.callHandler(listener, "handleAdmixerInterstitialEvent", this, eventName, intParam, objParam);
    }
}
