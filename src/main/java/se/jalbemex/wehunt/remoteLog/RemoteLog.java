package se.jalbemex.wehunt.remoteLog;

/**
 * One log line as TimberRemoteTree stores it in the database (public fields become its children).
 */
public class RemoteLog {

    public String priority;
    public String tag;
    public String message;
    public String throwable;
    public String time;

    public RemoteLog(String priority, String tag, String message, String throwable, String time) {
        this.priority = priority;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
        this.time = time;
    }
}
