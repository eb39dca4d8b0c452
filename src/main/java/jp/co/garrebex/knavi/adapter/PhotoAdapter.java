/*
 * Builds a two-column photo grid for a list adapter by pairing incoming photos into DoublePartItem
 * rows of PhotoItem cells. A LoadMoreItem is kept at the end while more pages exist, and an
 * EmptyViewItem is shown when nothing is listed or loading failed. The public appendDataFor
 * methods choose the empty-view text; the spot-detail variant also builds a header row, the spot
 * detail item and a label before the photo rows. On the non-error paths, data changes run inside
 * changeDataSafely runnables that end with notifyDataSetChanged. Cells read the adapter's display
 * flags and report taps to one Listener; thumbnails go through a shared image loader.
 */
package jp.co.garrebex.knavi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.datdo.mobilib.adapter.MblUniversalAdapter;
import com.datdo.mobilib.adapter.MblUniversalItem;
import com.datdo.mobilib.adapter.MblUniversalSinglePartItem;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.util.MblSimpleImageLoader;
import com.datdo.mobilib.util.MblUtils;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.imageloader.BaseImageLoader;
import jp.co.garrebex.knavi.adapter.item.DoublePartItem;
import jp.co.garrebex.knavi.adapter.item.EmptyViewItem;
import jp.co.garrebex.knavi.adapter.item.LabelItem;
import jp.co.garrebex.knavi.adapter.item.LoadMoreItem;
import jp.co.garrebex.knavi.engine.ApplicationModeEngine;
import jp.co.garrebex.knavi.engine.OverlayEngine;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.screen.BaseInterceptor;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.Util;

/**
 * Adapter whose getData() list is edited in place by the append methods; the last element is
 * either a photo row, a LoadMoreItem or an EmptyViewItem, and several checks below depend on that
 * order.
 */
public class PhotoAdapter extends MblUniversalAdapter {
    public static final String TAG = PhotoAdapter.class.getSimpleName();

    /**
     * Banner kinds accepted by addPointBanner; each selects a background drawable, and any other
     * value leaves the background resource at 0.
     */
    private static final int BANNER_POST = 1;
    private static final int BANNER_VISIT = 2;

    /**
     * Receives taps from PhotoItem cells; the photo and like callbacks are skipped while no
     * listener is set.
     */
    public static interface Listener {
        void onPhotoClick(Photo photo);

        void onLikeMarkerClick(Photo photo);

        void onSNSShareClick(String photoFilePath);
    }

    /**
     * Loads cell thumbnails. It finds the Photo through the view's tag, so PhotoItem.display must
     * set the tag before calling loadImage.
     */
    private MblSimpleImageLoader<Photo> mImageLoader = new BaseImageLoader<Photo>() {
        @Override
        protected Photo getItemBoundWithView(View view) {
            return ((PhotoItem) view.getTag()).mPhoto;
        }

        @Override
        protected ImageView getImageViewBoundWithView(View view) {
            return (ImageView) view.findViewById(R.id.photo_image);
        }

        @Override
        protected String getItemId(Photo item) {
            // The thumbnail name serves as both the cache id and the download key, so photos
            // sharing a thumbnail name share one loaded image.
            return item.getFileThumbnail();
        }

        @Override
        protected void retrieveImage(Photo item, MblRetrieveImageCallback cb) {
            // Photo.download supplies a local file path, which the loader then decodes; a failed
            // download is reported so that onError below runs.
            Photo.download(item.getFileThumbnail(), new Photo.DownloadCallback() {
                @Override
                public void onSuccess(String filepath) {
                    cb.onRetrievedFile(filepath);
                }

                @Override
                public void onError() {
                    cb.onRetrievedError();

                }
            });
        }

        @Override
        protected void onError(ImageView imageView, Photo item) {
            // Clears the bitmap so that a recycled cell does not keep showing the previous photo
            // after a failed load.
            imageView.setImageBitmap(null);
        }
    };
    /**
     * Gap in pixels between the two cells of a row, computed from 2dp once per adapter.
     */
    private int SPACING = MblUtils.pxFromDp(2);
    private Listener mListener;
    private BaseInterceptor mInterceptor;
    private boolean mShowCommentCount;
    private boolean mShowSNSShare;

    /**
     * The interceptor supplies the context and is later the sender of the debug check-in event.
     */
    public PhotoAdapter(BaseInterceptor interceptor) {
        super(interceptor.getContext());
        mInterceptor = interceptor;
    }

    /**
     * Appends photos as two-cell rows without notifying the view; callers in this class run it
     * inside changeDataSafely and notify afterwards. Example: data [row(A,B), row(C,null),
     * LoadMore] with photos [D,E,F] and hasMore false gives [row(A,B), row(C,D), row(E,F)].
     */
    private void appendData(final List<Photo> _photos, boolean hasMore) {
        // Works on a copy because the first photo may be removed below, which must not change the
        // caller's list.
        List<Photo> photos = new ArrayList<Photo>(_photos);

        // remove old LoadMoreItem if any
        if (!getData().isEmpty()) {
            MblUniversalItem lastItem = getData().get(getData().size() - 1);
            if (lastItem instanceof LoadMoreItem) {
                // Dropping the LoadMoreItem first makes a half-filled row the last element again,
                // so the next step can complete it.
                getData().remove(lastItem);
            }
        }

        // continue layout
        if (!getData().isEmpty() && !photos.isEmpty()) {
            MblUniversalItem lastItem = getData().get(getData().size() - 1);
            if (lastItem instanceof DoublePartItem) {
                DoublePartItem doublePartItem = (DoublePartItem) lastItem;
                // Only a row whose second cell is still empty takes the first new photo; this
                // keeps an odd page from leaving a gap in the middle of the grid.
                if (doublePartItem.getPart2() == null) {
                    doublePartItem.setPart2(new PhotoItem(photos.remove(0), false, false));
                }
            }
        }

        // layout the rest
        for (int i = 0; i < photos.size(); i += 2) {
            Photo photo1 = photos.get(i);
            Photo photo2 = null;
            if (i + 1 < photos.size()) {
                photo2 = photos.get(i + 1);
            }
            DoublePartItem dItem = new DoublePartItem(new PhotoItem(photo1, false, false),
                    photo2 == null ? null : new PhotoItem(photo2, false, false));
            dItem.setSpacing(SPACING);
            // The 2dp top padding is added only when the previous item is also a photo row, so the
            // first row after a header, label or empty list gets no extra gap.
            if (!getData().isEmpty() && getData().get(getData().size() - 1) instanceof DoublePartItem) {
                dItem.setPaddings(0, MblUtils.pxFromDp(2), 0, 0);
            }
            getData().add(dItem);
        }

        // add LoadMoreItem if needed
        if (hasMore) {
            getData().add(new LoadMoreItem());
        }
    }

    /**
     * On error, the whole list is replaced by one error EmptyViewItem and loaded photos are
     * dropped. Otherwise a lone leftover EmptyViewItem is cleared, the photos are appended, and
     * the empty view is added only if nothing resulted and the resource id is non-negative.
     */
    private void appendDataWithEmptyView(List<Photo> photos, int emptyViewStringResId, boolean hasMore,
                                         boolean hasError) {
        if (hasError) {
            changeData(new EmptyViewItem[]{new EmptyViewItem(R.string.disconnected_cannot_retrieve)});
        } else {
            final int s = emptyViewStringResId;
            final boolean m = hasMore;
            final List<Photo> p = photos;
            changeDataSafely(new Runnable() {
                @Override
                public void run() {
                    // A single EmptyViewItem left by an earlier error or empty result is cleared,
                    // so that new photos are not listed below it.
                    if (getCount() == 1 && getItem(0) instanceof EmptyViewItem) {
                        getData().clear();
                    }
                    appendData(p, m);
                    // A count of 0 means no rows and no LoadMoreItem; with an empty page but
                    // hasMore true, the LoadMoreItem keeps the count at 1 and no empty view is
                    // shown. A negative id, as passed by appendDataForUserProfile, never shows
                    // one.
                    if (getCount() == 0 && s >= 0) {
                        getData().add(new EmptyViewItem(s));
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    public void appendDataForHomeNewArrivalTab(List<Photo> photos, boolean hasMore, boolean hasError) {
        appendDataWithEmptyView(photos, R.string.no_photo_please_post, hasMore, hasError);
    }

    /**
     * Lays out the spot screen as index 0 header row, index 1 spotDetailItem, index 2 label, then
     * photo rows. On error the list becomes just spotDetailItem plus an error EmptyViewItem.
     */
    public void appendDataForSpotDetail(final Spot spot, final Photo myPhoto, final Photo mostLikedPhoto,
            final MblUniversalItem spotDetailItem, final List<Photo> _photos, boolean hasMore, boolean hasError,
            final Runnable myPhotoClickAction) {
        if (hasError) {
            changeData(new MblUniversalItem[]{spotDetailItem, new EmptyViewItem(R.string.disconnected_cannot_retrieve)});
        } else {
            final List<Photo> photos = new ArrayList<Photo>(_photos);
            final boolean m = hasMore;
            changeDataSafely(new Runnable() {
                @Override
                public void run() {
                    // There is a best photo only when mostLikedPhoto has an id; this flag also
                    // feeds the point calculation and the empty-view decision.
                    boolean hasPhoto = mostLikedPhoto != null && mostLikedPhoto.getId() != null;

                    // remove empty view + spot detail if needed
                    if (getCount() == 2 && getItem(1) instanceof EmptyViewItem) {
                        getData().clear();
                    }

                    // layout (for the first time)
                    if (getCount() == 0) {
                        // first line
                        MblUniversalSinglePartItem part2;
                        // The right header cell is the user's own photo with the MYPHOTO banner if
                        // there is one. Otherwise a checked-in spot gets a post cell that runs
                        // myPhotoClickAction, and any other spot gets a visit cell; both carry the
                        // point banner.
                        if (myPhoto != null) {
                            part2 = new PhotoItem(myPhoto, false, true);
                        } else {
                            int multipliedPoint = Spot.getMultipliedPoint(spot, hasPhoto);
                            boolean isCheckedIn = spot.isCheckedIn();
                            part2 = isCheckedIn ? new PostPhotoItem(spot.getId(), multipliedPoint, myPhotoClickAction)
                                    : new VisitSpotItem(multipliedPoint, spot.getId());
                        }
                        // The left header cell always shows mostLikedPhoto with the BESTSHOT
                        // banner.
                        DoublePartItem dItem = new DoublePartItem(new PhotoItem(mostLikedPhoto, true, false), part2);
                        dItem.setSpacing(SPACING);
                        getData().add(dItem);
                        // spot detail item
                        getData().add(spotDetailItem);
                        // everybody photos label
                        getData().add(
                                new LabelItem(MblUtils.getCurrentContext().getString(R.string.posted_photos_of_everybody),
                                        R.drawable.icon_location_red));
                    }

                    // Photos already shown in the header are filtered out by id. The myPhoto check
                    // does not require a non-null id, and TextUtils.equals treats two nulls as
                    // equal.
                    List<Photo> removedPhotos = new ArrayList<Photo>();
                    for (Photo p : photos) {
                        if (myPhoto != null && TextUtils.equals(myPhoto.getId(), p.getId())) {
                            // ignore to avoid display dupplicated photos
                            removedPhotos.add(p);
                        } else if (mostLikedPhoto != null && mostLikedPhoto.getId() != null
                                && TextUtils.equals(mostLikedPhoto.getId(), p.getId())) {
                            // ignore to avoid display dupplicated photos
                            removedPhotos.add(p);
                        }
                    }
                    photos.removeAll(removedPhotos);

                    // append normally
                    appendData(photos, m);

                    // add empty view if needed
                    if (getCount() == 3 && !hasPhoto) {
                        getData().add(new EmptyViewItem(R.string.no_photo_please_post));
                    }

                    // notify
                    notifyDataSetChanged();
                }
            });
        }
    }

    public void appendDataForMyAlbum(List<Photo> photos, boolean hasMore, boolean hasError) {
        appendDataWithEmptyView(photos, R.string.no_photo_please_post, hasMore, hasError);
    }

    public void appendDataForFavouritePhotosLike(List<Photo> photos, boolean hasMore, boolean hasError) {
        appendDataWithEmptyView(photos, R.string.no_photo_please_like_or_comment, hasMore, hasError);
    }

    public void appendDataForFavouritePhotosComment(List<Photo> photos, boolean hasMore, boolean hasError) {
        appendDataWithEmptyView(photos, R.string.no_photo_please_like_or_comment, hasMore, hasError);
    }

    public void appendDataForUserProfile(List<Photo> photos, boolean hasMore) {
        appendDataWithEmptyView(photos, -1, hasMore, false);
    }

    /**
     * Replaces the Photo held by every PhotoItem cell whose id matches, in either half of any row,
     * and notifies only if something changed. Header post and visit cells are not PhotoItems, so
     * they are skipped.
     */
    public void updatePhoto(final Photo photo) {
        changeDataSafely(new Runnable() {
            @Override
            public void run() {
                boolean changed = false;
                for (MblUniversalItem i : getData()) {
                    if (i instanceof DoublePartItem) {
                        DoublePartItem doublePartItem = (DoublePartItem) i;
                        if (doublePartItem.getPart1() != null && doublePartItem.getPart1() instanceof PhotoItem) {
                            PhotoItem pi = (PhotoItem) doublePartItem.getPart1();
                            if (TextUtils.equals(pi.mPhoto.getId(), photo.getId())) {
                                pi.mPhoto = photo;
                                changed = true;
                            }
                        }
                        if (doublePartItem.getPart2() != null && doublePartItem.getPart2() instanceof PhotoItem) {
                            PhotoItem pi = (PhotoItem) doublePartItem.getPart2();
                            if (TextUtils.equals(pi.mPhoto.getId(), photo.getId())) {
                                pi.mPhoto = photo;
                                changed = true;
                            }
                        }
                    }
                }
                if (changed) {
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * The point text comes from the get_x_points string formatted with point.
     */
    private View addPointBanner(View view, int point, int type) {
        int bgResId = 0;

        switch (type) {
            case BANNER_POST:
                bgResId = R.drawable.banner_post;
                break;

            case BANNER_VISIT:
                bgResId = R.drawable.banner_visit;
                break;
        }

        return addBanner(view, "POINT", MblUtils.getCurrentContext().getString(R.string.get_x_points, point), bgResId);
    }

    private View addBestShotBanner(View view) {
        return addBanner(view, "PICKUP", "BESTSHOT", R.drawable.banner_best_shot);
    }

    private View addMyPhotoBanner(View view) {
        return addBanner(view, "", "MYPHOTO", R.drawable.banner_post);
    }

    /**
     * Inflates a corner banner, sets its two text lines and the background of its first child, and
     * adds it to view, which must be a ViewGroup. The banner is returned so the owning item can
     * remove it when the view is rebound.
     */
    private View addBanner(View view, String str1, String str2, int bgResId) {
        ViewGroup banner = (ViewGroup) getLayoutInflater().inflate(R.layout.include_point_banner, null);
        ((TextView) banner.findViewById(R.id.line_1)).setText(str1);
        ((TextView) banner.findViewById(R.id.line_2)).setText(str2);
        banner.getChildAt(0).setBackgroundResource(bgResId);

        // Kept invisible until after the first layout, so it is never drawn unrotated in the wrong
        // place.
        banner.setVisibility(View.INVISIBLE);

        // once the banner is measured, rotate it into the top-left corner, then show it
        banner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the positioning runs once per banner.
                MblUtils.removeOnGlobalLayoutListener(banner, this);
                // Zero-duration animators set the transforms. The banner is shifted left and up by
                // half its size minus 33dp, then rotated -45 degrees around its centre. For
                // example, with a width of 200px and 33dp equal to 66px, translationX is -100 + 66
                // = -34.
                ObjectAnimator.ofFloat(banner, "translationX",
                        new float[]{0, -banner.getWidth() / 2 + MblUtils.pxFromDp(33)}).setDuration(0).start();
                ObjectAnimator.ofFloat(banner, "translationY",
                        new float[]{0, -banner.getHeight() / 2 + MblUtils.pxFromDp(33)}).setDuration(0).start();
                ObjectAnimator.ofFloat(banner, "rotation", new float[]{0, -45}).setDuration(0).start();
                // Visibility is changed in a later main-thread message rather than during this
                // layout callback.
                MblUtils.getMainThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        banner.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        ((ViewGroup) view).addView(banner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return banner;
    }

    /**
     * Read by each PhotoItem.display, so the change applies when cells are next displayed; no
     * notify happens here.
     */
    public void setShowCommentCount(boolean showCommentCount) {
        this.mShowCommentCount = showCommentCount;
    }

    /**
     * Also read at display time; when off, the share button stays INVISIBLE, keeping its space in
     * the cell.
     */
    public void setShowSNSShare(boolean showSNSShare) {
        this.mShowSNSShare = showSNSShare;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * One photo cell. mBanner keeps the banner added to the current view, so that the next item
     * bound to that view can remove it.
     */
    private class PhotoItem extends MblUniversalSinglePartItem {
        Photo mPhoto;
        View mBanner;
        boolean mShowBestPhotoMarker;
        boolean mShowMyPhotoMarker;

        public PhotoItem(Photo photo, boolean showBestPhotoMarker, boolean showMyPhotoMarker) {
            mPhoto = photo;
            mShowBestPhotoMarker = showBestPhotoMarker;
            mShowMyPhotoMarker = showMyPhotoMarker;
        }

        @Override
        public View create(Context context) {
            return LayoutInflater.from(context).inflate(R.layout.cell_photo, null);
        }

        /**
         * Binds this item to a possibly recycled cell view: clears the previous item's banner,
         * sets the tag, loads the thumbnail, fills the like and comment counts, and places banners
         * and pickup markers.
         */
        @Override
        public void display(View view) {
            // remove old banner if any
            PhotoItem oldItem = (PhotoItem) view.getTag();
            // The old tag is the item that last used this view; its banner must be removed, or
            // banners would pile up as views are recycled.
            if (oldItem != null && oldItem.mBanner != null) {
                ((ViewGroup) view).removeView(oldItem.mBanner);
                oldItem.mBanner = null;
            }

            // set tag
            view.setTag(this);

            // show image
            mImageLoader.loadImage(view);

            // show like
            ((TextView) view.findViewById(R.id.like_text)).setText(Util.getCountStringFacebookStyle(mPhoto
                    .getLikeCount()));
            // The like icon reflects whether the current user has liked the photo.
            ImageView likeImage = (ImageView) view.findViewById(R.id.like_image);
            if (mPhoto.isMyLiked()) {
                likeImage.setImageResource(R.drawable.icon_like_border_black);
            } else {
                likeImage.setImageResource(R.drawable.icon_unlike);
            }

            // show comment
            View commentMarker = view.findViewById(R.id.comment_marker);
            ImageView snsShare = (ImageView) view.findViewById(R.id.sns_share);
            // The comment count is shown only while the adapter's mShowCommentCount flag is on.
            if (mShowCommentCount) {
                commentMarker.setVisibility(View.VISIBLE);
                ((TextView) commentMarker.findViewById(R.id.comment_text)).setText(Util.getCountStringFacebookStyle(mPhoto
                        .getCommentCount()));
            } else {
                commentMarker.setVisibility(View.GONE);
            }

            // show share
            if (mShowSNSShare) {
                snsShare.setVisibility(View.VISIBLE);
            } else {
                snsShare.setVisibility(View.INVISIBLE);
            }

            // bind actions
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onPhotoClick(mPhoto);
                    }
                }
            });
            final View pickedupMarkersLayout = view.findViewById(R.id.pickedup_markers_layout);
            // Single-element array, so that the layout listener created below can read the flag as
            // a final captured value.
            final boolean[] pickedupMarkersAtBottom = {false};
            final View pickedupMarker = view.findViewById(R.id.pickedup_marker);
            final View commentPickedupMarker = view.findViewById(R.id.comment_pickedup_marker);

            View likeMarker = view.findViewById(R.id.like_marker);

            // show best shot or my photo banner
            if (mShowBestPhotoMarker || mShowMyPhotoMarker) {
                // When a banner takes the top-left corner, the pickup markers move to the
                // bottom-left. In this adapter no cell is built with both flags set.
                if (mShowBestPhotoMarker) {
                    mBanner = addBestShotBanner(view);
                }
                if (mShowMyPhotoMarker) {
                    mBanner = addMyPhotoBanner(view);
                }
                pickedupMarkersAtBottom[0] = true;
            }

            // show best photo marker
            pickedupMarker.setVisibility(mPhoto.isPickedUp() ? View.VISIBLE : View.GONE);

            // show best comment marker
            commentPickedupMarker
                    .setVisibility(!MblUtils.isEmpty(mPhoto.getPickedUpComments()) ? View.VISIBLE : View.GONE);

            // adjust pickedup markers layout
            if (pickedupMarker.getVisibility() == View.VISIBLE || commentPickedupMarker.getVisibility() == View.VISIBLE) {
                // Gravity is applied in a one-shot global layout listener, after the view has been
                // laid out.
                pickedupMarkersLayout.setVisibility(View.VISIBLE);
                // put layout to bottom-left if banner available, otherwise put into top-left
                pickedupMarkersLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        MblUtils.removeOnGlobalLayoutListener(pickedupMarkersLayout, this);
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pickedupMarkersLayout.getLayoutParams();
                        if (pickedupMarkersAtBottom[0]) {
                            lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                        } else {
                            lp.gravity = Gravity.LEFT | Gravity.TOP;
                        }
                    }
                });
            } else {
                pickedupMarkersLayout.setVisibility(View.GONE);
            }

            // on like marker click -> notify listener
            if (mPhoto.getId() == null) {
                // Without an id the photo cannot be liked, so the like marker is hidden and no
                // click handler is bound.
                likeMarker.setVisibility(View.GONE);
            } else {
                likeMarker.setVisibility(View.VISIBLE);
                likeMarker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onLikeMarkerClick(mPhoto);
                        }
                    }
                });
            }

            // on pickup marker click -> show message
            pickedupMarker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pickup marker taps show an explanatory overlay popup anchored to the tapped
                    // marker.
                    OverlayEngine.getInstance().showOverlayPopup(R.string.this_photo_was_selected_as_best_photo,
                            pickedupMarker, R.drawable.bg_overlay_popup_1, R.color.overlay_popup_bg_1, null);
                }
            });
            commentPickedupMarker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OverlayEngine.getInstance().showOverlayPopup(R.string.this_comment_was_selected_as_best_comment,
                            commentPickedupMarker, R.drawable.bg_overlay_popup_1, R.color.overlay_popup_bg_1, null);
                }
            });

            // on sns share marker click -> save photo to DCIM and pass its path to listener
            snsShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sharing downloads the full file, not the thumbnail, re-encodes it and passes
                    // the saved path to the listener; a failed download does nothing.
                    Photo.download(mPhoto.getFile(), new Photo.DownloadCallback() {
                        @Override
                        public void onSuccess(String filepath) {
                            try {
                                // The target folder is the knavi folder under DCIM on external
                                // storage, created on first use.
                                String dirPath = Environment.getExternalStorageDirectory() + "/"
                                        + Environment.DIRECTORY_DCIM + "/knavi/";
                                Bitmap bm = MblUtils.loadBitmapMatchSpecifiedSize(-1, -1, filepath);
                                File myDir = new File(dirPath);
                                if (!myDir.exists()) {
                                    myDir.mkdirs();
                                }
                                // The current time in the name makes each share write a new file
                                // instead of overwriting an earlier one.
                                String fileName = mPhoto.getFile() + "_" + System.currentTimeMillis() + ".jpg";
                                File file = new File(myDir, fileName);
                                OutputStream out = new FileOutputStream(file);
                                // Re-encoded as JPEG at quality 90, whatever the downloaded format
                                // was.
                                bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                out.flush();
                                out.close();
                                mListener.onSNSShareClick(dirPath + fileName);
                            } catch (Exception e) {
                                // Any decoding or file error is only printed, and the listener is
                                // not called.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError() {
                        }
                    });
                }
            });
        }
    }

    /**
     * Header cell for a spot that is not checked in. It registers for APP_MODE_TRIAL_OVER when
     * constructed, so that its point banner can be hidden once the trial ends.
     */
    private class VisitSpotItem extends MblUniversalSinglePartItem implements MblEventListener {
        int mPoint;
        private String mSpotId;
        View mBanner;

        public VisitSpotItem(int point, String spotId) {
            mPoint = point;
            mSpotId = spotId;
            MblEventCenter.addListener(this, Event.APP_MODE_TRIAL_OVER);
        }

        @Override
        public View create(Context context) {
            return LayoutInflater.from(context).inflate(R.layout.cell_visit_photo, null);
        }

        @Override
        public void display(View view) {
            // The point banner appears only while the user has not posted to this spot and the
            // trial is not over. Any banner this item added earlier is removed first, so rebinding
            // does not stack copies.
            boolean isPostedPhoto = Spot.isPostedPhoto(mSpotId);

            if (!isPostedPhoto && !ApplicationModeEngine.getInstance().isTrialOver()) {
                // remove old banner if any
                if (mBanner != null) {
                    ((ViewGroup) view).removeView(mBanner);
                }
                // add new baner
                mBanner = addPointBanner(view, mPoint, BANNER_VISIT);
            }

            // trial switch group
            if (!ApplicationModeEngine.getInstance().isTrialOver()) {
                // The on and off layouts swap depending on whether the trial is over.
                view.findViewById(R.id.on_layout).setVisibility(View.VISIBLE);
                view.findViewById(R.id.off_layout).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.on_layout).setVisibility(View.GONE);
                view.findViewById(R.id.off_layout).setVisibility(View.VISIBLE);
            }

            // if debug -> check in manually via double tap
            if (Util.hasDebugFeatures()) {
                // onDown returns true so the detector keeps receiving the gesture and can
                // recognise a double tap, which posts a check-in event for this spot with the
                // interceptor as sender.
                final GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        MblEventCenter.postEvent(mInterceptor, Event.DEBUG_CHECKIN_SPOT, mSpotId);
                        return true;
                    }
                };

                final GestureDetector gestureDetector = new GestureDetector(MblUtils.getCurrentContext(), listener);
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return gestureDetector.onTouchEvent(event);
                    }
                });
            }
        }

        /**
         * Only the trial-over event is registered, so name and args are not checked; INVISIBLE
         * hides the banner but keeps its space.
         */
        @Override
        public void onEvent(Object sender, String name, Object... args) {
            if (mBanner != null) {
                mBanner.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Header cell for a checked-in spot without the user's photo. It shows the post banner under
     * the same conditions as VisitSpotItem and runs mAction on tap.
     */
    private class PostPhotoItem extends MblUniversalSinglePartItem implements MblEventListener {
        int mPoint;
        String mSpotId;
        Runnable mAction;
        View mBanner;

        public PostPhotoItem(String spotId, int point, Runnable action) {
            mSpotId = spotId;
            mPoint = point;
            mAction = action;

            MblEventCenter.addListener(this, Event.APP_MODE_TRIAL_OVER);
        }

        @Override
        public View create(Context context) {
            return LayoutInflater.from(context).inflate(R.layout.cell_post_photo, null);
        }

        @Override
        public void display(View view) {
            boolean isPostedPhoto = Spot.isPostedPhoto(mSpotId);

            if (!isPostedPhoto && !ApplicationModeEngine.getInstance().isTrialOver()) {
                // remove old banner if any
                if (mBanner != null) {
                    ((ViewGroup) view).removeView(mBanner);
                }
                // add new baner
                mBanner = addPointBanner(view, mPoint, BANNER_POST);
            }

            if (!ApplicationModeEngine.getInstance().isTrialOver()) {
                view.findViewById(R.id.on_layout).setVisibility(View.VISIBLE);
                view.findViewById(R.id.off_layout).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.on_layout).setVisibility(View.GONE);
                view.findViewById(R.id.off_layout).setVisibility(View.VISIBLE);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps do nothing once the trial is over or when no action was given.
                    if (!ApplicationModeEngine.getInstance().isTrialOver() && mAction != null) {
                        mAction.run();
                    }
                }
            });
        }

        @Override
        public void onEvent(Object sender, String name, Object... args) {
            // Hides the banner when the trial ends, as in VisitSpotItem.
            if (mBanner != null) {
                mBanner.setVisibility(View.INVISIBLE);
            }
        }
    }
}
