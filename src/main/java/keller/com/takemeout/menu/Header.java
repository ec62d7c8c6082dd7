/*
 * Builds a menu section-header row: it reuses a recycled view when one is given, otherwise
 * inflates one, then shows the name with the icon drawn before the text; the selected flag is
 * ignored.
 */
package keller.com.takemeout.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import keller.com.takemeout.R;

@Deprecated
public class Header implements Item {

    private final String name;
    private final int drawable;

    public Header(String name, int drawable) {
        this.name = name;
        this.drawable = drawable;
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup parent, View convertView, boolean selected) {
        View view;
        // A non-null convertView is an earlier row handed back for reuse, so only its text and
        // icon are refreshed.
        if (convertView == null) {
            view = inflater.inflate(R.layout.row_menu_header, null);
        } else {
            view = convertView;
        }

        TextView text = (TextView) view.findViewById(R.id.separator);
        text.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);

        text.setText(name);
        return view;
    }
}
