/*
 * Shows RSS headlines on the home screen, either for one channel picked by its URL or for all
 * channels merged, and keeps them refreshed through the RSSUtil service. onLayoutInflated caches
 * the views and wires the refresh button. A resume message then calls RSSUtil.Init, whose
 * onInitComplete callback posts OnResume, or posts OnResume directly after one second if the
 * service is already set up. OnResume restores the mode, registers a receiver for task-result
 * broadcasts and posts one of the SetView, SetLoadingView, SetNoSubsView or SetNoHeadlinesView
 * runnables on the UI handler. Those broadcasts reach getIntentAction, which reloads headlines and
 * posts the matching view. The static refresh flags and counter are shared by every instance,
 * while map ties each channel id to its running refresh task so that a pause can cancel it.
 */
package com.htc.NewsReaderWidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.home.AbstractWidgetView;
import com.htc.home.HostActivity;
import com.htc.roseclient.Channel;
import com.htc.roseclient.Headline;
import com.htc.roseclient.RSSUtil;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcListView;
import com.htc.wrapper.IROSECallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the scroll listener of its own headline list, so that scrolling marks headlines
 * read.
 */
public class NewsWidgetView extends AbstractWidgetView  implements HtcAbsListView.OnScrollListener{
	
	private static final String PROCESS_TRACE = "NewsWidget- Process Trace";
	private static final String TAG = "NewsWidgetView";
    private static final boolean DEBUG_MODE = true;
    /**
     * Switches the debug output of myLog on or off.
     */
    private static final boolean LOG = true;
    
    private MyListView mListView;
    private ViewGroup panel;
    private HeadlineAdapter mAdapter;
    private OnResume rOnResume;
    /**
     * One instance is kept so that removeCallbacks can stop every pending repost of the dot
     * animation.
     */
    private UpdateEffect mUpdateEffect;
    private IntentFilter mIntentFilter;
    private BroadcastReceiver mReceiver = null;
    private SetView sv;
    private SetLoadingView slv;
    private	SetNoSubsView snsv;
    private	SetNoHeadlinesView snhv;
    /**
     * Holds the configuration result, which may carry SHOW_ALL and URL extras. OnResume applies it
     * once, stores its values in the host properties and then sets this to null.
     */
    private Intent mBackIntent;
    private final String NEWS_PKG = "com.htc.newsreader";
    private final String NEWS_CLASS = "com.htc.newsreader.TabSwitchAct";
    private final String NEWS_CLASS2 = "com.htc.newsreader.FullSummaryAct";
    private	ImageView mHeader;
    private	ImageView mOpenIcon;
    private TextView tvUpdTime;
    private TextView tvUpdEffect;
    private TextView tvNoSubs;
    private TextView tvNoHeadlines; 
    private TextView tvLoadNews;
    private TextView tvNewsName;
    private ImageView ivRefreshIcon;
    private ImageView ivPressUpdate;
    private View widgetView;
    private int headlineSize = 0;
    /**
     * Task id of the latest single-channel refresh; it is also stored in map under thisChannelID.
     */
    private int task_id = -1;
    private int time_interval = 0;
    /**
     * Time shown in the update label: in all-channels mode it comes from the last_update_time
     * setting, and in single-channel mode from the channel's last modify time. OnResume compares
     * it with the service to decide whether to reload.
     */
    private long updTime = 0L;
    /**
     * True for the merged all-channels list and false for a single channel; set in OnResume from
     * the back intent or the stored properties.
     */
    private boolean SHOW_ALL = false;
    /**
     * Stays true until the first pause; handleMessage uses it to decide whether this instance
     * counts itself in Utilities.widgetCount.
     */
    private boolean firstLayout = true;
    /**
     * Number of all-channel refreshes still waiting for a result broadcast. It is static, so every
     * widget instance counts against the same value.
     */
    private static int refreshCounter = 0;
    /**
     * Static, so it is shared by every instance; set whenever a refresh of all channels is
     * requested, and cleared on pause or once every started refresh has reported.
     */
    private static boolean isRefreshingAll = false;
    /**
     * Mirrors the is_sync_widget setting; getHeadlineList writes it back as false.
     */
    private static boolean isListChanged = false;
    private String channelName = "";
    /**
     * Static flag for a running single-channel refresh. It is not cleared on pause, so the next
     * OnResume starts the refresh again.
     */
    private static boolean isRefreshing = false;
    /**
     * URL that identifies the shown channel in single-channel mode; getThisChannel matches it
     * against each channel's URL.
     */
    private String channelURL="";
    /**
     * Channel id resolved from channelURL. OnResume treats -1 as no channel and shows the
     * no-headlines message.
     */
    private int thisChannelID = 0;
    /**
     * Sent as the mode extra when a headline is opened from the list.
     */
    private int FROM_WIDGET = 304;
    /**
     * Static guard against running more than one refresh-all pass at once; it is set by the thread
     * and cleared when the counter reaches zero or when tasks are cancelled.
     */
    private static boolean isThreadRun = false;
    private static final int SUCCESS = 0;
    /**
     * Channels as last read from RSSUtil; the refresh thread, OnResume and getThisChannel all
     * replace it.
     */
    public ArrayList<Channel> channelList = new ArrayList<Channel>();
    /**
     * Headlines in display order; the list indexes it by position, so every replacement is
     * followed by a setList call before the user can click.
     */
    public ArrayList<Headline> headlineList = new ArrayList<Headline>();
    /**
     * Last sort_order value applied. OnResume compares it with the setting to decide whether to
     * re-sort.
     */
    private String sortBy="";
    /**
     * Maps a channel id to the task id of its running refresh. The refresh thread writes it while
     * the broadcast receiver removes from it, which is why a concurrent map is used.
     */
    public Map<Integer,Integer> map = new ConcurrentHashMap<Integer,Integer>();
    /**
     * True when the last list item was visible in the latest onScroll call.
     */
    boolean scroll_BottomMark = false;
    
	/**
	 * The data is kept as mBackIntent for the next OnResume. If it is null, that resume falls back
	 * to the stored properties.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.i(PROCESS_TRACE, "into onActivityResult()...");
		mBackIntent = data;
		myLog("get result from " + requestCode + " , result: " + resultCode);
	}
	
	public int getLayoutResource() {
		Log.i(PROCESS_TRACE, "into getLayoutResource()...");
		return R.layout.news_widget;
	}
	
	public int getNotifyType() {
		return 20;
	}
	
	/**
	 * Stops the loading-dot animation while the host is paused; the dot counter is left as it was.
	 */
	public void onNotifyWidgetPause(int notifyType){
		if(mUiHandler != null){
			myLog("Notify Pause");
			mUiHandler.removeCallbacks(mUpdateEffect);
		}
	}

	public int getSpanX() {
		return 4;
	}
	
	public int getSpanY() {
		return 4;
	}
	
	@Override
	public void onLayoutInflated(final View view, final int widgetId, final Intent backIntent) {
		super.onLayoutInflated(view,widgetId,backIntent);
		Log.i(PROCESS_TRACE, "into onLayoutInflated()...");
		widgetView = view;
		mBackIntent = backIntent;
		rOnResume = new OnResume();
		mUpdateEffect = new UpdateEffect();
        sv = new SetView();
        slv = new SetLoadingView();
        snsv = new SetNoSubsView();
        snhv = new SetNoHeadlinesView();
		
		mHeader = (ImageView) view.findViewById(R.id.header);
		mOpenIcon = (ImageView)view.findViewById(R.id.open_icon);
		tvUpdTime = (TextView)view.findViewById(R.id.updTime);
		tvUpdEffect = (TextView)view.findViewById(R.id.updEffect);
		tvLoadNews = (TextView)view.findViewById(R.id.loadnews);
		tvNoHeadlines = (TextView)view.findViewById(R.id.message_noheadline);
		tvNoSubs = (TextView)view.findViewById(R.id.message_nosub);
		tvNewsName = (TextView)view.findViewById(R.id.news_name);
		ivRefreshIcon = (ImageView)view.findViewById(R.id.refresh_icon);
		ivPressUpdate = (ImageView)view.findViewById(R.id.pressUpdate);
		// The loading text stays visible until one of the view runnables hides it.
		tvLoadNews.setVisibility(View.VISIBLE);
		tvUpdTime.setOnLongClickListener(mLongClickListener);
		tvUpdTime.setText("");
		mHeader.setOnLongClickListener(mLongClickListener);
		mHeader.setOnClickListener(widgetViewClickListener);
		mOpenIcon.setOnClickListener(widgetViewClickListener);
		mOpenIcon.setFocusable(false);
		mOpenIcon.setOnLongClickListener(mLongClickListener);
		// The refresh button stays hidden until SetView or an all-channels result shows it.
		ivPressUpdate.setVisibility(View.INVISIBLE);
		ivPressUpdate.setOnLongClickListener(mLongClickListener);
		// In all-channels mode a press starts the refresh thread unless one is already running. In
		// single-channel mode it marks the channel as refreshing and records the task id in map,
		// so a pause can cancel the task and the result can be matched to it.
		ivPressUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(SHOW_ALL){
					
					isRefreshingAll = true;
					// Each post starts another chain of the self-reposting animation; the view
					// runnables later remove all of them with removeCallbacks.
					mUiHandler.post(mUpdateEffect);
					if(!isThreadRun){
						new RefreshAllChannelThread().start();
					}
				}else{
					mUiHandler.post(mUpdateEffect);
					RSSUtil.setChannelRefreshing(thisChannelID, 1);
					isRefreshing = true;
					// Assigned after the animation starts; the result arrives later as a
					// task-result broadcast handled by getIntentAction.
					task_id = RSSUtil.RefreshChannel(new RSS_Callback(),thisChannelID);
					map.put(thisChannelID, task_id);
				}
			}
		});
		initList(view);
		view.findViewById(R.id.widget_frame).setOnLongClickListener(mLongClickListener);
		
		// Only the task-result action is listened for; OnResume registers the receiver with this
		// filter.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.htc.news.INTENT_TASK_RESULT");
	}
	
	/**
	 * Builds the headline list view and adds it to the list panel from the layout.
	 */
	private void initList(View view) {
		Log.i(PROCESS_TRACE, "into initList()...");
		mListView = new MyListView(widgetView.getContext(), mHostActivity, mHostView);
        mListView.setSelector(mResContext.getResources().getDrawable(R.drawable.list_selector_background));
        // A zero cache color hint keeps the list transparent while it scrolls over the widget
        // background.
        mListView.setCacheColorHint(0);
        mListView.setTopBorderHeight(0);
        mListView.setBottomBorderHeight(0);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setFocusable(false);
        mListView.setChoiceMode(HtcListView.CHOICE_MODE_SINGLE);
        mListView.setVerticalFadingEdgeEnabled(false);
        mListView.setTopRound(null);
        mListView.setBackgroundDrawable(null);
        mListView.setOnLongClickListener(this.mLongClickListener);
        // The outer class takes the scroll events so that it can mark headlines read.
        mListView.setOnScrollListener(this);
        
        panel = (ViewGroup)view.findViewById(R.id.list_panel);
        panel.addView(mListView);
        panel.setClickable(true);
        panel.setLongClickable(true);
        panel.setOnLongClickListener(mLongClickListener);
	}
	
	/**
	 * The order matters: the receiver is unregistered first so that no result arrives after the
	 * pause, then every task in map is cancelled, then the animation is stopped and the update
	 * label is set back to the stored time.
	 */
	private void onWidgetPause(){
		Log.i(PROCESS_TRACE, "into onWidgetPause()...");
		if(mReceiver != null) {
    		widgetView.getContext().unregisterReceiver(mReceiver);
    		mReceiver = null;
    	}
		cancelTask();
		if(isRefreshingAll){
			// Running refreshes were just cancelled, so the shared counter is reset or no later
			// result would bring it to zero.
			refreshCounter = 0;
			isRefreshingAll = false;
		}
    	
    	if(mUiHandler != null){	
			// Drops a delayed OnResume that was posted but has not run yet, so it cannot start
			// work after the pause.
			mHandler.removeCallbacks(rOnResume);
    		mUiHandler.removeCallbacks(mUpdateEffect);
    	}
    	mUpdateEffect.reset();
    	mUiHandler.post(new Runnable(){
			@Override
			public void run() {
				tvUpdEffect.setVisibility(View.INVISIBLE);
				// Runs on the UI thread and replaces the dots with the last update time.
				tvUpdTime.setText(" "+DateTimeUtil.getUpdateString(widgetView.getContext(),updTime));
			}
    	});
    	if(firstLayout){
    		firstLayout = false;
    	}
    	myLog("onWidgetPause");
	}
	
	@Override
	public void onLayoutRemoved() {
		Log.i(PROCESS_TRACE, "into onLayoutRemoved()...");
		try{
			myLog("utilInit removed" + Utilities.utilInit);
			// Only instances that ran after initialization count down, which matches
			// onInitComplete setting utilInit to false.
			if(!Utilities.utilInit){
				Utilities.widgetCount--;
				myLog("widgetCount" + Utilities.widgetCount);
				if(Utilities.widgetCount ==0){
					RSSUtil.Unbind();
					Utilities.utilInit = true;
					myLog("unbind success");
				}
			}
			mLongClickListener = null;
			panel.removeAllViews();
			panel.setOnLongClickListener(null);
			panel = null;
			mListView.setOnLongClickListener(null);
			mListView.setOnItemClickListener(null);
			mListView.setOnItemLongClickListener(null);
			mListView.clear();
			mListView = null;
			mOpenIcon.setOnLongClickListener(null);
			mOpenIcon.setOnClickListener(null);
			mOpenIcon.setTouchDelegate(null);
			mHeader.setOnLongClickListener(null);
			tvUpdTime.setOnClickListener(null);
			mHostView.destroyDrawingCache();
			((ViewGroup)mHostView).requestChildFocus(mHostView, null); 
		}catch (Throwable e) {
            Log.e(TAG, "Error in unregister widget", e);
        }

        myLog("onLayoutRemoved");
        super.onLayoutRemoved();
	}
	
	@Override
	public void handleMessage(Message msg) {
		Log.i(PROCESS_TRACE, "into handleMessage()...");
		switch (msg.what) {
            case 1:
            	Log.i(PROCESS_TRACE, "msg.what = WHAT_ON_RESUME");
            	Log.i(PROCESS_TRACE, "utilInit= " + Utilities.utilInit);
            	Log.i(PROCESS_TRACE, "firstLayout = " + firstLayout);
            	// firstLayout stays true until the first pause, so this instance adds itself to
            	// widgetCount on resumes before that pause. onLayoutRemoved takes it off again.
            	if(firstLayout){
            		Utilities.widgetCount++;
            		myLog("widgetCount" + Utilities.widgetCount);
            	}
            	// Before the service is initialized, Init is called and the break skips the
            	// delayed post; OnResume then runs from onInitComplete.
            	if(Utilities.utilInit){
            		RSSUtil.Init(widgetView.getContext(), new RSS_Callback());
            		break;
            	}else {
					Log.i(PROCESS_TRACE, "is sync widget= " + Utilities.getSettingValue(widgetView.getContext(), "is_sync_widget"));
					// This branch only logs; the setting is read again in OnResume.
					if(Boolean.valueOf(Utilities.getSettingValue(widgetView.getContext(), "is_sync_widget"))){
						myLog("reloading 000");
					}
				}
            	// With the service already initialized, OnResume runs one second later on the
            	// non-UI handler; a pause before then removes it.
            	mHandler.postDelayed(rOnResume, 1000);
                break;
            case 2:
            	Log.i(PROCESS_TRACE, "msg.what = WHAT_ON_PAUSE");
            	myLog("WHAT_ON_PAUSE");
            	onWidgetPause();
                break;
            default:
                super.handleMessage(msg);
		}
	}
	
	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
	}
	
	/**
	 * Handles the task-result broadcast, which carries channelId, taskId and resultId extras; a
	 * missing extra reads as -1. In all-channels mode every result reloads the merged list, and
	 * the final one also records the update time. In single-channel mode only results for
	 * thisChannelID are handled.
	 */
	private void getIntentAction(Intent mIntent){
		String action = mIntent.getAction();
		myLog(action);
		myLog("task_id:"+mIntent.getIntExtra("taskId", -1) + ", result_id:" + mIntent.getIntExtra("resultId", -1));
		if(action.equals("com.htc.news.INTENT_TASK_RESULT")){
			if(SHOW_ALL){
				int c_id = mIntent.getIntExtra("channelId", -1);
				// Each result of a refresh that this instance started, and so still holds in map,
				// counts refreshCounter down, never below zero. When it reaches zero, every
				// started refresh has reported.
				if(map.remove(c_id) != null && refreshCounter>0){
					refreshCounter--;
				}
				// The refreshing flag is cleared for any reported channel, even one that this
				// instance did not start.
				RSSUtil.setChannelRefreshing(c_id, 0);
				// Rebuilds the whole merged and sorted list after each single result, so partial
				// results appear as they come in.
				getHeadlineList();
				mUiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						myLog("set callback View");
						// An empty list leaves the current view as it is; the no-headlines message
						// is only chosen after the last result.
						if(headlineList.size() >0){
							tvNoSubs.setVisibility(View.INVISIBLE);
							tvNoHeadlines.setVisibility(View.INVISIBLE);
							tvLoadNews.setVisibility(View.INVISIBLE);
							mListView.setVisibility(View.VISIBLE);
							ivPressUpdate.setVisibility(View.VISIBLE);
							tvNewsName.setText(mResContext.getResources().getText(R.string.ap_title2));
		    				mListView.setList(headlineList);
		    				myLog("headline list size:" + headlineList.size());
		    				mAdapter.notifyDataSetChanged();
		    				mListView.invalidate();
						}
					}
				});
				myLog("Intent_rask_result" + refreshCounter);
				// Also true when the counter was already zero. Example: with three refreshes
				// started the counter goes 3, 2, 1, 0, and only the third broadcast stores the
				// time and posts the final view.
				if(refreshCounter == 0){
					updTime = Calendar.getInstance().getTimeInMillis();
					// The time is saved to the setting so that OnResume, in this or another
					// instance, sees it as changed and reloads.
					Utilities.updateSetting(widgetView.getContext(), "last_update_time", String.valueOf(updTime));
					isRefreshingAll = false;
					// Clearing this lets the refresh button or a later resume start a new
					// refresh-all pass.
					isThreadRun = false;
					if(headlineList.size()>0){
						mUiHandler.post(sv);
					}else{
						mUiHandler.post(snhv);
					}
				}
			}else{
				myLog("Single Channel callback");
				if(thisChannelID == mIntent.getIntExtra("channelId", -1)){
					// getThisChannel also reloads channelList and posts the channel name to the
					// title.
					updTime = getThisChannel().getLastModifyTime();
					RSSUtil.setChannelRefreshing(thisChannelID, 0);
					isRefreshing = false;
					mUiHandler.post(new Runnable(){
						@Override
						public void run() {
							if(mUiHandler!=null){
								mUiHandler.removeCallbacks(mUpdateEffect);
							}
							tvUpdEffect.setVisibility(View.INVISIBLE);
							tvUpdTime.setText(" "+DateTimeUtil.getUpdateString(widgetView.getContext(),updTime));
							mUpdateEffect.reset();
					        // The headlines are reloaded on the UI thread, and the chosen view
					        // runnable is queued behind this one.
					        headlineList = RSSUtil.getHeadlineByChannelID(thisChannelID);
							if(headlineList.size() ==0){
								mUiHandler.post(snhv);
							} else {
								sortBySetting(headlineList);
								mUiHandler.post(sv);
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Replaces headlineList with every headline from the service in the current sort order, and
	 * writes is_sync_widget back as false so the flag shows the widget is in step again. The old
	 * list object is cleared before the sorted one is assigned.
	 */
	private void getHeadlineList(){
		myLog("getHeadlineList");
		ArrayList<Headline> tmpHeadlineList = RSSUtil.getAllHeadlines();
		headlineList.clear();
		sortBy = Utilities.getSettingValue(widgetView.getContext(), "sort_order");
		sortBySetting(tmpHeadlineList);
		isListChanged = false;
		Utilities.updateSetting(widgetView.getContext(), "is_sync_widget", String.valueOf(isListChanged));
	}
	
	/**
	 * Only the exact sort_order value "new" sets the flag; any other value, including an empty
	 * one, passes false. sortBy must not be null. The argument may be headlineList itself, which
	 * is then replaced by the returned list.
	 */
	private void sortBySetting(ArrayList<Headline> tmpHeadlineList){
		Log.i(PROCESS_TRACE, "sortBySetting()...");
		headlineList = RSSUtil.setHeadlineOrder(tmpHeadlineList, sortBy.equals("new"));
	}
	
	/**
	 * Adds up the headline counts of the channels in channelList as it stands; an empty channel
	 * list gives 0, so channelList should be fresh before this is called.
	 */
	private int getHeadlineCount(){
		int count = 0;
		for(int index = 0; index < channelList.size();index++){
			int tmp_channel_id = channelList.get(index).getChannelId();
			count += RSSUtil.getHeadlineCount(tmp_channel_id);
		}
		return count;
	}
	
	/**
	 * Reverse lookup from a task id to its channel id by scanning map; the first match is
	 * returned, and -1 when none matches.
	 */
	private int getChannelId(int taskId){
	    Iterator<Map.Entry<Integer, Integer>> itor = map.entrySet().iterator();
	    myLog("mapsize:"+map.size());
	    while(itor.hasNext()){
	        Map.Entry<Integer, Integer> m = itor.next();
	        if(m.getValue().intValue() == taskId){
	        	return m.getKey().intValue();
	        }
	    }
	    return -1;
	}

	/**
	 * Clears the refreshing flag and cancels the task for each recorded channel. The entries stay
	 * in map, and an empty map leaves isThreadRun unchanged.
	 */
	private void cancelTask(){
		Iterator<Map.Entry<Integer, Integer>> itor = map.entrySet().iterator();
	    myLog("mapsize:"+map.size());
	    while(itor.hasNext()){
	        Map.Entry<Integer, Integer> m = itor.next();
			RSSUtil.setChannelRefreshing(m.getKey(), 0);
			RSSUtil.cancelTask(m.getValue());
			isThreadRun = false;
	    }
	}
	
	/**
	 * Reloads the channel list and picks the channel whose URL equals channelURL; if several
	 * match, the last one wins. A null channelURL matches nothing. When no channel matches, a new
	 * Channel is returned instead of null.
	 */
	private Channel getThisChannel(){
		int id=-1;
		myLog("channelURL" + channelURL);
		channelList = RSSUtil.getChannels();
		for(int index = 0;index<channelList.size();index++){
			if(channelList.get(index).getChannelURL().equals(channelURL)){
				id = index;
				channelName = channelList.get(index).getChannelName();
				// The title is set through the UI handler because this runs on the non-UI handler
				// and on the broadcast path.
				mUiHandler.post(new Runnable(){
					@Override
					public void run() {
						tvNewsName.setText(channelName);
					}
				});
				
			}
		}
		if(id >=0 ){
			return channelList.get(id);
		}
		return new Channel();
	}
	
	/**
	 * Does nothing when the news package is not installed; otherwise it starts the app's main
	 * activity in its own task.
	 */
	private void launchAp(){
		if(Utilities.isPackageAvailable(widgetView.getContext(), NEWS_PKG)){
			Intent intent_launch = new Intent();
			intent_launch.setClassName(NEWS_PKG, NEWS_CLASS);
			intent_launch.addCategory(Intent.CATEGORY_LAUNCHER);
			intent_launch.setAction(Intent.ACTION_MAIN);
			intent_launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			mHostActivity.startActivity(intent_launch);
		}
	}
	
	public static void myLog(String mString) {
        if (LOG)
            Log.d(TAG, mString);
    }
	
	/**
	 * Sets the panel and control sizes from integer resources. These values are used as raw pixel
	 * sizes, with no density scaling.
	 */
	private void resetLayout(){
		Resources res = mResContext.getResources();
		View rl_common_panel = widgetView.findViewById(R.id.rl_all_pannel);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rl_common_panel.getLayoutParams();
		params.width = res.getInteger(R.integer.all_common_panel_width);
		params.height = res.getInteger(R.integer.all_common_panel_height);
		params.topMargin = res.getInteger(R.integer.all_common_panel_margin_top);
		params.leftMargin = res.getInteger(R.integer.all_common_panel_margin_left);
		rl_common_panel.setLayoutParams(params);
		
		View rl_news_title = widgetView.findViewById(R.id.rl_all_name_title);
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)rl_news_title.getLayoutParams();
		params1.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		params1.height = res.getInteger(R.integer.all_news_title_height);
		params1.topMargin = res.getInteger(R.integer.all_news_title_margin_top);
		params1.leftMargin = res.getInteger(R.integer.all_news_title_margin_top);
		rl_news_title.setLayoutParams(params1);
		
		ImageView iv_news_header = (ImageView)widgetView.findViewById(R.id.header);
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)iv_news_header.getLayoutParams();
		params2.width = res.getInteger(R.integer.all_news_header_width);
		iv_news_header.setLayoutParams(params2);
		
		TextView news_name = (TextView)widgetView.findViewById(R.id.news_name);
		RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams)news_name.getLayoutParams();
		params3.width = res.getInteger(R.integer.all_news_name_width);
		params3.height = res.getInteger(R.integer.all_news_name_height);
		news_name.setLayoutParams(params3);
		
		ImageView iv_news_footer = (ImageView)widgetView.findViewById(R.id.footer);
		RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams)iv_news_footer.getLayoutParams();
		params4.width = res.getInteger(R.integer.all_news_header_width);
		iv_news_footer.setLayoutParams(params4);
		
		View list_panel = widgetView.findViewById(R.id.list_panel);
		RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams)list_panel.getLayoutParams();
		params5.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		params5.height = res.getInteger(R.integer.all_news_list_panel_height);
		list_panel.setLayoutParams(params5);
		
		TextView tvUpdTime = (TextView)widgetView.findViewById(R.id.updTime);
		RelativeLayout.LayoutParams params6 = (RelativeLayout.LayoutParams)tvUpdTime.getLayoutParams();
		params6.bottomMargin = res.getInteger(R.integer.all_news_updtime_margin_buttom);
		tvUpdTime.setLayoutParams(params6);

		TextView tvUpdEffect = (TextView)widgetView.findViewById(R.id.updEffect);
		RelativeLayout.LayoutParams params7 = (RelativeLayout.LayoutParams)tvUpdEffect.getLayoutParams();
		params7.bottomMargin = res.getInteger(R.integer.all_news_updEffect_margin_buttom);
		tvUpdEffect.setLayoutParams(params7);
		
		ImageView ivRefreshIcon = (ImageView)widgetView.findViewById(R.id.refresh_icon);
		RelativeLayout.LayoutParams params8 = (RelativeLayout.LayoutParams)ivRefreshIcon.getLayoutParams();
		params8.bottomMargin = res.getInteger(R.integer.all_news_refresh_icon_margin_buttom);
		ivRefreshIcon.setLayoutParams(params8);
		
		ImageView ivPressUpdate = (ImageView)widgetView.findViewById(R.id.pressUpdate);
		RelativeLayout.LayoutParams params9 = (RelativeLayout.LayoutParams)ivPressUpdate.getLayoutParams();
		params9.width = res.getInteger(R.integer.all_news_press_update_width);
		params9.height = res.getInteger(R.integer.all_news_press_update_height);
		ivPressUpdate.setLayoutParams(params9);
		
		ImageView ivOpenIcon = (ImageView)widgetView.findViewById(R.id.open_icon);
		RelativeLayout.LayoutParams params10 = (RelativeLayout.LayoutParams)ivOpenIcon.getLayoutParams();
		params10.topMargin = res.getInteger(R.integer.all_news_open_icon_margin_top);
		params10.leftMargin = res.getInteger(R.integer.all_news_open_icon_margin_left);
		ivOpenIcon.setLayoutParams(params10);
		
		TextView tvLoad = (TextView)widgetView.findViewById(R.id.loadnews);
		RelativeLayout.LayoutParams params11 = (RelativeLayout.LayoutParams)tvLoad.getLayoutParams();
		params11.width = res.getInteger(R.integer.all_news_load_width);
		params11.height = res.getInteger(R.integer.all_news_load_height);
		tvLoad.setLayoutParams(params11);
		
		TextView tvNoSub = (TextView)widgetView.findViewById(R.id.message_nosub);
		RelativeLayout.LayoutParams params12 = (RelativeLayout.LayoutParams)tvNoSub.getLayoutParams();
		params12.width = res.getInteger(R.integer.all_news_nosub_width);
		params12.height = res.getInteger(R.integer.all_news_nosub_height);
		params12.leftMargin = res.getInteger(R.integer.all_news_nosub_margin_left);
		tvNoSub.setLayoutParams(params12);
		
		TextView tvNoHeadline = (TextView)widgetView.findViewById(R.id.message_noheadline);
		RelativeLayout.LayoutParams params13 = (RelativeLayout.LayoutParams)tvNoHeadline.getLayoutParams();
		params13.width = res.getInteger(R.integer.all_news_noheadline_width);
		params13.height = res.getInteger(R.integer.all_news_noheadline_height);
		params13.leftMargin = res.getInteger(R.integer.all_news_noheadline_margin_left);
		tvNoHeadline.setLayoutParams(params13);
	}
	
	@Override
	protected void onLandscape() {
		myLog("Landscape NewsWidget_extra");
	}

	@Override
	protected void onPortrait() {
		myLog("Portrait NewsWidget_extra");
	}
	
	/**
	 * Forwards long presses from any child view to the host activity as a long press on the whole
	 * widget view. The host activity must implement View.OnLongClickListener or the cast fails.
	 */
	private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return ((View.OnLongClickListener)mHostActivity).onLongClick(mHostView);
        } 
    };
	
    /**
     * Runs on the non-UI handler. It first settles the mode and channel, then registers the result
     * receiver, then compares cached data with the service to decide between reloading, re-sorting
     * or only refreshing read marks, and finally posts one view runnable or starts a refresh.
     */
    private class OnResume implements Runnable{

		@Override
		public void run() {
			Log.i(PROCESS_TRACE, "onResume()...");
			myLog("onResume");
	        if(mBackIntent != null){
	        	myLog("BackIntent");
	        	Properties props = new Properties();
	        	// A back intent without the extra selects single-channel mode.
	        	SHOW_ALL = mBackIntent.getBooleanExtra("SHOW_ALL", false);
	        	if(!SHOW_ALL){
	        		channelURL = mBackIntent.getStringExtra("URL");
			        props.setProperty("URL", channelURL);
			        myLog("resume backIntent channelURL"+channelURL);
	        	}
		        props.setProperty("SHOW_ALL", String.valueOf(SHOW_ALL));
		        // Persisting the choice lets later resumes restore the mode without a back intent.
		        mHost.store(props);
		        myLog("resume channelURL" + channelURL);
		        mBackIntent = null;
	        }else if(mHost != null){
	        	Properties props = mHost.load();
	        	if(props != null){
	        		// A missing property reads as false, which selects single-channel mode.
	        		SHOW_ALL = Boolean.valueOf(props.getProperty("SHOW_ALL"));
	        		if (!SHOW_ALL){
	        			channelURL = props.getProperty("URL");
	        		}
	        	}
	        	myLog("resume  property channelURL" + channelURL);
	        }
	        
	        // A fresh receiver is registered on each resume; onWidgetPause unregisters it and sets
	        // the field to null.
	        mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context mContext, Intent mIntent) {
					getIntentAction(mIntent);
				}
	    	};
	    	widgetView.getContext().registerReceiver(mReceiver, mIntentFilter);
	    	isListChanged = Boolean.valueOf(Utilities.getSettingValue(widgetView.getContext(), "is_sync_widget"));
	    	// The interval setting must hold an integer; otherwise Integer.valueOf throws
	    	// NumberFormatException.
	    	time_interval = Integer.valueOf(Utilities.getSettingValue(widgetView.getContext(), "interval"));
	    	myLog("isListChanged" + isListChanged);
	    	myLog("updTime" + DateTimeUtil.getTimeStringHM(mApplication, updTime));
	    	myLog("setting time" +DateTimeUtil.getTimeStringHM(mApplication, Long.valueOf(Utilities.getSettingValue(widgetView.getContext(), "last_update_time"))));
	    	myLog("Show_all:" + SHOW_ALL);
	    	// Reloads when the cached list no longer matches the service, for example 12 cached
	    	// headlines against 15 in the service, or when the stored update time has moved on. An
	    	// empty channel list, as on the first resume, also forces a reload.
	    	if(SHOW_ALL){
	    		boolean isHeadlineNumberChanged = false;
	    		boolean isUpdateTimeChanged = false;
	    		int tmpAllHeadlineCount = RSSUtil.getAllHeadlinesCount();
	    		long tmpUpdateTime = Long.valueOf(Utilities.getSettingValue(widgetView.getContext(), "last_update_time"));
	    		
	    		if(headlineList.size() != tmpAllHeadlineCount){
	    			isHeadlineNumberChanged = true;
	    		}
	    		if(updTime != tmpUpdateTime){
	    			isUpdateTimeChanged = true;
	    		}
	    		Log.i(PROCESS_TRACE, "SHOW_ALL...");
	    		Log.i(PROCESS_TRACE, "channelList.size() = " + channelList.size());
				Log.i(PROCESS_TRACE, "RSSUtil.getAllHeadlinesCount() = " + tmpAllHeadlineCount);
				Log.i(PROCESS_TRACE, "headlineList.size() = " + headlineList.size());
				Log.i(PROCESS_TRACE, "updTime = " + updTime);
				Log.i(PROCESS_TRACE, "Long.valueOf(Utilities.getSettingValue(widgetView.getContext(), Utilities.LAST_UPDATE_TIME) = " + tmpUpdateTime);
				Log.i(PROCESS_TRACE, "isHeadlineNumberChanged = " + isHeadlineNumberChanged);
				Log.i(PROCESS_TRACE, "isUpdateTimeChanged = " + isUpdateTimeChanged);
	    		if(isHeadlineNumberChanged || isUpdateTimeChanged || channelList.size() == 0){
	    			updTime  = Long.valueOf(Utilities.getSettingValue(widgetView.getContext(), "last_update_time"));
	    			Log.i(PROCESS_TRACE, "Before channelList = RSSUtil.getChannels()   channelList.size() = " + channelList.size());
	    			channelList = RSSUtil.getChannels();
	    			Log.i(PROCESS_TRACE, "After channelList = RSSUtil.getChannels()   channelList.size() = " + channelList.size());
	        		getHeadlineList();
	    		}else{
	    			// When nothing changed, only the read marks of the cached headlines are
	    			// updated, keeping their order and the list position.
	    			RSSUtil.updateHeadlineReadState(headlineList, -1);
	    		}

	    		Log.i(PROCESS_TRACE, "headlineList.size()=" + headlineList.size());
	    		Log.i(PROCESS_TRACE, "sortBy = " + sortBy);
				Log.i(PROCESS_TRACE, "Utilities.getSettingValue(widgetView.getContext(), \"sort_order\")= " + Utilities.getSettingValue(widgetView.getContext(), "sort_order"));
	    		// Re-sorts only if the setting changed since the last sort, and only when there is
	    		// more than one headline to order.
	    		if(!sortBy.equals(Utilities.getSettingValue(widgetView.getContext(), "sort_order"))){
	    			sortBy = Utilities.getSettingValue(widgetView.getContext(), "sort_order");
	    			if(headlineList.size() >1){
	    				sortBySetting(headlineList);
	    			}
	    		}
	    		myLog("Have refreshing thread:" + isRefreshingAll);
	    		int tmpHeadlineCount = getHeadlineCount();
	    		Log.i(PROCESS_TRACE, "channelList.size() = " + channelList.size());
				Log.i(PROCESS_TRACE, "getHeadlineCount() = " + tmpHeadlineCount);
	    		// No channels shows the subscribe message; channels with no headlines at all show
	    		// the loading view and start a refresh of every channel; otherwise the list is
	    		// shown.
	    		if(channelList.size() == 0 ){
	    			mUiHandler.post(snsv);
	    		}else if(tmpHeadlineCount == 0){
	    			mUiHandler.post(slv);
	    			isRefreshingAll = true;
	    			if(!isThreadRun){
	    				new RefreshAllChannelThread().start();
	    			}
	    		}else {
	    			mUiHandler.post(sv);
	    		}
	    	}else if(!SHOW_ALL){
	    		
	    		Log.i(PROCESS_TRACE, "ONE CHANNEL:");
	    		Log.i(PROCESS_TRACE, "mWidgetId = " + mWidgetId);
	    		Channel tmpChannel =  getThisChannel();
	    		// getThisChannel never returns null, so an unknown URL comes through as a fresh
	    		// Channel and is handled by the -1 check below.
	    		if(tmpChannel == null){
	    			myLog("Channel Null");
	    		}
	    		thisChannelID = tmpChannel.getChannelId();
	    		Log.i(PROCESS_TRACE, "tmpChannel = " + tmpChannel);
	    		Log.i(PROCESS_TRACE, "thisChannelID = " + thisChannelID);
	    		Log.i(PROCESS_TRACE, "RSSUtil.getHeadlineCount(thisChannelID)) = " + RSSUtil.getHeadlineCount(thisChannelID));
	    		
	    		if(thisChannelID == -1){
	    			mUiHandler.post(snhv);
	    		}else {
	    			boolean isHeadlineNumberChanged = false;
	    			boolean isUpdateTimeChanged = false;
	    			// Reloads when the headline count or the channel's last modify time differs
	    			// from the cached values; otherwise only the read marks are updated.
	    			if(headlineList.size() != RSSUtil.getHeadlineCount(thisChannelID)){
	    				isHeadlineNumberChanged = true;
	    			}
	    			if(updTime != tmpChannel.getLastModifyTime()){
	    				isUpdateTimeChanged = true;
	    			}
	    			
	    			Log.i(PROCESS_TRACE, "isHeadlineNumberChanged = " + isHeadlineNumberChanged);
					Log.i(PROCESS_TRACE, "isUpdateTimeChanged = " + isUpdateTimeChanged);
	    			if(isHeadlineNumberChanged || isUpdateTimeChanged){
	    				updTime = tmpChannel.getLastModifyTime();
	    				headlineList = RSSUtil.getHeadlineByChannelID(thisChannelID);
	    				Log.i(PROCESS_TRACE, "Before sorting");
	    				for(Headline headline:headlineList){
	    					Log.i(PROCESS_TRACE, "headline.getTitle = " + headline.getTitle());
	    				}
	    				sortBy = Utilities.getSettingValue(widgetView.getContext(), "sort_order");
						sortBySetting(headlineList);
						Log.i(PROCESS_TRACE, "sortBy = " + sortBy);
						Log.i(PROCESS_TRACE, "After sorting");
						
						for(Headline headline:headlineList){
	    					Log.i(PROCESS_TRACE, "headline.getTitle = " + headline.getTitle());
	    				}
	    			}else{
	    				RSSUtil.updateHeadlineReadState(headlineList, thisChannelID);
	    			}
	    			
	    			Log.i(PROCESS_TRACE, "headlineList.size()=" + headlineList.size());
		    		Log.i(PROCESS_TRACE, "sortBy = " + sortBy);
					Log.i(PROCESS_TRACE, "Utilities.getSettingValue(widgetView.getContext(), \"sort_order\")= " + Utilities.getSettingValue(widgetView.getContext(), "sort_order"));
					if(!sortBy.equals(Utilities.getSettingValue(widgetView.getContext(), "sort_order"))){
		    			sortBy = Utilities.getSettingValue(widgetView.getContext(), "sort_order");
		    			Log.i(PROCESS_TRACE, "re-sort");
		    			Log.i(PROCESS_TRACE, "sortBy = " + sortBy);
		    			Log.i(PROCESS_TRACE, "Utilities.getSettingValue(widgetView.getContext(), \"sort_order\")= " + Utilities.getSettingValue(widgetView.getContext(), "sort_order"));
		    			sortBySetting(headlineList);
		    			for(Headline headline:headlineList){
	    					Log.i(PROCESS_TRACE, "headline.getTitle = " + headline.getTitle());
	    				}
	    			}

					headlineSize = headlineList.size();
					Log.i(PROCESS_TRACE, "headlineSize = " + headlineSize);
					Log.i(PROCESS_TRACE, "isRefreshing = " + isRefreshing);
					// Refreshes when there is nothing to show or when a refresh was running before
					// the last pause. The loading view appears only for an empty list; with
					// headlines present no view is posted here, and the result broadcast posts it
					// later.
					if(headlineSize == 0 || isRefreshing){
						myLog("isRefreshing");
						task_id = RSSUtil.RefreshChannel(new RSS_Callback(),thisChannelID);
						map.put(thisChannelID, task_id);
						RSSUtil.setChannelRefreshing(thisChannelID, 1);
						isRefreshing = true;
						if(headlineSize == 0){
							mUiHandler.post(slv);
						}
					}else{
						mUiHandler.post(sv);
					}
	    		}    		
	    	}
		}
    }
    
  /**
   * Started from the refresh button and from OnResume. The isThreadRun flag is checked again
   * inside run before it is set. The thread counts the channels that are not already refreshing,
   * adds that count to refreshCounter and starts one refresh for each of them, recording it in
   * map. Example: refreshing flags 0, 1, 0 add 2 to the counter and start two tasks.
   */
  class RefreshAllChannelThread extends Thread{
    	@Override
		public void run() {
    		Log.i(PROCESS_TRACE, "into RefreshAllChannelThread.run()...");
			Log.i(PROCESS_TRACE, "isThreadRun = " + isThreadRun);
			if(!isThreadRun){
				isThreadRun = true;
				myLog("isThreadRun2"+isThreadRun);
				// Reloading the channel list here means that channels subscribed since the last
				// resume are refreshed too.
				channelList = RSSUtil.getChannels();
				if(channelList.size() > 0){
	 				int index;
	 				int task_id_index=0;
	 				
	 				for(index = 0;index<channelList.size();index++){
	 					if(channelList.get(index).getChannelRefreshing()==0){
	 						refreshCounter+=1;
	 					}
	 				}
	 				if(refreshCounter >0){
	 					int[] task;
	 					task = new int[refreshCounter];
	 					myLog("Refresh Counter" + refreshCounter);
		    			for(index=0;index<channelList.size();index++){
		    				if(channelList.get(index).getChannelRefreshing() ==0){
		    					int c_id = channelList.get(index).getChannelId();
									// Marked as refreshing before the task starts, so a second
									// pass or another instance skips this channel.
									RSSUtil.setChannelRefreshing(c_id, 1);
		    					task[task_id_index] = RSSUtil.RefreshChannel(new RSS_Callback(),c_id);
		    					map.put(c_id, task[task_id_index]);
		    					task_id_index++;
		    				}
		    			}
	 				}
	    		}
			}
    	}
    }
  
    /**
     * Stops the animation, shows the last update time and the list, and hides every message; in
     * all-channels mode the title also gets the all-news string.
     */
    private class SetView implements Runnable{
		@Override
		public void run() {
			myLog("setView");
			if(mUiHandler != null){
				mUiHandler.removeCallbacks(mUpdateEffect);
				mUpdateEffect.reset();
			}
			tvUpdTime.setText(" "+DateTimeUtil.getUpdateString(widgetView.getContext(),updTime));
			tvNoSubs.setVisibility(View.INVISIBLE);
			tvNoHeadlines.setVisibility(View.INVISIBLE);
			tvLoadNews.setVisibility(View.INVISIBLE);
			tvUpdEffect.setVisibility(View.INVISIBLE);
			mListView.setVisibility(View.VISIBLE);
			ivRefreshIcon.setVisibility(View.VISIBLE);
			tvUpdTime.setVisibility(View.VISIBLE);
			ivPressUpdate.setVisibility(View.VISIBLE);
			if(SHOW_ALL){
				tvNewsName.setText(mResContext.getResources().getText(R.string.ap_title2));
				mListView.setList(headlineList);
				myLog("headline size:" + headlineList.size());
			}else{
				mListView.setList(headlineList);
			}
			// setList creates mAdapter for a non-null list, so it exists by the time it is
			// notified here.
			mAdapter.notifyDataSetChanged();
			mListView.invalidate();
		}
    }
    
    /**
     * Shown when there are no channels. It hides everything except the no-subscriptions message,
     * which opens the subscribe screen when tapped.
     */
    private class SetNoSubsView implements Runnable{
		@Override
		public void run() {
				if(mUiHandler!=null){
					mUiHandler.removeCallbacks(mUpdateEffect);
				}
				mUpdateEffect.reset();
				mListView.setVisibility(View.INVISIBLE);
				tvUpdEffect.setVisibility(View.INVISIBLE);
				tvLoadNews.setVisibility(View.INVISIBLE);
				tvNoHeadlines.setVisibility(View.INVISIBLE);
				ivRefreshIcon.setVisibility(View.INVISIBLE);
				tvUpdTime.setVisibility(View.INVISIBLE);
				ivPressUpdate.setVisibility(View.INVISIBLE);
				tvNoSubs.setVisibility(View.VISIBLE);
				tvNoSubs.setOnClickListener(noHeadlineClickListener);
				tvNoSubs.setOnLongClickListener(mLongClickListener);
				tvNewsName.setText(mResContext.getResources().getText(R.string.ap_title));
		}
    }
    /**
     * Shown when a channel is missing or has no headlines; tapping the message also opens the
     * subscribe screen.
     */
    private class SetNoHeadlinesView implements Runnable{
		@Override
		public void run() {
				if(mUiHandler!=null){
					mUiHandler.removeCallbacks(mUpdateEffect);
				}
				mUpdateEffect.reset();
				mListView.setVisibility(View.INVISIBLE);
				tvNoSubs.setVisibility(View.INVISIBLE);
				tvLoadNews.setVisibility(View.INVISIBLE);
				tvUpdEffect.setVisibility(View.INVISIBLE);
				ivRefreshIcon.setVisibility(View.INVISIBLE);
				tvUpdTime.setVisibility(View.INVISIBLE);
				ivPressUpdate.setVisibility(View.INVISIBLE);
				tvNoHeadlines.setVisibility(View.VISIBLE);
				tvNoHeadlines.setOnClickListener(noHeadlineClickListener);
				tvNoHeadlines.setOnLongClickListener(mLongClickListener);
				tvNewsName.setText(mResContext.getResources().getText(R.string.ap_title));
		}
    }

    /**
     * Starts the dot animation and shows the loading text while the list and refresh button are
     * hidden.
     */
    private class SetLoadingView implements Runnable{
		@Override
		public void run() {
			mUiHandler.post(mUpdateEffect);
			mListView.setVisibility(View.INVISIBLE);
			tvUpdTime.setVisibility(View.INVISIBLE);
			ivPressUpdate.setVisibility(View.INVISIBLE);
			tvNoHeadlines.setVisibility(View.INVISIBLE);
			tvNoSubs.setVisibility(View.INVISIBLE);
			tvLoadNews.setVisibility(View.VISIBLE);
			tvUpdEffect.setVisibility(View.VISIBLE);
			ivRefreshIcon.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Each run shows the refresh icon and the update label, shows one, two or three dots from
     * effect modulo 3, and reposts itself after one second. It keeps running until removeCallbacks
     * stops it. Example: runs with effect 0, 1, 2, 3 show ".", "..", "...", ".".
     */
    private class UpdateEffect implements Runnable {
		private int effect = 0;
		@Override
		public void run() {
			ivRefreshIcon.setVisibility(View.VISIBLE);
			tvUpdTime.setVisibility(View.VISIBLE);
			tvUpdEffect.setVisibility(View.VISIBLE);
			tvUpdTime.setText(34078884);
			myLog("updateEffect");
			switch (effect % 3) {
				case 0:  tvUpdEffect.setText(".");
						break;
				case 1:  tvUpdEffect.setText("..");
						break;
				case 2:  tvUpdEffect.setText("...");
						break;
			}
			effect++;
			mUiHandler.postDelayed(mUpdateEffect, 1 * 1000);
		}
    
		/**
		 * Makes the next run start again at one dot.
		 */
		public void reset() {
			effect = 0;
		}
    }
    
    /**
     * Headline list that opens a headline's full summary on tap and passes long presses to the
     * host so the widget can be moved.
     */
    private class MyListView extends HtcListView{
    	private HtcAdapterView.OnItemClickListener mOnItemClickListener = new HtcAdapterView.OnItemClickListener() {
            public void onItemClick(HtcAdapterView<?> parent, View view, int position, long id) {
            	handleItemClick(view, position);
            }
        };
        
        private HtcAdapterView.OnItemLongClickListener mOnItemLongClickListener = new HtcAdapterView.OnItemLongClickListener() {
        	public boolean onItemLongClick(HtcAdapterView<?> parent, View view, int position, long id) {
                return handleItemLongClick();
            }
        };
       Context mContext;
       Context mWidgetContext;
       HostActivity mHostActivity;
       View mHostView;
       public MyListView(Context context,HostActivity hostActivity, View hostView){
    	   super(context,null);
    	   mContext = context;
    	   mWidgetContext = context;
    	   mHostActivity = hostActivity;
		   mHostView = hostView;
    	   
    	   setDivider(widgetView.getContext().getResources().getDrawable(R.drawable.common_divider));
    	   setSelector(android.R.color.transparent);
    	   setOnItemClickListener(mOnItemClickListener);
	       setOnItemLongClickListener(mOnItemLongClickListener);
	       setChoiceMode(CHOICE_MODE_SINGLE);
	       setLongClickable(true);
	       setFillEmpty(true);
	       // mAdapter is usually still null at this point; setList creates and attaches it later.
	       setAdapter(mAdapter);
	       // A blank empty view keeps the list from showing any text while it has no items.
	       TextView empty = new TextView(context);
	       empty.setText("");
	       setEmptyView(empty);
       }
        
       public boolean handleItemLongClick() {
       		boolean isHandled = false;
       		if(mHostView != null && mHostActivity != null) {
       			((View.OnLongClickListener)mHostActivity).onLongClick(mHostView);
       			isHandled = true;
       		}
       		return isHandled;
       }
        
       @Override
       public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
           super.onScrollStateChanged(view, scrollState);
           // The scroll bar is shown only while the scroll state is non-zero, that is, while
           // scrolling.
           setVerticalScrollBarEnabled(scrollState != 0);
       }
        
       /**
        * The first non-null list creates the adapter and later ones update it; a null list drops
        * the adapter. channelList is passed along with the headlines.
        */
       public void setList(ArrayList<Headline> mList){
    	   if(mList != null){
    		   if(mAdapter == null){
    			   mAdapter = new HeadlineAdapter(mContext);
    			   mAdapter.setList(mList,channelList);
    			   myLog( "setAdapter");
    			   setAdapter(mAdapter);
    		   }else{
    			   myLog("notifyNewsList");
    			   mAdapter.setList(mList,channelList);
    		   }
    	   }else{
    		   mAdapter = null;
    		   myLog("setAdapter");
			   setAdapter(mAdapter);
    	   }
       }
       
       public boolean onLongClick(View v) {
            return ((View.OnLongClickListener)mHostActivity).onLongClick(mHostView);
       }
       
       /**
        * Opens the full summary at the tapped position, but only while the cached list size equals
        * the service's count, so the position points at the same headline there. Example: 20
        * cached headlines against 22 in the service means the tap is ignored.
        */
       private void handleItemClick(View view, int position){
		   Intent intent = new Intent();
		   
		   intent.setClassName(NEWS_PKG, NEWS_CLASS2);
		   intent.setAction("FROM_WIDGET");
		   intent.putExtra("CHANNEL_ID", thisChannelID);
		   intent.putExtra("SHOW_ALL", SHOW_ALL);
		   intent.putExtra("mode", FROM_WIDGET);
		   intent.putExtra("position", position);
		   if(SHOW_ALL){
			   if(headlineList.size()== RSSUtil.getAllHeadlinesCount()){
				   mHostActivity.startActivity(intent);
			   }
		   }else{
			   if(headlineList.size()==RSSUtil.getHeadlineCount(thisChannelID)){
				   mHostActivity.startActivity(intent);
			   }
		   }
	   }
       
       /**
        * Drops the listeners, the adapter and the host references so that the removed widget holds
        * no contexts.
        */
       void clear() {
           mOnItemClickListener = null;
           mOnItemLongClickListener = null;
           if (mAdapter != null) {
         	  mAdapter = null;
           }
           mContext = null;
           mWidgetContext = null;
           mHostActivity = null;
           mHostView = null;
       }
    }
   	  
    /**
     * Binder callback passed to every RSSUtil init and refresh call. Only onInitComplete changes
     * state; refresh results are applied through the task-result broadcast instead.
     */
    private class RSS_Callback extends IROSECallback.Stub{
    	@Override
		public void onChannelReceive(int taskid, int Err) throws RemoteException {
			myLog("onChannelReceive, task id = "+ taskid + ", ErrCode = " + Err);
			switch(Err){
				case SUCCESS:
					myLog("ADD CHANNEL SUCCESS");
					break;
			}
		}
    	
    	@Override
		public void onChannelRefresh(int taskid, int Err) throws RemoteException {
			myLog("onChannelRefresh, task id = "+ taskid + ", ErrCode = " + Err);
			myLog("refreshCounter" + refreshCounter);
			switch(Err){
				case SUCCESS:
					if(refreshCounter == 0){
						myLog("REFRESH HEADLINE SUCCESS" + refreshCounter);
					}
					break;
				default:
					myLog("REFRESH HEADLINE Fail" + taskid);
					if(refreshCounter == 0){
						myLog("REFRESH HEADLINE Fail" + refreshCounter);
					}
					break;
			}
		}
    	
    	@Override
		public void onSearchRecvedOne(int taskid, String siteName,
				String siteUrl, String description) throws RemoteException {
		}
    	
    	@Override
		public void onSearchRecvedResult(int taskid, int Err) throws RemoteException {
		}
    	
    	@Override
		public void onInitComplete(int Err) throws RemoteException {
			// Sets utilInit to false whatever Err holds, so later resumes skip Init and later
			// removals count down, and then runs OnResume.
			myLog("onInitComplete");
			Utilities.utilInit = false;
			mHandler.post(rOnResume);
		}
    	
    	@Override
		public void onOPMLResult(int taskid, int Err) throws RemoteException {
		}
    }
    
	/**
	 * When the last item is visible, each visible item is checked from the end backwards; for
	 * example, total 10 and visible 4 checks 9, 8, 7, 6. Otherwise only the item just above the
	 * first visible one is checked. A checked headline that is unread is marked read. Nothing
	 * happens while the first item is visible, because position is then -1. Positions index
	 * headlineList directly, so it must be in the adapter's order.
	 */
	public void onScroll(HtcAbsListView listview, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
    	Log.d("HeadlineAdapter", "first"+firstVisibleItem);
    	Log.d("HeadlineAdapter", "totalItemCount"+totalItemCount);
    	Log.d("HeadlineAdapter", "totalSize"+headlineList.size());
    	Log.d("HeadlineAdapter", "visibleITemCount"+visibleItemCount);
		scroll_BottomMark = (totalItemCount == firstVisibleItem+visibleItemCount);
		int position = firstVisibleItem -1;

		if(totalItemCount != 0 && position >= 0){
			if(scroll_BottomMark){
				for(int i=totalItemCount-1;i>totalItemCount-1-visibleItemCount;i--){
					Headline tmpHeadline = headlineList.get(i);
					
					if(tmpHeadline == null) return;
					if(!tmpHeadline.isReadMark()){
						tmpHeadline.setReadMark(true);
						RSSUtil.setHeadlineRead(headlineList.get(i).getId(), true);
					}
				}	
			}else{
				Headline lastHeadline = headlineList.get(position);
				
				if(lastHeadline == null) return;
				if(!lastHeadline.isReadMark()){
					lastHeadline.setReadMark(true);
					RSSUtil.setHeadlineRead(lastHeadline.getId(), true);
				}
			}
			scroll_BottomMark = false;
		}
	}
    
	public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
    	
	}
    
    /**
     * Used by the header and the open icon; it starts the news app.
     */
    private View.OnClickListener widgetViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i("widget_dev", "-----------------_B");
			launchAp();
		}
	};
	
	/**
	 * Opens the subscribe screen with mWidgetId as the request code; its result returns through
	 * onActivityResult and is applied by the next OnResume.
	 */
	private View.OnClickListener noHeadlineClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i("widget_dev", "-----------------_A");
			Intent intent = new Intent("Subscribe");
	    	intent.setType("com.htc.NewsReaderWidget/subscribe_act");
	    	mHostActivity.startActivityForResult(intent, mWidgetId);
		}
	};
}
