/*
 * Pairs a message with a numeric level and the Log priority RecorderManager.logEvent prints it at.
 * Levels 1 to 9 are accepted; any other level makes the constructor throw a NullPointerException.
 */
package recorder;

import android.util.Log;

public final class LogEvent {
    public final int level;
    public final String message;
    public final int priority;

    public LogEvent(String message, int level) {
        // priority is passed to Log.println. Only level 7 gets WARN.
        int logPriority = Log.ERROR;
        switch (level) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9: {
                break;
            }
            case 7: {
                logPriority = Log.WARN;
                break;
            }
            default: {
                throw null;
            }
        }

        this.level = level;
        this.message = message;
        this.priority = logPriority;
    }
}
