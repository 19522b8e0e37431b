/*
 * One-row list that, when tapped, swaps itself for the autostart guide. The first tap adds the
 * guide fragment hidden, tagged with its class name, and later taps reuse it. A back-stacked
 * transaction with slide animations then hides the list and shows the guide, so Back returns to
 * the list. Finding the list by tag relies on it having been added under its own class name, as
 * XiaomiSettingPromptDialog does.
 */
package sam.screenlighter.vendor;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sam.screenlighter.R;
import sam.screenlighter.log.Logger;

public class XiaomiAutostartListFragment extends ListFragment {
  private Logger log = new Logger("XiaomiAttentionListFragment");

  private SimpleAdapter adapter;

  public XiaomiAutostartListFragment() {
  }

  public static XiaomiAutostartListFragment newInstance() {
    return new XiaomiAutostartListFragment();
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    FragmentManager fm = getActivity().getSupportFragmentManager();

    XiaomiAutostartGuideFragment guideFragment;
    XiaomiAutostartListFragment listFragment;
    FragmentTransaction ft;

    // Get fragment instance
    String tagName = XiaomiAutostartGuideFragment.class.getName();
    guideFragment = (XiaomiAutostartGuideFragment) fm.findFragmentByTag(tagName);
    // Found only if this fragment was added with its class name as tag.
    listFragment = (XiaomiAutostartListFragment) fm.findFragmentByTag(XiaomiAutostartListFragment.class.getName());

    // New fragment instance if not exists
    if (guideFragment == null) {
      guideFragment = XiaomiAutostartGuideFragment.newInstance();

      ft = fm.beginTransaction();
      // Add hidden
      ft.add(R.id.fragment_container, guideFragment, tagName);
      ft.hide(guideFragment);
      // Transactions run in commit order, so this add is done before the show transaction below
      // needs the guide in the manager.
      ft.commit();

      this.log.log("Create XiaomiAutostartGuide");
    }

    // Show
    ft = fm.beginTransaction();
    // The four resources apply, in order, to the guide entering, the list leaving, the list coming
    // back on Back and the guide leaving on Back.
    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_hold,
        R.anim.slide_in_hold, R.anim.slide_out_left);
    ft.hide(listFragment);
    ft.show(guideFragment);
    // Allow going back to the list
    ft.addToBackStack(null);

    ft.commit();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    Map<String, Object> item = new HashMap<String, Object>();
    item.put("title", getString(R.string.xiaomi_auto_start_title));
    item.put("text", getString(R.string.xiaomi_auto_start_text));
    data.add(item);

    // Maps the "title" and "text" keys of each row to text1 and text2 of the built-in two-line
    // item layout.
    this.adapter = new SimpleAdapter(getActivity(), data,
        android.R.layout.simple_list_item_2,
        new String[]{"title", "text"}, new int[]{android.R.id.text1,
        android.R.id.text2});
    setListAdapter(this.adapter);
  }
}
