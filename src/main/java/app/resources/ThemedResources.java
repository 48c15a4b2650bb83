/*
 * Resolves color state lists and drawables for a Context. On API 23 and later, color lookups go
 * straight to Context.getColorStateList. On older versions, the code checks a per-Context cache
 * whose entries are only valid for the Configuration they were stored with, then inflates the XML
 * with the context's theme and caches the result. If nothing is inflated, it falls back to
 * ContextCompat. The cache is static, shared by all callers and guarded by cacheLock, while the
 * TypedValue scratch object is kept one per thread.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

public abstract class ThemedResources {
  /**
   * Each thread gets its own TypedValue, which isColorStateResource reuses for every lookup, so
   * threads running at the same time never overwrite each other's result.
   */
  private static final ThreadLocal typedValueCache = new ThreadLocal();
  /**
   * Maps each Context to a SparseArray of CachedColorStateList keyed by resource ID. The keys are
   * weak, so the map does not keep a Context from being garbage collected.
   */
  private static final WeakHashMap colorStateListCaches = new WeakHashMap(0);
  private static final Object cacheLock = new Object();

  private static void cacheColorStateList(Context context, int i, ColorStateList colorStateList) {
    synchronized (cacheLock) {
      SparseArray sparseArray = (SparseArray) colorStateListCaches.get(context);
      if (sparseArray == null) {
        sparseArray = new SparseArray();
        colorStateListCaches.put(context, sparseArray);
      }
      // SparseArray.append works like put when the key is not the largest, so caching the same ID
      // again replaces the old entry together with its recorded configuration.
      sparseArray.append(i, new CachedColorStateList(colorStateList,
        context.getResources().getConfiguration()));
    }
  }

  /**
   * Returns a cached list only if the configuration stored with it equals the context's current
   * one. On a mismatch, such as after a night-mode change, the entry is removed and null is
   * returned, so the caller inflates the list again.
   */
  private static ColorStateList getCachedColorStateList(Context context, int i) {
    synchronized (cacheLock) {
      SparseArray sparseArray = (SparseArray) colorStateListCaches.get(context);
      if ((sparseArray != null) && (sparseArray.size() > 0)) {
        CachedColorStateList cachedColorStateList = (CachedColorStateList)sparseArray.get(i);
        if (cachedColorStateList != null) {
          if (cachedColorStateList.configuration.equals(context.getResources().getConfiguration()))
            return cachedColorStateList.colorStateList;
          sparseArray.remove(i);
        }
      }
      return null;
    }
  }

  /**
   * Below API 23 the steps are: use the cached list if valid, otherwise inflate and cache it. If
   * inflation returns null, as for a plain color literal, the result comes from ContextCompat and
   * is not cached.
   */
  public static ColorStateList getColorStateList(Context context, int i) {
    if (Build.VERSION.SDK_INT >= 23)
      return context.getColorStateList(i);
    ColorStateList colorStateList = getCachedColorStateList(context, i);
    if (colorStateList != null)
      return colorStateList;
    colorStateList = inflateColorStateList(context, i);
    if (colorStateList != null) {
      cacheColorStateList(context, i, colorStateList);
      return colorStateList;
    }
    return  ContextCompat.getColorStateList(context, i);
  }

  /**
   * Always delegates drawable loading to AppCompat's ResourceManagerInternal, whatever the API
   * level.
   */
  public static Drawable getDrawable(Context context, int i) {
    return ResourceManagerInternal.get().getDrawable(context, i);
  }

  private static TypedValue getTypedValue() {
    ThreadLocal threadLocal = typedValueCache;
    TypedValue typedValue = (TypedValue)threadLocal.get();
    TypedValue typedValue2 = typedValue;
    if (typedValue == null) {
      typedValue2 = new TypedValue();
      threadLocal.set(typedValue2);
    }
    return typedValue2;
  }

  /**
   * Returns null both for color literals and for XML that fails to parse, so getColorStateList
   * falls back to the framework. The finally block closes the parser on either path.
   */
  private static ColorStateList inflateColorStateList(Context context, int i) {
    if (isColorStateResource(context, i))
      return null;
    Resources resources = context.getResources();
    XmlResourceParser xmlResourceParser = resources.getXml(i);
    try {
      return ColorStateListInflaterCompat.createFromXml(resources, xmlResourceParser, context.getTheme());
    } catch (Exception exception) {
      Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", exception);
      return null;
    } finally {
      xmlResourceParser.close();
    }
  }

  // True when the value is a color literal (TypedValue types 28-31), which has no XML to inflate
  private static boolean isColorStateResource(Context context, int i) {
    Resources resources = context.getResources();
    TypedValue typedValue = getTypedValue();
    // Passing true resolves references, so a resource that points to another color is judged by
    // the type of its final value.
    resources.getValue(i, typedValue, true);
    return (typedValue.type >= 28) && (typedValue.type <= 31);
  }

  private static class CachedColorStateList {
    final ColorStateList colorStateList;

    final Configuration configuration;

    CachedColorStateList(ColorStateList colorStateList,
                         Configuration configuration) {
      this.colorStateList = colorStateList;
      this.configuration = configuration;
    }
  }
}
