/*
 * Builds a selectable menu row, reusing a recycled view when one is given and showing the label
 * with a leading icon.
 */
package keller.com.takemeout.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import keller.com.takemeout.R;

public class ListItem implements Item {
    private final String text;
    private final int drawable;

    public ListItem(String text, int drawable) {
        this.text = text;
        this.drawable = drawable;
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parentView, View convertView, boolean selected) {
        View view;
        if (convertView == null) {
            // Passing the parent with attachToRoot false applies its layout params without adding
            // the view, leaving that to the list.
            view = inflater.inflate(R.layout.row_menu_item, parentView, false);
        } else {
            view = convertView;
        }

        // Both branches set the background, since a recycled row may still carry an earlier
        // highlight.
        if (selected) {
            view.setBackgroundResource(R.color.highlight_color);
        } else {
            view.setBackgroundResource(android.R.color.transparent);
        }

        TextView text1 = (TextView) view.findViewById(R.id.list_content1);
        text1.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
        text1.setText(text);

        return view;
    }
}
