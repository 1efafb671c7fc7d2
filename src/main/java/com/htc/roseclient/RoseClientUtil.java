/*
 * Converts arrays of Android Bundles into lists of Headline and Channel objects, reading each
 * field under the string keys declared at the end of the class. Each converter builds one new
 * object per bundle and copies the values in through the object's setters, so the list keeps the
 * array's length and order. A null array yields null rather than an empty list, and an empty array
 * yields an empty list.
 */
package com.htc.roseclient;

import android.os.Bundle;

import java.util.ArrayList;

public class RoseClientUtil {
	private static final String TAG = "RoseClientUtil";

    /**
     * Every element must be non-null, since each one is dereferenced. A key missing from a bundle
     * falls back to the Bundle default: null for strings, 0 for numbers and false for flags.
     */
    public static ArrayList<Headline> BundleToHeadline (Bundle[] resultBundle) {
		ArrayList<Headline> result = null;
		if (null != resultBundle) {
			result = new ArrayList<Headline>();
			for (int i = 0; i < resultBundle.length; ++i) {
				Headline tmpResult = new Headline();
				tmpResult.setTitle(resultBundle[i].getString(KEY_H_TITLE));
				// setDescription turns a null summary into a single space rather than keeping
				// null.
				tmpResult.setDescription(resultBundle[i].getString(KEY_H_SUM));
				tmpResult.setImg(resultBundle[i].getString(KEY_H_IMG));
				tmpResult.setChannelId(resultBundle[i].getInt(KEY_H_CHID));
				// A missing URL is stored as " ", which getHeadlineURL later returns as "" after
				// stripping the leading spaces.
				tmpResult.setHeadlineURL(resultBundle[i].getString(KEY_H_URL));
				tmpResult.setUpdateTime(resultBundle[i].getLong(KEY_H_TIME));
				// setAuthor turns null into "", so the author is never null after conversion.
				tmpResult.setAuthor(resultBundle[i].getString(KEY_H_AUTHOR));
				tmpResult.setReadMark(resultBundle[i].getBoolean(KEY_H_READMARK));
				tmpResult.setLocked(resultBundle[i].getBoolean(KEY_H_LOCK));
				tmpResult.setId(resultBundle[i].getInt(KEY_H_ID));
				tmpResult.setPredownload(resultBundle[i].getInt(KEY_H_PREDOWNLOAD));
				tmpResult.setEnclosure_length(resultBundle[i].getLong(KEY_H_ENCLOSURE_LENGTH));
				tmpResult.setEnclosure_type(resultBundle[i].getString(KEY_H_ENCLOSURE_TYPE));
				tmpResult.setEnclosure_url(resultBundle[i].getString(KEY_H_ENCLOSURE_URL));
				result.add(tmpResult);
			}
		}
		return result;
	}
    
    

    /**
     * Channel setters store what they get, so a missing string key replaces the "" default with
     * null. A missing id becomes 0, not -1. Parent id, username, password and selection are not
     * read and keep their field defaults.
     */
    public static ArrayList<Channel> BundleToChannel (Bundle[] resultBundle) {
    	ArrayList<Channel> result =  null;
    	if (null != resultBundle) {
    		result = new ArrayList<Channel>();
    		for (int i = 0; i < resultBundle.length; ++i) {
    			Channel tmpResult = new Channel();
    			tmpResult.setChannelId(resultBundle[i].getInt(KEY_CH_ID));
    			tmpResult.setChannelName(resultBundle[i].getString(KEY_CH_TITLE));
    			tmpResult.setDescription(resultBundle[i].getString(KEY_CH_DES));
    			tmpResult.setChannelURL(resultBundle[i].getString(KEY_CH_URL));
    			tmpResult.setLastModifyTime(resultBundle[i].getLong(KEY_CH_TIME));
    			tmpResult.setChannelRefreshing(resultBundle[i].getInt(KEY_CH_REFRESH));
    			tmpResult.setPreinstallID(resultBundle[i].getInt(KEY_CH_PREINSTALL));
    			tmpResult.setChannelCategory(resultBundle[i].getString(KEY_CH_CATEGORY));
    			tmpResult.setIcon(resultBundle[i].getString(KEY_CH_IMG_URL));
				result.add(tmpResult);
			}
		}
		return result;
    }

    /**
	 * Bundle keys for Channel and Headline data.
	 */
	public static final String KEY_CH_ID = "ch_id";
	public static final String KEY_CH_TITLE = "ch_title";
	public static final String KEY_CH_DES = "ch_des";
	public static final String KEY_CH_URL = "ch_url";
	public static final String KEY_CH_IMG_URL = "ch_img_url";
	public static final String KEY_CH_TIME = "ch_time";
	public static final String KEY_CH_REFRESH = "ch_refresh";
	public static final String KEY_CH_PREINSTALL = "ch_preinstall";
	public static final String KEY_CH_CATEGORY = "ch_category";
	/**
	 * Keys from here on are read only by BundleToHeadline. A key renamed on only one side gives
	 * that field its Bundle default, with no error.
	 */
	public static final String KEY_H_ID = "h_id";
	public static final String KEY_H_IMG = "h_img";
	public static final String KEY_H_TITLE = "h_title";
	public static final String KEY_H_URL = "h_url";
	public static final String KEY_H_SUM = "h_sum";
	public static final String KEY_H_READMARK = "h_readmark";
	public static final String KEY_H_LOCK = "h_lock";
	public static final String KEY_H_TIME = "h_time";
	public static final String KEY_H_AUTHOR = "h_author";
	public static final String KEY_H_CHID = "h_chid";
	public static final String KEY_H_ENCLOSURE_URL = "h_enclosure_url";
	public static final String KEY_H_ENCLOSURE_LENGTH = "h_enclosure_length";
	public static final String KEY_H_ENCLOSURE_TYPE = "h_enclosure_type";
	public static final String KEY_H_PREDOWNLOAD = "h_predownload";

}
