/*
 * Stand-in for Google Analytics' logger (see GoogleAnalytics in this folder): there is nothing to log.
 */
package com.google.android.gms.analytics;

public class Logger {

    public enum LogLevel { VERBOSE }

    public void setLogLevel(LogLevel level) {
    }
}
