/*
 * Confirmation dialog with one positive button. Accepting it hides SettingFragment and adds
 * XiaomiAutostartListFragment to the fragment container on the back stack, so Back returns to the
 * settings screen. Closing the dialog any other way changes nothing.
 */
package sam.screenlighter.vendor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import sam.screenlighter.R;
import sam.screenlighter.fragment.SettingFragment;

public class XiaomiSettingPromptDialog extends AppCompatDialogFragment {
  public static XiaomiSettingPromptDialog newInstance() {
    Bundle args = new Bundle();

    XiaomiSettingPromptDialog fragment = new XiaomiSettingPromptDialog();
    // No arguments are needed, and the empty bundle keeps getArguments() from returning null.
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
          FragmentManager fm = getActivity().getSupportFragmentManager();
          FragmentTransaction ft;

          // SettingFragment must already be in the manager under its class name as tag for the
          // hide below to find it.
          SettingFragment settingFragment = (SettingFragment)fm.findFragmentByTag(SettingFragment.class.getName());

          // Add auto start fragment
          XiaomiAutostartListFragment listFragment = XiaomiAutostartListFragment.newInstance();
          ft = fm.beginTransaction();
          ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_hold,
              R.anim.slide_in_hold, R.anim.slide_out_left);
          ft.hide(settingFragment);
          // The list fragment later looks itself up by this tag to hide itself while the guide is
          // shown.
          ft.add(R.id.fragment_container, listFragment, XiaomiAutostartListFragment.class.getName());
          ft.addToBackStack(null);
          ft.commit();
        }
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(R.string.xiaomi_setting_prompt);
    builder.setPositiveButton(android.R.string.yes, clickListener);

    return builder.create();
  }
}
