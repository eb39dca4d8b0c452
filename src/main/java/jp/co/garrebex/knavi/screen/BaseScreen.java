/*
 * Base for full screens: after the shared resume handling it shows the overlay tutorial for the
 * screen, and it hands back presses to the parent only when the carrier holds more than one
 * interceptor.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;

import com.datdo.mobilib.carrier.MblCarrier;

import java.util.Map;

import jp.co.garrebex.knavi.engine.OverlayEngine;

public abstract class BaseScreen extends BaseInterceptor {

    public BaseScreen(Context context, MblCarrier carrier, Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onResume() {
        super.onResume();
        OverlayEngine.getInstance().showOverlayTutorial(this);
    }

    @Override
    public boolean onBackPressed() {
        // With a single interceptor left it returns false, leaving the press unhandled, so the
        // last screen is not popped here.
        return getCarrier().getInterceptors().size() > 1 ? super.onBackPressed() : false;
    }

}
