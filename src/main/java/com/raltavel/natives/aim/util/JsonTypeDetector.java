/*
 * Classifies the first JSON value in a string: 0 for an object, 1 for an array and 2 for a string.
 * Other values, such as numbers or booleans, and parse errors give -1.
 */
package com.raltavel.natives.aim.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonTypeDetector {
	public static int detectType(String str) {
		int type = -1;
		try {
            Object json=new JSONTokener(str).nextValue();
            if(json instanceof JSONObject){
            	type = 0;
            }else if(json instanceof JSONArray){
            	type = 1;
            }else if(json instanceof String){
            	type = 2;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }	
		return type;
	}
}
