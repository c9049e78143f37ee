/*
 * Runs a background loop that drains the shared StarLogger queue and writes each entry to one of
 * two java.util.logging loggers. Roughly every 10 ms it moves all entries into a local queue while
 * holding the queue's lock, then writes outside the lock, so producers never wait on file output.
 * StarLogger.init must set both loggers before starting it.
 */
package com.brivania.slogger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Level;

public class LoggerThread extends Thread {

    public void run() {

        super.run();

        // An interrupt is only printed and the loop continues. Any other exception breaks out and
        // ends the thread, after which queued entries stay unwritten.
        while (true) {

            try {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Queue<Logs> queueP = new LinkedList<>();
                synchronized (StarLogger.queue) {
                    while (!StarLogger.queue.isEmpty()) {
                        queueP.add(StarLogger.removeFromQueue());
                    }
                }

                while (!queueP.isEmpty()) {
                    Logs log = queueP.remove();
                    if (log.isJitsiLogs()){
                        StarLogger.jitsiLogger.setLevel(Level.INFO);
                        StarLogger.jitsiLogger.info(getMsg(log));
                    }else {
                        StarLogger.logger.setLevel(Level.INFO);
                        StarLogger.logger.info(getMsg(log));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Joins "[class] [method] [threadId] " with each non-null argument plus a space. For example,
     * args "a", null, 3 give "... a 3 ".
     */
    private synchronized String getMsg(Logs logs) {

        StringBuilder msg = new StringBuilder();
        if (logs.getMessage() != null) {
            for (Object o : logs.getMessage()) {
                if (o != null)
                    msg.append(o + " ");
            }
        }

        return "[" + logs.getClassName() + "] [" + logs.getMethodName() + "] [" + logs.getThreadId() + "] " + msg.toString();
    }
}
