/*
 * Chooses between Honeycomb-and-later APIs and fallbacks for older Android versions, for
 * bulk-adding items to an ArrayAdapter and for picking a number dialog.
 */
package com.garvitro.aapi.fragement;

import android.annotation.SuppressLint;
import android.os.Build;
import android.widget.ArrayAdapter;

import com.garvitro.aapi.activity.AbstractActivity;

import java.util.Collection;

public class VersionHelper {

  @SuppressLint("NewApi")
  public static <T> void addAll(ArrayAdapter<T> adapter, Collection<T> objects) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      adapter.addAll(objects);
    } else {
      // Before Honeycomb, ArrayAdapter has no addAll, so items are added one at a time in
      // iteration order.
      for (T item : objects) {
        adapter.add(item);
      }
    }
  }

  public static void openNumberPicker(AbstractActivity context, String title, NumberPickerDialog.OnNumberSetListener listner, int number,
      int rangeMin, int rangeMax) {
    // Both dialogs take the same listener, value, range and title, so callers get the same
    // callback either way.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      NumberPickerDialog dlg = new NumberPickerDialog(context, listner, number, rangeMin, rangeMax, title);
      dlg.show();
    } else {
      NumberDialog dlg = new NumberDialog(context, listner, number, rangeMin, rangeMax, title);
      dlg.show();
    }
  }

  public static boolean hasHoneycomb() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }
}
