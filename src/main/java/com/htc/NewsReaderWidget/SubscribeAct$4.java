package com.htc.NewsReaderWidget;

import android.content.DialogInterface;

/**
 * Keeps the owning activity; clicking this listener takes no further action.
 */
class SubscribeAct$4 implements DialogInterface.OnClickListener {
	final SubscribeAct subscribeAct;

	SubscribeAct$4(SubscribeAct act) {

		subscribeAct = act;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
