/*
 * Drives a paged photo list. It owns the PhotoAdapter set on the ListView, the search options for
 * each page and the photos loaded so far. A caller fetches a page between a pre call (preReload or
 * preLoadMore), which sets the options and returns a sequence number, and the matching post call,
 * which accepts the results only if that number is still the latest. Scrolling to the end calls
 * Listener.needLoadMore. Adapter clicks are forwarded to the listener, except likes, which go to
 * the server and are then broadcast as photo events.
 */
package jp.co.garrebex.knavi.adapter.loadmore;

import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import com.datdo.mobilib.event.MblEventCenter;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.PhotoAdapter;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.screen.BaseInterceptor;
import jp.co.garrebex.knavi.server.Api;
import jp.co.garrebex.knavi.server.photo.PhotoServerApi;
import jp.co.garrebex.knavi.server.photo.SearchOptions;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;

import junit.framework.Assert;

public class PhotoLoadMoreEngine {
    
    private BaseInterceptor mInterceptor;
    private Listener mListener;
    /**
     * Every photo accepted so far, in load order; its size and last element set the paging offset
     * for the next page.
     */
    private List<Photo> mPhotos;
    private int mSeq = 0; // force that: only last request result will appear
    private SearchOptions mOptions;
    /**
     * True from a pre call until its accepted post call; while set, preLoadMore refuses to start
     * another load.
     */
    private boolean mLoading;
    /**
     * Starts true; after each page it stays true only if the page came back full.
     */
    private boolean mHasMore = true;
    private PhotoAdapter mPhotoAdapter;

    /**
     * @param listener don't accept null :D
     */
    public PhotoLoadMoreEngine(BaseInterceptor interceptor, ListView listView, Listener listener) {
        // The listener is called without null checks throughout, so it is asserted here up front.
        Assert.assertNotNull(listener);
        mInterceptor = interceptor;
        mListener = listener;
        mPhotos = new ArrayList<>();
        mOptions = new SearchOptions()
                .setGetComment(true)
                .setGetLike(true)
                .setGetPickupComment(true)
                .setLimit(20);
        mPhotoAdapter = new PhotoAdapter(mInterceptor);
        mPhotoAdapter.setListener(new PhotoAdapter.Listener() {

            @Override
            public void onPhotoClick(Photo photo) {
                mListener.onPhotoClick(photo);
            }

            @Override
            public void onLikeMarkerClick(final Photo photo) {
                // For a photo already liked by the user or owned by them, nothing is sent to the
                // server.
                if (photo.isMyLiked() || photo.isMine()) {
                    return;
                }
                ScreenUtil.getDialogEngine().showProgress(R.string.please_wait);
                PhotoServerApi.getInstance().like(photo.getId(), new Api.SimpleCallback() {
                    @Override
                    public void onSuccess() {
                        ScreenUtil.getDialogEngine().hideProgress();

                        // After a successful like, the photo is fetched again and posted as
                        // PHOTO_UPDATED with its spot id, photo id and the fresh photo; a failed
                        // fetch is ignored.
                        PhotoServerApi.getInstance().getPhoto(photo.getId(), new PhotoServerApi.GetPhotoCallback() {

                            @Override
                            public void onSuccess(Photo photo) {
                                MblEventCenter.postEvent(mInterceptor, Event.PHOTO_UPDATED, photo.getSpotId(),
                                        photo.getId(), photo);
                            }

                            @Override
                            public void onError(String errorMessage) {
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMessage) {
                        ScreenUtil.getDialogEngine().hideProgress();
                        // A REMOVED_ROOM error becomes a PHOTO_DELETED event for that photo
                        // instead of a toast; any other error message is shown as a toast.
                        if (TextUtils.equals(errorMessage, "REMOVED_ROOM")) {
                            MblEventCenter.postEvent(mInterceptor, Event.PHOTO_DELETED, photo.getSpotId(),
                                    photo.getId());
                        } else {
                            ScreenUtil.getDialogEngine().showToast(errorMessage, null);
                        }
                    }
                });
            }

            @Override
            public void onSNSShareClick(String path) {
                mListener.onSNSShareClick(path);
            }
        });
        listView.setAdapter(mPhotoAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            int mPrevLastVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first=10 and visible=5 give last visible index 14; with 15 items in
                // total, the end of the list is on screen.
                int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
                // Asks for more only when more pages may exist, the adapter already has rows, the
                // end of the list is visible and the last visible index is above the stored
                // previous value.
                boolean needLoadmore = mHasMore
                        && mPhotoAdapter.getCount() > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount
                        && mPrevLastVisibleItem < lastVisibleItem;
                if (needLoadmore) {
                    mListener.needLoadMore();
                }
                mPrevLastVisibleItem = firstVisibleItem;
            }
        });
    }

    /**
     * return sequence
     */
    public int preReload() {
        // A reload starts over: the skip count and older-than cursor are reset, and the held
        // photos and adapter rows are cleared.
        mOptions.setSkipResult(0).setOlderThan(null);
        mPhotos.clear();
        mPhotoAdapter.clearData();
        mHasMore = true;
        // Raising the sequence makes the post methods ignore any response still pending from
        // earlier calls.
        mSeq++;
        mLoading = true;
        return mSeq;
    }

    public void postReload(int seq, List<Photo> results, boolean has_error) {
        // A stale response from a superseded request is dropped without touching any state.
        if (seq != mSeq) {
            return;
        }

        // A null result list is treated as an empty page, so mHasMore becomes false.
        if (results == null) {
            results = new ArrayList<Photo>();
        }
        mPhotos.addAll(results);
        // Example: with the limit at 20, a page of 20 results keeps paging on and a page of 7 ends
        // it.
        mHasMore = results.size() == mOptions.getLimit();
        // Only mPhotos is updated here; the new page reaches the adapter only through the listener
        // call.
        mListener.needAppendData(mPhotoAdapter, results, mHasMore, has_error);
        mLoading = false;
    }

    public SearchOptions getOptions() {
        return mOptions;
    }

    public PhotoAdapter getAdapter() {
        return mPhotoAdapter;
    }

    /**
     * return sequence
     */
    public int preLoadMore() throws DuplicatedLoadException {
        // Throws when any load, reload or load-more, is already in progress, instead of starting a
        // second one.
        if (mLoading) {
            throw new DuplicatedLoadException();
        }

        if (!mPhotos.isEmpty()) {
            // The next page skips the photos already held and asks for ones older than the last
            // one; with 40 held, the skip is 40 and the cursor is the 40th photo.
            mOptions.setSkipResult(mPhotos.size()).setOlderThan(mPhotos.get(mPhotos.size() - 1));
        } else {
            // With no photos held yet, this asks for the first page, just as a reload does.
            mOptions.setSkipResult(0).setOlderThan(null);
        }
        mSeq++;
        mLoading = true;
        return mSeq;
    }

    public void postLoadMore(int seq, List<Photo> results) {
        if (seq != mSeq) {
            return;
        }

        if (results == null) {
            results = new ArrayList<Photo>();
        }
        mPhotos.addAll(results);
        mHasMore = results.size() == mOptions.getLimit();
        // Load-more always reports no error to the listener, unlike postReload, which passes on
        // the caller's error flag.
        mListener.needAppendData(mPhotoAdapter, results, mHasMore, false);
        mLoading = false;
    }

    //
    // helper classes
    //

    public interface Listener {
        void onPhotoClick(Photo photo);

        void onSNSShareClick(String pathfile);

        void needLoadMore();

        void needAppendData(PhotoAdapter adapter, List<Photo> results, boolean has_more, boolean has_error);
    }

    /**
     * Checked exception thrown by preLoadMore when a load is already running.
     */
    public static class DuplicatedLoadException extends Exception {}
}
