/*
 * Shows a user's profile header and the photos that user posted, in one list with load-more
 * paging. The user id comes from the "user_id" extra set by start. reload closes the screen when
 * the id is missing, offers a retry popup when User.get finds no user, and otherwise fills the
 * header and reloads the photos. Photo requests go to PhotoServerApi, and each result is handed to
 * PhotoLoadMoreEngine together with the sequence number the engine issued before that request. A
 * deleted photo triggers a full reload, while an updated photo is patched into the adapter in
 * place.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import java.util.List;
import java.util.Map;

import jp.co.garrebex.dialogs.DialogEngine;
import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.PhotoAdapter;
import jp.co.garrebex.knavi.adapter.loadmore.PhotoLoadMoreEngine;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.server.photo.PhotoServerApi;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.util.ViewUtil;

public class UserProfileScreen extends BaseScreen {
    /**
     * Extra key shared by start, which writes it, and onCreate, which reads it.
     */
    private static final String USER_ID = "user_id";

    private String mUserId;
    
    private PhotoLoadMoreEngine mPhotoLoadMoreEngine;
    
    public UserProfileScreen(Context context, MblCarrier carrier,
            Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.screen_user_profile);
        
        mUserId = (String) getExtra(USER_ID, null);
        
        // nav bar
        ViewUtil.setNavBarTitle(this, getContext().getString(R.string.user_info));
        ViewUtil.setNavBarBackButton(this);
        
        // list
        ListView listView = (ListView) findViewById(R.id.list);
        // The profile header is the list's first row, so it scrolls away with the photos.
        listView.addHeaderView(MblUtils.getLayoutInflater().inflate(R.layout.header_user_profile, null));
        
        // The engine calls needLoadMore when it wants another page and needAppendData with each
        // page, which is added through appendDataForUserProfile.
        mPhotoLoadMoreEngine = new PhotoLoadMoreEngine(this, listView, new PhotoLoadMoreEngine.Listener() {
            
            @Override
            public void onSNSShareClick(String shareText) {
        		
        	}

			@Override
            public void onPhotoClick(Photo photo) {
                // Tapping a photo opens its detail screen using the photo's spot id and its own
                // id.
                PhotoDetailScreen.start(UserProfileScreen.this, photo.getSpotId(), photo.getId(), false);
            }
            
            @Override
            public void needLoadMore() {
                loadMore();
            }

            @Override
            public void needAppendData(PhotoAdapter adapter, List<Photo> photos,
                    boolean hasMore, boolean isError) {
                adapter.appendDataForUserProfile(photos, hasMore);
            }
        });
        
        ViewUtil.setupSwipeRefreshLayout(this);
        
        // The points, rankings and stamps rows hide their arrow icon and get no click handler;
        // only the medals row below opens another screen.
        findViewById(R.id.points_button).findViewById(R.id.arrow_icon).setVisibility(View.GONE);
        findViewById(R.id.rankings_button).findViewById(R.id.arrow_icon).setVisibility(View.GONE);
        findViewById(R.id.stamps_button).findViewById(R.id.arrow_icon).setVisibility(View.GONE);

        findViewById(R.id.medals_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MedalListScreen.start(UserProfileScreen.this, mUserId);
			}
		});
        
        // listener
        MblEventCenter.addListener(this, new String[] { Event.PHOTO_UPDATED, Event.PHOTO_DELETED });
    }

    @Override
    public void reload() {
        // load data
        if (mUserId == null) {
            // With no user id there is nothing to show, so the screen closes.
            finish();
        } else {
            User user = User.get(mUserId);
            if (user == null) {
                // Retry calls reload again, which repeats the User.get lookup; Cancel leaves the
                // screen as it is.
                ScreenUtil.getDialogEngine().showPopup(
                        R.string.connect_server_error_try_again, null,
                        R.string.retry, R.string.cancel,
                        new DialogEngine.ShowPopupCallback() {

                            @Override
                            public void onOK() {
                                reload();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });

            } else {
                // update UI
                ViewUtil.displayUserInfo(this, this, user, null);
                reloadPhotos();
            }
        }
    }
    
    private void reloadPhotos() {
        // load photos
        final int seq = mPhotoLoadMoreEngine.preReload();
        PhotoServerApi.getInstance().getPhotoPostedByUser(
                mUserId, mPhotoLoadMoreEngine.getOptions(), new PhotoServerApi.GetManyPhotosCallback() {
                    
                    @Override
                    public void onSuccess(final List<Photo> photos) {
                        // Both outcomes post UI_RELOAD_COMPLETE, so the reload cycle is reported
                        // as finished even when the request fails.
                        mPhotoLoadMoreEngine.postReload(seq, photos, false);
                        
                        // reload cycle should be completed
                        MblEventCenter.postEvent(UserProfileScreen.this, Event.UI_RELOAD_COMPLETE);
                    }
                    
                    @Override
                    public void onError(String errorMessage) {
                        // On error, the engine gets null photos and a true error flag instead of a
                        // list.
                        mPhotoLoadMoreEngine.postReload(seq, null, true);
                        
                        // reload cycle should be completed
                        MblEventCenter.postEvent(UserProfileScreen.this, Event.UI_RELOAD_COMPLETE);
                    }
                });
    }
    
    private void loadMore() {
        final int seq;
        try {
            // If preLoadMore throws DuplicatedLoadException, the method returns before any request
            // is sent.
            seq = mPhotoLoadMoreEngine.preLoadMore();
        } catch (PhotoLoadMoreEngine.DuplicatedLoadException e) {
            // don't do anything
            return;
        }
        
        // This uses the same endpoint and getOptions call as reloadPhotos; the seq from
        // preLoadMore ties this page to its load.
        PhotoServerApi.getInstance().getPhotoPostedByUser(
                mUserId, mPhotoLoadMoreEngine.getOptions(), new PhotoServerApi.GetManyPhotosCallback() {
                    
                    @Override
                    public void onSuccess(final List<Photo> photos) {
                        mPhotoLoadMoreEngine.postLoadMore(seq, photos);
                    }
                    
                    @Override
                    public void onError(String errorMessage) {
                        // A failed page passes null photos to postLoadMore, and unlike
                        // reloadPhotos, no reload-complete event is posted.
                        mPhotoLoadMoreEngine.postLoadMore(seq, null);
                    }
                });
    }

    @Override
    public void refresh() {
        mPhotoLoadMoreEngine.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onEvent(Object sender, String name, Object... args) {
        super.onEvent(sender, name, args);
        if (name == Event.PHOTO_DELETED) {
            reload();
        }
        if (name == Event.PHOTO_UPDATED) {
            // The updated Photo is read from the third event argument, so a PHOTO_UPDATED event
            // must carry at least three args.
            Photo photo = (Photo) args[2];
            mPhotoLoadMoreEngine.getAdapter().updatePhoto(photo);
        }
    }

    /**
     * Opens the profile for userId, stored under the user_id extra.
     */
    public static final void start(BaseScreen baseScreen, String userId) {
        baseScreen.startInterceptor(UserProfileScreen.class, null, USER_ID, userId);
    }
}
