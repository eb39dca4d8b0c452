package jp.co.garrebex.knavi.screen;

import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.datdo.mobilib.util.MblUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
public class MyAlbumScreenTest {

    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.startOnline("photos");
    }

    /** an installed app that takes shared images */
    private static void install(String packageName) {
        // Registered against a send-image intent, so this app is among those an image share
        // resolves to.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ShareActivity";
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shadowOf(MblUtils.getCurrentContext().getPackageManager()).addResolveInfoForIntent(send, info);
    }

    @Test
    public void listsOwnPhotosWithCommentCountsAndSharesOneToTheSnsApps() {
        String me = SpotServerApi.getInstance().getUserId();
        String mine = mWorld.postPhoto(me, null, "1001", "First", "1");
        mWorld.postPhoto(me, null, "1002", "Second", "2");
        mWorld.postPhoto("u-jiro", "Jiro.P", "1003", "Not mine", "3");
        mWorld.comment("u-jiro", mine, "Nice");
        install("com.twitter.android");
        install("com.example.mail");

        click(R.id.mypage_button);
        click(R.id.my_album_button);
        // Two cells: only my own photos are listed, not Jiro's.
        waitFor(() -> FavouritePhotosScreenTest.cells().size() == 2);
        // The older photo, the one Jiro commented on, is the second cell, so the album lists
        // newest first.
        assertEquals("1", ((TextView) FavouritePhotosScreenTest.cells().get(1).findViewById(R.id.comment_text)).getText());

        // With two apps installed the share goes out as a chooser wrapping the real intent.
        FavouritePhotosScreenTest.cells().get(1).findViewById(R.id.sns_share).performClick();
        waitFor(() -> !TestSupport.sOtherIntents.isEmpty());
        Intent chooser = TestSupport.sOtherIntents.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share targets the Twitter app, not the mail app that was also installed.
        assertEquals("com.twitter.android", share.getPackage());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is written to a non-empty file under DCIM/knavi before it is handed to the
        // other app.
        assertTrue(image.getPath(), image.getPath().startsWith(Environment.getExternalStorageDirectory() + "/"
                + Environment.DIRECTORY_DCIM + "/knavi/") && new File(image.getPath()).length() > 0);
    }
}
