/*
 * Wraps the LogDatabase for one logger name and passes a fixed tag, the class's simple name, to
 * each level method, so callers supply only the message and any throwable. Every method forwards
 * directly, so levels, formatting and storage all come from LogDatabase.
 */
package com.Dorvadex.Shared.logging;

/**
 * logger that writes to a named log, tagging each entry with the simple name of a class
 * 
 * 
 */
public class TaggedLogger {
    private String tag;
    private LogDatabase logger;
    
    /**
     * Throws IllegalArgumentException for the name "ALL" in any letter case; an anonymous class
     * has an empty simple name, so its entries get an empty tag.
     */
    public TaggedLogger(Class clazz, String loggerName){
        logger = LogDatabase.getLogger(loggerName);
        tag = clazz.getSimpleName();
    }
    
    public void debug(String message) {
        logger.debug(tag, message);
    }

    public void handledErrorWithTrace(String message,Throwable t) {
        logger.handledErrorWithTrace(tag, message, t);
    }

    public void logException(Throwable t) {
        logger.logException(tag, t);
    }

    public void warning(String message) {
        logger.warning(tag, message);
    }
    
    public void errorWithTrace(String message, Throwable t) {
        logger.errorWithTrace(tag, message, t);
    }

    public void handledError(String message) {
        logger.handledError(tag, message);
    }

    public void fatal(String message, Throwable t) {
        logger.fatal(tag, message, t);
    }

    public void error(String message) {
        logger.error(tag, message);
    }
}
