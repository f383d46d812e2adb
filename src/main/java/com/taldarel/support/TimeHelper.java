/*
 * Converts between dates, Unix timestamps, durations and display strings. Timestamps are Unix
 * seconds held in an int and multiplied by 1000L before use, and formatting uses the device's zone
 * and locale unless set otherwise. Durations move between seconds, an hours/minutes/seconds map
 * and text like "1h 2m 3s". The schedule format is English text with a 12-hour clock.
 */
package com.taldarel.support;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeHelper {
	
	public String currentDeviceDateTimeAsString(){
	Calendar c = Calendar.getInstance(); 
	// HH is the 24-hour clock, and month names follow the device's default locale.
	SimpleDateFormat df = new SimpleDateFormat("d MMM yy - HH:mm");
	String formattedDate = df.format(c.getTime());
	return formattedDate;
	}
	
	public String currentDeviceDateTimeAsStringWithSeconds(){
		Calendar c = Calendar.getInstance(); 
		SimpleDateFormat df = new SimpleDateFormat("d MMM yy - HH:mm:ss");
		String formattedDate = df.format(c.getTime());
		return formattedDate;
		}
	
	public String timestampToShortDate(int timestamp){
		// The 1000L makes the multiply a long one, so int seconds don't overflow.
		Date date = new Date(timestamp*1000L); SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yy");
		return dateFormat.format(date);
	}
	
	/**
	 * Returns 0 if parsing fails. The parsed day gives local midnight, so a round trip with
	 * timestampToShortDate keeps only the day, and a two-digit year is placed within 80 years
	 * before and 20 after now.
	 */
	public int shortDateToTimestamp(String shortDate) {
		int timestamp = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yy");
        try {
            Date date = dateFormat.parse(shortDate);
            //unixtime in seconds now
            Calendar c = Calendar.getInstance(); 
            c.setTime(date); 
            timestamp = (int) (c.getTimeInMillis() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Short date not parsed: " +e.toString());
        }
        return timestamp;
    }
	
	public String timestampToLongDate(int timestamp){
		Date date = new Date(timestamp*1000L); SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM yy");
		return dateFormat.format(date);
	}

	/**
	 * Same text as timestampToLongDate but in UTC, so near midnight the two can show different
	 * days.
	 */
	public String timestampUTCToLongDate(int timestamp){
		Date date = new Date(timestamp*1000L); 
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM yy"); 
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); 
		return dateFormat.format(date);
	}
	
	/**
	 * Adds the zone's offset now, DST included only while in effect. For example, UTC+1 with 1h DST
	 * adds 7200 s in summer and 3600 s in winter.
	 */
	public int timestampUTCHere(){
		// The result is shifted by the local offset, so formatting it in UTC, as
		// timestampUTCToLongDate does, shows the local wall-clock date.
		int gmtOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		return (int) ((System.currentTimeMillis() + gmtOffset) / 1000);
	}
	
	//to string/from string etc
	public int timeStringToSeconds(String timeString){
		/* convert and return */
		Map<String, Integer> parsedString = parseTimeString(timeString);
		// Units missing from the text count as 0; for example, "1h 30m" gives 0 + 1800 + 3600 =
		// 5400.
		return (parsedString.get("seconds") + (parsedString.get("minutes") * 60) + (parsedString.get("hours") * 3600));
	}
	
	public String secondsToTimeString(int seconds){
		/* convert and return */
		Map<String, Integer> hms = secondsToHMS(seconds);
		return timeHMSToString(
				hms.get("hours"), 
				hms.get("minutes"), 
				hms.get("seconds")
				);
	}
	
	/**
	 * Whole days are folded into hours, so hours can pass 23; for example, 90061 s is 1 day 1 h 1
	 * m 1 s, which gives hours 25, minutes 1, seconds 1.
	 */
	public Map<String, Integer> secondsToHMS(int seconds){
		/* convert and return */
		long millis = seconds*1000L;
		long days = TimeUnit.MILLISECONDS.toDays(millis);
		millis -= TimeUnit.DAYS.toMillis(days);
		long hours = TimeUnit.MILLISECONDS.toHours(millis);
		millis -= TimeUnit.HOURS.toMillis(hours);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
		millis -= TimeUnit.MINUTES.toMillis(minutes);
		long mapSeconds = TimeUnit.MILLISECONDS.toSeconds(millis);
		Map<String, Integer> returnMap = new LinkedHashMap<String, Integer>();
		returnMap.put("seconds", (int) mapSeconds);
		returnMap.put("minutes", (int) minutes);
		returnMap.put("hours", (int) (days * 24 + hours));
		return returnMap;
		}
	
	/**
	 * A unit that is zero is left out, so (1, 0, 5) gives "1h 5s", and all zeros give an empty
	 * string. parseTimeString reads this format back.
	 */
	public String timeHMSToString(int hours, int minutes, int seconds){
		/* convert and return */
		String hoursStr = "";
		String minStr = "";
		String secStr = "";
		if (hours > 0){hoursStr = Integer.toString(hours) + "h ";}
		if (minutes > 0){minStr = Integer.toString(minutes) + "m ";}
		if (seconds > 0){secStr = Integer.toString(seconds) + "s";}
		return hoursStr + minStr + secStr;
		}
	
	/**
	 * Each space-separated token must end in its unit letter, and tokens with any other last
	 * letter are ignored. A repeated unit keeps its last value, a non-numeric number throws
	 * NumberFormatException, and an empty token from a double space makes substring throw. Empty
	 * input gives all zeros.
	 */
	public Map<String, Integer> parseTimeString(String timeString){
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		if (!timeString.equals("")){
			String[] splitStr = timeString.split(" ");
			for (int i = 0; i < splitStr.length; i++){
			
			String letter = splitStr[i].substring(splitStr[i].length() - 1);
			String number = splitStr[i].substring(0, splitStr[i].length() - 1);
			
			
				if (letter.equals("h")){
					hours = Integer.parseInt(number);
				} else if (letter.equals("m")){ 
					minutes = Integer.parseInt(number);
				} else if (letter.equals("s")){
					seconds = Integer.parseInt(number);
				} 
			}	
		}
		Map<String, Integer> returnMap = new LinkedHashMap<String, Integer>();
		returnMap.put("seconds", seconds);
		returnMap.put("minutes", minutes);
		returnMap.put("hours", hours);
		return returnMap;
	}
	
	public int getYearFromTimestamp(int timestamp){
		long millisTime = timestamp * 1000L;
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(millisTime);
		int year = cal.get(Calendar.YEAR);
		return year;
	}
	
	public int getMonthFromTimestamp(int timestamp){
		long millisTime = timestamp * 1000L;
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(millisTime);
		// Calendar.MONTH is zero-based, so January is 0.
		int month = cal.get(Calendar.MONTH);
		return month;
	}
	
	public int currentTimestamp(){
		// Unix seconds are truncated to an int.
		long unixTime = System.currentTimeMillis() / 1000L;
		return (int)unixTime;
	}
	
	public Date scheduleDateStringToDate(String dateString){
		
		// Locale.ENGLISH lets day names, month names and am/pm parse the same on any device
		// language; hh is the 12-hour clock 01–12.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd yyyy hh:mm:ss aaa", Locale.ENGLISH);
		//e.g. "Wed Jan 27 2016 11:00:00 pm"
		Date date;
		try {
			date = simpleDateFormat.parse(dateString);
		}catch (ParseException ex) {
			System.out.println("Exception "+ex);
			// Text that doesn't parse gives the current time instead of an error.
			date = new Date();
		}
		return date;
	}
	
	public String scheduleDatetoString(Date schedDate){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd yyyy hh:mm:ss aaa", Locale.ENGLISH);
		String stringFormatted = simpleDateFormat.format(schedDate);
		return stringFormatted;
	}
	
	/**
	 * Same value as date.getTime() / 1000, but returned as a long, unlike the int timestamps
	 * elsewhere in this class.
	 */
	public long dateToTimeSince1970(Date date){
		Calendar c = Calendar.getInstance(); 
		c.setTime(date); 
		long timestamp = c.getTimeInMillis() / 1000;
		return timestamp;
	}
	
	public Date timeSince1970ToDate(long timestamp){
		Date date = new Date(1000L*timestamp);
		return date;
	}
}
