package com.lanmeza.log;

/**
 * Interface for manipulating log
 * 
 **/
public interface ILog {
	/**
	 * Property of the log file to be configured in runtime (pointless if the log already initiated at the very beginning of current JVM).
	 * 
	 * @param cfgLogFile e.g. /META-INF/log/log4j.xml
	 */
	void setCfgLogFile(String cfgLogFile);
	
	/**
	 * Clear log (clear content of file {@link #getLogFilePath()})
	 */
	void clearLog();
	
	/**
	 * Path of running log file. It is configured in log4j.xml file.
	 * 
	 * @return <code>null</code> if the path is not initialized by call to {@code #setLogFilePath(String)}
	 */
	String getLogFilePath();
	
	/**
	 * Sets the path that clearLog empties. BaseLog also fills it from the log4j config file.
	 */
	void setLogFilePath(String logFilePath);
}
