/*
 * Shows spots as a two-column grid. Each cell shows the spot name and, once SpotAvatarCache
 * returns the spot's avatar photo, its thumbnail, like and comment counts and picked-up markers.
 * On each bind, display() cancels the recycled view's pending avatar request and tags the view
 * with a fresh SpotItemData. It then calls the shared image loader, which sees no item until the
 * avatar callback has stored a photo on that tag; a second loadImage call from the callback then
 * fetches the thumbnail. Avatar and photo events invalidate the loader's cache by spot id, or all
 * of it, and cell clicks go to an optional Listener.
 */
package jp.co.garrebex.knavi.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.datdo.mobilib.adapter.MblUniversalAdapter;
import com.datdo.mobilib.adapter.MblUniversalItem;
import com.datdo.mobilib.adapter.MblUniversalSinglePartItem;
import com.datdo.mobilib.cache.MblCacheMaster;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.util.MblSimpleImageLoader;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.imageloader.BaseImageLoader;
import jp.co.garrebex.knavi.adapter.item.DoublePartItem;
import jp.co.garrebex.knavi.engine.OverlayEngine;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.server.cache.SpotAvatarCache;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.Util;

public class SpotAdapter extends MblUniversalAdapter implements MblEventListener {

    public static final String TAG = SpotAdapter.class.getSimpleName();
    
    public interface Listener {

        void onLikeMarkerClick(Photo photo);

        void onSpotClick(Spot spot);
    }

    /**
     * One loader serves every cell. It finds the cell's data through the view tag, keys its cache
     * by spot id and clears the image on error.
     */
    private MblSimpleImageLoader<SpotItemData> mImageLoader = new BaseImageLoader<SpotAdapter.SpotItemData>() {

        @Override
        protected SpotItemData getItemBoundWithView(View view) {
            // display() sets the tag before any loadImage call, so views from this adapter always
            // carry a SpotItemData here.
            SpotItemData item = (SpotItemData) view.getTag();
            // The photo stays null until the SpotAvatarCache callback fills it in, so a freshly
            // bound cell yields no item.
            if (item.photo == null) {
                return null;
            } else {
                return item;
            }
        }

        @Override
        public ImageView getImageViewBoundWithView(View view) {
            return (ImageView) view.findViewById(R.id.avatar_image);
        }

        @Override
        protected String getItemId(SpotItemData item) {
            // The spot id is the key that onEvent passes to invalidate, so an event for one spot
            // drops only that spot's cached image.
            return item.spot.getId();
        }

        @Override
        protected void retrieveImage(SpotItemData item, MblRetrieveImageCallback cb) {
            // Downloads the photo's thumbnail file and hands the local file path to the loader; a
            // missing photo is reported as an error.
            if (item.photo != null) {
                Photo.download(item.photo.getFileThumbnail(),
                        new Photo.DownloadCallback() {
                            public void onSuccess(String file) {
                                cb.onRetrievedFile(file);
                            }

                            public void onError() {
                                cb.onRetrievedError();
                            }
                        });
            } else {
                cb.onRetrievedError();
            }
        }

        @Override
        protected void onError(ImageView iv, SpotItemData item) {
            // Clearing the bitmap stops a recycled view from keeping another spot's avatar when
            // this one fails.
            iv.setImageBitmap(null);
        }
    };

    private Listener mListener;

    /**
     * 2dp converted to pixels. It is used both as the gap between the two cells of a row and as
     * the top padding of every row after the first.
     */
    private int SPACING = MblUtils.pxFromDp(2);

    public SpotAdapter() {
        // Subscribes to the four avatar and photo events; each of them reaches onEvent.
        super(MblUtils.getCurrentContext());
        MblEventCenter.addListener(this, new String[] {
                Event.SPOT_AVATAR_UPDATED, Event.PHOTO_CREATED, Event.PHOTO_DELETED,
                Event.PHOTO_UPDATED
        });
    }

    @Override
    public void onEvent(Object sender, String eventName, Object... params) {
        // The first parameter is taken as a spot id. A null id clears every cached SpotItemData
        // image instead of a single entry.
        String id = (String) params[0];
        if (id != null) {
            mImageLoader.invalidate(SpotItemData.class, id);
        } else {
            mImageLoader.invalidate(SpotItemData.class);
        }
    }

    // two spots per row
    public void changeDataForHomeSpotTab(List<Spot> spots) {
        // Pairs spots into rows. For example, 5 spots give the rows (0,1), (2,3) and (4, none);
        // only rows 2 and 3 get top padding.
        List<MblUniversalItem> items = new ArrayList<MblUniversalItem>();
        for (int i = 0; i < spots.size(); i += 2) {
            Spot spot1 = spots.get(i);
            Spot spot2 = null;
            if (i + 1 < spots.size()) {
                spot2 = spots.get(i + 1);
            }
            // With an odd count, the last row's right part is null.
            DoublePartItem dItem = new DoublePartItem(new SpotItem(spot1), spot2 != null ? new SpotItem(
                    spot2)
                    : null);
            dItem.setSpacing(SPACING);
            // The first row gets no top padding, so the grid starts flush with the top of the
            // list.
            if (!items.isEmpty()) {
                dItem.setPaddings(0, SPACING, 0, 0);
            }
            items.add(dItem);
        }
        changeData(items);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Has the same effect as an event with a null id: every cached spot image is dropped.
     */
    public void clearImageCache() {
        mImageLoader.invalidate(SpotItemData.class);
    }

    /**
     * Per-bind state stored as the view's tag. photo is filled in by the avatar callback, and
     * canceler stops that callback's request when the view is rebound.
     */
    private class SpotItemData {
        
        Spot spot;

        Photo photo;

        Runnable canceler;
    }

    private class SpotItem extends MblUniversalSinglePartItem {

        Spot mSpot;

        public SpotItem(Spot spot) {
            mSpot = spot;
        }

        @Override
        public View create(Context context) {
            // Inflated without a parent; the adapter is responsible for attaching the view.
            return LayoutInflater.from(context).inflate(R.layout.cell_spot, null);
        }

        @Override
        public void display(final View view) {
            // cancel the pending avatar request of the recycled view
            SpotItemData oldItem = (SpotItemData) view.getTag();
            // A recycled view may still have an avatar request running for its previous spot, so
            // that request is cancelled before the view is rebound.
            if (oldItem != null && oldItem.canceler != null) {
                oldItem.canceler.run();
            }

            // A new object is created on each bind so that the previous binding's photo and
            // canceler are not reused.
            final SpotItemData item = new SpotItemData();
            item.spot = mSpot;
            view.setTag(item);

            // The photo is still null at this point, so the loader gets no item for this view yet.
            mImageLoader.loadImage(view);
            // hide markers until the avatar is loaded
            final View likeMarker = view.findViewById(R.id.like_marker);
            // The markers stay hidden unless the avatar callback succeeds and decides to show
            // them.
            likeMarker.setVisibility(View.GONE);
            final View pickedupMarkersLayout = view.findViewById(R.id.pickedup_markers_layout);
            pickedupMarkersLayout.setVisibility(View.GONE);

            // The get call returns a Runnable that cancels this request. It is kept on the tag for
            // the next bind of the same view.
            item.canceler = SpotAvatarCache.getInstance().get(mSpot.getId(),
                    new MblCacheMaster.MblGetOneCallback<SpotAvatarCache.SpotAvatar>() {
                        public void onSuccess(SpotAvatarCache.SpotAvatar obj) {
                            SpotItemData data = (SpotItemData) view.getTag();
                            // The view may have been rebound to another spot by the time this
                            // runs. Comparing Spot references keeps the result from landing on the
                            // wrong cell.
                            if (data != null && data.spot == mSpot) {
                                final Photo photo = obj.photo;
                                data.photo = photo;
                                // A photo without an id leaves the like marker hidden, but the
                                // image and the picked-up markers are still updated below.
                                if (photo.getId() != null) {
                                    // update
                                    // like/comment
                                    TextView likeText = ((TextView) likeMarker
                                            .findViewById(R.id.like_text));
                                    // Counts are formatted by Util.getCountStringFacebookStyle
                                    // before display.
                                    likeText.setText(Util.getCountStringFacebookStyle(photo.getLikeCount()));
                                    int commentCount = photo.getCommentCount();
                                    Log.d(TAG, "photo.getCommentCount()=" + commentCount);
                                    ((TextView) likeMarker.findViewById(R.id.comment_text)).setText(Util.getCountStringFacebookStyle(photo.getCommentCount()));
                                    // init
                                    ImageView likeImage = (ImageView) likeMarker
                                            .findViewById(R.id.like_image);
                                    // The icon reflects whether the current user has liked the
                                    // photo.
                                    if (photo.isMyLiked()) {
                                        likeImage.setImageResource(R.drawable.icon_like_border_black);
                                    } else {
                                        likeImage.setImageResource(R.drawable.icon_unlike);
                                    }
                                    likeMarker.setVisibility(View.VISIBLE);
                                    likeMarker.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (mListener != null) {
                                                // The click passes on the photo captured for this
                                                // bind, not whatever the tag holds later.
                                                mListener.onLikeMarkerClick(photo);
                                            }
                                        }
                                    });
                                }
                                // update the image
                                mImageLoader.loadImage(view);

                                // Update pickedup marker
                                final View pickedupMarker = view
                                        .findViewById(R.id.pickedup_marker);
                                final View commentPickedupMarker = view
                                        .findViewById(R.id.comment_pickedup_marker);
                                // The photo marker shows only when the photo is picked up. The
                                // comment marker shows only when the photo's picked-up comments
                                // are non-empty.
                                pickedupMarker.setVisibility(photo.isPickedUp() ? View.VISIBLE
                                        : View.GONE);
                                commentPickedupMarker.setVisibility(MblUtils.isEmpty(photo
                                        .getPickedUpComments()) == true ? View.GONE
                                        : View.VISIBLE);
                                // The enclosing layout is shown when at least one of its two
                                // markers is visible, and hidden otherwise.
                                if (pickedupMarker.getVisibility() == View.VISIBLE
                                        || commentPickedupMarker.getVisibility() == View.VISIBLE) {
                                    pickedupMarkersLayout.setVisibility(View.VISIBLE);
                                } else {
                                    pickedupMarkersLayout.setVisibility(View.GONE);
                                }

                                pickedupMarker.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Shows an explanatory popup anchored to the marker that
                                        // was tapped.
                                        OverlayEngine.getInstance().showOverlayPopup(
                                                R.string.this_photo_was_selected_as_best_photo,
                                                pickedupMarker,
                                                R.drawable.bg_overlay_popup_1,
                                                R.color.overlay_popup_bg_1,
                                                null);
                                    }
                                });
                                commentPickedupMarker.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        OverlayEngine.getInstance().showOverlayPopup(
                                                R.string.this_comment_was_selected_as_best_comment, commentPickedupMarker,
                                                R.drawable.bg_overlay_popup_1,
                                                R.color.overlay_popup_bg_1,
                                                null);
                                    }
                                });
                            }
                        }

                        // On failure nothing changes: the markers stay hidden and the image stays
                        // as the loader left it.
                        public void onError() {

                        }
                    });

            ((TextView) view.findViewById(R.id.spot_name_text)).setText(mSpot.getName());

            // global handler
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on the whole cell is forwarded as a spot click; without a listener
                    // it does nothing.
                    if (mListener != null) {
                        mListener.onSpotClick(mSpot);
                    }
                }
            });
        }
    }
}
