/*
 * Small utilities: splitting '#'-separated strings, reading the saved user type from private
 * shared preferences, array lookup, screen width, lenient number parsing that defaults to zero,
 * string and int to boolean rules, and stripping non-ASCII characters. Only the instance methods
 * use the stored Context.
 */
package com.taldarel.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.text.Normalizer;

public class Helper { 

	Context mContext;

	public Helper(Context context) {
		mContext = context;
	}
 	
    /*Method to split strings with hash tag separators*/
    public static String[] splitContString(String resToSplit){
        // Returns three parts: the first field, then every field from the third onward joined with
        // no separator, then the second field. For example, "a#b#c#d" gives {"a","cd","b"}. Input
        // with no '#' has only one field, so reading index 1 throws
        // ArrayIndexOutOfBoundsException.
        String[] retStr = new String[3];
        String[] returnResult = resToSplit.split("#");
        retStr[0] = returnResult[0];
        String tog = "";
        for (int i = 2; i < returnResult.length; i++)
            tog += returnResult[i];
        retStr[1] = tog;
        retStr[2] = returnResult[1];
        return retStr;
    }
    
    /*Loads the saved user type*/
    public static String getType(Context ctxt){  
    	// Gives "none" when no type has been saved.
    	SharedPreferences sharedPreferences = ctxt.getSharedPreferences("com.taldarel",
                Context.MODE_PRIVATE);
    return sharedPreferences.getString("type", "none");
    }
    
    /**
     * Returns the index of the first equal element, or -1; a null element throws because equals is
     * called on it.
     */
    public static int getIndexOf(String value, String[] array) {
        int index = -1;
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) {
                index = i;
                break;
            }
        }
        return index;
       }
	
    public int getScreenWidth() {
    	WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay(); 
		Point point = new Point(); 
		// The catch covers platforms without getSize by falling back to the deprecated getWidth
		// and getHeight.
		try { 
		  display.getSize(point); 
		} catch (java.lang.NoSuchMethodError ignore) { // Older device 
		     point.x = display.getWidth(); 
		     point.y = display.getHeight(); 
		} 
		
		// Only the width in pixels of the whole display is returned.
		int columnWidth = point.x;
		return columnWidth;
	  }

	public boolean isInteger(String input) {
	    try {
	        Integer.parseInt(input);
	        return true;
	    }
	    catch (Exception e) {
	        return false;
	    }
	}
	
	public boolean isDouble(String input) {
	    try {
	        Double.parseDouble(input);
	        return true;
	    }
	    catch (Exception e) {
	        return false;
	    }
	}
	
	/**
	 * Null, non-numeric or out-of-int-range input yields 0, which can't be told apart from a real
	 * "0".
	 */
	public int stringToInt(String input){
    	int returner = 0;
    	if (isInteger(input)){
    		returner = Integer.parseInt(input);
    	}
    	return returner;
	}
	
	/**
	 * Accepts whatever Double.parseDouble does, including surrounding whitespace, "1e3" and "NaN";
	 * anything else gives 0.
	 */
	public double stringToDouble(String input){
    	double returner = 0;
    	if (isDouble(input)){
    		returner = Double.parseDouble(input);
    	}
    	return returner;
	}
	
	public static boolean intToBoolean(int theInt){
		Boolean returner = false;
		// Only positive values are true; zero and negatives are false.
		if (theInt > 0) returner = true;
		return returner;
	}
	
	public static boolean stringToBoolean(String str){
		Boolean retBool = false;
		// Case-insensitive match on "1", "true" or "yes"; any other text is false, and null
		// throws.
		String strLower = str.toLowerCase();
		if (strLower.equals("1") || strLower.equals("true") || strLower.equals("yes"))
			retBool = true;
		return retBool;
	}
	
	public String onlyAscii(String string) {
	    // NFD splits an accented letter into its base letter plus a combining mark, and the regex
	    // then drops every character above 0x7F. So "café" becomes "cafe", while characters with
	    // no ASCII base vanish.
	    String resultString = Normalizer.normalize(string, Normalizer.Form.NFD)
	        .replaceAll("[^\\x00-\\x7F]", "");
	    return resultString;
	}
	
}
