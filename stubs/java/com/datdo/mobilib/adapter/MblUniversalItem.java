// Stands in for com.datdo.mobilib.adapter.MblUniversalItem of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.adapter;

import android.content.Context;
import android.view.View;

/** One row of a {@link MblUniversalAdapter}: makes its view and binds its data to it. */
public interface MblUniversalItem {
    View create(Context context);
    void display(View view);
}
