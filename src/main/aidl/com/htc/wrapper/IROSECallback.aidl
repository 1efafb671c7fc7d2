package com.htc.wrapper;

/** What the news service reports back to its client. */
interface IROSECallback {
    void onChannelReceive(int taskid, int err);
    void onChannelRefresh(int taskid, int err);
    void onSearchRecvedOne(int taskid, String siteName, String siteUrl, String description);
    void onSearchRecvedResult(int taskid, int err);
    void onInitComplete(int err);
    void onOPMLResult(int taskid, int err);
}
