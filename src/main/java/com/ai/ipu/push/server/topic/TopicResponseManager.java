/*
 * Supplies topic handlers: one shared default instance, or a new instance of a named class on each
 * call.
 */
package com.ai.ipu.push.server.topic;

import com.ai.ipu.push.server.topic.impl.DefaultTopicResponse;

public class TopicResponseManager {

	private static final ITopicResponse defaultTopicResponse = new DefaultTopicResponse();

	public static ITopicResponse createTopicResponse(String className) throws Exception {
		// The class needs a public no-argument constructor; a class that is not an ITopicResponse
		// throws ClassCastException.
		return (ITopicResponse) Class.forName(className).newInstance();
	}

	public static ITopicResponse getDefaultTopicResponse() {
		return defaultTopicResponse;
	}
}
