package com.htc.roseclient;

import java.io.Serializable;

/**
 * The class is a wrapper class which contains all information of a feed object.
 */
public class Channel implements Serializable {
	/**
	 * Keep this value fixed. A different value makes Channel objects serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 7468616498499853173L;
	// Indicate channel name
	private String mName = "";
	// Description text of the channel.
	private String mDescription = "";
	// Indicate a RSS network address for accessing.
	private String mURL = "";
	// Icon descripted with URL
	private String mIcon = "";
	// Parent ID
	private int mFid = -1;
	// Channel ID
	private int mId = -1;
	// Channel update time, default is zero
	private long mLastModify = 0;
	/**
	 * These are null until set. getUsername and getPassword turn null into an empty string, so
	 * callers never see null.
	 */
	private String mUser = null;
	private String mPass = null;
	private boolean mIsSelected = false;
	private int mGoogle_flag = 0;
	private int mIsRefreshing = 0;
	private int mPreinstallID = 0;
	private String mCategory = "";

	/**
	 * The constructor of Channel used to initialize a channel object. No
	 * parameter will be assigned though. You have to set up the properties
	 * value after calling this constructor.
	 */
	public Channel() {}

	/**
	 * The second constructor of Channel will assign properties to the new
	 * object.
	 * @param id Channel ID you want to assign to the new feed object.
	 * @param name Channel name you want to assign to the new feed object.
	 * @param url URL of the new feed object.
	 * @param parentId Indicate a channel or folder with a parent id.
	 * @param isGoogle Not used.
	 * @param lastModify Channel update time, default is zero
	 */
	public Channel(int id, String name, String url, int parentId,
			boolean isGoogle, int lastModify) {
		// isGoogle is never read. lastModify arrives as an int and is widened to the long field.
		// Fields not set here keep their defaults, such as an empty icon and category.
		setChannelId(id);
		setChannelName(name);
		setChannelURL(url);
		setParentId(parentId);
		setLastModifyTime(lastModify);
	}

	/**
	 * Only the name is set here. The channel ID and parent ID stay -1 until they are assigned.
	 */
	public Channel(String name) {
		setChannelName(name);
	}

	/**
	 * The function can be used to setup a channel object with an existed one.
	 * @param ch The channel object will be copied to the current one.
	 */
	public void setChannelInfo(Channel ch) {
		// Copies only the name, description, URL, parent ID, ID, update time, username and
		// password. The icon, category, refreshing state, preinstall ID and selection keep this
		// object's own values. ch must not be null.
		mName = ch.getChannelName();
		mDescription = ch.getDescription();
		mURL = ch.getChannelURL();
		mFid = ch.getParentId();
		mId = ch.getChannelId();
		mLastModify = ch.getLastModifyTime();
		// These are read through the getters, so a null username or password in ch arrives here as
		// an empty string.
		mUser = ch.getUsername();
		mPass = ch.getPassword();
	}

	/**
	 * The function can be used to retrieve a database ID of a channel object.
	 * @return channel id
	 */
	public int getChannelId() {
		return mId;
	}

	/**
	 * The function can be used to retrieve a parent ID of a channel object.
	 * @return parent id
	 */
	public int getParentId() {
		return mFid;
	}

	/**
	 * The function can be used to retrieve the last update time of a channel.
	 * @return modification time of a feed
	 */
	public long getLastModifyTime() {
		return mLastModify;
	}

	/**
	 * The function can be used to retrieve the name of a channel.
	 * @return channel name
	 */
	public String getChannelName() {
		return mName;
	}

	public int getChannelRefreshing() {
		return mIsRefreshing;
	}

	public void setChannelRefreshing(int r){
		mIsRefreshing = r;
	}
	
	public void setChannelCategory(String cate) {
		mCategory = cate;
	}

	public String getChannelCategory() {
		return mCategory;
	}

	public int getPreinstallID() {
		return mPreinstallID;
	}

	public void setPreinstallID(int pid) {
		mPreinstallID = pid;
	}
	
	/**
	 * The function can be used to retrieve the URL of a channel.
	 * @return URL of a feed
	 */
	public String getChannelURL() {
		return mURL;
	}

	/**
	 * The function can be used to  set the URL of a channel.
	 * @param channelURL  URL of a feed
	 */
	 public void setChannelURL(String channelURL) {
		 this.mURL=channelURL;
	 }
	 


	/**
		 * The function can be used to  icon of url.
		 * @return icon Image URL of a feed
	 */
	 public String getIcon() {
		 return mIcon;
	 }
	 /**
	  * The function can be used to  set the icon's image of url.
	  * @param iconImage icon image URL
	  */
	 public void setIcon(String iconImage) {
		 this.mIcon = iconImage;
	 }
	


	/**
	* The function can be used to set the name of a channel.
	* @param name sets the channel name
	*/
	 public void setChannelName(String name) {
		 this.mName = name;
	 }
	


	/**
	 * The function can be used to  set time of last modifiy.
	 * @param modify last modifiy time of a feed
	 */
	public void setLastModifyTime(long modify){
		 this.mLastModify = modify;
	 }
	
	/**
	 * The function can be used to  set the ID of parent.
	 * @param parent_id ID of parent
	 */
	 public void setParentId(int parent_id) {
		 this.mFid = parent_id;
	 }
	 
	 
		/**
		 * The function can be used to  set the channel ID
		 * @param id ID of this channel
		 */
		 public void setChannelId(int id) {
			 this.mId = id;
		 }
		 
    	 
	/**
	 * The function can be used to retrieve the description of a channel.
	 * @return description of a channel
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * The function can be used to  set the description
	 * @param description of a channel
	 */
	public void setDescription(String description) {
		this.mDescription = description;
	}
	
	/**
	 * The function can be used to retrieve the username of a channel.
	 * @return username of a channel
	 */
	public String getUsername() {
		return (null == mUser) ? "" : mUser;
	}
	 

	/**
	 * The function can be used to  set the User Name
	 * @param user User name
	 */
	public void setUsername(String user) {
		mUser = user;
	}
	
	/**
	 * The function can be used to retrieve the password of a channel.
	 * @return password of a channel
	 */
	public String getPassword() {
		return (null == mPass) ? "" : mPass;
	}	 

	/**
	 * The function can be used to set the password.
	 * @param pass password
	 */
	public void setPassword(String pass) {
		mPass = pass;
	}
 
	/**
	 * This function can be used to set the mIsSelected.
	 * @param select : set true means ui check mark, otherwise.
	 */
	public void setFeedSelect(boolean select){
		mIsSelected = select;
	}

	/**
	 * This function can be used to get the Checked parameter.
	 * @return : return true means ui check mark, otherwise.
	 */
	public boolean isFeedSelect(){
		return mIsSelected;
	}
}
