/*
 * Shows a list whose header row means "show all" and whose other rows are channel names read from
 * RSSUtil, and returns the tapped row to the caller as an activity result. onCreate adds the
 * header, sets the click listener and calls RSSUtil.Init. The list is filled only when the init
 * callback arrives; that callback moves to the UI thread and replaces channelList and the adapter
 * together. choose depends on channelList lining up with the adapter rows, shifted by the one
 * header row, so both must be rebuilt in the same step.
 */
package com.htc.NewsReaderWidget;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.ArrayAdapter;

import com.htc.roseclient.Channel;
import com.htc.roseclient.RSSUtil;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcListView;
import com.htc.wrapper.IROSECallback;

import java.util.ArrayList;

/**
 * The subscription screen that the widgets open: "show all" and then every subscribed channel.
 * The choice goes back as the extras SHOW_ALL and, for a channel, URL.
 */
public class SubscribeAct extends Activity {

	private HtcListView mListView;
	/**
	 * Replaced wholesale by showChannels; entry i of this list is list row i + 1 because of the
	 * header.
	 */
	private ArrayList<Channel> channelList = new ArrayList<Channel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscribeview);
		mListView = (HtcListView) findViewById(R.id.sub_htclist);
		// The header is always position 0, which choose treats as "show all".
		mListView.addHeaderView(getLayoutInflater().inflate(R.layout.add_header_view, mListView, false));
		mListView.setOnItemClickListener((HtcAdapterView.OnItemClickListener) (parent, view, position, id) -> choose(position));
		// Channels are not read here: RSSUtil.Init reports readiness through
		// SubscribeCallback.onInitComplete, which fills the list.
		RSSUtil.Init(this, new SubscribeCallback());
	}

	/**
	 * Position 0 is the "show all" header; the channels follow it.
	 */
	private void choose(int position) {
		Intent result = new Intent();
		// Example: tapping row 2 gives SHOW_ALL false and the URL of channelList.get(1); tapping
		// the header gives SHOW_ALL true and no URL extra.
		result.putExtra("SHOW_ALL", position == 0);
		if (position > 0) {
			result.putExtra("URL", channelList.get(position - 1).getChannelURL());
		}
		setResult(RESULT_OK, result);
		finish();
	}

	private void showChannels() {
		// The field is replaced rather than appended to, so the row offset used in choose stays in
		// step with the names built below.
		channelList = RSSUtil.getChannels();
		ArrayList<String> names = new ArrayList<String>();
		for (Channel channel : channelList) {
			names.add(channel.getChannelName());
		}
		// Names keep channelList's order, which is what lets choose map a row back to its channel.
		mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.subscription_item, R.id.item_name, names));
	}

	private class SubscribeCallback extends IROSECallback.Stub {
		public void onInitComplete(int err) throws RemoteException {
			// The callback can arrive on a binder thread, so the view work is posted to the UI
			// thread.
			runOnUiThread(SubscribeAct.this::showChannels);
		}

		public void onChannelReceive(int taskid, int err) throws RemoteException {
		}

		public void onChannelRefresh(int taskid, int err) throws RemoteException {
		}

		public void onSearchRecvedOne(int taskid, String siteName, String siteUrl, String description) throws RemoteException {
		}

		public void onSearchRecvedResult(int taskid, int err) throws RemoteException {
		}

		public void onOPMLResult(int taskid, int err) throws RemoteException {
		}
	}

	/**
	 * Keeps the owning activity; clicking this listener takes no further action.
	 */
	static class DialogListener3 implements DialogInterface.OnClickListener {
		final SubscribeAct subscribeAct;

		DialogListener3(SubscribeAct act) {
			subscribeAct = act;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	/**
	 * Keeps the owning activity; clicking this listener takes no further action.
	 */
	static class DialogListener4 implements DialogInterface.OnClickListener {
		final SubscribeAct subscribeAct;

		DialogListener4(SubscribeAct act) {
			subscribeAct = act;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}
}
