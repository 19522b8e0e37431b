package sam.screenlighter.screen;

public class ScreenState {
  // 0 = off, 2 = bright, other = dim, as in ScreenManager.state
  public static String nameOf(int state) {
    switch (state) {
      case 0:
        return "off";
      case 2:
        return "bright";
      default:
        return "dim";
    }
  }
}
