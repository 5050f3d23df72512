/*
 * Configures log4j once per instance from an XML classpath resource and records the log file path
 * that the configuration names, so clearLog can later empty that file. The start methods of the
 * listener manager and the scheduler call initLogIfNeeded first, and setCfgLogFile must come
 * before that call to take effect.
 */
package com.lanmeza.log;

import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Base class for logging purpose.
 * 
 */
public class BaseLog implements ILog {
   protected final Log log = LogFactory.getLog(getClass());

   private volatile boolean logInit = false;

protected void initLogIfNeeded() {
	// The flag is set even when configuration fails, so a bad resource is tried only once; a null
	// or empty name keeps log4j's default settings.
	if (logInit) return;

   String logCfgFile = getCfgLogFile();
   if (logCfgFile == null || logCfgFile.isEmpty()) {
      //Do nothing -> use default settings
   } else {
      InputStream inStream = null;
      try {
         URL logConfigURL = getClass().getResource(logCfgFile);
         DOMConfigurator.configure(logConfigURL);

         // The resource is read a second time as a stream to extract the file path; closeQuietly
         // also accepts the null stream returned for a missing resource.
         inStream = getClass().getResourceAsStream(logCfgFile);
			logFilePath = Log4jUtil.getLogFilePathFromXml(inStream);
      } catch (Exception e) {
         System.err.println("Failed to configure log4j from file [" + logCfgFile + "]");
         e.printStackTrace();
      } finally {
         IOUtils.closeQuietly(inStream);
      }

      logInit = true;
      return;
   }

   logInit = true;
}

/*[AKL_DESC]
* @see com.lanmeza.log.ILog#clearLog()
[AKL_DESC]*/
@Override
public void clearLog() {
	Log4jUtil.clearLog(getLogFilePath());
}

private String logFilePath;

/*[AKL_DESC]
* @see com.lanmeza.log.ILog#getLogFilePath()
[AKL_DESC]*/
@Override
public String getLogFilePath() {
	return logFilePath;
}

/*[AKL_DESC]
* @see com.lanmeza.log.ILog#setLogFilePath(java.lang.String)
[AKL_DESC]*/
@Override
public void setLogFilePath(String logFilePath) {
	this.logFilePath = logFilePath;
}

//Property LOG_CFG_FILE------------------------
private String logCfgFile;

protected String getCfgLogFile() {
	return logCfgFile;
}

/*[AKL_DESC]
* @see com.lanmeza.log.ILog#setCfgLogFile(java.lang.String)
[AKL_DESC]*/
@Override
public void setCfgLogFile(String cfgLogFile) {
	this.logCfgFile = cfgLogFile;
}
//--------------------------------------------

}
