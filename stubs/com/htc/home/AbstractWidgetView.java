package com.htc.home;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.Properties;

/**
 * Stand-in for the home-screen host's widget base class, which can't be had here. The host
 * (HostActivity) fills the fields before onLayoutInflated: mHandler runs on a worker thread of
 * this widget and hands its messages to handleMessage, mUiHandler runs on the main thread and hands
 * its messages to handleUiMessage.
 */
public abstract class AbstractWidgetView implements WidgetViewInterface {
    protected HostActivity mHostActivity;
    protected View mHostView;
    protected Context mResContext;
    protected Application mApplication;
    protected int mWidgetId;
    protected Handler mHandler;
    protected Handler mUiHandler;
    protected Store mHost;
    private HandlerThread mThread;

    /** What a widget stored; the host keeps it while it runs. */
    public static class Store {
        private Properties mProperties;

        public Properties load() {
            return mProperties;
        }

        public void store(Properties properties) {
            mProperties = properties;
        }
    }

    void attach(HostActivity host, View hostView, Context resContext, Store store) {
        mHostActivity = host;
        mHostView = hostView;
        mResContext = resContext;
        mApplication = host.getApplication();
        mHost = store;
        mThread = new HandlerThread("widget");
        mThread.start();
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                AbstractWidgetView.this.handleMessage(msg);
            }
        };
        mUiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleUiMessage(msg);
            }
        };
    }

    public void onLayoutInflated(View view, int widgetId, Intent backIntent) {
        mWidgetId = widgetId;
    }

    public void onLayoutRemoved() {
        mThread.quitSafely();
    }

    public void handleMessage(Message msg) {
    }

    public void handleUiMessage(Message msg) {
    }

    protected void onLandscape() {
    }

    protected void onPortrait() {
    }
}
