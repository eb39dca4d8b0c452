package jp.co.garrebex.knavi.screen;

import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.current;
import static jp.co.garrebex.knavi.TestSupport.texts;
import static jp.co.garrebex.knavi.TestSupport.view;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.widget.EditText;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblStrongEventListener;
import com.datdo.mobilib.util.MblUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.activity.CarrierActivity;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.server.konnect.KONNECTEngine;
import jp.co.garrebex.knavi.server.photo.PhotoServerApi;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.widget.PhotoCategorySelect;
import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
public class PhotoSubmitScreenTest {

    private World mWorld;
    private LocationManager mLocationManager;

    @Before
    public void setUp() {
        mWorld = TestSupport.start();
        Context app = MblUtils.getCurrentContext();
        // Walkthrough marked as seen so it does not cover the main screen.
        MblUtils.getPrefs().edit().putBoolean("CarrierActivity.did_show_walkthrough", true).commit();
        // Bluetooth, Wi-Fi and GPS on, so no alert stops the flow; tests turn single ones off
        // where needed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        mLocationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The device position a free photo is posted at, checked to 1e-6 below.
        here.setLatitude(35.0036);
        here.setLongitude(135.7786);
        here.setTime(System.currentTimeMillis());
        shadowOf(mLocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        TestSupport.registerUser("photos" + System.nanoTime() % 100000);
        // Every test starts with the chat online.
        waitFor(() -> KONNECTEngine.getInstance().isOnline());
    }

    /** the camera or gallery the image-input activity asked for hands back a JPEG (content uri, as they do) */
    static void handBackImage(boolean camera) {
        Activity input = current();
        // The intent the input activity started for a result.
        Intent asked = shadowOf(input).getNextStartedActivityForResult().intent;
        // The camera writes to the EXTRA_OUTPUT uri and returns an empty intent; the gallery
        // returns its uri as data.
        Uri uri = camera ? (Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
                : Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 800 x 600 JPEG at quality 90.
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(input.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(input).receiveResult(asked, Activity.RESULT_OK, camera ? new Intent() : new Intent().setData(uri));
        // The result is handed back to the main activity's screen.
        waitFor(() -> current() instanceof CarrierActivity);
    }

    private static List<String> events(String name) {
        List<String> got = new ArrayList<>();
        // Never removed: collects every event of this name for the rest of the test.
        MblEventCenter.addListener(new MblStrongEventListener() {
            @Override
            public void onEvent(Object sender, String event, Object... args) {
                // Only the first argument is kept: the spot id, as the stamp check expects.
                got.add(String.valueOf(args[0]));
            }
        }, name);
        return got;
    }

    @Test
    public void spotPhotoIsUploadedTwiceThenPostedAndGivesTheFirstStamp() {
        List<String> stamps = events(Event.NEW_STAMP);
        int photos = mWorld.photoIds().size();
        PhotoSubmitScreen.start(ScreenUtil.getTopScreen(), "1002", null);
        waitFor(() -> ScreenUtil.getTopScreen() instanceof PhotoSubmitScreen);
        // Posting with no photo only shows an error.
        click(R.id.post_button);
        assertTrue(texts().contains(MblUtils.getCurrentContext().getString(R.string.please_input_photo)));
        click(R.id.positive_button);

        click(R.id.take_or_select_photo_button);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // select a photo
        TestSupport.idle(500);
        handBackImage(false);
        click(R.id.post_button);
        assertTrue(texts().contains(MblUtils.getCurrentContext().getString(R.string.please_select_category)));
        click(R.id.positive_button);
        // Without a category nothing is posted.
        assertEquals(photos, mWorld.photoIds().size());

        click(R.id.cate_2_tab);
        click(R.id.post_button);
        waitFor(() -> ScreenUtil.getTopScreen() instanceof PhotoDetailScreen);
        assertEquals(photos + 1, mWorld.photoIds().size());
        // Exactly one new stamp, for the spot the photo was posted at.
        assertEquals(Collections.singletonList("1002"), stamps);
        waitFor(() -> texts().contains("Yasaka Shrine"));
    }

    @Test
    public void freePhotoNeedsLocationServiceKeepsItsFormBetweenVisitsAndIsPostedWhereTheDeviceIs() {
        // With GPS off the camera tab refuses and the home tab stays selected.
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(R.id.camera_button);
        assertTrue(texts().contains(MblUtils.getCurrentContext().getString(R.string.location_service_not_available)));
        click(R.id.positive_button);
        assertTrue(view(R.id.home_button).isSelected());

        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(R.id.camera_button);
        click(R.id.take_or_select_photo_button);
        handBackImage(true);
        click(R.id.cate_3_tab);
        ((EditText) view(R.id.comment_edit)).setText("Evening walk");
        // The form must survive a full restart of the activity.
        current().finish(); // the app is closed and started again
        TestSupport.pump();
        TestSupport.launch(CarrierActivity.class, new Intent(MblUtils.getCurrentContext(), CarrierActivity.class));
        click(R.id.camera_button);
        // The third tab is index 2: zero-based.
        assertEquals(2, ((PhotoCategorySelect) view(R.id.category_select)).getSelectedIndex());
        assertEquals("Evening walk", ((EditText) view(R.id.comment_edit)).getText().toString());

        click(R.id.post_button);
        waitFor(() -> ScreenUtil.getTopScreen() instanceof PhotoDetailScreen);
        assertTrue(texts().containsAll(Arrays.asList("Evening walk",
                MblUtils.getCurrentContext().getString(R.string.taken_place))));
        Photo[] posted = new Photo[1];
        // The only photo in this test's world.
        PhotoServerApi.getInstance().getPhoto(mWorld.photoIds().get(0), new PhotoServerApi.GetPhotoCallback() {
            @Override
            public void onSuccess(Photo photo) {
                posted[0] = photo;
            }

            @Override
            public void onError(String errorMessage) {
            }
        });
        waitFor(() -> posted[0] != null);
        // A free photo gets spot id 999 and the device's position.
        assertEquals("999", posted[0].getSpotId());
        assertEquals(35.0036, posted[0].getLat(), 1e-6);
        assertEquals(135.7786, posted[0].getLng(), 1e-6);
        // The kept photo path is cleared once the photo is posted.
        assertNull(MblUtils.getPrefs().getString("PhotoSubmitScreen.photo_path", null));
    }

    @Test
    public void freePhotoTakenWhereNoLocationIsKnownIsNotKept() {
        // With no known location the taken image is dropped: posting asks for a photo again.
        shadowOf(mLocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        click(R.id.camera_button);
        click(R.id.take_or_select_photo_button);
        handBackImage(true);
        click(R.id.post_button);
        assertTrue(texts().contains(MblUtils.getCurrentContext().getString(R.string.please_input_photo)));
        assertEquals(0, mWorld.photoIds().size());
    }
}
