/*
 * Shows a swipeable pager of suggested apps received in the launching intent, one fragment per
 * app, or an error text when the list is null or empty. When a page becomes current, its package
 * name is posted to the server as a view event. Clicks that page fragments report through the
 * adapter are posted as click events, using the same postEventRequest helper. A swipe hint
 * animates when there are at least two apps and hides when the user leaves page 0, taps it, or the
 * animation ends. A local call-notify broadcast finishes the activity; its receiver is registered
 * in onCreate and unregistered in onDestroy.
 */
package com.solteto.plugincallplusme.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solteto.plugincallplusme.R;
import com.solteto.plugincallplusme.common.Constants;
import com.solteto.plugincallplusme.logger.CPLogger;
import com.solteto.plugincallplusme.util.IntentUtil;
import com.solteto.plugincallplusme.util.RequestProxy;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CPAppDownloadActivity extends FragmentActivity {
	private ViewPager mPager;
	private FragmentPagerAdapter mPagerAdapter;
	/**
	 * Uses the runtime class name, so a subclass would log under its own name.
	 */
	private String TAG = getClass().getSimpleName();
	private TextView mTextErrorMessage = null;
	private TextView mHintMessage = null;
	private ProgressBar mProgressBar = null;
	private FrameLayout mLayoutSwipe = null;
	private ImageView mImageSwipeRight = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_download_activity);

		// Instantiate a ViewPager.
		mPager = findViewById(R.id.viewSwitcher);
		mProgressBar = findViewById(R.id.progressBar);
		mTextErrorMessage = findViewById(R.id.text_error_message);

		mLayoutSwipe = findViewById(R.id.layout_swipe);
		mImageSwipeRight = findViewById(R.id.image_swipe_right);
		mHintMessage = findViewById(R.id.text_message);

		// Passing true draws the pages in reverse order, so the page coming in from the right sits
		// beneath the current one, as the depth effect needs.
		mPager.setPageTransformer(true, new DepthPageTransformer());

		Intent dataIntent = getIntent();
		if (dataIntent != null) {
			List<AppData.AppInfo> appList = dataIntent
					.getParcelableArrayListExtra("APP LIST");
			loadSuggestedAppList(appList);
		}

		registerIncomingCallStateReceiver();
	}

	private void showSwipeHint() {
		mLayoutSwipe.setVisibility(View.VISIBLE);
		handleSwipeLayoutClick();

		// Slides the hint image from 250 px right of its place back to it; with setRepeatCount(4)
		// it runs 5 times at 1800 ms, about 9 seconds in all.
		TranslateAnimation moveRightToLeft = new TranslateAnimation(250f, 0f,
				0f, 0f);
		moveRightToLeft.setDuration(1800);
		moveRightToLeft.setFillAfter(false);
		moveRightToLeft.setRepeatCount(4);
		mImageSwipeRight.startAnimation(moveRightToLeft);

		moveRightToLeft.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Ends the hint early once the user has swiped past the first page; otherwise
				// onAnimationEnd hides it after the last run.
				if (mPager.getCurrentItem() > 0) {
					mLayoutSwipe.setVisibility(View.GONE);
					mImageSwipeRight.clearAnimation();
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mLayoutSwipe.setVisibility(View.GONE);
				mImageSwipeRight.clearAnimation();

			}
		});
	}

	private void handleSwipeLayoutClick() {
		mLayoutSwipe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mLayoutSwipe.setVisibility(View.GONE);
				mImageSwipeRight.clearAnimation();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * populate the app list
	 * 
	 * @param aAppList
	 */
	private void loadSuggestedAppList(List<AppData.AppInfo> aAppList) {
		// The spinner is hidden whether or not any apps are found.
		mProgressBar.setVisibility(View.GONE);
		if (aAppList == null || aAppList.isEmpty()) {
			mLayoutSwipe.setVisibility(View.GONE);
			mHintMessage.setVisibility(View.GONE);
			mTextErrorMessage.setVisibility(View.VISIBLE);
			mTextErrorMessage.setText("No applications found");
		} else {
			mHintMessage.setVisibility(View.VISIBLE);
			mPager.setVisibility(View.VISIBLE);
			mTextErrorMessage.setVisibility(View.GONE);
			mPagerAdapter = new ScreenSlidePagerAdapter(
					getSupportFragmentManager(), aAppList);
			mPager.setAdapter(mPagerAdapter);
			// Keeps up to 30 pages on each side alive, so fragments in shorter lists are not
			// rebuilt while swiping back and forth.
			mPager.setOffscreenPageLimit(30);
			setPageLoaderListener();
			// The first page appears without an onPageSelected callback, so its view event is
			// posted directly here.
			onAppDownloadView(aAppList.get(0).getPackageName());

			// The hint is shown only when there is a second page to swipe to.
			if (aAppList.size() > 1) {
				showSwipeHint();
			}
		}
	}

	/**
	 * Post a event request
	 * 
	 * @param aEventUrl
	 * @param aEventParams
	 */
	private void postEventRequest(String aEventUrl,
			final Map<String, String> aEventParams) {

		CPLogger.LOGString(TAG, "url " + aEventUrl);

		// Each map entry becomes a string field of the JSON POST body.
		JSONObject parameters = new JSONObject(aEventParams);

		// The result is only logged; a failed event is not retried.
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
				aEventUrl, parameters,
				new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					CPLogger.LOGString(TAG, response.toString());
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null) {
					CPLogger.LOGStringError(TAG, "Error: " + error.getMessage());
				}
			}
		});

		// Adding request to request queue
		new RequestProxy().addRequest(this, jsonObjReq);
	}

	/**
	 * fragment view event
	 */
	public void onAppDownloadView(String aPackageName) {
		// Skips null or empty names, which getPackageName returns for an empty list; no request is
		// sent if Constants.getAppView returns null.
		if (aPackageName != null && !aPackageName.isEmpty()) {
			Map<String, String> aEventParams = Constants.getAppView(this,
					aPackageName);
			if (aEventParams != null) {
				postEventRequest(Constants.API_SAVE_APP_VIEWS, aEventParams);
			}
		}
	}

	/**
	 * add a page changes listener
	 */
	private void setPageLoaderListener() {
		if (mPager != null) {
			mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int pageNumber) {
					// on page changes post the app visited to the server
					if (mPagerAdapter != null) {
						String aPackageName = ((ScreenSlidePagerAdapter) mPagerAdapter)
								.getPackageName(pageNumber);
						onAppDownloadView(aPackageName);
					}

				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
		}
	}

	/**
	 * Page transformer for animation effect
	 * 
	 * 
	 */
	public class DepthPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.75f;

		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();

			// Example: at position 0.5, alpha is 0.5, translation is minus half the width, and
			// scale is 0.75 + 0.25 * 0.5 = 0.875. The translation cancels the slide, so the
			// right-hand page fades and shrinks in place.
			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 0) { // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);

			} else if (position <= 1) { // (0,1]
				// Fade the page out.
				view.setAlpha(1 - position);

				// Counteract the default slide transition
				view.setTranslationX(pageWidth * -position);

				// Scale the page down (between MIN_SCALE and 1)
				float scaleFactor = MIN_SCALE + (1 - MIN_SCALE)
						* (1 - Math.abs(position));
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	/**
	 * page adaptor
	 * 
	 * 
	 */
	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter
			implements AppDownloadPageFragment.IPagerListener {
		/**
		 * Holds the same list object the activity passed in; page count and package lookups both
		 * read it.
		 */
		private List<AppData.AppInfo> mSuggestionAppList = null;

		public ScreenSlidePagerAdapter(FragmentManager fm,
				List<AppData.AppInfo> aSuggestionAppList) {
			super(fm);
			mSuggestionAppList = aSuggestionAppList;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment exists yet for the position.
			// The adapter passes itself as listener, so fragment clicks reach onAppDownloadClick.
			return AppDownloadPageFragment.create(
					mSuggestionAppList.get(position), this);
		}

		/**
		 * Left empty. Calls from inside this adapter, such as in startUpdate, resolve to this
		 * method rather than the activity's, so they post nothing.
		 */
		@Override
		public void onAppDownloadView(String aPackageName) {

		}

		@Override
		public void onAppDownloadClick(String aPackageName) {
			CPLogger.LOGString(TAG, "onAppDownloadClick " + aPackageName);
			if (aPackageName != null && !aPackageName.isEmpty()) {
				// Builds the click parameters with the outer activity as context and posts them
				// with the activity's shared helper.
				Map<String, String> aEventParams = Constants.getAppClick(
						CPAppDownloadActivity.this, aPackageName);
				if (aEventParams != null) {
					postEventRequest(Constants.API_SAVE_APP_CLICK, aEventParams);
				}
			}
		}

		@Override
		public int getCount() {
			return mSuggestionAppList.size();
		}

		/**
		 * Returns null for a null or empty list; an index outside the list still throws from get.
		 */
		public String getPackageName(int pageNumber) {
			String aPackageName = null;
			if (mSuggestionAppList != null && !mSuggestionAppList.isEmpty()) {
				aPackageName = mSuggestionAppList.get(pageNumber)
						.getPackageName();
			}

			return aPackageName;
		}

		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);

			// Reads the pager container's tag, if any, and passes it to the adapter's own empty
			// onAppDownloadView.
			if (container != null && container.getTag() != null) {
				String tag = container.getTag().toString();
				onAppDownloadView(tag);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterCallStateReceiver();
	}

	/********Call State Receiver - IncomingCallReceiver**********/
	private void registerIncomingCallStateReceiver() {
		// The field initializer runs before onCreate, so the receiver is already set when this is
		// called.
		if (_callNotifyReceiver != null)
			LocalBroadcastManager.getInstance(this).registerReceiver(
					_callNotifyReceiver, new IntentFilter(IntentUtil.INTENT_CALL_NOTIFY));
	}

	private void unregisterCallStateReceiver() {
		if (_callNotifyReceiver != null) {
			// Any IllegalArgumentException from unregistering is ignored, so onDestroy still
			// completes.
			try {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(
						_callNotifyReceiver);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	private BroadcastReceiver _callNotifyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A call-notify broadcast closes the download screen.
			finish();

		}
	};
	/********Call State Receiver END**********/
}
