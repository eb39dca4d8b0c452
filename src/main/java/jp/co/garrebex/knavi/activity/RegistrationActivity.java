/*
 * Hosts the registration flow as a stack of sliding screens inside a full-screen container. A
 * carrier starts from RegistrationInputScreen and hides the soft keyboard before any screen starts
 * or finishes. The back key is handed to the carrier so it can pop screens.
 */
package jp.co.garrebex.knavi.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.carrier.MblInterceptor;
import com.datdo.mobilib.carrier.MblSlidingCarrier;
import com.datdo.mobilib.util.MblUtils;

import java.util.Map;

import jp.co.garrebex.knavi.screen.RegistrationInputScreen;
import jp.co.garrebex.knavi.util.Util;

public class RegistrationActivity extends BaseActivity {

    private static final String TAG = Util.getTag(RegistrationActivity.class);

    private MblSlidingCarrier mCarrier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout interceptorContainer = new FrameLayout(this);
        // Width and height -1 mean MATCH_PARENT, so the container fills the window.
        interceptorContainer.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        setContentView(interceptorContainer);
        mCarrier = new MblSlidingCarrier(this, interceptorContainer, new MblCarrier.MblCarrierCallback() {
            @Override
            public void beforeStart(Class<? extends MblInterceptor> interceptorClass, MblCarrier.Options options, Map<String, Object> messages) {
                MblUtils.hideKeyboard();
            }

            @Override
            public void beforeFinish(MblInterceptor interceptor) {
                MblUtils.hideKeyboard();
            }
        });
        mCarrier.setSlidingDirection(MblSlidingCarrier.SlidingDirection.RIGHT_LEFT);
        // newInterceptorStack() starts RegistrationInputScreen on a fresh stack instead of pushing
        // onto an existing one.
        mCarrier.startInterceptor(RegistrationInputScreen.class, new MblCarrier.Options().newInterceptorStack());
    }

    @Override
    public void onBackPressed() {
        // Back goes to the carrier rather than to super, so it navigates between screens instead
        // of always closing the activity.
        mCarrier.onBackPressed();
    }
}
