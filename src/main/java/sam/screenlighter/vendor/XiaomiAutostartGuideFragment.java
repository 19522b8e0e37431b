/*
 * Shows a guide screen of three instruction images. Each drawable is decoded into a bitmap and set
 * on the image view at a fixed child index of the guide container.
 */
package sam.screenlighter.vendor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import sam.screenlighter.R;

public class XiaomiAutostartGuideFragment extends Fragment {
  /**
   * The child at position must be an AppCompatImageView, or the cast throws ClassCastException, so
   * the layout must put image views at indexes 1, 3 and 5.
   */
  private void setGuideImage(ViewGroup parent, int position, int drawableResource, BitmapFactory.Options options) {
    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableResource, options);
    AppCompatImageView iv = (AppCompatImageView) parent.getChildAt(position);
    iv.setImageBitmap(bitmap);
  }

  public static XiaomiAutostartGuideFragment newInstance() {
    return new XiaomiAutostartGuideFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.xiaomi_auto_start_guide,
        container, false);

    BitmapFactory.Options options = new BitmapFactory.Options();
    // RGB_565 stores two bytes per pixel instead of four, halving the memory these guide images
    // take but dropping transparency.
    options.inPreferredConfig = Bitmap.Config.RGB_565;

    RelativeLayout guideImageContainer = rootView.findViewById(R.id.guide_image_container);
    setGuideImage(guideImageContainer, 1, R.drawable.xiaomi_auto_start_1, options);
    setGuideImage(guideImageContainer, 3, R.drawable.xiaomi_auto_start_2, options);
    setGuideImage(guideImageContainer, 5, R.drawable.xiaomi_auto_start_3, options);

    return rootView;
  }
}
