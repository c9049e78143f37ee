/*
 * Immutable record of one queued log entry. The constructor sets every field once, and the getters
 * only read them back.
 */
package com.brivania.slogger;

/**
 * One queued log line: where it was written, by which thread, and its parts.
 */
public class Logs {
    private final String className;
    private final String methodName;
    private final Object[] message;
    private final long threadId;
    private final boolean jitsiLogs;

    public Logs(String className, String methodName, Object[] message, long threadId, boolean jitsiLogs) {
        this.className = className;
        this.methodName = methodName;
        // The array is kept as passed, and getMessage returns that same array instance.
        this.message = message;
        this.threadId = threadId;
        this.jitsiLogs = jitsiLogs;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getMessage() {
        return message;
    }

    public long getThreadId() {
        return threadId;
    }

    public boolean isJitsiLogs() {
        return jitsiLogs;
    }
}
