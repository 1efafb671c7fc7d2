/*
 * Sorts how long ago a feed was last updated into fixed hour buckets and builds the matching "last
 * updated" label: time only, "yesterday" plus time, or full date plus time. Both public getters
 * run the same private calculation. That calculation stores its results in two static fields,
 * which the getter then reads back, so each call is checked against the current clock. The class
 * also decides when three hours have passed since an update and how long remains until then.
 */
package com.htc.NewsReaderWidget;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;

public class DateTimeUtil {
	private final static String HOURS_12 = "12";	/* To refer to the 12 hour clock */
	private final static String HOURS_24 = "24";	/* To refer to the 24 hour clock */
	private static String timeString_;
	/**
	 * Holds the bucket from the most recent calculation and is shared by all callers; the
	 * constructor resets it to the first bucket.
	 */
	private static DataFreshInterval interval_;

    public DateTimeUtil(Context context) {
        interval_ = DataFreshInterval.WITH_1HR;
    }

    /**
     * Two separate calls may land in different buckets if the clock crosses a boundary between
     * them.
     */
    public static DataFreshInterval getUpdateStatus(Context context, long lastUpdate) {
        calculate(context, lastUpdate);
        return interval_;
    }
    
    public static String getUpdateString(Context context, long lastUpdate) {
        calculate(context, lastUpdate);
        return timeString_;
    }
    
    private static String getDateString(Context context, long time) {
        /**
         * Format the date string, dropping the day-of-week field
         * together with its separating comma.
         */
        
        String dateString = "";
        
        // Get the date format string 
        String format = Settings.System.getString(
                context.getContentResolver(), 
                Settings.System.DATE_FORMAT);

        if (format == null || format.length()==0) {
            format = "MM/dd/yy";
        }
        
        // Removes the day-of-week letters along with the comma next to them; for example
        // "MM/dd/yy, E" becomes "MM/dd/yy".
        if (format.contains("E,")) {
            format = format.replace("E,", "").replace("E", "");
        }
        else if (format.contains(", E")) {
            format = format.replace(", E", "").replace("E", "");
        }
        
        CharSequence date = DateFormat.format(format, time);
        if (date != null) {
            dateString = date.toString();
        }
       
        return dateString;
    }

    private static String getTimeString(Context context, long time) {
        /**
         * Date followed by time, separated by a space
         */
        return getDateString(context, time)+" "+ getTimeStringHM(context, time);
    }
    
    public static String getTimeStringHM(Context context, long time) 
    {     
        // Follows the device's 12- or 24-hour setting and shows hours and minutes only.
        return DateFormat.getTimeFormat(context).format(time);
    }

	public static boolean needAutoUpdate(long lastUpdate) {
		long currentTime = System.currentTimeMillis();
		long lastTime = currentTime - lastUpdate;

		// Counts whole elapsed hours, truncated, so 2 h 59 min gives 2 and an update is due only
		// from three full hours on.
		long diffHours = (long) (lastTime / (3600000L * 1.0F));		

		return diffHours >= 3;
	}

	public static long getReminderTime(long lastUpdate) {
		long currentTime = System.currentTimeMillis();
		long lastTime = currentTime - lastUpdate;

		
		// Milliseconds left until the three-hour mark; an update one hour ago gives 7,200,000, and
		// the value turns negative once the mark has passed.
		return (3600000L * 3 - lastTime);
	}
	
    private static void calculate(Context context, long lastUpdate) {
    	
        final long one_hour = 3600000;
        
        long currentTime = System.currentTimeMillis();
        long lastTime = currentTime - lastUpdate;
        /*
        #1 if( 0 <= lastTime < ONE_HOUR) 
           return last update:10:00AM

        #2 if(1 </= ONE_HOUR <24)
           return last update:10:00AM

        #3 if(24 </= ONE_HOUR <48)
           return yesterday 10:00AM*/

        
        long modTime = lastTime % one_hour;
        // Buckets use whole elapsed hours, not calendar days, so an update 30 hours ago lands in
        // the 24–48 bucket and gets the yesterday label whatever the date.
        long diffHours = (long) (lastTime / (one_hour*1.0F));
        long diffMins = (long) (modTime / 60000.0F);


        if ((diffHours >= 1) && (diffHours < 24) ) //< 24HR
        {
            interval_ = DataFreshInterval.WITH_1_24HR;
            timeString_ = getTimeStringHM(context, lastUpdate);
        }
        else if ((diffHours >= 24) && (diffHours < 48)) // < 48HR
        {
            interval_ = DataFreshInterval.WITH_24_48HR;
            timeString_ = context.getString(R.string.yesterday)+" "+getTimeStringHM(context, lastUpdate);
        }
        else if ((diffHours >= 48) && (diffHours < 72)) // < 72HR
        {    
            interval_ = DataFreshInterval.WITH_48_72HR;
            timeString_ = getTimeString(context, lastUpdate);
        }
        else if ((diffHours >= 72) && (diffHours < 96)) // < 96HR
        {    
            interval_ = DataFreshInterval.WITH_72_96HR;
            timeString_ = getTimeString(context, lastUpdate);
        }
        else if ((diffHours >= 96) && (diffHours < 120)) // < 120HR
        {    
            interval_ = DataFreshInterval.WITH_96_120HR;
            timeString_ = getTimeString(context, lastUpdate);
        }
        else if ((diffHours >= 120)) // > 120HR
        {    
            interval_ = DataFreshInterval.OVER_120HR;
            timeString_ = getTimeString(context, lastUpdate);
        }
        else //< 1HR
        {   
        	// Elapsed times under one hour, and any negative ones, end up here; an update 30
        	// minutes in the future gives -30 minutes and so shows the full date and time.
        	interval_ = DataFreshInterval.WITH_1HR;
            if(diffMins < 0)
            	timeString_ = getTimeString(context, lastUpdate);
            else
            	timeString_ = getTimeStringHM(context, lastUpdate);
        }              
    }



	public enum DataFreshInterval {
        WITH_1HR,
        WITH_1_24HR,
        WITH_24_48HR,
        WITH_48_72HR,
        WITH_72_96HR,
        WITH_96_120HR,
        OVER_120HR
    }
}
