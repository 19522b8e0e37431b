package sam.screenlighter;

import static org.junit.Assert.*;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sam.screenlighter.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void starts() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    RecyclerView list = activity.findViewById(androidx.preference.R.id.recycler_view);
    assertEquals(4, list.getAdapter().getItemCount());
  }
}
