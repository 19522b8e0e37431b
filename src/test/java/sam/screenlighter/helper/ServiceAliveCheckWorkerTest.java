/*
 * Runs ServiceAliveCheckWorker directly and reads the text file it appends to under Downloads,
 * checking the line format and the cap on its length.
 */
package sam.screenlighter.helper;

import static org.junit.Assert.*;

import android.os.Environment;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceAliveCheckWorkerTest {
  /**
   * Optional leading spaces, a number, a yyyy.MM.dd HH:mm time, then true or false.
   */
  private static final String LINE = " *\\d+ \\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d (true|false)";

  private static List<String> run() throws Exception {
    // Parameters are built by hand with a random id and empty input, so the worker runs without
    // WorkManager.
    WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(),
        new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null);
    ServiceAliveCheckWorker worker = new ServiceAliveCheckWorker(RuntimeEnvironment.getApplication(), params);
    assertEquals(ListenableWorker.Result.success(), worker.doWork());
    return Files.readAllLines(file().toPath());
  }

  private static File file() {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        "ScreenLighter_Service_Check/service_alive_check.txt");
  }

  @Test
  public void eachRunAppendsPidDateAndRunning() throws Exception {
    // The Downloads directory is created first; a fresh file gets one line per run, 1 then 2.
    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    List<String> lines = run();
    assertEquals(1, lines.size());
    assertTrue(lines.get(0), lines.get(0).matches(LINE));
    assertEquals(2, run().size());
  }

  @Test
  public void fileStopsGrowingAt169Lines() throws Exception {
    file().getParentFile().mkdirs();
    List<String> old = new ArrayList<>();
    for (int i = 0; i < 169; i++) {
      old.add("old " + i);
    }
    // Trace: 169 old lines plus one new make 170, and the oldest, old 0, is dropped, so old 1
    // leads and the new line sits at index 168.
    Files.write(file().toPath(), old);
    List<String> lines = run();
    assertEquals(169, lines.size());
    assertEquals("old 1", lines.get(0));
    assertTrue(lines.get(168).matches(LINE));
  }
}
