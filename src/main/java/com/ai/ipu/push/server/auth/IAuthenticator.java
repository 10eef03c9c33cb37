/*
 * A yes-or-no check of a connecting client's id, user name and password.
 */
package com.ai.ipu.push.server.auth;

import io.netty.channel.Channel;

public interface IAuthenticator {

	boolean checkValid(Channel channel, String clientId, String userName, String password, byte[] passwordBytes);
}
