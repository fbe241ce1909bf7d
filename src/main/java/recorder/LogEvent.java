package recorder;

public final class LogEvent {
    public final int level;
    public final String message;
    public final int priority;

    public LogEvent(String message, int level) {
        // priority is passed to Log.println, where 6 is ERROR and 5 is WARN. Only level 7 gets
        // WARN.
        int logPriority = 6;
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
                logPriority = 5;
                break;
            }
            default: {
                // Any other level fails, because throw null raises a NullPointerException.
                throw null;
            }
        }

        this.level = level;
        this.message = message;
        this.priority = logPriority;
    }
}
