/*
 * Supplies headline rows to a list view from a headline list and a channel list, which setList
 * swaps in before telling the view to redraw. getCount stores the current size in a static
 * counter, and getView binds a row only while that counter matches the list size, so rows are
 * filled only after the list has reported its count. Binding styles read and unread items, shows a
 * thumbnail when one decodes, trims the description by measured text width, and builds a footer
 * from the update label, channel name and author. A worker thread saves a headline's page under
 * the storage folder, and a static helper finds a break point for trimming text.
 */
package com.htc.NewsReaderWidget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.roseclient.Channel;
import com.htc.roseclient.Headline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HeadlineAdapter extends BaseAdapter {
	/** Tuning parameter */
	public static final int LINE_NUM = 6;
	/**
	 * Their product, 6 × 23 = 138, is the value of MAX_CHARS below.
	 */
	public static final int CHAR_PER_LINE = 23;
	/** Maximum number of characters */
	public static final int MAX_CHARS = 138;
	/** Enables debug logging */
	public static final boolean LOG = true;	
	/**
	 * Resolved once when the class loads; each downloaded page is written to this path followed by
	 * its file name.
	 */
	public static final String ROOT = Environment.getExternalStorageDirectory().getPath()+ "/.htcnews/";
	/** Index of headline link */
	public static int headlineID = -1;
	public static Map<String, String> map = new HashMap<String, String>();
	private LayoutInflater inflater = null;
	public ArrayList<Headline> headlineList = new ArrayList<Headline>();
	public ArrayList<Channel> channelList = new ArrayList<Channel>();
	/**
	 * Static, so every adapter instance shares it; getCount writes it and getView compares it with
	 * the list size.
	 */
	private static int last_Count = 0;
    private boolean buildFlag = true;
    public Context mContext;
    private boolean buildFlag_P = false;
    private Paint mPaint = new Paint();
    
    private final static int BITMAP_CACHE_SIZE = 10;
    /**
     * Keys are path hash codes, so two paths with the same hash share one entry; mPathList keeps
     * insertion order for eviction.
     */
    private HashMap<Integer, Bitmap> mBitmapCache = new HashMap<Integer, Bitmap>();
    private ArrayList<Integer> mPathList = new ArrayList<Integer>();
    private Bitmap getBitmapFromCache(String path) {
        if(mBitmapCache.containsKey(path.hashCode()))
            return mBitmapCache.get(path.hashCode());
        return null;
    }
    private void putBitmapToCache(String path, Bitmap bitmap){
        // Evicts only once more than ten entries are held, so the cache peaks at eleven; the
        // oldest entry is removed and its bitmap recycled, so that bitmap must no longer be drawn
        // anywhere.
        if(mPathList.size() > BITMAP_CACHE_SIZE) {
            Integer pathCode = mPathList.remove(0);
            Bitmap b = mBitmapCache.remove(pathCode);
            if(b != null)
                b.recycle();
        }
        mPathList.add(path.hashCode());
        mBitmapCache.put(path.hashCode(), bitmap);
    }

	/**
	 * Does blocking network and file I/O in run, so it belongs off the UI thread.
	 */
	class PreDownloadHtmlThread extends Thread{
		String filename = null;
		String url = null;
		Headline h = null;
		PreDownloadHtmlThread(Headline headline, String mFileName){
			filename = mFileName;
			h = headline;
			url = h.getHeadlineURL();
		}
		public void run(){
			String absFileName = ROOT + filename;
			// Only http and https addresses are fetched; anything else is logged and the headline
			// ID is left unchanged.
			if (!URLUtil.isNetworkUrl(url)) {
				Log.d("HeadlineAdapter", "Wrong Url format");
			}else{
				try{
					URL htmlUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) htmlUrl.openConnection();
					conn.connect();
					File myFile = new File(absFileName);
					// Both streams close before the finally block disconnects, and if the copy
					// fails the partly written file stays on disk.
					try(InputStream is = conn.getInputStream();
							FileOutputStream fos = new FileOutputStream(myFile)){
						byte buf[] = new byte[128];
						do{
							int numread = is.read(buf);
							// read returns -1 at end of stream, which ends the copy; data goes out
							// in chunks of up to 128 bytes.
							if(numread <= 0)
								break;
							fos.write(buf, 0, numread);
						}while(true);
					}finally{
						conn.disconnect();
					}

				}catch(MalformedURLException e){
					e.printStackTrace();
				}catch(NullPointerException e){
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}

				// Runs after the catch blocks, so the ID is recorded whether or not the download
				// succeeded.
				HeadlineAdapter.headlineID =  h.getId();// Record the headline's ID
			}
		}      
	}
    /**
     * Keeps a row's child views in the row's tag so that recycled rows skip findViewById.
     */
    static class HeadlineViewHolder {
        ImageView btnToggleRead = null;
        TextView title = null;
        ImageView downBtn = null;
        ImageView image = null;
        TextView text1  = null;
        TextView text2  = null;
        TextView updateTime = null;

    }
    
	public HeadlineAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		mContext = context;
	}
    
	/**
	 * Replaces both lists by reference and redraws; a null headline list makes getCount report
	 * zero.
	 */
	public void setList(ArrayList<Headline> list ,ArrayList<Channel> clist){
		headlineList = list;
		channelList = clist;
		notifyDataSetChanged();
	}	

	/**
	 * The list calls this before asking for rows; besides returning the size, it updates
	 * last_Count, which getView depends on.
	 */
	public int getCount() {
		if(LOG) Log.i("Kelvar:2010/3/24", "getCount()...");
		if (null == headlineList){
			if(LOG) Log.i("Kelvar:2010/3/24", "getCount() = 0");
			last_Count = 0;
			return 0;
		}
		else{
			if(LOG) Log.i("Kelvar:2010/3/24", "getCount() = " + headlineList.size());
			last_Count = headlineList.size();
			return headlineList.size();
		}
	}

	public Object getItem(int position) {
		if (null == headlineList) return null;
		else return headlineList.get(position);

	}

	/**
	 * Row IDs are positions, so they shift when items are removed.
	 */
	public long getItemId(int position) {
		return position;	
	}

	public int getChannelId(int position){
		Headline headline = headlineList.get(position);
		int channelId = headline.getChannelId();
		return channelId;
	}
	/**
	 * The argument is matched against each channel's ID, not a list position; the first matching
	 * channel's name is returned, or an empty string when nothing matches or the list is empty.
	 */
	public String getChannelName(int position){
		String channelName = "";
		if((channelList == null)||(channelList.size()==0)){
			return channelName;
		}
		for(int i = 0;i < channelList.size();i++){
			if(channelList.get(i).getChannelId()==position){
				channelName = channelList.get(i).getChannelName();
				break;
			}
		}
		return channelName;
	}

	/**
	 * Does not notify the list view, so the caller must call notifyDataSetChanged after removing.
	 */
	public void removeItem(int position) {
		headlineList.remove(position);
	}
	
/****** Callback function for ListView *****/
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		if(LOG) Log.i("Kelvar:2010/3/24", "position = " + position);
		if(LOG) Log.i("Kelvar:2010/3/24", "convertView = " + convertView);
		if(LOG) Log.i("Kelvar:2010/3/24", "parent = " + parent);
		if(LOG) Log.i("Kelvar:2010/3/24", "headlineList.size() = " + headlineList.size());

		/** Initialization */
		HeadlineViewHolder holder = null;

		Resources res = parent.getResources();
		
		/** Initialization ConvertView */
        if (null == convertView) {
            // A new row is inflated only when the list has no view to recycle; otherwise the
            // holder stored in its tag is reused.
            convertView = inflater.inflate(R.layout.headlinelist_item, parent, false);
        
            holder = new HeadlineViewHolder();
            holder.btnToggleRead = (ImageView) convertView.findViewById(R.id.read_tag);
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.downBtn = (ImageView)convertView.findViewById(R.id.download);
            holder.image = (ImageView)convertView.findViewById(R.id.image);
            holder.text1  = (TextView)convertView.findViewById(R.id.text1);
            holder.updateTime = (TextView)convertView.findViewById(R.id.time);
            
            convertView.setTag(holder);
        } else {
            holder = (HeadlineViewHolder) convertView.getTag();
        }
		
        /** initialization HeadlineList */
		if((headlineList.size() != 0)&&(last_Count == headlineList.size())&&(position < headlineList.size())) {
			Headline selectHeadline;
			int  channelId = -1;
			selectHeadline = headlineList.get(position);
			channelId = selectHeadline.getChannelId();
			boolean valid_image = false;
			boolean have_bitmap = false;
			Bitmap b = null;

			// Both branches set every style, so a recycled row never keeps the previous item's
			// read or unread look.
			if (selectHeadline.isReadMark() == false) {
				holder.title.setTypeface(Typeface.DEFAULT_BOLD);
				holder.title.setTextColor(res.getColor(R.color.widget_title_unread));
				holder.text1.setTypeface(Typeface.DEFAULT);
				holder.text1.setTextColor(res.getColor(R.color.widget_content_unread));
			} else {
				holder.title.setTypeface(Typeface.DEFAULT);
				holder.title.setTextColor(res.getColor(R.color.widget_title_read));
				holder.text1.setTypeface(Typeface.DEFAULT);
				holder.text1.setTextColor(res.getColor(R.color.widget_content_read));
			}
			holder.title.setText(selectHeadline.getTitle());

			String filename = selectHeadline.getImg();
			// Only image paths containing "imgT.jpg" are decoded; if the file cannot be decoded,
			// the row is shown without an image.
			if(filename.contains("imgT.jpg")){
				valid_image = true;
				if(valid_image && !have_bitmap)
				{
					b = BitmapFactory.decodeFile(filename);
				}
				if(b == null){
					valid_image = false;
				}
				
			}
            /** Truncate the description to fit the item layout */
           
            String content_description = selectHeadline.getDescription();
            // Average width per character, used to turn a pixel budget into a character count; for
            // an empty description it is NaN, but then no width test passes, so no substring is
            // taken.
            float perWordLength = mPaint.measureText(content_description)/content_description.length();          
            if (valid_image) {
            	holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
            	holder.image.setImageBitmap(b);
                holder.image.setVisibility(View.VISIBLE);
            	if(buildFlag) {
            		LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(270, 77);
                    rlParams.leftMargin = 10;
                    // Example: text measuring 700 px over 100 characters gives 7 px each, so it is
                    // cut to 525 / 7 = 75 characters plus "...".
                    if(mPaint.measureText(content_description) > 525F)
                        content_description = content_description.substring(0, (int)(525F/perWordLength)) + "...";
                }
                else{
                	if(buildFlag_P){
                		LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(convertView.getResources().getInteger(R.integer.all_content_item_image_width), 41);
                        rlParams.leftMargin = 10;
                        if(mPaint.measureText(content_description) > 350F)
                            content_description = content_description.substring(0, (int)(350F/perWordLength)) + "...";
                        }
                       else{
                    	   LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(convertView.getResources().getInteger(R.integer.all_content_item_image_width), 51);
                           rlParams.leftMargin = 10;
                           if(mPaint.measureText(content_description) > 350F)
                               content_description = content_description.substring(0, (int)(350F/perWordLength)) + "...";
                       }
                   }
                        
                } else {
                Log.i("Kelvar", "NewsWidget: no image");
                Log.i("Kelvar", "buildFlag = " + buildFlag);
                Log.i("Kelvar", "mPaint.measureText(text) = " + mPaint.measureText(content_description));
                Log.i("Kelvar", "perWordLength = " + perWordLength);
                holder.image.setVisibility(View.GONE);
                
                if (buildFlag) {
                    // This branch limits by character count, not width: anything over 60
                    // characters keeps only its first 60.
                    if(content_description.length() > 60)
                    {
                        content_description = content_description.substring(0, 60) + "...";
                    }
                }
            else {
                 if(buildFlag_P) {
                    if(mPaint.measureText(content_description) > 450F)
                   {
                        content_description = content_description.substring(0, (int)(450F/perWordLength)) + "...";
                   }
                }
                else{
                    if(mPaint.measureText(content_description) > 500F)
                    {
                        content_description = content_description.substring(0, (int)(500F/perWordLength)) + "...";
                    }
                }
              }
            }
            
            /** Assignment of description */
            holder.text1.setText(content_description);

		    // Applied to the title on every bind: full width, wrapped height, 10 px side margins
		    // and a 5 px top margin.
		    LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(
		               LinearLayout.LayoutParams.MATCH_PARENT,
		               LinearLayout.LayoutParams.WRAP_CONTENT);
		    rlParams.leftMargin = 10;
		    rlParams.topMargin = 5;
		    rlParams.rightMargin = 10;	            
		    holder.title.setLayoutParams(rlParams);
		    
		    String tmpChannelName=mContext.getResources().getString(R.string.from);
        	tmpChannelName+=" "+getChannelName(channelId);
        	String tmpAuthor;
        	// An empty author leaves out the "by" text, so the footer ends with just a trailing
        	// space.
        	if(selectHeadline.getAuthor().equals("")){
        		 tmpAuthor = "";
        	}else{
        		 tmpAuthor = mContext.getResources().getString(R.string.by);
        		 tmpAuthor+=" "+selectHeadline.getAuthor();
        	}
        	holder.updateTime.setMaxLines(2);
        	holder.updateTime.setEllipsize( TextUtils.TruncateAt.MARQUEE);
        	// The footer joins the update label from DateTimeUtil, the "from" channel text and the
        	// author text, separated by spaces.
        	holder.updateTime.setText(DateTimeUtil.getUpdateString(mContext, selectHeadline.getUpdateTime())+" "+tmpChannelName+" "+tmpAuthor);
		
		}
		
        return convertView;
	}
	
	/** Find the last break position (space or comma) within MAX_CHARS */
	public static int findIndexofString(String mString,int startIndex){
		int strLength = 0;
		
		if(mString.equals("")) return -1;
		strLength = mString.length();
		// Strings of up to 138 characters need no break, so the last index is returned.
		if (HeadlineAdapter.MAX_CHARS >= strLength) return strLength-1;
		int i = HeadlineAdapter.MAX_CHARS - 1;
		// Scans down from index 137 for a space, ASCII comma or full-width comma. Index 0 is never
		// tested, so 0 comes back when none is found. Example: a 200-character string whose last
		// such character before index 138 sits at 130 returns 130.
		while(i > 0){
			if(mString.charAt(i) == ' ' || mString.charAt(i) == ',' ||
					mString.charAt(i) == '\uFF0C'/** comma */) 
				break;
			i--;
		}

		return i;		
	}
	
}
