package com.ai.ipu.push.server.auth.impl;

import com.ai.ipu.push.server.auth.IAuthenticator;
import com.ai.ipu.push.server.config.PushConfig;

import io.netty.channel.Channel;

/**
 * Accepts a user whose password equals the setting auth.&lt;userName&gt;, and refuses every other.
 */
public class ConfigAuthenticator implements IAuthenticator {

	@Override
	public boolean checkValid(Channel channel, String clientId, String userName, String password, byte[] passwordBytes) {
		String expected = PushConfig.getValue("auth." + userName);
		// A user with no setting is refused. equals(null) is false, so a client without a password
		// is refused too.
		return expected != null && expected.equals(password);
	}
}
