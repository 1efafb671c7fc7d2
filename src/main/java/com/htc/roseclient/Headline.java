package com.htc.roseclient;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The class is a wrapper class which contains all information of an headline
 * object.
 */
public class Headline implements Serializable {
	/**
	 * Keep this value fixed. Changing it makes headlines serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 2690415837719441012L;
	// Headline ID
	private int mID = -1;
	// Channel id indicate which feed the headline belongs to.
	private int mChannelID = -1;
	// Headline title
	private String mTitle = "";
	// Headline details
	private String mDescription = "";
	// A URL indicate the article you see in a browser.
	private String mHeadlineURL = "";
	// An author descripted a person who creates a headline
	private String mAuthor = "";
	// Mark an article with read or unread.
	private boolean mReadMark = false;
	// Locked mark of an article.
	private boolean mLocked = false;
	private boolean mIsPodCast = false;
	private boolean mIsGEO = false;
	private String mEnclosureURL = "";
	private long   mEnclosureLength = 0;
	private String mEnclosureType = "";
	public GeoItem mGEOItem = null;
	// Headline update time, default is zero.
	private long mUpdateTime = 0;
	private String mImg = "";
	private int  mPredownload = 0;
	private boolean mIsdownloading = false;
	
	/**
	 * Holds a point or a line as parallel integer lists of latitudes and longitudes. Its string
	 * form is "lat1,lat2|lon1,lon2".
	 */
	public static class GeoItem implements Serializable {
		private static final long serialVersionUID = 7786265642701384377L;

		public static final int GEO_POINT = 0;
		public static final int GEO_LINE = 1;
		
		private int type = GEO_POINT;
		private ArrayList<Integer> latitude = new ArrayList<Integer>();
		private ArrayList<Integer> longitude = new ArrayList<Integer>();
		
		public GeoItem() {}
		
		// Parses "lat1,lat2,...|lon1,lon2,..."
		public GeoItem(String geoInfo) {
			if (null != geoInfo && geoInfo.trim().length() > 0) {
				// The pipe is escaped because split takes a regular expression. A bare | matches
				// the empty string and would split between every character.
				String tmp[] = geoInfo.split("\\|");
				// Input without exactly one separator is ignored, which leaves both lists empty
				// and the type GEO_POINT. split drops trailing empty parts, so "1,2|" also yields
				// one part.
				if (null != tmp && 2 == tmp.length) {
					String strLatitude[] = tmp[0].split(",");
					if (null != strLatitude && strLatitude.length > 0) {
						String strLongitude[] = tmp[1].split(",");
						if (null != strLongitude && strLongitude.length > 0) {
							// Each token must be a plain integer. Otherwise Integer.valueOf throws
							// NumberFormatException, including for an empty token or one with
							// spaces around it.
							latitude.clear();
							longitude.clear();
							for (String t : strLatitude)
								latitude.add(Integer.valueOf(t));
							for (String t : strLongitude)
								longitude.add(Integer.valueOf(t));
							// The type depends on the longitude count alone, and the two counts
							// are not checked against each other. For example, "25,26|121,122"
							// gives GEO_LINE and "25|121" gives GEO_POINT.
							if (longitude.size() <= 1)
								type = GEO_POINT;
							else
								type = GEO_LINE;
						}
					}
				}
			}
		}
	
		@Override
		public String toString() {
			// Writes the same format the constructor parses. Latitudes [25, 26] and longitudes
			// [121] give "25,26|121", and empty lists give "|".
			String geoinfo = "";
			for(int i = 0; i < latitude.size(); ++i) {
				geoinfo += latitude.get(i);
				if (i < (latitude.size() - 1))
					geoinfo += ",";
			}
			geoinfo += "|";
			for(int i = 0; i < longitude.size(); ++i) {
				geoinfo += longitude.get(i);
				if (i < (longitude.size() - 1))
					geoinfo += ",";
			}
			return geoinfo;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		/**
		 * Returns the stored list itself, so a caller's changes alter this item. The setters
		 * likewise keep the caller's list.
		 */
		public ArrayList<Integer> getLatitude() {
			return latitude;
		}

		public void setLatitude(ArrayList<Integer> latitude) {
			this.latitude = latitude;
		}

		public ArrayList<Integer> getLongitude() {
			return longitude;
		}

		public void setLongitude(ArrayList<Integer> longitude) {
			this.longitude = longitude;
		}
	}
	
	/**
	 * The function can be used to retrieve an ID of a headline object.
	 * @return headline id
	 */
	public int getId() {
		return mID;
	}

	public void setId(int id){
		mID = id;
	}

	/**
	 * The function can be used to set headline img url;
	 */
	public void setImg(String url){
		mImg = url;
	}

	/**
	 * The function can be used to get headline img url;
	 */

	public String getImg(){
		return mImg;
	}
		
	/**
	 * The function can be used to retrieve an ID of a parent channel.
	 * @return channel id
	 */
	public int getChannelId() {
		return mChannelID;
	}

	/**
	 * The function can be used to set ID of a parent channel object.
	 * @param channelId Indicate the channel to the headline belongs to.
	 */
	public void setChannelId(int channelId) {
		mChannelID = channelId;
	}

	/**
	 * The function can be used to retrieve title of a headline.
	 * @return headline title
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * The function can be used to set title of a headline.
	 * @param headlineName headline title
	 */

	public void setTitle(String headlineName) {
		this.mTitle = headlineName;
	}

	/**
	 * The function can be used to retrieve description of a headline.
	 * @return headline description
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * The function can be used to set description of a headline.
	 * @param description headline description
	 */

	public void setDescription(String description) {
		// null is stored as a single space, not as an empty string as in setAuthor.
		this.mDescription = (null == description) ? " " : description;
	}

	/**
	 * The function can be used to retrieve URL of a headline. The headline URL
	 * is a web page URL
	 * @return URL of a headline
	 */
	public String getHeadlineURL() {
		// Leading spaces are removed and trailing ones are kept. Each pass cuts the stored URL at
		// count, so "  a" becomes "a" after two passes. The " " stored for a null URL comes back
		// as "".
		String finalURL = mHeadlineURL;
		int count = 1;
		// Removal the space URLString from the URL.
		while (finalURL.startsWith(" ")) {
			finalURL = mHeadlineURL.substring(count);
			count++;
		}
		return finalURL;
	}

	/**
	 * The function can be used to set URL of a headline.
	 * @param headlineURL URL of a headline
	 */
	public void setHeadlineURL(String headlineURL) {
		// null is stored as a single space, which getHeadlineURL returns as an empty string.
		this.mHeadlineURL = (null == headlineURL) ? " " : headlineURL;
	}

	/**
	 * The function can be used to retrieve boolean of whether a headline read
	 * mark.
	 * @return read marked or not
	 */
	public boolean isReadMark() {
		return mReadMark;
	}

	/**
	 * The function can be used to set read mark.
	 * @param readMark headline status
	 */
	public void setReadMark(boolean readMark) {
		this.mReadMark = readMark;
	}

	/**
	 * The function can be used to retrieve the predownload flag of a headline.
	 * @return predownload flag
	 */
	public int isPredownload() {
		return mPredownload;
	}
	
	/**
	 * The function can be used to set whether a headline need to download.
	 * @param download predownload flag
	 */
	public void setPredownload(int download) {
		this.mPredownload = download;
	}

	/**
	 * The function can be used to retrieve boolean of whether a headline locked
	 * mark.
	 * @return locked or not
	 */
	public boolean isLocked() {
		return mLocked;
	}

	/**
	 * The function can be used to set locked mark.
	 * @param locked locked mark
	 */
	public void setLocked(boolean locked) {
		this.mLocked = locked;
	}

	/**
	 * The function can be used to retrieve update time of a headline.
	 * @return Update time
	 */
	public long getUpdateTime() {
		return mUpdateTime;
	}

	/**
	 * The function can be used to set update time of a headline.
	 * @param updateTime update time.
	 */
	public void setUpdateTime(long updateTime) {
		this.mUpdateTime = updateTime;
	}

	/**
	 * The function can be used to retrieve author of a headline
	 * @return author
	 */
	public String getAuthor() {
		return mAuthor;
	}

	/**
	 * The function can be used to set author of a headline.
	 * @param author a name.
	 */
	public void setAuthor(String author) {
		this.mAuthor = (null == author) ? "" : author;
	}
    
	  /**
     * The function can be used to set enclosure url of a headline
     * @param enclosure_url enclosure url
     */
    public void setEnclosure_url(String enclosure_url){
    	// Unlike the description, URL and author setters, this stores null as given.
    	mEnclosureURL = enclosure_url;
    }
    
    /**
     * The function can be used to get enclosure url of a headline
     * @return enclosure url
     */
    public String getEnclosure_url(){
    	return mEnclosureURL;
    }

    /**
     * The function can be used to set enclosure length of a headline
     * @param enclosure_length enclosure length
     */
    public void setEnclosure_length(long enclosure_length){
    	mEnclosureLength = enclosure_length;
    }
    
    /**
     * The function can be used to get enclosure length of a headline
     * @return enclosure length
     */
    public long getEnclosure_length(){
    	return mEnclosureLength;
    }

    /**
     * The function can be used to set enclosure type of a headline
     * @param enclosure_type type of the enclosed file (media).
     */
    public void setEnclosure_type(String enclosure_type){
    	mEnclosureType =  enclosure_type;
    }
    
    /**
     * The function can be used to get enclosure type of a headline
     * @return enclosure type
     */
    public String getEnclosure_type(){    	
    	return mEnclosureType;
    }
    
	public GeoItem getGeoItem() {
		return mGEOItem;
	}

	public void setGeoItem(GeoItem item) {
		mGEOItem = item;
	}

	public void setPodCast(boolean podCast) {
		this.mIsPodCast = podCast;
	}
	
	public boolean isPodCast() {
		return mIsPodCast;
	}
	
	public void setDownloading(boolean on) {
		mIsdownloading = on;
	}
	
	public boolean isDownloading() {
		return mIsdownloading;
	}
	
	public void setGeo(boolean geo) {
		this.mIsGEO = geo;
	}

	public boolean isGeo() {
		return mIsGEO;
	}

	/**
     * Orders headlines by update time, then by title.
     * @param h headline to compare with
     * @return -1 if this headline comes first, 0 for the same time and title, otherwise 1
     */
    public int compare(Headline h) {
        // The earlier update time comes first. Equal times fall back to a case-sensitive
        // String.compareTo on the titles, and both titles must then be non-null.
        return mUpdateTime < h.getUpdateTime()? -1
                :mUpdateTime == h.getUpdateTime() ? Integer.signum(mTitle.compareTo(h.getTitle()))
                :1;
    }
}
