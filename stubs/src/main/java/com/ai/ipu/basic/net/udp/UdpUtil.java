// Stand-in for the maker's UDP library, written from its callers in this project.
package com.ai.ipu.basic.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpUtil {

	/** Sends the message as one UTF-8 datagram. */
	public static void send(String host, int port, String message) throws IOException {
		byte[] data = message.getBytes("UTF-8");
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
		} finally {
			socket.close();
		}
	}
}
