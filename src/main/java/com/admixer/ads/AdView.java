package com.admixer.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.admixer.common.AdMixerManager;
import com.admixer.common.Constants;
import com.admixer.common.Logger;
import com.admixer.common.util.DisplayUtil;
import com.admixer.common.util.FlipAnimation;
import com.admixer.common.util.ViewUtil;
import com.admixer.mediation.MediationAdapter;

public class AdView extends BaseAdView implements Animation.AnimationListener {

	public enum AdAnimation {
		/** 애니메이션 효과 없음 */
		None,
		/** 애니메이션 - 좌로 */
		LeftSlide,
		/** 애니메이션 - 우로 */
		RightSlide,
		/** 애니메이션 - 위로 */
		TopSlide,
		/** 애니메이션 - 아래로 */
		BottomSlide,
		/** 애니메이션 - Fade in */
		FadeIn,
		/** 애니메이션 - Circle */
		Circle
	}

	ImageView adImageCacheView;
	RelativeLayout	contentView;

	/** AdView Event Listener */
	AdViewListener listener;

	/** 애니메이션 설정 값 (기본값 AdAnimation.None) */
	AdAnimation adAnimation = AdAnimation.None;

	/** 테스트 용 광고 갱신 시간 변경을 위한 변수 */
	public long testReloadAdInterval = 0L;

	/** 광고가 호출될 때 광고를 잠시동안 대기시킨 후 호출하기 위한 변수 */
	boolean isDelayedLoad = true;

	boolean isTouchDown;
	boolean isVisible;
	boolean isAlwaysShow = false;
	View hiddenView = null;

	@Override
	protected String getAdformat() {
		return "banner";
	}

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Logger.writeLog(Logger.LogLevel.Debug, "AdView created : " + this.toString());

	}

	/**
	 * AdView Event Listener 를 설정한다.
	 *
	 * @param listener Event Listener 객체
	 */
	public void setAdViewListener(AdViewListener listener) {
		this.listener = listener;
	}

	/**
	 * 광고의 애니메이션 타입을 지정합니다.
	 *
	 * @param value AdAnimation.None : 애니메이션 없음.(default) <BR>
	 *              AdAnimation.LeftSlide : 좌측으로 애니메이션 <BR>
	 *              AdAnimation.RightSlide : 우측으로 애니메이션 <BR>
	 *              AdAnimation.TopSlide : 상단으로 애니메이션 <BR>
	 *              AdAnimation.BottomSlide : 하단으로 애니메이션 <BR>
	 *              AdAnimation.FadeIn : 페이드 애니메이션 <BR>
	 *              AdAnimation.Circle : 서클 애니메이션 <BR>
	 */
	public void setAdAnimation(AdAnimation value) {
		adAnimation = value;
	}

	/**
	 * AdView 가 일시적으로 중지될 때 호출합니다. 활동(Activity) onPause() 생명주기가 호출되는 곳에서 동일하게 적용하면 됩니다. 이 함수는 광고의 갱신을 일시정지합니다.
	 */
	public void onPause() {
		isPaused = true;
		stopLoad(true);
	}

	/**
	 * AdView 가 재개할 때 호출합니다. 활동(Activity) onResume 생명주기가 호출되는 곳에서 동일하게 적용하면 됩니다. 이 함수는 광고 갱신을 재개합니다.
	 */
	public void onResume() {
		isPaused = false;
		startLoad(loadOnly);
	}

	/**
	 * true 를 설정하면 높이 50dp 의 보이지 않는 뷰를 AdView 에 추가하고, false 를 설정하면 그 뷰를 제거합니다.
	 *
	 * @param value true: 숨겨진 뷰 추가  false: 숨겨진 뷰 제거(기본값)
	 */
	public void setAlwaysShowAdView(boolean value) {
		isAlwaysShow = value;
		if(isAlwaysShow) {
			if(hiddenView != null)
				removeView(hiddenView);
			hiddenView = new View(getContext());
			int hiddenHeight = DisplayUtil.dpToPx(getContext(), 50.0F);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, hiddenHeight);
			hiddenView.setLayoutParams(lp);
			hiddenView.setVisibility(INVISIBLE);
			addView(hiddenView);
		}
		else {
			if(hiddenView != null) {
				removeView(hiddenView);
				hiddenView = null;
			}
		}
	}


	/**
	 * 광고를 동작 시킵니다.
	 */
	@Override
	protected void startLoad(boolean loadonly) {
		// The first start after creation or a pause is always posted 50 ms later as
		// MSG_TYPE_DELAYED_LOAD; that message clears this flag, so the repeated call passes through
		// to the real load.
		if(isDelayedLoad) {
			Logger.writeLog(Logger.LogLevel.Info, "AdView Delayed Started");
			handler.sendMessageDelayed(handler.obtainMessage(MSG_TYPE_DELAYED_LOAD), 50L);
			return;
		}
		else if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
			Logger.writeLog(Logger.LogLevel.Info, "Delayed Load(Thread)");
			handler.sendMessageDelayed(handler.obtainMessage(MSG_TYPE_DELAYED_LOAD), 50L);
			return;
		}

		// AdView 가 숨겨진 경우는 광고 동작을 하지 않는다
		if (isVisible == false)
			return;

		super.startLoad(loadonly);

		setClickable(true);

		// 타이머 설정(새로고침)
		startReloadTimer(getRollingInterval());
	}

	@Override
	protected void fireOnAdFailedToReceive(int error, String message) {
		if (listener != null)
			listener.onFailedToReceiveAd(error, message, this);
	}

	@Override
	protected void fireOnAdReceived(String adapterName) {
		if (listener != null)
			listener.onReceivedAd(adapterName, this);
	}

	@Override
	protected boolean loadAdapter(MediationAdapter adapter, Activity activity) {
		if (contentView != null)
			return adapter.loadAd(activity, contentView);
		else
			return adapter.loadAd(activity, this);
	}

	@Override
	protected void initAdControl() {
		// The content view is created once and is reused across loads; adapters are attached to it
		// whenever it exists.
		if (contentView == null) {
			contentView = new RelativeLayout(getContext());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			contentView.setLayoutParams(lp);
			addView(contentView);
		}
	}

	@Override
	protected void handleAdLoadFailed(int error, String message) {
		super.handleAdLoadFailed(error, message);

		// After a failure the next attempt comes after a fixed 7000 ms, whatever the rolling
		// interval is.
		startReloadTimer(7000L);
	}

	@Override
	protected void closeLastAdapter() {
		// The shown adapter is not closed when it is also the one loading; it is released later,
		// in onAdReceived or on detach.
		if (loadingAdapter != currentAdapter)
			closeAdapter(loadingAdapter, contentView);
		loadingAdapter = null;
	}

	@Override
	protected MediationAdapter loadModule() {
		MediationAdapter adapter = super.loadModule();
		if (adapter != null) {
			loadingAdapter = adapter;
			startLoadTimeoutTimer();
		}
		// If the base load returns null, the previous loadingAdapter is returned without starting
		// a timeout timer for it.
		return loadingAdapter;
	}

	public void showNextAdView() {
		stopLoad(false);

		startLoad(loadOnly);
	}

	protected void stopLoad(boolean pause) {

		// thread check
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			// MSG_TYPE_DELAYED_STOP reruns this method on the main thread with pause set to true,
			// whatever value the caller passed.
			handler.sendMessage(handler.obtainMessage(MSG_TYPE_DELAYED_STOP));
			return;
		}

		// cancel pending delayed load
		handler.removeMessages(MSG_TYPE_DELAYED_LOAD);

		// A pause re-arms the delayed start, so the next onResume waits 50 ms again;
		// showNextAdView passes false and reloads at once.
		isDelayedLoad = pause;

		super.stopLoad();

		closeLastAdapter();
	}

	void processOutAnimation() {
		if(adAnimation == AdAnimation.None)
			return;
		MediationAdapter adapter = currentAdapter;
		if (adapter == null)
			return;

		// AdImageCacheView 가 없으면 생성
		if (adImageCacheView == null) {
			adImageCacheView = new ImageView(getContext());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			adImageCacheView.setLayoutParams(lp);
			adImageCacheView.setScaleType(ImageView.ScaleType.FIT_XY);
			contentView.addView(adImageCacheView);
		}

		View adapterView = adapter.getView();
		if (adapterView != null) {
			// 애니메이션 설정
			Animation animation = getOutAnimation();
			// Capture needs a laid-out view; with zero width or height, or with Circle, which has
			// no out animation, the old ad simply disappears.
			if (animation != null && adapterView.getWidth() > 0 && adapterView.getHeight() > 0) {
				// Bitmap 생성 (애니메이션 효과를 위해)
				Bitmap bitmap = ViewUtil.captureBitmap(adapterView);
				adImageCacheView.setImageBitmap(bitmap);
				adImageCacheView.setVisibility(VISIBLE);
				adImageCacheView.bringToFront();
				// 애니메이션 시작
				animation.setFillAfter(true);
				// The cached image fills after the animation ends and is hidden in onAnimationEnd
				// when the in animation finishes, which ends well before these 5000 ms.
				animation.setDuration(5000);
				adImageCacheView.startAnimation(animation);
			}
		}

	}

	void processInAnimation() {
		if(adAnimation == AdAnimation.None)
			return;

		MediationAdapter adapter = currentAdapter;
		if (adapter == null)
			return;

		// 애니메이션 설정
		Animation animation = getInAnimation();
		View adapterView = adapter.getView();
		if (animation != null && adapterView != null) {
			// 애니메이션 시간 설정
			if (adAnimation == AdAnimation.Circle)
				animation.setDuration(1000);
			else
				animation.setDuration(500);
			animation.setAnimationListener(this);
			adapterView.startAnimation(animation);
		}

	}

	@Override
	public void onAdReceived(String adapterName) {
		// Results arriving after stopLoad cleared loadingAdapter are ignored, so a stopped view
		// does not show late ads.
		if (loadingAdapter == null)
			return;

		// When the same adapter fills again it is shown without animation or close, since closing
		// it would remove the ad being shown.
		if (currentAdapter == loadingAdapter) {
			// 두번 연속으로 같은 광고를 노출할 경우 애니메이션 효과 없이 그대로 광고를 화면에 표시한다
			super.onAdReceived(adapterName);
		}
		else {
			// 광고 나감 애니메이션 처리
			processOutAnimation();

			// 기존 어댑터를 종료
			if (currentAdapter != null) {
				closeAdapter(currentAdapter, contentView);
				currentAdapter = null;
			}

			// 새로운 어댑터를 화면에 표시
			if (loadingAdapter != null) {
				View loadingView = loadingAdapter.getView();
				if (loadingView != null) {
					loadingView.setVisibility(VISIBLE);
					loadingView.bringToFront();
				}
			}

			super.onAdReceived(adapterName);

			// 광고 들어옴 애니메이션 처리
			processInAnimation();
		}

		// 타이머 설정(새로고침)
		startReloadTimer(getRollingInterval());
	}

	long getRollingInterval() {
		// The test interval is given in seconds, so 30 gives a 30000 ms refresh; 0 or less falls
		// back to the ad unit setting.
		if (testReloadAdInterval > 0)
			return testReloadAdInterval * 1000L;
		else if (adInfo != null) {
			return AdMixerManager.getInstance().getAdunitInterval(adInfo.adunitId);
		}
		else
			return Constants.timeoutMillis;
	}

	Animation getInAnimation() {
		int width = getWidth();
		switch(adAnimation) {
			case LeftSlide:		return new TranslateAnimation(width, 0, 0, 0);
			case RightSlide:	return new TranslateAnimation(-width, 0, 0, 0);
			case TopSlide:      return new TranslateAnimation(0, 0, getHeight(), 0);
			case BottomSlide:   return new TranslateAnimation(0, 0, -getHeight(), 0);
			case FadeIn:		return new AlphaAnimation(0.0f, 1.0f);
			// The Circle animation pivots at half the current width, so a 320 px view turns around
			// x = 160.
			case Circle:		return new FlipAnimation(0.0f, 359.9f, width/2, 0.0f, 0.0f, false);
		}
		return null;
	}

	Animation getOutAnimation() {
		// The out slide uses the screen width, not the view width, so a narrow banner fully leaves
		// the screen.
		int screenWidth = DisplayUtil.getScreenWidth(getContext());
		switch(adAnimation) {
			case LeftSlide:		return new TranslateAnimation(0, -screenWidth, 0, 0);
			case RightSlide:	return new TranslateAnimation(0, screenWidth, 0, 0);
			case TopSlide:      return new TranslateAnimation(0, 0, 0, -getHeight());
			case BottomSlide:   return new TranslateAnimation(0, 0, 0, getHeight());
			case FadeIn:		return new AlphaAnimation(1.0f, 0.0f);
			case Circle:		return null;
		}
		return null;
	}

	public void onAnimationEnd(Animation animation) {
		if (adImageCacheView != null)
			adImageCacheView.setVisibility(GONE);
	}

	public void onAnimationRepeat(Animation animation) {

	}

	public void onAnimationStart(Animation animation) {

	}

	@Override
	protected void fireOnAdClicked(String adapterName){
		if(listener != null)
			listener.onClickedAd(adapterName, this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isValidTouch(event))
					isTouchDown = true;
				break;
			case MotionEvent.ACTION_UP:
				// A click counts only if both the press and the release fall inside the current ad
				// view; the event still goes on to the children either way.
				if (isTouchDown && isValidTouch(event) && currentAdapter != null) {
					sendClickLog();
					fireOnAdClicked(currentAdapter.getAdapterName());
				}
				isTouchDown = false;
				break;
		}
		return super.dispatchTouchEvent(event);
	}

	boolean isValidTouch(MotionEvent event) {
		if (currentAdapter == null)
			return false;
		View view = currentAdapter.getView();
		if (view != null) {
			int x = (int)event.getX();
			int y = (int)event.getY();
			Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
			if (rect.contains(x, y))
				return true;
		}
		return false;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		if (visibility == VISIBLE) {
			isVisible = true;
			startLoad(loadOnly);
		}
		else {
			// Loading is stopped before the flag is cleared, so stopLoad still runs its
			// main-thread work for this view.
			stopLoad(true);
			isVisible = false;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Detaching releases the shown adapter; without this, the ad view would keep running after
		// the AdView leaves the window.
		if (currentAdapter != null) {
			closeAdapter(currentAdapter, contentView);
			currentAdapter = null;
		}
	}


	@Override
	protected void processHandlerMessage(Message msg) {
		switch (msg.what) {
			// delayed load
			case MSG_TYPE_DELAYED_LOAD:
				isDelayedLoad = false;
				startLoad(loadOnly);
				break;

			// stop request from another thread
			case MSG_TYPE_DELAYED_STOP:
				stopLoad(true);
				break;

			default:
				super.processHandlerMessage(msg);
		}
	}
}
