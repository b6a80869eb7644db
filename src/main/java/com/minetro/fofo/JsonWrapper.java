/*
 * Wraps either a JSON object or a JSON array behind accessors that never throw. Each call catches
 * any exception and returns 0, -1, null or an empty result instead, so a missing key, a wrong
 * type, or an object accessor used on an array wrapper all read as a default. flatten turns all
 * keys and values into one string.
 */
package com.minetro.fofo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonWrapper {
	/**
	 * Each constructor sets only one of these two fields; toString and flatten use json when it is
	 * non-null, otherwise jsonArray.
	 */
	JSONObject json;
	JSONArray jsonArray;
	
	JsonWrapper() {
		json = new JSONObject();
	}
	
	/**
	 * Text that does not parse as a JSON object gives an empty object instead of an error.
	 */
	JsonWrapper(String str) {
		try {
			json = new JSONObject(str);
		} catch (Exception e) {
			json = new JSONObject();
		}
	}
	
	JsonWrapper(JSONArray ja) {
		jsonArray = ja;
	}

	JsonWrapper(JSONObject j) {
		json = j;
	}
	
	int length() {
		try {return jsonArray.length();} catch (Exception e) {return 0;}
	}
	
	/**
	 * Compares with equals against each element in order and returns the first match; a null
	 * argument, no match, or a wrapper without an array (the loop throws) gives -1.
	 */
	int indexOf(Object obj) {
		if (obj != null) {
			try {
				for (int i=0; i<jsonArray.length(); i++) if (obj.equals(jsonArray.get(i))) return i;
			} catch (Exception e) {}
		}
		
		return -1;
	}

	int getInt(String key) {
		try {return json.getInt(key);} catch (Exception e) {return 0;}
	}
	
	JsonWrapper getObject(int idx) {
		try {return new JsonWrapper(jsonArray.getJSONObject(idx));} catch (Exception e) {return null;}
	}

	void put(String key, Object val) {
		try {json.put(key, val);} catch (Exception e) {}
	}
	
	long getLong(String key) {
		try {return json.getLong(key);} catch (Exception e) {return 0;}
	}
	
	String flatten() {
		return flatten(json != null? json : jsonArray);
	}
	
	// Concatenates keys (sorted) and values into one string
	String flatten(Object obj) {
		if (obj == null) return "";
		
		StringBuilder sb = new StringBuilder();
		
		if (obj instanceof JSONObject) {
			JSONObject j = (JSONObject) obj;
			Iterator it = j.keys();
			List<String> keys = new ArrayList<>();
			
			while (it.hasNext()) keys.add((String) it.next());
			
			// Sorting makes the result independent of key order. For example {"b":1,"a":[2,"x"]}
			// gives "a2xb1": key a, then its array flattened to "2x", then key b and "1".
			Collections.sort(keys);
			
			for (String k : keys) {
				sb.append(k);
				
				try {sb.append(flatten(j.get(k)));} catch (Exception e) {}
			}
		} else if (obj instanceof JSONArray) {
			JSONArray ja = (JSONArray) obj;
			int count = ja.length();
			
			for (int i=0; i<count; i++) try {sb.append(flatten(ja.get(i)));} catch (Exception e) {}
		} else sb.append(obj.toString());
		
		return sb.toString();
	}

	String getString(String key) {
		try {return json.getString(key);} catch (Exception e) {return null;}
	}
	
	JsonWrapper getArray(String key) {
		try {return new JsonWrapper(json.getJSONArray(key));} catch (Exception e) {return null;}
	}
	
	@Override
	public String toString() {
		if (json != null) return json.toString();
		else return jsonArray.toString();
	}
}
