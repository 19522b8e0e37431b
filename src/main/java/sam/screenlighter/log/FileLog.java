/*
 * Appends log lines to a text file for each process in the ScreenLighter folder under external
 * storage Downloads. The static initializer fixes the path once and tries to create the folder.
 * Each writeLog call then opens the file, appends one line and closes it.
 */
package sam.screenlighter.log;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLog
{
    public static final String logFilePath;
    static {
        int pid = android.os.Process.myPid();
        // For example, pid 1234 gives 1234.txt, so each process writes to its own file.
        String processID = pid + ".txt";
        String sdcardPath = Environment.getExternalStorageDirectory().getPath();
        String downloadFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        File downloadFolder = new File(downloadFolderPath);
        // When the public Downloads folder is missing, the code falls back to
        // Download/ScreenLighter under the external storage root.
        String logFolderPath = (downloadFolder.exists())? downloadFolderPath + "/ScreenLighter/" : sdcardPath + "/Download/ScreenLighter/";
        logFilePath = logFolderPath + processID;

        try {
            File logFolderFile = new File(logFolderPath);
            // mkdirs creates missing parents too. Its result is only logged, and a folder that it
            // could not create makes later writes log an IOException.
            if (!logFolderFile.exists()) {
                String usedPath = (logFolderFile.mkdirs())? "Log folder " + logFolderFile.getCanonicalPath() + " created" :
                        "Log folder " + logFolderFile.getCanonicalPath() + " created fail";
                Log.d("FileLogger", usedPath);
            }
        }
        catch (Exception e)  {
            Log.d("FileLogger", "Create log folder error: " + e.getMessage());
        }
    }

    /**
     * Synchronized so that concurrent calls within one process do not interleave their lines.
     */
    public static synchronized void writeLog(String content) {
        BufferedWriter buff = null;
        try {
            // The true flag opens the file in append mode, which keeps earlier content.
            buff = new BufferedWriter(new FileWriter(logFilePath, true));
            buff.append(content);
            buff.newLine();
        } catch (IOException e) {
            Log.e("FileLogger", e.getMessage());
            // The finally block still runs after this return and closes the writer if it was
            // opened.
            return;
        }
        finally {
            if (buff != null) {
                try {
                    buff.close();
                } catch (IOException e) {
                    Log.e("FileLogger", "Log file can't close: " + e.getMessage());
                }
            }
        }
    }
}
