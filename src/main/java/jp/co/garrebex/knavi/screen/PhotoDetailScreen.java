/*
 * Shows one photo's detail screen: a list header with the image, owner, time, caption, category,
 * like count and spot name, plus a paged comment list served by KONNECTEngine. onCreate wires the
 * views, listeners and event subscriptions and reads the extras. reload fetches the photo from
 * PhotoServerApi, broadcasts it as PHOTO_UPDATED, and hands it to displayPhoto, which fills the
 * header, joins the photo's comment room and then calls reloadComments for the first page.
 * Scrolling to the end calls loadMoreComment for further pages. mComments mirrors the adapter's
 * rows and supplies the paging cursor, mCommentCount is adjusted by chat events, and mPhotoLoaded
 * with EVENT_PHOTO_LOADED delays the optional scroll to the comments until the header image is
 * set.
 */
package jp.co.garrebex.knavi.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.datdo.mobilib.cache.MblCacheMaster;
import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblCommonEvents;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblStrongEventListener;
import com.datdo.mobilib.util.MblUtils;
import com.datdo.mobilib.util.MblViewUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.garrebex.dialogs.DialogEngine;
import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.CommentAdapter;
import jp.co.garrebex.knavi.engine.OverlayEngine;
import jp.co.garrebex.knavi.engine.SCPFEngine;
import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.model.Notification;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.server.Api;
import jp.co.garrebex.knavi.server.cache.UserCache;
import jp.co.garrebex.knavi.server.konnect.Comment;
import jp.co.garrebex.knavi.server.konnect.KONNECTEngine;
import jp.co.garrebex.knavi.server.photo.PhotoServerApi;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.util.Util;
import jp.co.garrebex.knavi.util.ViewUtil;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

/**
 * Reports to analytics through AnalyticsEnabled: a fixed screen name plus the current photo id as
 * extra info.
 */
public class PhotoDetailScreen extends BaseScreen implements AnalyticsEnabled {

    static private final String TAG = Util.getTag(PhotoDetailScreen.class);
    /**
     * The three extra keys are written by start() and read back in onCreate, so both sides must
     * use the same constants.
     */
    private static final String PHOTO_ID = "photo_id";
    private static final String SPOT_ID = "spot_id";
    private static final String SCROLL_TO_COMMENT = "scroll_to_comment";
    /**
     * Built from this instance's string form, so the event name differs per screen instance as
     * long as those string forms differ; only this screen posts and listens for it.
     */
    private final String EVENT_PHOTO_LOADED = this + "#photo_loaded";

    private String mSpotId;
    private String mPhotoId;
    private Photo mPhoto;
    private KONNECTEngine.NotificationListener mNotificationListener;

    private View mHeader;
    private View mContentView;
    private View mFunctionalButtonsLayout;
    private View mLikeButton;
    private View mDeletePhotoButton;
    private View mCommentButton;
    private ListView mCommentListView;
    private CommentAdapter mCommentAdapter;
    /**
     * Holds the same comments, in the same order, as the adapter rows (newest first); its last
     * element's id is the cursor for the next page.
     */
    private List<Comment> mComments;
    private View mPostCommentLayout;
    private View mPostCommentButton;
    private EditText mCommentEdit;
    /**
     * Starts from the photo's server count and is then moved by one for each matching new or
     * deleted comment event.
     */
    private int mCommentCount;
    /**
     * Set while a next-page request is in flight, so scroll callbacks cannot start a second
     * overlapping request.
     */
    private boolean mLoadingMoreComments;
    /**
     * True when the last page returned exactly 20 comments; any other size stops further paging
     * until a full reload.
     */
    private boolean mHasMoreComment;
    /**
     * One-shot request from the caller to jump to the comments once they first load.
     */
    private boolean mScrollToComment;
    /**
     * Index of the last preset comment chosen in the picker; -1 means none and is passed to the
     * picker as the preselected entry.
     */
    private int mPhotoCommentIndex = -1;
    /**
     * Reset by each displayPhoto and set once the bitmap load ends, whether the decode succeeded
     * or failed.
     */
    private boolean mPhotoLoaded;

    public PhotoDetailScreen(Context context, MblCarrier carrier, Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.screen_photo_detail);

        Log.d(TAG, "onCreate called");

        // The callback reads the post-comment views, which are assigned further down in onCreate,
        // so no visibility change may be reported before those assignments. An open keyboard shows
        // the comment bar and hides the buttons; a closed one does the reverse, the same toggle
        // onEvent applies for KEYBOARD_SHOWN and KEYBOARD_HIDDEN.
        KeyboardVisibilityEvent.setEventListener((Activity) getContext(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                mPostCommentLayout.setVisibility(isOpen ? View.VISIBLE : View.GONE);
                mFunctionalButtonsLayout.setVisibility(isOpen ? View.GONE : View.VISIBLE);
                if (isOpen) mCommentEdit.requestFocus();
            }
        });

        // Created before any callback can append to it, since reloadComments and onEvent both
        // assume a non-null list.
        mComments = new ArrayList<>();
        mContentView = findViewById(R.id.yield);
        // Kept invisible until displayPhoto has a photo, so an empty header is never shown.
        mContentView.setVisibility(View.INVISIBLE);

        mSpotId = (String) getExtra(SPOT_ID, null);
        mPhotoId = (String) getExtra(PHOTO_ID, null);
        // Defaults to false when the caller gave no value.
        mScrollToComment = (Boolean) getExtra(SCROLL_TO_COMMENT, false);
        ViewUtil.setNavBarBackButton(this);

        mFunctionalButtonsLayout = findViewById(R.id.functional_buttons_layout);
        initLikeButton();
        initDeletePhotoButton();
        initCommentButton();

        // The header is added before setAdapter, which ListView requires on older Android
        // versions; it then takes list position 0, ahead of every adapter row.
        mCommentListView = (ListView) findViewById(R.id.list);
        mHeader = MblUtils.getLayoutInflater().inflate(R.layout.header_photo_detail, null);
        mCommentListView.addHeaderView(mHeader);
        mCommentListView.setAdapter(mCommentAdapter = new CommentAdapter(this));
        // Only the viewer's own comments open the edit/delete menu; taps on other comments do
        // nothing.
        mCommentAdapter.setListener(new CommentAdapter.Listener() {
            @Override
            public void onCommentClick(Comment comment) {
                if (comment.isMine())
                    editOrDeleteComment(comment);
            }
        });
        mCommentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int mPrevLastVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: firstVisibleItem 5, visibleItemCount 4, totalItemCount 9 gives
                // lastVisibleItem 8 and 5 + 4 >= 9, so a page loads if more exist and the stored
                // previous value is below 8.
                int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
                boolean needLoadMore =
                        mHasMoreComment
                        && firstVisibleItem + visibleItemCount >= totalItemCount
                        && mPrevLastVisibleItem < lastVisibleItem;
                if (needLoadMore) {
                    loadMoreComment();
                }
                // The value compared on the next call is the first visible position; repeated
                // triggers while a page is loading are dropped by the mLoadingMoreComments guard.
                mPrevLastVisibleItem = firstVisibleItem;
            }
        });

        // Hiding the keyboard and clearing focus stops the comment field from taking focus and
        // opening the keyboard when the screen appears.
        MblUtils.hideKeyboard();
        MblUtils.focusNothing((Activity) getContext());
        mPostCommentLayout = findViewById(R.id.post_comment_layout);
        // The comment bar starts hidden and appears only when the keyboard is shown.
        mPostCommentLayout.setVisibility(View.GONE);
        mPostCommentButton = mPostCommentLayout.findViewById(R.id.post_comment_button);
        mCommentEdit = (EditText) mPostCommentLayout.findViewById(R.id.comment_edit);

        // Every event named here is handled in onEvent; the keyboard pair duplicates the toggle of
        // the visibility listener above.
        MblEventCenter.addListener(this,
                MblCommonEvents.KEYBOARD_HIDDEN,
                MblCommonEvents.KEYBOARD_SHOWN,
                Event.CHAT_NEW_COMMENT,
                Event.CHAT_COMMENT_MODIFIED,
                Event.CHAT_COMMENT_DELETED,
                Event.CHAT_ONLINE,
                Event.PHOTO_UPDATED,
                Event.PHOTO_DELETED,
                Event.SYNCHRONIZED_MY_PROFILE);

        // targetPhoto tells the engine which photo this screen shows; onNotify is empty, so
        // delivered notifications cause no action here.
        mNotificationListener = new KONNECTEngine.NotificationListener() {
            @Override
            public String targetPhoto() {
                return mPhotoId;
            }

            @Override
            public void onNotify(Notification notification) {
            }
        };
        // The engine holds a single listener, so installing this one replaces any previous one;
        // onPause removes it only if it is still this one.
        KONNECTEngine.getInstance().setNotificationListener(mNotificationListener);

        // The transition log is written on a background thread so saving it does not block
        // onCreate.
        MblUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "saveScreenTransitionLog(photo_detail) called");
                AppLog.saveScreenTransitionLog("写真詳細画面");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // clear notifications about this photo
        SCPFEngine.getInstance().clearPrivateAndroidNotifications(mPhotoId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Identity check: if another screen has installed its own listener in the meantime, that
        // listener is left in place.
        if (mNotificationListener == KONNECTEngine.getInstance().getNotificationListener()) {
            KONNECTEngine.getInstance().setNotificationListener(null);
        }

        Log.d(TAG, "hideKeyboard called, photodetailscreen 233");
        MblUtils.hideKeyboard(false);
    }

    @Override
    public void onDestroy() {
        // Leaves the comment room for this photo, pairing with the join made in displayPhoto.
        KONNECTEngine.getInstance().leave(mPhotoId);
        MblUtils.hideKeyboard();
        super.onDestroy();
    }

    @Override
    public void reload() {
        // Without a photo id nothing can be fetched, so the screen closes instead.
        if (mPhotoId == null) {
            finish();
        } else {
            PhotoServerApi.getInstance().getPhoto(mPhotoId, new PhotoServerApi.GetPhotoCallback() {
                @Override
                public void onSuccess(Photo photo) {
                    // Order matters: the photo is stored before the adapter takes its picked-up
                    // comments and before displayPhoto reads it.
                    mPhoto = photo;
                    mCommentAdapter.setPickedUpComments(mPhoto.getPickedUpComments());
                    // Broadcast with this screen as sender; onEvent skips PHOTO_UPDATED from
                    // itself, so other listeners see the new data while this screen renders it
                    // only once, through displayPhoto.
                    MblEventCenter.postEvent(PhotoDetailScreen.this, Event.PHOTO_UPDATED, photo.getSpotId(), photo.getId(), photo);
                    displayPhoto();
                }

                @Override
                public void onError(String errorMessage) {
                    // A failure while the network is up is treated as the photo being gone:
                    // PHOTO_DELETED reaches this screen's own onEvent, which finishes it when the
                    // ids match. Offline, a toast is shown and the screen finishes after it.
                    if (MblUtils.isNetworkConnected()) {
                        MblEventCenter.postEvent(PhotoDetailScreen.this, Event.PHOTO_DELETED, mSpotId, mPhotoId);
                    } else {
                        ScreenUtil.getDialogEngine().showToast(R.string.disconnected_cannot_retrieve, new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                }
            });
        }
    }

    private void displayPhoto() {
        if (mPhoto != null) {
            ViewUtil.setNavBarTitle(this,
                    getContext().getString(mPhoto.isMine() ? R.string.your_posted_photo : R.string.everybody_posted_photo));
            // photo image
            final ImageView photoImage = (ImageView) mHeader.findViewById(R.id.photo_image);
            // Cleared for every new render, so a pending scroll-to-comment waits for this image
            // rather than a previous one.
            mPhotoLoaded = false;
            // Two stages: the file is downloaded first, then decoded into the ImageView.
            Photo.download(mPhoto.getFile(), new Photo.DownloadCallback() {
                @Override
                public void onSuccess(String filePath) {
                    // The old bitmap is captured before the view gets the new one and is recycled
                    // only after the new load succeeds, so the view never shows a recycled bitmap.
                    final Bitmap oldBitmap = MblUtils.extractBitmap(photoImage);
                    MblUtils.loadBitmapForImageView(filePath, photoImage, -1, -1, new MblUtils.MblLoadBitmapForImageViewCallback() {
                        @Override
                        public void onSuccess() {
                            MblUtils.recycleBitmap(oldBitmap);
                            mPhotoLoaded = true;
                            MblEventCenter.postEvent(PhotoDetailScreen.this, EVENT_PHOTO_LOADED);
                        }

                        @Override
                        public void onError() {
                            // Set on decode failure too, so a waiting scroll-to-comment still
                            // runs.
                            mPhotoLoaded = true;
                            MblEventCenter.postEvent(PhotoDetailScreen.this, EVENT_PHOTO_LOADED);
                        }
                    });
                }

                @Override
                public void onError() {
                    // A download failure only clears the image; mPhotoLoaded stays false and
                    // EVENT_PHOTO_LOADED is not posted on this path.
                    photoImage.setImageBitmap(null);
                }
            });
            // marker
            final View pickedup_marker = mHeader.findViewById(R.id.pickedup_marker);
            final View comment_pickedup_marker = mHeader.findViewById(R.id.comment_pickedup_marker);
            pickedup_marker.setVisibility(mPhoto.isPickedUp() ? View.VISIBLE : View.GONE);
            // The comment picked-up marker is always hidden here; only the photo marker depends on
            // the photo's state.
            comment_pickedup_marker.setVisibility(View.GONE);
            pickedup_marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OverlayEngine.getInstance().showOverlayPopup(
                            R.string.this_photo_was_selected_as_best_photo,
                            pickedup_marker,
                            R.drawable.bg_overlay_popup_1,
                            R.color.overlay_popup_bg_1,
                            null
                    );
                }
            });
            // owner
            displayOwnerInfo();
            // time
            SimpleDateFormat df = new SimpleDateFormat(getContext().getString(R.string.comment_datetime_format));
            ((TextView) mHeader.findViewById(R.id.created_at_text)).setText(df.format(new Date(mPhoto.getCreatedAt())));
            // caption
            displayCaption();
            // category
            ViewGroup categoryLayout = (ViewGroup) mHeader.findViewById(R.id.category_layout);
            // displayPhoto runs again on every reload and matching PHOTO_UPDATED, so old tabs are
            // removed first; otherwise one tab would be added per render.
            categoryLayout.removeAllViews();
            final Photo.Category category = mPhoto.getCategory();
            // The tab layout comes from the category's resource id and is marked selected so it
            // draws in its active state.
            View tabView = MblUtils.getLayoutInflater().inflate(category.tabResId, null);
            tabView.setSelected(true);
            categoryLayout.addView(tabView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    (int) getContext().getResources().getDimension(R.dimen.photo_cate_height)
            ));
            // like
            ((TextView) mHeader.findViewById(R.id.like_count_text)).setText(String.valueOf(mPhoto.getLikeCount()));
            // The owner gets the delete button in place of the like button.
            if (mPhoto.isMine()) {
                mLikeButton.setVisibility(View.GONE);
                mDeletePhotoButton.setVisibility(View.VISIBLE);
            } else {
                mLikeButton.setVisibility(View.VISIBLE);
                mDeletePhotoButton.setVisibility(View.GONE);
            }
            // The like button's selected state shows whether the current user has already liked
            // the photo.
            mLikeButton.setSelected(mPhoto.isMyLiked());
            // reload comments
            mContentView.setVisibility(View.VISIBLE);
            // Reset from the server's count on every render, discarding earlier event-driven
            // adjustments.
            mCommentCount = mPhoto.getCommentCount();
            displayCommentCount();
            // Comments load only after the join attempt ends; both outcomes call reloadComments,
            // so a failed join still shows comments or the failure state.
            KONNECTEngine.getInstance().join(mPhotoId, new KONNECTEngine.SimpleCallback() {
                @Override
                public void onSuccess() {
                    reloadComments();
                }

                @Override
                public void onError() {
                    reloadComments();
                }
            });
            // spot name
            TextView spotNameText = (TextView) mHeader.findViewById(R.id.spot_name_text);
            // A spot id of exactly "999" gets a fixed label and opens FreePhotoLocationScreen with
            // the photo; any other id is looked up as a Spot and opens SpotDetailScreen. If the
            // lookup returns null, the text is left as it was but the tap still opens the spot
            // screen.
            if (!TextUtils.equals(mPhoto.getSpotId(), "999")) {
                Spot spot = Spot.get(mPhoto.getSpotId(), false);
                if (spot != null) {
                    spotNameText.setText(spot.getName());
                }
                spotNameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SpotDetailScreen.start(PhotoDetailScreen.this, mPhoto.getSpotId());
                    }
                });
            } else {
                spotNameText.setText(R.string.taken_place);
                spotNameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FreePhotoLocationScreen.start(PhotoDetailScreen.this, mPhoto);
                    }
                });
            }
        }
    }

    /**
     * Fills the owner avatar and nickname; refresh and the profile sync event call it again to
     * pick up changes.
     */
    private void displayOwnerInfo() {
        if (mPhoto != null) {
            // avatar
            final ImageView avatarImage = (ImageView) mHeader.findViewById(R.id.owner_avatar_image);
            Util.loadUserAvatar(mPhoto.getOwnerId(), null, avatarImage);
            avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the owner's avatar opens MypageScreen for the viewer's own photo and
                    // the user profile for anyone else.
                    if (mPhoto.isMine()) {
                        startInterceptor(MypageScreen.class, null);
                    } else {
                        UserProfileScreen.start(PhotoDetailScreen.this, mPhoto.getOwnerId());
                    }
                }
            });
            // name
            UserCache.getInstance().get(mPhoto.getOwnerId(), new MblCacheMaster.MblGetOneCallback<User>() {
                @Override
                public void onSuccess(User user) {
                    ((TextView) mHeader.findViewById(R.id.nickname_text)).setText(user.getNickname());
                }

                @Override
                public void onError() {
                }
            });
        }
    }

    private void displayCaption() {
        if (mPhoto != null) {
            final TextView captionText = (TextView) mHeader.findViewById(R.id.caption_text);
            captionText.setText(mPhoto.getCaption());
            // Only the owner gets a click handler that opens the caption edit/delete menu.
            if (mPhoto.isMine()) {
                captionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editOrDeleteCaption();
                    }
                });
            }
        }
    }

    @Override
    public void refresh() {
        // Redraws comment rows; for other users' photos it also reloads owner info, while the
        // viewer's own info is refreshed by SYNCHRONIZED_MY_PROFILE.
        mCommentAdapter.notifyDataSetChanged();
        if (!mPhoto.isMine())
            displayOwnerInfo();
    }

    private void reloadComments() {
        KONNECTEngine.GetAllCommentsCallback callback = new KONNECTEngine.GetAllCommentsCallback() {
            @Override
            public void onSuccess(List<Comment> comments) {
                // A null list means the load failed, since onError calls onSuccess(null); it
                // becomes an empty page flagged as failed.
                boolean isFailedToLoadData = false;
                if (comments == null) {
                    comments = new ArrayList<Comment>();
                    isFailedToLoadData = true;
                }
                // Example: 20 comments sets mHasMoreComment to true; 13, or 0 after a failure,
                // sets it to false.
                mHasMoreComment = comments.size() == 20;
                mComments.clear();
                mComments.addAll(comments);
                // A full reload replaces everything: the local list and the adapter are both
                // cleared before the new page is added.
                mCommentAdapter.clearData();
                mCommentAdapter.appendComments(comments, mHasMoreComment, isFailedToLoadData);
                mLoadingMoreComments = false;
                if (mCommentAdapter.getCount() > 0) {
                    // Cleared before jumping so later reloads do not scroll again.
                    if (mScrollToComment) {
                        mScrollToComment = false;
                        // Position 2 counts the header as position 0, so it is the second adapter
                        // row; the jump is made after the header image is set, or deferred until
                        // then.
                        if (mPhotoLoaded)
                            mCommentListView.setSelectionFromTop(2, 0);
                        else {
                            // One-shot listener: it scrolls on the first EVENT_PHOTO_LOADED and
                            // then terminates itself.
                            MblEventCenter.addListener(new MblStrongEventListener() {
                                @Override
                                public void onEvent(Object sender, String name, Object... params) {
                                    mCommentListView.setSelectionFromTop(2, 0);
                                    terminate();
                                }
                            }, EVENT_PHOTO_LOADED);
                        }
                    }
                }
            }

            @Override
            public void onError() {
                onSuccess(null);
            }
        };
        // Offline, no request is sent and the callback goes straight to the failure path, showing
        // an empty, failed list.
        if (KONNECTEngine.getInstance().isOnline())
            KONNECTEngine.getInstance().getComments(mPhotoId, null, callback);
        else
            callback.onError();
    }

    private void loadMoreComment() {
        // Needs a cursor, so nothing loads until the first page has at least one comment, and
        // nothing loads while a page is already pending.
        if (!mLoadingMoreComments && !mComments.isEmpty()) {
            // The last loaded comment's id takes the place of the null used for the first page, so
            // the request asks for the comments after it.
            String lastCommentId = mComments.get(mComments.size() - 1).getId();
            mLoadingMoreComments = true;
            KONNECTEngine.getInstance().getComments(mPhotoId, lastCommentId, new KONNECTEngine.GetAllCommentsCallback() {
                @Override
                public void onSuccess(List<Comment> comments) {
                    // The new page is appended behind the existing rows in both the local list and
                    // the adapter, keeping them aligned.
                    mHasMoreComment = comments.size() == 20;
                    mComments.addAll(comments);
                    mCommentAdapter.appendComments(comments, mHasMoreComment, false);
                    mLoadingMoreComments = false;
                }

                @Override
                public void onError() {
                    // A failed page becomes an empty page, which sets mHasMoreComment to false and
                    // clears the loading flag.
                    onSuccess(new ArrayList<Comment>());
                }
            });
        }
    }

    private void displayCommentCount() {
        if (mPhoto != null) {
            TextView commentCountText = (TextView) mHeader.findViewById(R.id.comment_count_text);
            commentCountText.setText(String.valueOf(mCommentCount));
        }
    }

    private void editOrDeleteComment(final Comment comment) {
        // Item 0 edits, item 1 deletes and item 2 is cancel, which has no branch and only closes
        // the dialog.
        new AlertDialog.Builder(getContext())
                .setItems(new String[]{
                        getContext().getString(R.string.edit_comment),
                        getContext().getString(R.string.delete_comment),
                        getContext().getString(R.string.cancel)
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Editing reuses the comment bar: the field is prefilled and the post
                            // button's listener is replaced by one that sends an edit for this
                            // comment.
                            mCommentEdit.setText(comment.getContent());
                            mPostCommentButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final String content = MblViewUtil.extractText(mCommentEdit);
                                    // Disabled while the request runs to block double submits;
                                    // both callbacks enable it again.
                                    mPostCommentButton.setEnabled(false);
                                    KONNECTEngine.getInstance().editComment(comment.getId(), content, new KONNECTEngine.SimpleCallback() {
                                        @Override
                                        public void onSuccess() {
                                            mCommentEdit.setText(null);
                                            mPostCommentButton.setEnabled(true);
                                            MblUtils.hideKeyboard();
                                            // The comment is updated locally because onEvent
                                            // ignores CHAT_COMMENT_MODIFIED for the viewer's own
                                            // comments.
                                            comment.setModifiedContent(content);
                                            onCommentModified(comment);
                                        }

                                        @Override
                                        public void onError() {
                                            mPostCommentButton.setEnabled(true);
                                            ScreenUtil.getDialogEngine().showToast(
                                                    MblUtils.getCurrentContext().getString(R.string.connect_server_error_try_again),
                                                    null, false);
                                        }
                                    });
                                }
                            });
                            // The keyboard is opened 100 ms later from the main thread rather than
                            // directly inside the dialog's click handler.
                            MblUtils.getMainThreadHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Util.showKeyboard(mCommentEdit);
                                }
                            }, 100);
                        }
                        if (which == 1) {
                            ScreenUtil.getDialogEngine().showPopup(
                                    R.string.confirm_delete_comment,
                                    null, R.string.yes, R.string.cancel,
                                    new DialogEngine.ShowPopupCallback() {
                                        @Override
                                        public void onOK() {
                                            // On success the comment is removed locally, because
                                            // onEvent ignores CHAT_COMMENT_DELETED for the
                                            // viewer's own comments.
                                            KONNECTEngine.getInstance().deleteComment(
                                                    comment.getPhotoId(),
                                                    comment.getId(),
                                                    new KONNECTEngine.SimpleCallback() {
                                                        @Override
                                                        public void onSuccess() {
                                                            onCommentDeleted(comment);
                                                        }

                                                        @Override
                                                        public void onError() {
                                                            ScreenUtil.getDialogEngine().showToast(R.string.delete_comment_failed, null);
                                                        }
                                                    });
                                        }
                                    });
                        }
                    }
                })
                .show();
    }

    private void initLikeButton() {
        mLikeButton = findViewById(R.id.like_button);
        mLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only likes; tapping when already liked does nothing. On success reload fetches
                // the photo again to update the count and the button state.
                if (!mPhoto.isMyLiked()) {
                    ScreenUtil.getDialogEngine().showProgress(R.string.please_wait);
                    PhotoServerApi.getInstance().like(mPhotoId, new Api.SimpleCallback() {
                        @Override
                        public void onSuccess() {
                            ScreenUtil.getDialogEngine().hideProgress();
                            reload();
                        }

                        @Override
                        public void onError(String errorMessage) {
                            ScreenUtil.getDialogEngine().hideProgress();
                            // The "REMOVED_ROOM" error is handled as a deleted photo and closes
                            // this screen through the PHOTO_DELETED event; any other message is
                            // shown as a toast.
                            if (TextUtils.equals(errorMessage, "REMOVED_ROOM")) {
                                MblEventCenter.postEvent(PhotoDetailScreen.this, Event.PHOTO_DELETED, mSpotId, mPhotoId);
                            } else {
                                ScreenUtil.getDialogEngine().showToast(errorMessage, null);
                            }
                        }
                    });
                }
            }
        });
    }

    private void initDeletePhotoButton() {
        mDeletePhotoButton = findViewById(R.id.delete_post_button);
        mDeletePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenUtil.getDialogEngine().showPopup(R.string.confirm_delete_photo, null,
                        R.string.yes, R.string.no, new DialogEngine.ShowPopupCallback() {
                            @Override
                            public void onOK() {
                                // Success posts PHOTO_DELETED, which makes this screen finish in
                                // onEvent, then ME_DELETE_PHOTO, both with the spot id and photo
                                // id.
                                PhotoServerApi.getInstance().deletePhoto(mPhotoId, new Api.SimpleCallback() {
                                    @Override
                                    public void onSuccess() {
                                        MblEventCenter.postEvent(PhotoDetailScreen.this, Event.PHOTO_DELETED, mPhoto.getSpotId(), mPhotoId);
                                        MblEventCenter.postEvent(PhotoDetailScreen.this, Event.ME_DELETE_PHOTO, mPhoto.getSpotId(), mPhotoId);
                                    }

                                    @Override
                                    public void onError(String errorMessage) {
                                        ScreenUtil.getDialogEngine().showToast(errorMessage, null);
                                    }
                                });
                            }
                        });
            }
        });
    }

    private void initCommentButton() {
        mCommentButton = findViewById(R.id.comment_button);
        mCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhotoComment();
            }
        });
    }

    private void selectPhotoComment() {
        MblUtils.hideKeyboard();
        // The previous choice is passed as a one-element list so the picker can preselect it; -1
        // leaves nothing preselected.
        ScreenUtil.getDialogEngine().showSelect(getContext().getString(R.string.comment_to_photo),
                Util.getStrings(R.array.comment_to_photo_array), true, false,
                Arrays.asList(mPhotoCommentIndex), new DialogEngine.SelectCallback() {
                    @Override
                    public void onSelectOne(int which) {
                        mPhotoCommentIndex = which;
                        // A negative index means nothing was picked, so nothing is posted.
                        if (mPhotoCommentIndex >= 0) {
                            final String comment = Util.getString(R.array.comment_to_photo_array,
                                    which);
                            // The preset text is sent directly without the edit field; the success
                            // callback does not add it to the list, which grows only through
                            // CHAT_NEW_COMMENT in onEvent.
                            postComment2(comment);
                        }
                    }
                });
    }

    /**
     * Sends the typed text; empty text is not sent. On error, if the engine is still online, the
     * whole photo is reloaded.
     */
    private void postComment() {
        String comment = MblViewUtil.extractText(mCommentEdit);
        if (!MblUtils.isEmpty(comment)) {
            mPostCommentButton.setEnabled(false);
            KONNECTEngine.getInstance().postComment(mPhotoId, comment, new KONNECTEngine.SimpleCallback() {
                @Override
                public void onSuccess() {
                    mCommentEdit.setText(null);
                    mPostCommentButton.setEnabled(true);
                    MblUtils.hideKeyboard();
                }

                @Override
                public void onError() {
                    mPostCommentButton.setEnabled(true);
                    ScreenUtil.getDialogEngine().showToast(
                            MblUtils.getCurrentContext().getString(R.string.connect_server_error_try_again),
                            null, false);
                    if (KONNECTEngine.getInstance().isOnline())
                        reload();
                }
            });
        }
    }

    /**
     * Same flow as postComment without the emptiness check, since the caller supplies preset text.
     */
    private void postComment2(String comment) {
        mPostCommentButton.setEnabled(false);
        KONNECTEngine.getInstance().postComment(mPhotoId, comment, new KONNECTEngine.SimpleCallback() {
            @Override
            public void onSuccess() {
                mCommentEdit.setText(null);
                mPostCommentButton.setEnabled(true);
                MblUtils.hideKeyboard();
            }

            @Override
            public void onError() {
                mPostCommentButton.setEnabled(true);
                ScreenUtil.getDialogEngine().showToast(
                        MblUtils.getCurrentContext().getString(R.string.connect_server_error_try_again),
                        null, false);
                if (KONNECTEngine.getInstance().isOnline())
                    reload();
            }
        });
    }

    private void editOrDeleteCaption() {
        new AlertDialog.Builder(getContext())
                .setItems(new String[]{
                        getContext().getString(R.string.edit_comment),
                        getContext().getString(R.string.delete_comment),
                        getContext().getString(R.string.cancel)
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            mCommentEdit.setText(mPhoto.getCaption());
                            mPostCommentButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A one-element array lets the inner callback read the caption
                                    // after the empty-to-space substitution.
                                    final String[] caption = {MblViewUtil.extractText(mCommentEdit)};
                                    // An empty caption is sent as a single space; the delete
                                    // branch also sends " ", so a cleared caption is stored as one
                                    // space.
                                    if (MblUtils.isEmpty(caption[0]))
                                        caption[0] = " ";
                                    mPostCommentButton.setEnabled(false);
                                    PhotoServerApi.getInstance().editPhoto(mPhotoId, caption[0], new Api.SimpleCallback() {
                                        @Override
                                        public void onSuccess() {
                                            mPostCommentButton.setEnabled(true);
                                            MblUtils.hideKeyboard();
                                            // The local photo is updated and only the caption view
                                            // redrawn, instead of a full reload.
                                            mPhoto.setCaption(caption[0]);
                                            displayCaption();
                                        }

                                        @Override
                                        public void onError(String errorMessage) {
                                            mPostCommentButton.setEnabled(true);
                                            ScreenUtil.getDialogEngine().showToast(errorMessage, null, false);
                                        }
                                    });
                                }
                            });
                            MblUtils.getMainThreadHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MblUtils.showKeyboard(mCommentEdit);
                                }
                            }, 100);
                        }
                        if (which == 1) {
                            ScreenUtil.getDialogEngine().showPopup(
                                    R.string.confirm_delete_comment,
                                    null, R.string.yes, R.string.cancel,
                                    new DialogEngine.ShowPopupCallback() {
                                        @Override
                                        public void onOK() {
                                            // Deleting the caption means setting it to a single
                                            // space, followed by a full reload.
                                            PhotoServerApi.getInstance().editPhoto(mPhotoId, " ", new Api.SimpleCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    MblUtils.hideKeyboard();
                                                    reload();
                                                }

                                                @Override
                                                public void onError(String errorMessage) {
                                                    ScreenUtil.getDialogEngine().showToast(errorMessage, null, false);
                                                }
                                            });
                                        }
                                    });
                        }
                    }
                })
                .show();
    }

    @Override
    public void onEvent(final Object sender, String name, Object... params) {
        super.onEvent(sender, name, params);
        // Names are compared with ==, so only the very string instances used by the event
        // constants match; a string equal in content but a different object would not.
        if (name == MblCommonEvents.KEYBOARD_HIDDEN) {
            mFunctionalButtonsLayout.setVisibility(View.VISIBLE);
            mPostCommentLayout.setVisibility(View.GONE);
        }
        if (name == MblCommonEvents.KEYBOARD_SHOWN) {
            mFunctionalButtonsLayout.setVisibility(View.GONE);
            mPostCommentLayout.setVisibility(View.VISIBLE);
        }
        if (name == Event.CHAT_NEW_COMMENT) {
            Comment comment = (Comment) params[0];
            if (TextUtils.equals(mPhotoId, comment.getPhotoId())) {
                // New comments go to the front of both the list and the adapter, keeping the
                // newest-first order, and the count goes up by one.
                mComments.add(0, comment);
                mCommentAdapter.prependComment(comment);
                mCommentCount++;
                displayCommentCount();
            }
        }
        if (name == Event.CHAT_COMMENT_MODIFIED) {
            Comment comment = (Comment) params[0];
            // Only other users' edits are applied here; the viewer's own edits are applied in
            // editOrDeleteComment.
            if (TextUtils.equals(mPhotoId, comment.getPhotoId()))
                if (!comment.isMine())
                    onCommentModified(comment);
        }
        if (name == Event.CHAT_COMMENT_DELETED) {
            Comment comment = (Comment) params[0];
            if (TextUtils.equals(mPhotoId, comment.getPhotoId()))
                if (!comment.isMine())
                    onCommentDeleted(comment);
        }
        // Coming back online triggers a full reload of the photo and its comments.
        if (name == Event.CHAT_ONLINE) {
            reload();
        }
        if (name == Event.PHOTO_UPDATED) {
            // reload posts this event with itself as sender after rendering, so handling it here
            // would render twice.
            if (sender == this)
                return;
            // Parameters are spot id, photo id and photo, in the order reload posts them.
            String photoId = (String) params[1];
            Photo photo = (Photo) params[2];
            if (TextUtils.equals(mPhotoId, photoId)) {
                mPhoto = photo;
                displayPhoto();
            }
        }
        if (name == Event.PHOTO_DELETED) {
            // Parameters are spot id then photo id; the spot id is not checked here.
            String photoId = (String) params[1];
            if (TextUtils.equals(mPhotoId, photoId))
                finish();
        }
        if (name == Event.SYNCHRONIZED_MY_PROFILE) {
            // After the viewer's profile syncs, only the owner header of the viewer's own photos
            // needs redrawing.
            if (mPhoto != null && mPhoto.isMine())
                displayOwnerInfo();
        }
    }

    private void onCommentModified(Comment comment) {
        // Every entry with the same id is replaced; set does not change the list's size, so
        // iteration continues normally, and indexOf finds c's own slot.
        for (Comment c : mComments) {
            if (TextUtils.equals(c.getId(), comment.getId()))
                mComments.set(mComments.indexOf(c), comment);
        }
        mCommentAdapter.updateComment(comment);
    }

    private void onCommentDeleted(Comment comment) {
        // The match is found first and removed after the loop ends, so the list is not changed
        // while being iterated. An unknown id changes nothing, including the count.
        Comment removedItem = null;
        for (Comment c : mComments) {
            if (TextUtils.equals(c.getId(), comment.getId())) {
                removedItem = c;
                break;
            }
        }
        if (removedItem != null) {
            mComments.remove(removedItem);
            mCommentAdapter.removeComment(removedItem);
            mCommentCount--;
            displayCommentCount();
        }
    }

    public static void start(BaseScreen screen, String spotId, String photoId, boolean scrollToComment) {
        // A null photo id opens nothing; the spot id may still be null and is passed along as
        // given.
        if (photoId != null)
            screen.startInterceptor(PhotoDetailScreen.class, null,
                    SPOT_ID, spotId,
                    PHOTO_ID, photoId,
                    SCROLL_TO_COMMENT, scrollToComment);
    }

    @Override
    public String getAnalyticsScreenName() {
        return "写真詳細画面";
    }

    @Override
    public String getAnalyticsOtherInfo() {
        return mPhotoId;
    }

    public static final String SCREEN_NAME = "みんなの投稿写真";
}
