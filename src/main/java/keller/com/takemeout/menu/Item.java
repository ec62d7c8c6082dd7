/*
 * Lets each menu entry build or refill its own row view, highlighted or not.
 */
package keller.com.takemeout.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface Item {
    View getView(LayoutInflater inflater, ViewGroup parent, View convertView, boolean selected);
}
