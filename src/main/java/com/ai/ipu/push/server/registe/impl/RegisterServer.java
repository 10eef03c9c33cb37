/*
 * Registers this push server with a management service by POSTing its host, MQTT port, HTTP port
 * and a configured key. Each request runs on its own thread. On a negative result code or any
 * exception, that thread waits, bumps the shared failure count and calls register again. Once
 * three failures have accumulated, the next register call shuts the server down and exits the JVM.
 */
package com.ai.ipu.push.server.registe.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.common.http.UnirestUtil;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.registe.IRegisterServer;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.util.HashMap;
import java.util.Map;

public class RegisterServer implements IRegisterServer {

	protected static final transient ILogger log = IpuLoggerFactory.createLogger(RegisterServer.class);

	/**
	 * Counts failed attempts. It starts at 0 and is raised only by failed, which runs on the
	 * request threads.
	 */
	private int count;

	private INettyServer nettyServer;

	public RegisterServer(INettyServer nettyServer) {
		this.nettyServer = nettyServer;
		this.count = 0;
	}

	@Override
	public void register(final String url, final String host, final int mqttPort, final int httpPort) throws Exception {
		// Trace: the first call runs with count 0; three failures raise count to 3, and the fourth
		// call lands here, so three requests are sent in all.
		if (this.count >= 3) {
			log.error(MqttServer.getMqttPort() +" 推送管理服务注册失败，启动失败");
			try {
				this.nettyServer.shutdown();
			} catch (Exception e1) {
				log.error(MqttServer.getMqttPort() +" "+e1.getMessage());
			}
			// The process exits even if shutdown threw, because that error is only logged.
			System.exit(-1);
			return;
		}

		final Map<String, Object> param = new HashMap<String, Object>();
		param.put("action", "RegisterPushServer");
		IData data = new DataMap();
		data.put("server_register_key", PushConfig.getValue("serverRegisterKey"));
		data.put("host", host);
		data.put("mqttPort", mqttPort);
		data.put("httpPort", httpPort);
		param.put("data", data.toString());
		// The POST runs on a new thread, so register returns at once and its caller never sees the
		// outcome.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String response = UnirestUtil.requestByPost(url, param);
					IData result = new DataMap(response);
					// Only a negative X_RESULTCODE counts as failure; zero or positive is logged
					// as success.
					if (result.getInt("X_RESULTCODE") < 0) {
						RegisterServer.this.failed(url, host, mqttPort, httpPort);
					} else {
						log.info("推送服务[" + host + ":" + mqttPort + "]注册成功:" + result);
					}
				} catch (Exception e) {
					RegisterServer.this.failed(url, host, mqttPort, httpPort);
				}
			}
		}).start();
	}

	/**
	 * Waits, counts the failed attempt and retries the registration.
	 */
	public void failed(String url, String host, int mqttPort, int httpPort) {

		try {
			// Waits 10 seconds before each retry, on the request thread that failed.
			Thread.sleep(10000);
			this.count++;
			log.error("推送服务注册失败[" + host + ":" + httpPort + "]，再次尝试");
			this.register(url, host, mqttPort, httpPort);
		} catch (Exception e1) {
			log.error(MqttServer.getMqttPort() +" 注册服务异常", e1);
		}
	}

}
