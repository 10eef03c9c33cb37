// Stand-in for the maker's data library: a map that reads and writes JSON through Unirest's JSON classes.
package com.ailk.common.data.impl;

import com.ailk.common.data.IData;

import java.util.HashMap;

import kong.unirest.json.JSONObject;

public class DataMap extends HashMap<String, Object> implements IData {

	private static final long serialVersionUID = 1L;

	public DataMap() {
	}

	public DataMap(String json) {
		putAll(new JSONObject(json).toMap());
	}

	public int getInt(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
	}

	@Override
	public String toString() {
		return new JSONObject(this).toString();
	}
}
