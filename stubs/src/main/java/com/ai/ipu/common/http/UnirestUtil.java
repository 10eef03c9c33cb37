// Stand-in for the maker's HTTP library: hands on to Unirest.
package com.ai.ipu.common.http;

import java.util.Map;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

public class UnirestUtil {

	/** POSTs param as form fields and returns the response body; throws when the request fails. */
	public static String requestByPost(String url, Map<String, Object> param) {
		HttpResponse<String> response = Unirest.post(url).fields(param).asString();
		if (!response.isSuccess()) {
			throw new IllegalStateException("POST " + url + " failed: HTTP " + response.getStatus());
		}
		return response.getBody();
	}
}
