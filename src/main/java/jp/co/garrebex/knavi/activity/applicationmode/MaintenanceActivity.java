package jp.co.garrebex.knavi.activity.applicationmode;

import android.os.Bundle;
import android.view.View;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.activity.BaseActivity;
import jp.co.garrebex.knavi.activity.LauncherActivity;
import jp.co.garrebex.knavi.engine.ApplicationModeEngine;
import jp.co.garrebex.knavi.util.Event;

/**
 * Page shown while the chat server is in maintenance. It closes itself when maintenance ends, and
 * Back is ignored so the screens below stay covered.
 */
public class MaintenanceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MblUtils.closeApp(LauncherActivity.class);
            }
        });

        // close when maintenance ends
        MblEventCenter.addListener(this, Event.APP_MODE_MAINTENANCE);
        // The listener is registered before this check. If maintenance ended before the page came
        // up, it finishes at once.
        if (!ApplicationModeEngine.getInstance().isMaintenance()) {
            finish();
        }
    }

    @Override
    public void onEvent(Object sender, String name, Object... args) {
        super.onEvent(sender, name, args);
        // Event names are compared by reference, so they must be posted with the same constant.
        if (name == Event.APP_MODE_MAINTENANCE && !ApplicationModeEngine.getInstance().isMaintenance()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // disable back button
    }
}
