/*
 * Wraps android.util.Log under one fixed tag, formatting each message with String.format before
 * logging it at debug or warning level.
 */
package sam.screenlighter.log;

import android.util.Log;

public class Logger
{
    private String tag;

    public Logger(String tag) {this.tag = tag;}

    public void log(String format, Object... args) {
        Log.d(this.tag, String.format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(this.tag, String.format(format, args));
    }
}
