/*
 * List cell inflated from cell_empty_view whose text view shows one string resource chosen at
 * construction.
 */
package jp.co.garrebex.knavi.adapter.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.datdo.mobilib.adapter.MblUniversalItem;

import jp.co.garrebex.knavi.R;

public class EmptyViewItem implements MblUniversalItem {

    private int mTextResId;

    public EmptyViewItem(int textResId) {
        mTextResId = textResId;
    }

    @Override
    public View create(Context c) {
        // Inflated with a null parent, so the layout is not attached to any container here.
        return LayoutInflater.from(c).inflate(R.layout.cell_empty_view, null);
    }

    @Override
    public void display(View v) {
        TextView text = (TextView)v.findViewById(R.id.text);
        // The stored int is passed as a resource id, so it must name a valid string resource.
        text.setText(mTextResId);
    }
}
