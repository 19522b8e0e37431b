/*
 * Background WorkManager job that records, on each run, the process id, the current time and
 * AccessibilityLighterService.serviceRunning as one line in a text file in the public Download
 * folder. An existing file is read back whole, loses one leading line once it holds more than 168
 * lines, and is rewritten with the new line at the end. The file therefore settles at 169 lines.
 */
package sam.screenlighter.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

import sam.screenlighter.service.AccessibilityLighterService;

public class ServiceAliveCheckWorker extends Worker {
  private static final String TAG = "ServiceAliveCheckWorker";

  public ServiceAliveCheckWorker(
      @NonNull Context context,
      @NonNull WorkerParameters params) {
    super(context, params);
  }

  @SuppressLint("SimpleDateFormat")
  private String buildLogLine() {
    // Pads the pid to ten characters (4321 becomes six spaces then 4321), then adds the
    // minute-precision time and true or false.
    SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm");

    String line = String.format("%1$10d %2$s %3$b",
        Process.myPid(), format.format(new Date()), AccessibilityLighterService.serviceRunning);

    Log.d(ServiceAliveCheckWorker.TAG, "log: " + line);

    return line;
  }

  private String readLastLines(String path) throws FileNotFoundException {
    Scanner scanner = new Scanner(new File(path));

    try {
      ArrayList<String> lines = new ArrayList<>();

      // Read all lines
      while (scanner.hasNextLine()) {
        lines.add(scanner.nextLine());
      }

      // Trace: 169 lines are read, cut to 168, and the new line brings the file back to 169.
      if (lines.size() > 168) {
        // remove first line to control file length
        lines.remove(0);
      }

      // Rejoins the kept lines and adds a trailing newline so the caller can append the new line
      // directly. An empty file gives a lone newline.
      return TextUtils.join("\n", lines.toArray()) + "\n";
    } finally {
      scanner.close();
    }
  }

  private void appendLine(String path, String txt, boolean append)
      throws IOException {
    BufferedWriter output = null;
    try {
      // With append false the file is truncated and rewritten, which the caller uses for the
      // trimmed copy. With append true the text goes at the end, creating the file if needed.
      output = new BufferedWriter(new FileWriter(path, append));
      output.write(txt);
      output.newLine();
    } finally {
      if (output != null) {
        try {
          output.close();
        } catch (IOException ex) {
          Log.e(TAG, "Log file cannot close: " + ex.getMessage());
        }
      }
    }
  }

  @NonNull
  @Override
  public Result doWork() {
    String storagePath = Environment.getExternalStorageDirectory().getPath();
    String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

    String dirPath;
    // Uses the public Download directory if it exists, otherwise the same Download path under the
    // external storage root.
    if (new File(downloadPath).exists()) {
      dirPath = downloadPath + "/ScreenLighter_Service_Check/";
    } else {
      dirPath = storagePath + "/Download/ScreenLighter_Service_Check/";
    }

    String fullPath = dirPath + "service_alive_check.txt";

    boolean fileAvailable = false;
    try {
      // Test if folder exist
      File dir = new File(dirPath);
      if (!dir.exists()) {
        // Create folder
        if (!dir.mkdirs()) {
          Log.d(TAG, "Service check log folder create fail");
        }
      }
      // Reached even when mkdirs returns false, so only a thrown exception leads to
      // Result.failure().
      fileAvailable = true;
    } catch (Exception ex) {
      Log.d(TAG, "Service check log folder create fail, error msg: " + ex.getMessage());
    }

    if (!fileAvailable) {
      return Result.failure();
    }

    try {
      // Test if file exist
      File file = new File(fullPath);
      // The read must finish before appendLine reopens the file with append false, because that
      // open truncates it.
      if (file.exists()) {
        String lastLines = readLastLines(fullPath);
        String logLine = buildLogLine();
        appendLine(fullPath, lastLines + logLine, false);
      } else {
        appendLine(fullPath, buildLogLine(), true);
      }
    } catch (Exception ex) {
      // Write errors are only logged, and the job still returns success, so WorkManager does not
      // retry it.
      Log.e(TAG, "write log error: " + ex.getMessage());
    }

    // Indicate whether the work finished successfully with the Result
    return Result.success();
  }
}
