/*
 * Logger that writes error messages to the Android log under its tag and, when file logging is on,
 * also appends them to FileLog. Debug messages are dropped.
 */
package sam.screenlighter.log;

import android.util.Log;

public class DebugLog extends Logger
{
    private String tag = null;
    private boolean fileLoggingEnabled = false;

    public DebugLog(String tag) {super(tag); this.tag = tag;}

    private void writeToFile(String message) {
        if (this.fileLoggingEnabled) {
            FileLog.writeLog(message);
        }
    }

    public void debug(String format, Object... args) {
    }

    public void error(String format, Object... args) {
        // The text is formatted once and reused for both outputs.
        String message = String.format(format, args);
        Log.e(this.tag, message);
        writeToFile(message);
    }
}
