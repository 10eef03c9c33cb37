// Stand-in for the maker's logging library: each logger hands on to log4j.
package com.ai.ipu.basic.log;

import org.apache.log4j.Logger;

public class IpuLoggerFactory {

	public static ILogger createLogger(String name) {
		final Logger logger = Logger.getLogger(name);
		return new ILogger() {
			public void debug(String message) {
				logger.debug(message);
			}

			public void info(String message) {
				logger.info(message);
			}

			public void error(String message) {
				logger.error(message);
			}

			public void error(String message, Throwable t) {
				logger.error(message, t);
			}
		};
	}

	public static ILogger createLogger(Class<?> clazz) {
		return createLogger(clazz.getName());
	}
}
