/*
 * Runs an auto-scrolling image banner with a row of indicator dots. The constructor builds one
 * ImageView per remote URL, or uses local drawables when no URLs are given. It adds a matching dot
 * for each view, attaches the pager and starts a background thread. That thread sleeps between
 * steps and sends the next position to ViewHandler, which moves the pager on the UI thread. Every
 * page change, automatic or from a swipe, writes back to mCurPos and refreshes the dots, while
 * touch events pause and resume stepping through mIsContinue.
 */
package com.obtetec.gettaxi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtetec.net.L;
import com.obtetec.util.Adapter_home_banner;
import com.obtetec.util.ViewPagerCustomDuration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewPagerThread {

	public int mBannerPosition;

	private Thread mPagerThread = null;

	private ViewHandler mViewHandler = null;
	private Adapter_home_banner mPagerAdapter;
	private List<View> mBannerViews;
	private ViewPagerCustomDuration mBannerPager;
	private ImageView[] mPointImage;

	private int mEllipseRsc;
	private int mEllipseFocusRsc;

	public static final int VIEW_PAGER_DURATION = 8; // in second
	public static final int VIEW_PAGER_SCROLL_FACTOR = 10;

	private int mPagerDuration = VIEW_PAGER_DURATION; // in second
	/**
	 * Position shared by the pager thread, which advances it, and the UI thread, which sets it
	 * when a page is selected; being atomic, both threads see the same value.
	 */
	private AtomicInteger mCurPos = new AtomicInteger(0);
	/**
	 * While false, the thread keeps stepping mCurPos but sends no page changes; touch handling and
	 * suspendPagerThread clear it.
	 */
	private boolean mIsContinue = false;
	/**
	 * Direction of the bounce in setCurPos: true moves toward the last page, false toward the
	 * first.
	 */
	private boolean mIsGo = true;

	/**
	 * Generation counter: a pager thread keeps looping only while this still equals the value it
	 * captured at start.
	 */
	private int mInPagerLoopId = 0;
	private int[] mBannerImage = { R.drawable.banner_home };
	private boolean mLocalBanner = true;

	public ViewPagerThread(Context ctx, ImageLoader imageLoader, ViewGroup entry, ViewPagerCustomDuration pager, String[] serverUrls, String[] localUrls, int ellipseDrawable, int ellipseFocusDrawable, DisplayImageOptions optionRemote) {

		mEllipseRsc = ellipseDrawable;
		mEllipseFocusRsc = ellipseFocusDrawable;

		mLocalBanner = ((serverUrls == null) || (serverUrls.length == 0));
		mBannerViews = new ArrayList<View>();

		if (mLocalBanner) {
			setLocalBanner(ctx);
		} else {
			setRemoteBanner(ctx, imageLoader, serverUrls, optionRemote);
		}

		// ImageView LayoutParams
		int pointInWide = entry.getLayoutParams().height;
		// points

		mPointImage = new ImageView[mBannerViews.size()];
		for (int i = 0; i < mBannerViews.size(); i++) {
			ImageView image = new ImageView(ctx);
			// Each dot is a square whose side is the container's layout height.
			image.setLayoutParams(new ViewGroup.LayoutParams(pointInWide, pointInWide));
			image.setPadding(5, 5, 5, 5);

			mPointImage[i] = image;
			if (i == 0) {
				mPointImage[i].setBackgroundResource(mEllipseFocusRsc);
			} else {
				mPointImage[i].setBackgroundResource(mEllipseRsc);
			}
			entry.addView(mPointImage[i]);
		}

		mPagerAdapter = new Adapter_home_banner(mBannerViews);

		mBannerPager = pager;

		// Factor 10 is used for automatic scrolls; touch handling drops it to 1 while the user
		// drags.
		mBannerPager.setScrollDurationFactor(VIEW_PAGER_SCROLL_FACTOR);
		mBannerPager.setAdapter(mPagerAdapter);
		mBannerPager.setOnPageChangeListener(new GuidePageChangeListener());
		mBannerPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Dragging stops automatic paging, while lifting the finger, a cancel or any other
				// action turns it back on. Returning false lets the pager still handle the
				// gesture.
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_CANCEL:
					mIsContinue = true;
					break;
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					((ViewPagerCustomDuration) arg0).setScrollDurationFactor(1);
					mIsContinue = false;
					break;
				case MotionEvent.ACTION_UP:
					((ViewPagerCustomDuration) arg0).setScrollDurationFactor(1);
					mIsContinue = true;
					break;
				default:
					mIsContinue = true;
					break;
				}

				return false;
			}
		});

		if (mViewHandler == null) {

			mViewHandler = new ViewHandler(mBannerPager);
		} else {
			mViewHandler.setNewReference(mBannerPager);
		}

		mBannerPager.setCurrentItem(mCurPos.get());

		resumePagerThread();
	}

	public void pause() {
		suspendPagerThread();
	}

	public void resume() {
		resumePagerThread();
	}

	/**
	 * 设置GuidePageChangeListener监听器，监听viewPager中界面的改变，同时改变底部栏的图片
	 *
	 */
	private final class GuidePageChangeListener implements
			ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int pos) {
			
			// After quit has cleared the dots, late callbacks are ignored.
			if(mPointImage == null)
				return;

			// Storing the selected page lets auto-scrolling continue from where a swipe left off.
			mCurPos.getAndSet(pos);

			for (int i = 0; i < mPointImage.length; i++) {
				try {
					if (i == pos) {
						mPointImage[i]
								.setBackgroundResource(mEllipseFocusRsc);
					} else {
						mPointImage[i].setBackgroundResource(mEllipseRsc);
					}
				} catch (Exception e) {

				}
			}

		}
	}

	// handler update banner UI
	static class ViewHandler extends Handler {
		private WeakReference<ViewPagerCustomDuration> mBannerPager;

		ViewHandler(ViewPagerCustomDuration pager) {
			mBannerPager = new WeakReference<ViewPagerCustomDuration>(pager);
		}

		public void setNewReference(ViewPagerCustomDuration pager) {
			mBannerPager = new WeakReference<ViewPagerCustomDuration>(pager);
		}

		@Override
		public void handleMessage(Message msg) {
			// The pager is held weakly, so messages that arrive after it has been collected are
			// dropped.
			ViewPagerCustomDuration pager = mBannerPager.get();
			if (pager == null)
				return;

			try {
				pager.setScrollDurationFactor(VIEW_PAGER_SCROLL_FACTOR);
				// msg.what is the target page; moving to page 0 uses factor 1, and every other
				// page uses factor 10.
				if (msg.what == 0) {
					pager.setScrollDurationFactor(1);
				}

				pager.setCurrentItem(msg.what);
			} catch (Exception ignored) {
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Interrupts the thread and halts paging but keeps the thread reference, so a later resume
	 * bumps the loop id before starting a new thread.
	 */
	private void suspendPagerThread() {
		if (mPagerThread != null) {
			try {
				L.msg("suspendPagerThread 0 " + mPagerThread.isInterrupted() + "\n");

				mPagerThread.interrupt();

				L.msg("suspendPagerThread 1 " + mPagerThread.isInterrupted() + "\n");

				mIsContinue = false;
			} catch (Exception e) {
				L.msg("quitPagerThread: ", e);
			}
		}
	}

	private void resumePagerThread() {
		if (mPagerThread != null) {
			// Bumping the loop id makes the old thread leave its loop. An interrupt that lands
			// during its sleep is restored by setCurPos's catch, so the loop also stops on it.
			mInPagerLoopId++;
			suspendPagerThread();
		}

		mPagerThread = null;
		mIsContinue = true;

		mPagerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean quit = false;
				// Read on the new thread, so it records the loop id in force when that thread
				// actually starts running.
				final int saveApId = mInPagerLoopId;

				quit = Thread.interrupted();

				while (!quit && (mInPagerLoopId == saveApId)) {
					if (mIsContinue == true) {
						// Sends the position before stepping, so the shown page changes once per
						// sleep: with 3 pages the sequence is 0, 1, 2, 1, 0, spaced 8 seconds
						// apart.
						mViewHandler.sendEmptyMessage(mCurPos.get());
					}

					if (mCurPos == null)
						break;

					try {
						setCurPos();
					} catch (Exception e) {
					}

					quit = Thread.interrupted();
				}

				L.msg("quit: interrupted " + Thread.interrupted()
						+ ", inPagerLoopId " + mInPagerLoopId + ", saveApId "
						+ saveApId + "\n");
			}
		});

		mPagerThread.start();
	}

	private void quitPagerThread() {
		// With the id advanced and no new thread started, nothing sends further page messages.
		mInPagerLoopId++;
		suspendPagerThread();

		mPagerThread = null;
	}

	/**
	 * Stops the thread and drops the dots, banner views and pager. The list the adapter was built
	 * on is cleared and the adapter notified before the references are released.
	 */
	public void quit() {
		quitPagerThread();

		mPointImage = null;

		if (mBannerViews != null) {
			mBannerViews.clear();
			mPagerAdapter.notifyDataSetChanged();
		}
		mBannerViews = null;

		mBannerPager = null;

		L.msg("ViewPagerThread quit\n");
	}

	private void setLocalBanner(Context ctx) {
		for (int i = 0; i < mBannerImage.length; i++) {
			final ImageView IVbanner = new ImageView(ctx);

			android.view.ViewGroup.LayoutParams layoutParams = new android.view.ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 180);

			IVbanner.setScaleType(ImageView.ScaleType.CENTER_CROP);
			IVbanner.setLayoutParams(layoutParams);
			IVbanner.setBackgroundResource(mBannerImage[i]);
			IVbanner.setTag(i);
			// Local banners only record which one was tapped; onClickBanner is not called.
			IVbanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mBannerPosition = (Integer) IVbanner.getTag();
					return;
				}
			});
			mBannerViews.add(IVbanner);
		}
	}

	public void onClickBanner(int pos) {
		L.msg("banner %s pressed\n", pos);
	}

	private void setRemoteBanner(Context ctx, ImageLoader imageLoader, String[] serverUrls, DisplayImageOptions optionRemote) {
		for (int i = 0; i < serverUrls.length; i++) {
			final ImageView IVbanner = new ImageView(ctx);

			android.view.ViewGroup.LayoutParams layoutParams = new android.view.ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 180);

			IVbanner.setScaleType(ImageView.ScaleType.FIT_XY);
			IVbanner.setLayoutParams(layoutParams);
			// The local banner drawable is set as the background behind whatever the image loader
			// displays.
			IVbanner.setBackgroundResource(R.drawable.banner_home);

			imageLoader.displayImage(serverUrls[i], IVbanner, optionRemote);

			IVbanner.setTag(i);
			IVbanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag set above gives the banner's index, e.g. 2 for the third URL, which
					// is stored and passed to onClickBanner.
					mBannerPosition = (Integer) IVbanner.getTag();
					onClickBanner(mBannerPosition);
					return;
				}
			});
			mBannerViews.add(IVbanner);
		}
	}

	/**
	 * The position moves up from 0 to mPointImage.length - 1 and then back down. This runs on the
	 * pager thread, so the sleep sets the interval: 8 s gives 8000 ms.
	 */
	private void setCurPos() {
		if (mCurPos == null)
			return;

		if (mCurPos.get() <= 0) {
			mIsGo = true;
		}
		if (mCurPos.get() >= mPointImage.length - 1) {
			mIsGo = false;
		}
		if (mIsGo) {
			mCurPos.incrementAndGet();
		} else {
			mCurPos.decrementAndGet();
		}

		try {
			Thread.sleep(1000 * mPagerDuration);
		} catch (Exception e) {
			L.msg("sleep: ", e);
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
