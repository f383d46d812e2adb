/*
 * Mutable holder for one notification's title, content, time text, time in milliseconds and
 * filename, with each field starting empty or zero. loadFromMap fills it from a key/value map.
 */
package com.taldarel.support;

import java.util.Map;

public class NotificationMessage {
	String title = "", content = "", timeString = "", filename = "";
	long timeMillis = 0;
	
	public NotificationMessage(){
		
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTimeString() {
		return timeString;
	}

	public void setTimeString(String timeString) {
		this.timeString = timeString;
	}

	public long getTimeMillis() {
		return timeMillis;
	}

	public void setTimeMillis(long timeMillis) {
		this.timeMillis = timeMillis;
	}
	
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Reads four keys through toString, so a missing key throws NullPointerException, and
	 * timeMillis must be the text of a long. The filename field isn't read from the map and keeps
	 * its value.
	 */
	public void loadFromMap(Map theMap){
		setTitle(theMap.get("title").toString());
		setContent(theMap.get("content").toString());
		setTimeString(theMap.get("timeString").toString());
		setTimeMillis(Long.parseLong(theMap.get("timeMillis").toString()));
	}
}
