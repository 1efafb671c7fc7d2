/*
 * Shows a 4x1 home-screen widget that rotates news headlines, either from one channel chosen by
 * URL or from all channels together. The background handler gets message 1 (logged as resume) and
 * message 2 (logged as pause). On resume, the RSS client is initialised once for all instances and
 * the receiver is registered, and then OnResume runs. OnResume restores the configuration, decides
 * whether to reload or refresh headlines, and picks the loading, no-headlines or headline view.
 * Refresh results arrive as broadcasts in getIntentAction, which reloads the list and restarts the
 * UI handler's 3-second rotation. The static fields are shared by every instance in the process.
 */
package com.htc.NewsReaderWidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.home.AbstractWidgetView;
import com.htc.roseclient.Channel;
import com.htc.roseclient.Headline;
import com.htc.roseclient.RSSUtil;
import com.htc.wrapper.IROSECallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class NewsWidgetView_small extends AbstractWidgetView {

	private static final String LOG_TAG = "NewsWidgetView_small";

	 /**
	  * Every log call in this class is gated on this flag.
	  */
	 private static final boolean DEBUG_MODE = true;
	    private static final boolean LOG = true;

	/**
	 * Package and activity classes of the reader app, used when the button is tapped or a headline
	 * is clicked.
	 */
	private final String NEWS_PKG = "com.htc.newsreader";
	private final String NEWS_CLASS = "com.htc.newsreader.TabSwitchAct";
	private final String NEWS_CLASS2 = "com.htc.newsreader.FullSummaryAct";
	/**
	 * Sent as the "mode" extra when a headline is opened.
	 */
	private int FROM_WIDGET = 304;

	private View widgetView;

	/**
	 * Set when OnResume starts an all-channel refresh. Cleared when the last result is counted in
	 * getIntentAction, or when a pause cancels the tasks.
	 */
	private static boolean isRefreshingAll = false;
	/**
	 * Number of outstanding all-channel refresh tasks. RefreshAllChannelThread adds to it, and
	 * each counted result broadcast takes one away. A pause resets it to 0.
	 */
	private static int refreshCounter = 0;
	/**
	 * Mirrors the "is_sync_widget" setting; getHeadlineList writes it back as false.
	 */
	private static boolean isListChanged = false;

	/**
	 * Keeps a second RefreshAllChannelThread from fetching and starting tasks while one refresh
	 * round is still in progress.
	 */
	private static boolean isThreadRun = false;

	/**
	 * Replaced wholesale by RSSUtil.getChannels() in the refresh thread, getThisChannel and
	 * OnResume.
	 */
	public static ArrayList<Channel> channelList = new ArrayList<Channel>();
	/**
	 * Maps channel id to the task id of its refresh. It is written from the refresh thread and
	 * read from the receiver and pause paths, hence the concurrent map.
	 */
	public static Map<Integer, Integer> map = new ConcurrentHashMap<Integer, Integer>();
	private static final int SUCCESS = 0;

	private String channelURL = "";
	private String channelName = "";
	/**
	 * True until the first pause. While true, resume counts this instance in widgetCount, a
	 * non-empty list starts rotating at once, and an empty single channel is refreshed.
	 */
	private boolean firstLayout = true;
	/**
	 * Lets an empty single channel trigger a refresh. It is set by onActivityResult and cleared
	 * once a refresh result for this channel arrives.
	 */
	private boolean updateFlag = true;

	/**
	 * Selects all-channel mode (true) or single-channel mode (false). It is read from the back
	 * intent or from the stored properties.
	 */
	private boolean SHOW_ALL = false;
	/**
	 * Last-update timestamp of the list currently loaded. OnResume compares it with the stored or
	 * channel time to decide on a reload.
	 */
	private long updTime = 0;
    private int headlineSize = 0;
	/**
	 * Index of the next headline to show. After headline i is displayed it holds i + 1, so the
	 * click handler subtracts one.
	 */
	private int headlineIndex = 0;
	private int thisChannelID = 0;
	private int task_id = -1;

	/**
	 * Configuration returned by the subscribe screen. OnResume uses it once, persists it, then
	 * sets it to null.
	 */
	private Intent mBackIntent;

	private TextView tvLoadNews;
	private TextView tvNoHeadlines;
	private TextView tvTitle;
	private TextView tvContent;
	private ImageView ivButton;
	private ImageView ivStripe;

	private IntentFilter mIntentFilter;
	private BroadcastReceiver mReceiver = null;

	/**
	 * The "sort_order" value used for the last sort. OnResume re-sorts when the setting no longer
	 * matches.
	 */
	private String sortBy = "";
	/**
	 * False while the list is being reloaded, true once a headline has been drawn, so clicks never
	 * open a position from a stale list.
	 */
	private boolean isClickable = false;

	/**
	 * sortBySetting reassigns this field rather than filling it, so code holding the old reference
	 * sees a different list.
	 */
	public ArrayList<Headline> headlineList = new ArrayList<Headline>();
	

	private OnResume rOnResume;
	private SetLoadingView slv;
	private SetView sv;
	private SetNoHeadlinesView snhv;

    /**
     * Keeps the returned data for the next OnResume run. Setting updateFlag again lets an empty
     * chosen channel be refreshed automatically.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(DEBUG_MODE) Log.i("Surmin", "4_1 widgeton:  ActivityResult()...");

    	if(DEBUG_MODE) Log.i("Surmin", "Intent data = " + data);
    	if(DEBUG_MODE) Log.i("Surmin", "requestCode = " + requestCode);
    	if(DEBUG_MODE) Log.i("Surmin", "resultCode = " + resultCode);

        mBackIntent = data;
        updateFlag = true;

    }

	public NewsWidgetView_small() {
	}

	public int getLayoutResource() {
		return R.layout.news_widget_small;
	}

	public int getNotifyType() {
		return 20;
	}

    /**
     * Drops both pending rotation messages, which stops the headline cycle until resume schedules
     * message 1 again.
     */
    public void onNotifyWidgetPause(int causeFlag) {
        if (mUiHandler != null) {
            mUiHandler.removeMessages(1);
            mUiHandler.removeMessages(2);
        }
    }

    /**
     * The widget spans 4 cells wide and 1 cell high.
     */
    public int getSpanX() {
        return 4;
    }

    public int getSpanY() {
        return 1;
    }

	@Override
	public void onLayoutInflated(View widgetView, int widgetId, Intent backIntent) {

		 super.onLayoutInflated(widgetView, widgetId, backIntent);
		 myLog("LayoutInflated");

		 myLog("0000000000000000000000000000");

		this.widgetView = widgetView;
		this.mBackIntent = backIntent;

		tvLoadNews = (TextView) widgetView.findViewById(R.id.load_small);
		tvNoHeadlines = (TextView) widgetView.findViewById(R.id.nonews_small);
		tvTitle = (TextView) widgetView.findViewById(R.id.title_small);
		tvContent = (TextView) widgetView.findViewById(R.id.content_small);
		ivButton = (ImageView) widgetView.findViewById(R.id.button);
		ivStripe = (ImageView) widgetView.findViewById(R.id.vertical_stripe);

		rOnResume = new OnResume();
		mIntentFilter = new IntentFilter();
		slv = new SetLoadingView();
		sv = new SetView();
		snhv = new SetNoHeadlinesView();
		mIntentFilter.addAction("com.htc.news.INTENT_TASK_RESULT");
		mIntentFilter.addAction("com.htc.news.INITCOMPLETE");

		tvContent.setOnClickListener(widgetViewClickListener);
		tvContent.setOnLongClickListener(mLongClickListener);

		tvTitle.setOnClickListener(widgetViewClickListener);
		tvTitle.setOnLongClickListener(mLongClickListener);
		ivButton.setOnClickListener(widgetLaunchApClickListener);
		ivButton.setOnLongClickListener(mLongClickListener);

		// The widget starts in the loading state until OnResume picks a view.
		mUiHandler.post(slv);

	}

	/** widget Launch NewsReader AP............. */
	private View.OnClickListener widgetLaunchApClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			launchAp();
		}
	};

	/** How to deal with LongClick ... */
	private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			// Forwards to the host activity with the host view rather than the tapped child, so a
			// long press anywhere acts on the whole widget. The cast requires the host activity to
			// implement OnLongClickListener.
			return ((View.OnLongClickListener) mHostActivity).onLongClick(mHostView);
		}
	};

	private View.OnClickListener widgetViewClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(DEBUG_MODE) Log.i("Listener", "mWidgetId = " + mWidgetId + ", Listener: onClick()...");
			if(DEBUG_MODE) Log.i("Listener", "headlineIndex = " + headlineIndex);
			// headlineIndex is already past the displayed item: showing index 2 leaves it at 3,
			// giving position 2. A value of 0 is clamped to position 0.
			final int selPosition = (headlineIndex - 1) < 0 ? 0 : (headlineIndex - 1);
			if (DEBUG_MODE) myLog("headline size" + headlineList.size());
			// With the no-headlines view showing, a click opens the subscribe screen with
			// mWidgetId as the request code, instead of opening a headline.
			if (tvNoHeadlines.getVisibility() == TextView.VISIBLE) {
				Intent intent = new Intent("Subscribe");
				intent.setType("com.htc.NewsReaderWidget/subscribe_act");
				mHostActivity.startActivityForResult(intent, mWidgetId);
			} else {
				Intent i2 = new Intent();
                myLog("Position:" + selPosition);
				i2.setClassName(NEWS_PKG, NEWS_CLASS2);
				i2.setAction("FROM_WIDGET");
				i2.putExtra("CHANNEL_ID", thisChannelID);
				i2.putExtra("SHOW_ALL", SHOW_ALL);
				i2.putExtra("mode", FROM_WIDGET);
				i2.putExtra("position", selPosition);
				// Clicks are ignored while isClickable is false, that is, until a headline from
				// the current list is on screen.
				if(isClickable){
					mHostActivity.startActivity(i2);
				}
			}
		}
	};

	@Override
	public void onLayoutRemoved() {

		try {
			if (!Utilities.utilInit) {
				Utilities.widgetCount--;
				if (DEBUG_MODE) myLog("widgetCount" + Utilities.widgetCount);
				if (Utilities.widgetCount == 0) {
					RSSUtil.Unbind();
					Utilities.utilInit = true;
					if (DEBUG_MODE) myLog("unbind success");
				}
			}
		} catch (Throwable t) {
            Log.e(LOG_TAG, "Error in unregister widget", t);
        }
        if (DEBUG_MODE) myLog("onLayoutRemoved");
        super.onLayoutRemoved();
	}

	/**
	 * Unregisters the receiver so a paused widget gets no results, cancels an all-channel refresh
	 * in progress and resets its counter, and clears firstLayout so later resumes use the delayed
	 * rotation start.
	 */
	private void onWidgetPause() {
		if (mReceiver != null) {
			widgetView.getContext().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (isRefreshingAll) {
			cancelTask();
			refreshCounter = 0;
			isRefreshingAll = false;
		}
		if (firstLayout) {
			firstLayout = false;
		}
		if (DEBUG_MODE) myLog("onWidgetPause");
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			if (DEBUG_MODE) myLog("WHAT_ON_RESUME utilInit " + Utilities.utilInit);
			if (firstLayout) {
				// Counted only on the first resume, because firstLayout is cleared at the first
				// pause.
				Utilities.widgetCount++;
				if (DEBUG_MODE) myLog("widgetCOunt" + Utilities.widgetCount);
			}
			if (Utilities.utilInit) {
				if (DEBUG_MODE) myLog("init RSSutil");
				RSSUtil.Init(widgetView.getContext(), new RSS_Callback());

				mReceiver = new BroadcastReceiver() {
					public void onReceive(Context mContext, Intent mIntent) {
						getIntentAction(mIntent);
					}
				};
				// Registered here so OnResume, which checks mReceiver, does not register a second
				// receiver.
				widgetView.getContext().registerReceiver(mReceiver, mIntentFilter);

			} else {
				if (DEBUG_MODE) {

					// This branch only logs; it does not change any state.
					if (Boolean.valueOf(Utilities.getSettingValue(widgetView.getContext(), "is_sync_widget")))
						myLog("reloading 000");
				}
				mHandler.post(rOnResume);
			}

			break;
		case 2:
			onWidgetPause();
			if (DEBUG_MODE) myLog("WHAT_ON_PAUSE");
			break;
		default:
			super.handleMessage(msg);
			break;

		}

 	}

	@Override
	public void handleUiMessage(Message msg) {

	    if(DEBUG_MODE) Log.i("Surmin", "__");
	    if(DEBUG_MODE) Log.i("Surmin", "mWidgetId= " + mWidgetId + ": handleUiMessage()...");

	    switch (msg.what) {
			case 1:
			    if(DEBUG_MODE) Log.i("Surmin", "msg.what = 1");

			    if(DEBUG_MODE) Log.i("Surmin", "SHOW_ALL = " + SHOW_ALL);
			    if(DEBUG_MODE) Log.i("Surmin", "tvTitle.getVisibility() = " + tvTitle.getVisibility());
			    if(DEBUG_MODE) Log.i("Surmin", "index = headlineIndex = " + headlineIndex);
			    if(DEBUG_MODE) Log.i("Surmin", "headlineSize = " + headlineSize);
				if(DEBUG_MODE) Log.i("Surmin", "indexSize = " + headlineList.size());

                // Messages 1 and 2 form a rotation. Each one shows the headline at headlineIndex
                // and schedules the other 3000 ms later, so the widget moves to the next headline
                // every 3 seconds. Removing the pending opposite message first keeps only one
                // timer running. A reload that emptied the list stops the rotation here.
                if (headlineList.isEmpty()) break;
                // The rotation can start while the loading or no-headlines view is up, so the
                // headline views are switched in first.
                if (tvTitle.getVisibility() != TextView.VISIBLE) {
                    mUiHandler.post(sv);
                }
                // Wraps the index. With 3 headlines, showing index 2 leaves headlineIndex at 3,
                // and the next message resets it to 0. It also covers a list that shrank after a
                // reload.
                if (headlineIndex >= headlineList.size()) {
                    if(DEBUG_MODE) Log.i("Surmin", "headlineIndex == headlineList.size()");
                    if(DEBUG_MODE) Log.i("Surmin", "change headlineIndex to be 0");
                    headlineIndex = 0;
                }

			    tvTitle.setText(headlineList.get(headlineIndex).getTitle());
				tvContent.setText(headlineList.get(headlineIndex).getDescription());

				if(DEBUG_MODE) Log.i("Surmin", "mUiHandler.removeMessages( 2 )");
			    if(DEBUG_MODE) Log.i("Surmin", "mUiHandler.sendEmptyMessageDelayed( 2, 3000 )");
				mUiHandler.removeMessages(2);
				mUiHandler.sendEmptyMessageDelayed(2, 3000);

                // Read headlines are drawn in the plain typeface with the stripe hidden. Unread
                // ones are bold, with the stripe shown and the unread colours.
                if (headlineList.get(headlineIndex).isReadMark()) {
                    ivStripe.setVisibility(View.INVISIBLE);
                    tvTitle.setTypeface(Typeface.DEFAULT);
                    tvTitle.setTextColor(widgetView.getContext().getResources().getColor(R.color.widget_small_title_read));
                    tvContent.setTextColor(widgetView.getContext().getResources().getColor(R.color.widget_small_content_read));
                } else {
                    ivStripe.setVisibility(View.VISIBLE);
                    tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    tvTitle.setTextColor(widgetView.getContext().getResources().getColor(R.color.widget_small_title_unread));
                    tvContent.setTextColor(widgetView.getContext().getResources().getColor(R.color.widget_small_content_unread));
                }

                ++headlineIndex;

                if(DEBUG_MODE) Log.i("Surmin", "Before leaving \"" + msg.what + "\", headlineIndex++ => headlineIndex = " + headlineIndex);
                if(DEBUG_MODE) Log.i("Surmin", "__");

                 isClickable = true;
                break;

            // Same as message 1, but it does not switch the view and it schedules message 1,
            // closing the two-message loop.
            case 2:
            	 if(DEBUG_MODE) Log.i("Surmin", "msg.what = 2");

	            if(DEBUG_MODE) Log.i("Surmin", "SHOW_ALL = " + SHOW_ALL);
	            if(DEBUG_MODE) Log.i("Surmin", "tvTitle.getVisibility() = " + tvTitle.getVisibility());
	            if(DEBUG_MODE) Log.i("Surmin", "index = headlineIndex = " + headlineIndex);
	            if(DEBUG_MODE) Log.i("Surmin", "headlineSize = " + headlineSize);
				if(DEBUG_MODE) Log.i("Surmin", "indexSize = " + headlineList.size());

				if (headlineList.isEmpty()) break;
				if (headlineIndex >= headlineList.size()) {
                    if(DEBUG_MODE) Log.i("Surmin", "headlineIndex == headlineList.size()");
                    if(DEBUG_MODE) Log.i("Surmin", "change headlineIndex to be 0");
                    headlineIndex = 0;
                }

                tvTitle.setText(headlineList.get(headlineIndex).getTitle());
                tvContent.setText(headlineList.get(headlineIndex).getDescription());


                if(DEBUG_MODE) Log.i("Surmin", "mUiHandler.removeMessages(1)");
                if(DEBUG_MODE) Log.i("Surmin", "mUiHandler.sendEmptyMessageDelayed(1, 3000)");
                mUiHandler.removeMessages(1);
			    mUiHandler.sendEmptyMessageDelayed(1, 3000);

				if (headlineList.get(headlineIndex).isReadMark()) {
			        ivStripe.setVisibility(View.INVISIBLE);
			        tvTitle.setTypeface(Typeface.DEFAULT);
			        tvTitle.setTextColor(widgetView.getContext().getResources().getColor(R.color.widget_small_title_read));
			        tvContent.setTextColor(widgetView.getContext().getResources().getColor(R.color.widget_small_content_read));
			    } else {
			        ivStripe.setVisibility(View.VISIBLE);
			        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
			        tvTitle.setTextColor(widgetView.getContext().getResources().getColor(R.color.widget_small_title_unread));
			        tvContent.setTextColor(widgetView.getContext().getResources().getColor(R.color.widget_small_content_unread));
			    }

				++headlineIndex;

				if(DEBUG_MODE) Log.i("Surmin", "Before leaving \"" + msg.what + "\", headlineIndex++ => headlineIndex = " + headlineIndex);
				if(DEBUG_MODE) Log.i("Surmin", "__");

			    isClickable = true;
			 	break;
	    }
	    // The superclass also sees every UI message, including both rotation messages.
	    super.handleUiMessage(msg);
	}

	private class SetView implements Runnable {
		/**
		 * Shows the headline views. The stripe's visibility is left to the rotation, which sets it
		 * from the read mark.
		 */
		public void run() {
			tvNoHeadlines.setVisibility(View.INVISIBLE);
			tvLoadNews.setVisibility(View.INVISIBLE);

			tvTitle.setVisibility(View.VISIBLE);
			tvContent.setVisibility(View.VISIBLE);

		}
	}

	private class SetLoadingView implements Runnable {
		/**
		 * Hides everything except the loading text, which opens the reader app when tapped.
		 */
		public void run() {
			tvNoHeadlines.setVisibility(View.INVISIBLE);

			tvTitle.setVisibility(View.INVISIBLE);
			tvContent.setVisibility(View.INVISIBLE);
			ivStripe.setVisibility(View.INVISIBLE);

			tvLoadNews.setVisibility(View.VISIBLE);
			tvLoadNews.setOnClickListener(widgetLaunchApClickListener);
			tvLoadNews.setOnLongClickListener(mLongClickListener);
		}
	}

	private class SetNoHeadlinesView implements Runnable {
		/**
		 * Hides everything except the no-headlines text, which shares the headline click listener
		 * and so opens the subscribe screen.
		 */
		public void run() {
			tvLoadNews.setVisibility(View.INVISIBLE);

			tvTitle.setVisibility(View.INVISIBLE);
			tvContent.setVisibility(View.INVISIBLE);
			ivStripe.setVisibility(View.INVISIBLE);

			tvNoHeadlines.setVisibility(View.VISIBLE);

			tvNoHeadlines.setOnClickListener(widgetViewClickListener);
			tvNoHeadlines.setOnLongClickListener(mLongClickListener);
		}
	}


	class RefreshAllChannelThread extends Thread {
		/**
		 * Counts the channels whose refreshing flag is 0 before starting any task, so result
		 * broadcasts always compare against the full count. Each such channel is then marked
		 * refreshing, a refresh is started for it, and its task is recorded in map. Example: 5
		 * channels, 2 already refreshing, gives refreshCounter 3 and three tasks.
		 */
		public void run() {
			if (DEBUG_MODE) myLog("isThreadRun" + isThreadRun);
			if (!isThreadRun) {
				isThreadRun = true;
				if (DEBUG_MODE) myLog("isThreadRun2" + isThreadRun);
				// Replaces the shared channel list for every instance.
				channelList = RSSUtil.getChannels();
				if (channelList.size() > 0) {
					for (int index = 0; index < channelList.size(); index++) {
						if (channelList.get(index).getChannelRefreshing() == 0) {
							refreshCounter++;
						}
					}
					int task[];
					if (refreshCounter > 0) {
						task = new int[refreshCounter];
						if (DEBUG_MODE) myLog("Refresh Counter" + refreshCounter);
						int taskIndex = 0;
						for (int index = 0; index < channelList.size(); index++) {
							if (channelList.get(index).getChannelRefreshing() == 0) {
								int c_id = channelList.get(index).getChannelId();
								RSSUtil.setChannelRefreshing(c_id, 1);
								task[taskIndex] = RSSUtil.RefreshChannel(new RSS_Callback(), c_id);

								map.put(c_id, task[taskIndex]);
								taskIndex++;
							}

						}

					}

				}

			}

		}
	}

	/**
	 * Sums RSSUtil's per-channel headline counts over channelList. OnResume starts a full refresh
	 * when the sum is 0.
	 */
	private int getHeadlineCount() {
		int count = 0;
		for (int index = 0; index < channelList.size(); index++) {
			int tmp_channel_id = channelList.get(index).getChannelId();
			count += RSSUtil.getHeadlineCount(tmp_channel_id);
		}
		return count;
	}

	/**
	 * Handles the two broadcast actions. In all-channel mode, every task result reloads all
	 * headlines and restarts the rotation, and the last result also records the update time and
	 * picks the final view. In single-channel mode, only results for thisChannelID are acted on.
	 */
	private void getIntentAction(Intent mIntent) {
		String action = mIntent.getAction();
		myLog(action);

		myLog("task_id:" + mIntent.getIntExtra("taskId", -1) + ", result_id:" + mIntent.getIntExtra("resultId", -1));
		if (action.equals("com.htc.news.INTENT_TASK_RESULT")) {

			if (SHOW_ALL) {
				// The extra defaults to -1 when the broadcast carries no channel id.
				int c_id = mIntent.getIntExtra("channelId", -1);
				// Only a result whose task is still in map counts down, so each result counts once
				// for all instances, and the count is never taken below 0.
				if (map.remove(c_id) != null && refreshCounter > 0) {
					refreshCounter -= 1;
				}
				RSSUtil.setChannelRefreshing(c_id, 0);
				getHeadlineList();
				if (headlineList.size() > 0) {
					mUiHandler.post(sv);
					mUiHandler.sendEmptyMessage(1);
				}
				if (DEBUG_MODE) myLog("Intent_rask_result" + refreshCounter);
				if (refreshCounter == 0) {
					// Storing the time and keeping it in updTime means the next OnResume sees no
					// time change for this refresh.
					updTime = Calendar.getInstance().getTimeInMillis();
					Utilities.updateSetting(widgetView.getContext(), "last_update_time", String.valueOf(updTime));
					isRefreshingAll = false;
					isThreadRun = false;
					if (headlineList.size() > 0) {
						mUiHandler.post(sv);
					} else {
						mUiHandler.post(snhv);
					}
				}
			} else if (!SHOW_ALL && thisChannelID == mIntent.getIntExtra("channelId", -1)) {
				// Records the channel's own modify time as the last update. Clearing updateFlag
				// makes an empty result show the no-headlines view rather than start another
				// refresh.
				Utilities.updateSetting(widgetView.getContext(), "last_update_time", String.valueOf(getThisChannel().getLastModifyTime()));
				updateFlag = false;

				// The list is replaced on the UI handler thread, the same thread that reads it
				// during rotation.
				mUiHandler.post(new Runnable() {
					public void run() {
						headlineList = RSSUtil.getHeadlineByChannelID(thisChannelID);
						if (headlineList.size() == 0) {
							mUiHandler.post(snhv);
						} else {
							sortBySetting(headlineList);
							mUiHandler.post(sv);
							mUiHandler.sendEmptyMessage(1);
						}
					}
				});
			}

		} else if (action.equals("com.htc.news.INITCOMPLETE")) {
			// Every registered instance receives this broadcast, so all of them rerun OnResume,
			// not only the instance that called Init.
			mHandler.post(rOnResume);
		}
	}

	/**
	 * Clears the old list, fetches every channel's headlines and the current sort setting, and
	 * lets sortBySetting assign the sorted result to headlineList. It then writes "is_sync_widget"
	 * back as false.
	 */
	private void getHeadlineList() {
		if (DEBUG_MODE) myLog("getHeadlineList start");
		headlineList.clear();
		ArrayList<Headline> tmpHeadlineList = RSSUtil.getAllHeadlines();

		sortBy = Utilities.getSettingValue(widgetView.getContext(), "sort_order");

        sortBySetting(tmpHeadlineList);

		isListChanged = false;
		Utilities.updateSetting(widgetView.getContext(), "is_sync_widget", String.valueOf(isListChanged));
	}

	/**
	 * Reverse lookup of map, scanning every entry for the given task id. It returns the first
	 * matching channel id, or -1 when no entry matches.
	 */
	private int getChannelId(int taskId) {

		Iterator<Map.Entry<Integer, Integer>> itor = map.entrySet().iterator();
		if (DEBUG_MODE) myLog("mapsize:" + map.size());
		while (itor.hasNext()) {
			Map.Entry<Integer, Integer> m = itor.next();
			if (m.getValue() == taskId)
				return m.getKey();
		}
		return -1;

	}

	/**
	 * Clears the refreshing flag of every mapped channel and cancels its task; the entries
	 * themselves stay in map. isThreadRun is reset inside the loop, so only when map has at least
	 * one entry.
	 */
	private void cancelTask() {
		Iterator<Map.Entry<Integer, Integer>> itor = map.entrySet().iterator();
		if (DEBUG_MODE) myLog("mapsize:" + map.size());
		while (itor.hasNext()) {
			Map.Entry<Integer, Integer> m = itor.next();
			RSSUtil.setChannelRefreshing(m.getKey(), 0);
			RSSUtil.cancelTask(m.getValue());
			isThreadRun = false;
		}

	}

	/**
	 * Takes the URL from the stored properties (a missing value becomes the string "null"), then
	 * scans the freshly fetched channels; the last match wins and also sets channelName. When
	 * nothing matches, it returns a new Channel, whose id OnResume checks against -1.
	 */
	private Channel getThisChannel() {

		Properties props = mHost.load();
		if (props != null) {
			channelURL = String.valueOf(props.getProperty("URL"));
		}
		if (DEBUG_MODE) myLog("channelURL" + channelURL);
		int id = -1;

		channelList = RSSUtil.getChannels();
		for (int index = 0; index < channelList.size(); index++) {
			if (channelList.get(index).getChannelURL().equals(channelURL)) {
				id = index;
				channelName = channelList.get(index).getChannelName();
			}
		}
		if (id >= 0) {
			return channelList.get(id);
		} else {
			return new Channel();
		}

	}

	/**
	 * Binder callback passed to Init and RefreshChannel. The channel callbacks only log; refresh
	 * results are handled through the result broadcast instead.
	 */
	private class RSS_Callback extends IROSECallback.Stub {

		public void onChannelReceive(int taskid, int Err) throws RemoteException {

			if (DEBUG_MODE) myLog("onChannelReceive, task id = " + taskid + ", ErrCode = " + Err);
			switch (Err) {
			case SUCCESS:
				if (DEBUG_MODE) myLog("ADD CHANNEL SUCCESS");
				break;

			default:
				break;

			}
		}

		public void onChannelRefresh(int taskid, int Err) throws RemoteException {
			if (DEBUG_MODE) myLog("onChannelRefresh, task id = " + taskid + ", ErrCode = " + Err);
			if (DEBUG_MODE) myLog("refreshCounter" + refreshCounter);
			switch (Err) {
			case SUCCESS:

				if (refreshCounter == 0) {
					if (DEBUG_MODE) myLog("REFRESH HEADLINE SUCCESS" + refreshCounter);
				}
				break;

			default:
				if (DEBUG_MODE) myLog("REFRESH HEADLINE Fail" + taskid);
				if (refreshCounter == 0) {
					if (DEBUG_MODE) myLog("REFRESH HEADLINE Fail" + refreshCounter);
				}
				break;

			}

		}

		public void onSearchRecvedOne(int taskid, String siteName, String siteUrl, String description) throws RemoteException {
		}

		public void onSearchRecvedResult(int taskid, int Err) throws RemoteException {
		}

		public void onOPMLResult(int taskid, int Err) throws RemoteException {

		}

		/**
		 * Marks the client as initialised, resumes this instance, and broadcasts INITCOMPLETE so
		 * other registered instances resume too.
		 */
		public void onInitComplete(int Err) throws RemoteException {
			if (DEBUG_MODE) myLog("onInitComplete");
			Utilities.utilInit = false;
			mHandler.post(rOnResume);
			Intent intent = new Intent();
			intent.setAction("com.htc.news.INITCOMPLETE");
			widgetView.getContext().sendBroadcast(intent);
		}

	}

	public static void myLog(String mString) {
	        Log.d(LOG_TAG, mString);
	}

	private class OnResume implements Runnable {
		/**
		 * Restores the mode and URL, makes sure the receiver is registered, reloads or refreshes
		 * headlines if they changed, and then chooses the view and when message 1 starts the
		 * rotation.
		 */
		public void run() {
			if(DEBUG_MODE) Log.i("Surmin", "OnResume...");
			if(DEBUG_MODE) Log.i("Surmin", "mBackIntent = " + mBackIntent);

			// A new configuration takes priority. It is saved through mHost.store and then
			// dropped, so later resumes read it back from the store.
			if (mBackIntent != null) {
				Properties props = new Properties();
				SHOW_ALL = mBackIntent.getBooleanExtra("SHOW_ALL", false);
				if (!SHOW_ALL) {
					channelURL = mBackIntent.getStringExtra("URL");
					props.setProperty("URL", channelURL);
					if (DEBUG_MODE) myLog("resume channelURL" + channelURL);
                }
				props.setProperty("SHOW_ALL", String.valueOf(SHOW_ALL));
				mHost.store(props);
				mBackIntent = null;
			} else if (mHost != null) {
				Properties props = mHost.load();
				if (props != null) {
					// Boolean.valueOf(null) is false, so a missing property means single-channel
					// mode.
					SHOW_ALL = Boolean.valueOf(props.getProperty("SHOW_ALL"));
					if (!SHOW_ALL) {
						channelURL = String.valueOf(props.getProperty("URL"));
					}
				}
				if (DEBUG_MODE) myLog("resume  property channelURL" + channelURL);
			}

			if (mReceiver == null) {

				mReceiver = new BroadcastReceiver() {
					public void onReceive(Context mContext, Intent mIntent) {
						getIntentAction(mIntent);
					}
				};
				widgetView.getContext().registerReceiver(mReceiver, mIntentFilter);
			}

			// Both settings must hold numeric strings; Long.parseLong throws NumberFormatException
			// otherwise.
			long interval = Long.parseLong(Utilities.getSettingValue(widgetView.getContext(), "interval"));
			long lastUpdate = Long.parseLong(Utilities.getSettingValue(widgetView.getContext(), "last_update_time"));
			getWaitTime(interval, lastUpdate);

			isListChanged = Boolean.valueOf(Utilities.getSettingValue(widgetView.getContext(), "is_sync_widget"));
			if (SHOW_ALL) {
				if(DEBUG_MODE) Log.i("Surmin", "ALL CHANNEL:");
				if(DEBUG_MODE) Log.i("Surmin", "mWidgetId = " + mWidgetId);

				// A reload is needed when the list size differs from the service's count, when the
				// stored update time differs from updTime, or when no channels are loaded.
				boolean isHeadlineNumberChanged = headlineList.size() != RSSUtil.getAllHeadlinesCount();
				boolean isUpdateTimeChanged = updTime != Long.valueOf(Utilities.getSettingValue(widgetView.getContext(), "last_update_time"));

				if (isHeadlineNumberChanged || isUpdateTimeChanged || (channelList.size() == 0)) {
					isClickable = false;
					updTime = Long.valueOf(Utilities.getSettingValue(widgetView.getContext(), "last_update_time"));
                    channelList = RSSUtil.getChannels();

					getHeadlineList();
				} else {
					// Without a reload, only the read marks of the current list are refreshed,
					// passing -1 in place of a channel id.
					RSSUtil.updateHeadlineReadState(headlineList, -1);
				}

                if(DEBUG_MODE) Log.i("Surmin", "headlineList.size()=" + headlineList.size());
                if(DEBUG_MODE) Log.i("Surmin", "sortBy = " + sortBy);
                if(DEBUG_MODE) Log.i("Surmin", "Utilities.getSettingValue(widgetView.getContext(), \"sort_order\")= " + Utilities.getSettingValue(widgetView.getContext(), "sort_order"));
                // Compared with the order used for the last sort. A list of 0 or 1 headlines is
                // not re-sorted, but sortBy is still updated.
                boolean isSortChanged = !sortBy.equals(Utilities.getSettingValue(widgetView.getContext(), "sort_order"));
                if (isSortChanged) {
                	isClickable = false;
                    sortBy = Utilities.getSettingValue(widgetView.getContext(), "sort_order");

                    if (headlineList.size() > 1) {
                        sortBySetting(headlineList);
                    }
                }

				// No channels shows the no-headlines view. Channels with no headlines show loading
				// and start one refresh thread. Otherwise the rotation starts at once on first
				// layout or after a change, and after 3000 ms when nothing changed.
				if (channelList.size() == 0) {
					mUiHandler.post(snhv);
				} else if (getHeadlineCount() == 0) {
					mUiHandler.post(slv);
					isRefreshingAll = true;
					if (!isThreadRun) {
						new RefreshAllChannelThread().start();

					}
				} else if (firstLayout) {
					mUiHandler.sendEmptyMessage(1);
				} else {
					if(DEBUG_MODE) Log.v("sam", "newwidgetsmall sendEmptyMessage");
					if (isHeadlineNumberChanged || isUpdateTimeChanged || isSortChanged) {
					    mUiHandler.sendEmptyMessage(1);
					} else {
					    mUiHandler.sendEmptyMessageDelayed(1, 3000);
				 	}
                }

            } else if (!SHOW_ALL) {
				if(DEBUG_MODE) Log.i("Surmin", "ONE CHANNEL:");
				if(DEBUG_MODE) Log.i("Surmin", "mWidgetId = " + mWidgetId);

				// getThisChannel also reloads channelList and resolves the stored URL to a
				// channel.
				Channel tmpChannel = getThisChannel();
				thisChannelID = tmpChannel.getChannelId();

				if(DEBUG_MODE) Log.i("Surmin", "thisChannelID = " + thisChannelID);

                // -1 here means the URL matched no channel, so the no-headlines view is shown.
                if (thisChannelID == -1) {
                    if(DEBUG_MODE) Log.i("Surmin", "mUiHandler.post(snhv)");
                    mUiHandler.post(snhv);
                } else {
                    boolean isHeadlineNumberChanged = headlineList.size() != RSSUtil.getHeadlineCount(thisChannelID);
                    boolean isUpdateTimeChanged = updTime != tmpChannel.getLastModifyTime();

                    if(DEBUG_MODE) Log.i("Surmin", "isHeadlineNumberChanged = " + isHeadlineNumberChanged);
                    if(DEBUG_MODE) Log.i("Surmin", "isUpdateTimeChanged = " + isUpdateTimeChanged);


                    if (isHeadlineNumberChanged || isUpdateTimeChanged) {
                        isClickable = false;
                        updTime = tmpChannel.getLastModifyTime();
                        headlineList = RSSUtil.getHeadlineByChannelID(thisChannelID);

                        if(DEBUG_MODE) Log.i("Surmin", "Before sorting");
                        for (Headline headline : headlineList) {
                            if(DEBUG_MODE) Log.i("Surmin", "headline.getTitle = " + headline.getTitle());
                        }
                        if(DEBUG_MODE) Log.i("Surmin", "__");


                        if(DEBUG_MODE) Log.i("Surmin", "headlineIndex = " + headlineIndex);
                        if(DEBUG_MODE) Log.i("Surmin", "__");
                        sortBy = Utilities.getSettingValue(widgetView.getContext(), "sort_order");
                        sortBySetting(headlineList);

                        if(DEBUG_MODE) Log.i("Surmin", "sortBy = " + sortBy);

                        if(DEBUG_MODE) Log.i("Surmin", "After sorting");
                        for (Headline headline : headlineList) {
                            if(DEBUG_MODE) Log.i("Surmin", "headline.getTitle = " + headline.getTitle());
                        }

                    } else {
                        // When neither the count nor the time changed, only the read marks are
                        // updated, for this channel's id.
                        RSSUtil.updateHeadlineReadState(headlineList, thisChannelID);
                     }

                    if(DEBUG_MODE) Log.i("Surmin", "headlineList.size()=" + headlineList.size());
                    if(DEBUG_MODE) Log.i("Surmin", "sortBy = " + sortBy);
                    if(DEBUG_MODE) Log.i("Surmin", "Utilities.getSettingValue(widgetView.getContext(), \"sort_order\")= " + Utilities.getSettingValue(widgetView.getContext(), "sort_order"));
                    boolean isSortChanged = !sortBy.equals(Utilities.getSettingValue(widgetView.getContext(), "sort_order"));
                    if (isSortChanged) {
                    	isClickable = false;
                        sortBy = Utilities.getSettingValue(widgetView.getContext(), "sort_order");
                        if(DEBUG_MODE) Log.i("Surmin", "re-sort");
                        if(DEBUG_MODE) Log.i("Surmin", "sortBy = " + sortBy);
                        if(DEBUG_MODE) Log.i("Surmin", "Utilities.getSettingValue(widgetView.getContext(), \"sort_order\")= " + Utilities.getSettingValue(widgetView.getContext(), "sort_order"));

                        sortBySetting(headlineList);
                        for (Headline headline : headlineList) {
                        	if(DEBUG_MODE) Log.i("Surmin", "headline.getTitle = " + headline.getTitle());
                        }

                    }


                    headlineSize = headlineList.size();

                    if(DEBUG_MODE) Log.i("Surmin", "__");
                    if(DEBUG_MODE) Log.i("Surmin", "updateFlag = " + updateFlag);
                    if(DEBUG_MODE) Log.i("Surmin", "__");

                    if (headlineSize == 0) {
                        if(DEBUG_MODE) Log.i("Surmin", "headlineSize = " + headlineSize);

                    	// An empty channel is refreshed only on first layout or after a new
                    	// configuration. Otherwise the no-headlines view is shown, which stops an
                    	// empty result from triggering refresh after refresh.
                    	if (updateFlag || firstLayout) {
                            RSSUtil.setChannelRefreshing(thisChannelID, 1);
                            task_id = RSSUtil.RefreshChannel(new RSS_Callback(), thisChannelID);

                            // The task is recorded so cancelTask can cancel it and getChannelId
                            // can find it.
                            map.put(thisChannelID, task_id);
                            mUiHandler.post(slv);
                        } else {
                            mUiHandler.post(snhv);
                        }
                     } else if (headlineSize != 0) {
                    	 if(DEBUG_MODE) Log.i("Surmin", "headlineSize = " + headlineSize);
                    	 if(DEBUG_MODE) Log.i("Surmin", "firstLayout = " + firstLayout);
                    	 if (firstLayout) {
                    		 if(DEBUG_MODE) Log.i("Surmin", "mUiHandler.sendEmptyMessage(1)");
                    		 mUiHandler.sendEmptyMessage(1);
                    	 } else {
                             if (isHeadlineNumberChanged || isUpdateTimeChanged || isSortChanged) {
                                 mUiHandler.sendEmptyMessage(1);
                         	 } else {
                        		 mUiHandler.sendEmptyMessageDelayed(1, 3000);

                             }
                         }
                     }
                }
            }
		}
	}


	/**
	 * Milliseconds elapsed since lastUpdate, measured against the current clock.
	 */
	public static long getPassTime(long lastUpdate) {
		return (Calendar.getInstance().getTimeInMillis() - lastUpdate);
	}

	/**
	 * Whole minutes left until interval minutes have passed, clamped at 0. Example: interval 30
	 * with 600000 ms passed gives (1800000 - 600000) / 60000 = 20. Integer division drops partial
	 * minutes, so 90 s left gives 1.
	 */
	public static long getWaitTime(long interval, long lastUpdate) {
		long tmp_time = (60 * interval * 1000 - getPassTime(lastUpdate)) / (60 * 1000);
		return tmp_time > 0 ? tmp_time : 0;
	}

	private void launchAp() {
		// Does nothing when the reader package is not installed.
		if (Utilities.isPackageAvailable(widgetView.getContext(), NEWS_PKG)) {
			Intent i = new Intent();
			i.setClassName(NEWS_PKG, NEWS_CLASS);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setAction(Intent.ACTION_MAIN);
			i
			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			mHostActivity.startActivity(i);
		}
	}

	/**
	 * Sizes the panel from integer resources in mResContext. The right margin also reads the
	 * left-margin resource, so the panel is inset equally on both sides. It runs before the
	 * superclass handles either orientation change.
	 */
	private void resetLayout() {
		Resources res = mResContext.getResources();
		
		// Panel
		View rl_pannel = widgetView.findViewById(R.id.small_panel);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_pannel.getLayoutParams();
		params.width = RelativeLayout.LayoutParams.FILL_PARENT;
		Log.v("sam", "small panel w:" + params.width);
		params.height = res.getInteger(R.integer.small_news_pannel_height);
		params.topMargin = res.getInteger(R.integer.small_news_pannel_margin_Top);
		params.leftMargin = res.getInteger(R.integer.small_news_pannel_margin_Left);
		params.rightMargin = res.getInteger(R.integer.small_news_pannel_margin_Left);
		rl_pannel.setLayoutParams(params);
	}

	@Override
	protected void onLandscape() {
		myLog("Landscape NewsWiget_extra");

		resetLayout();
		super.onLandscape();
	}

	@Override
	protected void onPortrait() {
		myLog("Portrait NewsWidget_extra");

		resetLayout();
		super.onPortrait();
	}
	
	/**
	 * Always replaces headlineList with the ordered list RSSUtil returns, whatever list was passed
	 * in. The flag is true only when sortBy is exactly "new".
	 */
	private void sortBySetting(ArrayList<Headline> tmpHeadlineList){
        if(DEBUG_MODE) Log.i("Surmin", "sortBySetting()...");

	    headlineList = RSSUtil.setHeadlineOrder(tmpHeadlineList, sortBy.equals("new"));
	}
}
