/*
 * Backs the list of open web pages shown in a popup. Each row shows one WebviewItem's name and
 * URL, and the row matching the static currentWebViewItem is drawn larger and white. Lifting a
 * finger on a row dismisses the popup, switches to the browser tab and loads that page into the
 * ShortcutBrowser fetched from ActivityManagerUtil. The close icon plays a removal animation, and
 * when it ends the item is dropped, the bottom bar count is updated, and the browser is either
 * blanked (list now empty) or pointed at the last remaining page. getView also resizes the list so
 * that at most listShowSize rows are visible.
 */
package com.gardevik.gmpp.adapter;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.util.ActivityManagerUtil;
import com.gardevik.gmpp.util.DialogUtil;
import com.gardevik.gmpp.util.Util;
import com.gardevik.gmpp.view.MainTabActivity;
import com.gardevik.gmpp.view.R;
import com.gardevik.gmpp.view.ShortcutBrowser;
import com.gardevik.gmpp.widget.WebviewItem;

import java.util.ArrayList;

public class WebviewAdapter extends BaseAdapter {

	/**
	 * Static, so it is shared by every adapter instance; null means no page is current. Rows are
	 * matched to it by comparing name and URL text, not by object identity.
	 */
	public static WebviewItem currentWebViewItem = null;
	ArrayList<WebviewItem> dataList;
	MainTabActivity mMainTabActivity;
	/**
	 * Row count at which the list stops growing. With more items than this, the list height is
	 * fixed at this many row heights plus 5dp.
	 */
	int listShowSize = 5;
	View parentView;
	/**
	 * Held by close-icon clicks around deleteItem, which is itself synchronized on the adapter.
	 */
	Object deleteLock = new Object();

	/**
	 * Created without a Looper argument, so it runs on the thread that built the adapter.
	 * deleteItem posts TAB_MAINTAB here when the last page is closed, so the popup is dismissed in
	 * a later message rather than inside the animation callback.
	 */
	Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case Constants.TAB_MAINTAB:

				DialogUtil.dismissPopUpWebList();

				break;
			default:
				break;
			}

		}
	};

	public WebviewAdapter(MainTabActivity mMainTabActivity,
			ArrayList<WebviewItem> dataList, RelativeLayout webviewListBgView) {
		this.dataList = dataList;
		this.mMainTabActivity = mMainTabActivity;
		this.parentView = webviewListBgView;
	}

	@Override
	public int getCount() {
		// dataList is the caller's list, held by reference, so removals in deleteItem change the
		// caller's list too.
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the WebviewItem.
		return position;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int index = position;
		// A fresh row is inflated on every call. convertView is never reused as the row; it is
		// read only for its measured height below.
		final RelativeLayout itemView = (RelativeLayout) mMainTabActivity
				.getLayoutInflater()
				.inflate(R.layout.webviewlistitem, null);
		final TextView name = (TextView) itemView
				.findViewById(R.id.weblistitem_name);
		name.setText(dataList.get(position).getWebName());
		final TextView url = (TextView) itemView
				.findViewById(R.id.weblistitem_url);
		url.setText(dataList.get(position).getWebUrl());
		// Current row: 11dp converted to px, in white. Any other row, or any row when nothing is
		// current: 9dp converted to px, in the grey menu colour.
		if (currentWebViewItem != null) {
			if (currentWebViewItem.getWebName().equals(name.getText())
					&& currentWebViewItem.getWebUrl().equals(url.getText())) {
				name.setTextSize(Util.dip2px(mMainTabActivity, 11.0F));
				name.setTextColor(Color.WHITE);
			} else {
				name.setTextSize(Util.dip2px(mMainTabActivity, 9.0F));
				name.setTextColor(mMainTabActivity.getResources().getColor(
						R.color.menu_no_children));
			}
		} else {
			name.setTextSize(Util.dip2px(mMainTabActivity, 9.0F));
			name.setTextColor(mMainTabActivity.getResources().getColor(
					R.color.menu_no_children));
		}

		ImageView closeImg = (ImageView) itemView
				.findViewById(R.id.weblistitem_close);
		// index is captured when the row is bound, so the click removes whatever item sits at that
		// position when the animation ends.
		closeImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronized (deleteLock) {
					deleteItem(itemView, index);
				}
			}
		});
		// Returning true consumes every touch event, so the row opens on ACTION_UP and the list's
		// own item click handling receives nothing.
		itemView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					openItem(index);
					break;
				}
				return true;
			}
		});

		// Sizing needs a measured row. For example, 8 items with a 60px row give 60*5 = 300px plus
		// dip2px(5). With 5 or fewer items the list goes back to WRAP_CONTENT and the popup's
		// content view is set again so it re-lays out.
		if (convertView != null && dataList.size() > listShowSize) {
			if (convertView.getMeasuredHeight() != 0) {
				int windowHeight = convertView.getMeasuredHeight()
						* listShowSize;
				if (parentView != null) {
					ListView list = (ListView) parentView
							.findViewById(R.id.bottom_weblist);
					ViewGroup.LayoutParams lp = list.getLayoutParams();
					lp.height = windowHeight
							+ Util.dip2px(mMainTabActivity, 5.0F);
					list.setLayoutParams(lp);
				}

			}

		} else if (dataList.size() <= listShowSize && parentView != null) {
			ListView list = (ListView) parentView
					.findViewById(R.id.bottom_weblist);
			ViewGroup.LayoutParams lp = list.getLayoutParams();
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			list.setLayoutParams(lp);
			DialogUtil.getPopUpWebList().setContentView(parentView);
		}

		return itemView;
	}

	boolean isFinished = false;

	/**
	 * Starts the removal animation. All list and browser changes happen in onAnimationEnd, after
	 * the row has visibly disappeared.
	 */
	public synchronized void deleteItem(final RelativeLayout itemView,
			final int position) {
		final Animation loadAnimation = AnimationUtils.loadAnimation(
				itemView.getContext(), R.anim.webviewitem_remove_anim);

		// Reset for each deletion. onAnimationEnd sets it so that removal runs at most once per
		// animation.
		isFinished = false;
		loadAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (isFinished != true) {
					isFinished = true;
					// reflash stays true when nothing is current or the deleted item is the
					// current one. It must be computed before remove(), while position still
					// points at the item being deleted.
					boolean reflash = true;
					if (currentWebViewItem != null) {
						if (!dataList.get(position).equals(currentWebViewItem)) {
							reflash = false;
						}
					}

					dataList.remove(position);
					mMainTabActivity.getBottombar().setWebNumber(
							dataList.size());

					String mTitle;
					String mUrl;
					// Last page closed: the popup is dismissed through the handler, the browser's
					// web view is removed and marked blank, and no item is current.
					if (dataList.size() == 0) {
						loadAnimation.cancel();
						mHandler.sendEmptyMessage(Constants.TAB_MAINTAB);
						ShortcutBrowser browser = (ShortcutBrowser) ActivityManagerUtil
								.getObject("ShortcutBrowser");
						browser.removeWebView();
						browser.setBrowserBlank(true);
						browser.setRefleshAndExitDarkness();
						notifyDataSetChanged();

						currentWebViewItem = null;
					} else {

						// The last item in the list becomes current in both branches. For example,
						// with [A,B,C] and B current, deleting B leaves [A,C], makes C current and
						// reloads the browser with C's URL and title.
						notifyDataSetChanged();
						// remove last webview and add new webview
						mTitle = dataList.get(dataList.size() - 1).getWebName();
						mUrl = dataList.get(dataList.size() - 1).getWebUrl();

						currentWebViewItem = dataList.get(dataList.size() - 1);

						if (reflash != true) {
							loadAnimation.cancel();
						} else {
							ShortcutBrowser browser = (ShortcutBrowser) ActivityManagerUtil
									.getObject("ShortcutBrowser");
							browser.removeWebView();
							browser.init(mUrl, mTitle);
							loadAnimation.cancel();
						}
					}
				}
			}
		});
		itemView.startAnimation(loadAnimation);
	}

	/**
	 * Order matters: the popup is dismissed and the browser tab selected before the old web view
	 * is replaced and the tapped item recorded as current.
	 */
	public synchronized void openItem(final int position) {
		DialogUtil.dismissPopUpWebList();
		if (mMainTabActivity.getCurrentTab() != Constants.TAB_BROSWER) {
			mMainTabActivity.setCurrentTab(Constants.TAB_BROSWER);
		}

		String mTitle;
		String mUrl;
		mTitle = dataList.get(position).getWebName();
		mUrl = dataList.get(position).getWebUrl();
		ShortcutBrowser browser = (ShortcutBrowser) ActivityManagerUtil
				.getObject("ShortcutBrowser");
		browser.removeWebView();
		browser.init(mUrl, mTitle);
		currentWebViewItem = dataList.get(position);

	}

	public ArrayList<WebviewItem> getDataList() {
		return dataList;
	}

}
