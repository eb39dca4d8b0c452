/*
 * List cell that only inflates the cell_load_more layout; it binds no data, so display has nothing
 * to do.
 */
package jp.co.garrebex.knavi.adapter.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.datdo.mobilib.adapter.MblUniversalItem;

import jp.co.garrebex.knavi.R;

public class LoadMoreItem implements MblUniversalItem {

    @Override
    public View create(Context c) {
        return LayoutInflater.from(c).inflate(R.layout.cell_load_more, null);
    }

    @Override
    public void display(View v) {
    }
}
