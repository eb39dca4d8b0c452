/*
 * List cell showing a text label with an optional icon: create inflates cell_label and display
 * fills it from the values given at construction.
 */
package jp.co.garrebex.knavi.adapter.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.datdo.mobilib.adapter.MblUniversalItem;

import jp.co.garrebex.knavi.R;

public class LabelItem implements MblUniversalItem {

    private String mText;
    /**
     * Drawable resource id; zero or a negative value means no icon.
     */
    private int mIconResId;
    
    public LabelItem(String text, int iconResId) {
        mText = text;
        mIconResId = iconResId;
    }

    @Override
    public View create(Context c) {
        return LayoutInflater.from(c).inflate(R.layout.cell_label, null);
    }

    @Override
    public void display(View v) {
        TextView text = (TextView)v.findViewById(R.id.text);
        text.setText(mText);
        
        ImageView icon = (ImageView)v.findViewById(R.id.icon);
        // Only ids above zero count as an icon; otherwise the icon is set to GONE, so it takes no
        // space and any icon shown earlier is hidden.
        if (mIconResId > 0) {
            icon.setImageResource(mIconResId);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
    }
}
