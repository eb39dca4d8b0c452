package jp.co.garrebex.knavi.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.datdo.mobilib.event.MblEventCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.util.Event;

@RunWith(RobolectricTestRunner.class)
public class HistoryEngineTest {

    @Test
    public void checkInAndPhotoOfASpotAreRememberedUntilThePhotoIsDeleted() {
        assertFalse(Spot.isCheckedIn("spot-1"));
        // A check-in is remembered by spot id, and only for that id.
        MblEventCenter.postEvent(null, Event.BEACON_NEW_CHECKIN, "spot-1");
        assertTrue(Spot.isCheckedIn("spot-1"));
        assertFalse(Spot.isCheckedIn("spot-2"));
        assertEquals(Collections.singletonList("spot-1"), HistoryEngine.getInstance().getCheckedInList());

        MblEventCenter.postEvent(null, Event.ME_UPLOAD_PHOTO, "spot-1", "photo-9", Photo.Category.UNDEFINED);
        assertTrue(Spot.isPostedPhoto("spot-1"));
        // Matching is by whole id, so "spot-10" does not match "spot-1".
        assertFalse(Spot.isPostedPhoto("spot-10"));
        // Deleting the photo clears the posted mark for the spot.
        MblEventCenter.postEvent(null, Event.ME_DELETE_PHOTO, "spot-1", "photo-9");
        assertFalse(Spot.isPostedPhoto("spot-1"));
    }
}
