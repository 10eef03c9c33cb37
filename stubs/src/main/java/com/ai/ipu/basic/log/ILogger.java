// Stand-in for the maker's logging library, written from its callers in this project.
package com.ai.ipu.basic.log;

public interface ILogger {

	void debug(String message);

	void info(String message);

	void error(String message);

	void error(String message, Throwable t);
}
