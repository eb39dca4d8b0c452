/*
 * Shows a service-over screen that can only be left through its close button, which closes the
 * app. A survey button opens a web page and sets a flag in ApplicationModeEngine. When that flag
 * is already set, the button is hidden each time this screen is created.
 */
package jp.co.garrebex.knavi.activity.applicationmode;

import android.os.Bundle;
import android.view.View;

import com.datdo.mobilib.util.MblUtils;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.activity.BaseActivity;
import jp.co.garrebex.knavi.activity.LauncherActivity;
import jp.co.garrebex.knavi.engine.ApplicationModeEngine;

public class ServiceOverActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_over);

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MblUtils.closeApp(LauncherActivity.class);
            }
        });

        View anketoButton = findViewById(R.id.anketo_button);
        // The flag is read only here at creation, so a tap hides the button only the next time
        // this screen is built.
        if (ApplicationModeEngine.getInstance().isIgnoreAnketoPopup()) {
            anketoButton.setVisibility(View.GONE);
        } else {
            anketoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MblUtils.openWebUrl("http://walkapp.example/survey");
                    ApplicationModeEngine.getInstance().setIgnoreAnketoPopup(true);
                }
            });
        }
    }

    /**
     * Back is swallowed, so closing the app is the only exit.
     */
    @Override
    public void onBackPressed() {
        // disable back button
    }
}
