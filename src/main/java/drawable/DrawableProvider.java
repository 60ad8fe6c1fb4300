package drawable;

import android.graphics.drawable.Drawable;

/**
 * Holds a drawable that can be replaced and read back.
 */
public interface DrawableProvider {
  /**
   * Replaces the held drawable.
   */
  void setDrawable(Drawable drawable);
  /**
   * Returns the drawable last set.
   */
  Drawable getDrawable();
}
