package com.htc.wrapper;

import android.os.Bundle;
import com.htc.wrapper.IROSECallback;

/** The news service's interface, as RSSUtil calls it. */
interface IROSE {
    void Init(IROSECallback cb);
    void Unbind();
    int AddChannel(IROSECallback cb, String url);
    boolean AddChannelInternal(String name, String url, String description);
    int RefreshChannel(IROSECallback cb, int channelId);
    boolean stopRefreshChannel(int channelId);
    int[] getRefreshChannelIdList();
    int getRefreshingChannelId();
    int startExportOPML(IROSECallback cb, String filepath, in int[] channelIds);
    int startImportOPML(IROSECallback cb, String filepath);
    int searchFeed(IROSECallback cb, String keyword, int server);
    Bundle[] GetChannels(int code);
    boolean SetInfo(int code, int id, int value, String str);
    void preInstall(String filepath);
    void insertPreinstallChannel(String name, String url, String category, String imgPath);
    boolean addPreinstallChannel(int preinstallId);
    Bundle[] GetHeadlines(int channelId, int code, String str);
    int GetInfo(int code, int id, String str);
    boolean DeleteChannel(int channelId);
    boolean DeleteHeadline(int headlineId);
    boolean AddTagMap(String tag, int headlineId);
    boolean DeleteTagMap(String tag, int headlineId);
    boolean DeleteKeywordMap(String keyword, int headlineId);
    String[] GetTagsOrKeywords(int code, int id);
    boolean cancelTask(int taskId);
}
