/*
 * Shows the signed-in user's own posted photos as a paged list with comment counts and an SNS
 * share button on each row. A PhotoLoadMoreEngine owns the list adapter. reload() fetches the
 * first page and loadMore() fetches later pages when the engine asks for them. Each request takes
 * a sequence number from the engine's preReload/preLoadMore and hands it back to
 * postReload/postLoadMore, on both success and error. Photo create and delete events trigger a
 * full reload, while update events patch a single row in place. A share tap builds a chooser
 * limited to a few social apps' send activities.
 */
package jp.co.garrebex.knavi.screen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.Toast;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.PhotoAdapter;
import jp.co.garrebex.knavi.adapter.loadmore.PhotoLoadMoreEngine;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.server.photo.PhotoServerApi;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ViewUtil;

public class MyAlbumScreen extends BaseScreen implements AnalyticsEnabled {

    /**
     * Created in onCreate, so reload, loadMore, refresh and onEvent all depend on onCreate having
     * run first.
     */
    private PhotoLoadMoreEngine mPhotoLoadMoreEngine;
    // for share to other SNS.
    private String               mPath = "";

    public MyAlbumScreen(Context context, MblCarrier carrier,
            Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.setContentView(R.layout.screen_my_album);
        ViewUtil.setNavBarTitle(this, this.getContext()
                .getString(R.string.my_album));
        ViewUtil.setNavBarBackButton(this);

        ListView list = (ListView) this.findViewById(R.id.list);
        this.mPhotoLoadMoreEngine = new PhotoLoadMoreEngine(this, list,
                new PhotoLoadMoreEngine.Listener() {
                    @Override
                    public void onPhotoClick(Photo photo) {
                        // Opens the detail screen for the tapped photo, using its spot id and
                        // photo id.
                        PhotoDetailScreen.start(MyAlbumScreen.this,
                                photo.getSpotId(), photo.getId(), false);
                    }

                    @Override
                    public void needLoadMore() {
                        // Goes through loadMore(), which returns quietly if the engine reports a
                        // duplicated load.
                        MyAlbumScreen.this.loadMore();
                    }

                    @Override
                    public void needAppendData(PhotoAdapter adapter,
                            List<Photo> data, boolean canLoadMore,
                            boolean isNetworkError) {
                        // Uses the my-album variant of appending, forwarding the engine's
                        // canLoadMore and isNetworkError flags unchanged.
                        adapter.appendDataForMyAlbum(data, canLoadMore,
                                isNetworkError);
                    }

                    @Override
                    public void onSNSShareClick(String path) {
                        MyAlbumScreen.this.mPath = path;

                        // Collects one explicit share intent for each matching activity; the first
                        // of them later becomes the chooser's base intent.
                        List<Intent> targetShareIntents = new ArrayList<Intent>();
                        // This probe intent is only used to ask the package manager which
                        // activities accept ACTION_SEND for images; it is never started.
                        Intent SNSIntent = new Intent(android.content.Intent.ACTION_SEND);
                        SNSIntent.setType("image/*");
                        SNSIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        final List<ResolveInfo> resInfos = MyAlbumScreen.this.getContext()
                                .getPackageManager().queryIntentActivities(SNSIntent, 0);

                        // If no activity handles image sends at all, the method ends here and
                        // shows no toast, because the toast sits inside this branch.
                        if (!resInfos.isEmpty()) {
                            for (ResolveInfo resInfo : resInfos) {
                                String packageName = resInfo.activityInfo.packageName;
                                // Only these three packages are kept; every other app that can
                                // receive images is left out of the chooser.
                                if (packageName.equals("com.twitter.android")
                                        || packageName.equals("com.facebook.katana")
                                        || packageName.equals("com.instagram.android")) {
                                    Intent intent = new Intent();
                                    // Twitter's direct-message activity is skipped, so only
                                    // Twitter's other send activities are offered.
                                    if (!resInfo.activityInfo.name.equals("com.twitter.android.DMActivity")) {
                                        // Setting the component makes each intent open exactly the
                                        // resolved activity instead of resolving again.
                                        intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                                        intent.setAction(Intent.ACTION_SEND);
                                        intent.setPackage(packageName);
                                        // The same prefix text goes into the subject, title, text
                                        // and HTML text extras.
                                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.sns_prefix_text));
                                        intent.putExtra(android.content.Intent.EXTRA_TITLE, getResources().getString(R.string.sns_prefix_text));
                                        intent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.sns_prefix_text));
                                        intent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, getResources().getString(R.string.sns_prefix_text));
                                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
                                        intent.setType("image/*");
                                        targetShareIntents.add(intent);
                                    }
                                }
                            }
                            if (!targetShareIntents.isEmpty()) {
                                // The first intent becomes the chooser's base and the rest are
                                // passed as initial intents. For example, three matches give one
                                // base intent plus two extra entries. The chooser title is empty.
                                Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "");
                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[] {}));
                                MyAlbumScreen.this.getContext().startActivity(chooserIntent);
                            } else {
                                // Reached when send-capable apps exist but none of them is one of
                                // the three allowed packages.
                                MblUtils.showToast(getResources().getString(R.string.cannot_find_socical_app), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                });
        this.mPhotoLoadMoreEngine.getAdapter().setShowCommentCount(true);
        this.mPhotoLoadMoreEngine.getAdapter().setShowSNSShare(true);

        // Pull-to-refresh is wired by ViewUtil.
        ViewUtil.setupSwipeRefreshLayout(this);

        // These three events are handled in onEvent below.
        MblEventCenter.addListener(this, new String[] { Event.PHOTO_CREATED,
                Event.PHOTO_UPDATED, Event.PHOTO_DELETED });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void reload() {
        // The sequence number is captured in a final local so both callbacks can pass it back to
        // postReload.
        final int seq = this.mPhotoLoadMoreEngine.preReload();
        String userId = SpotServerApi.getInstance().getUserId();

        // Reload asks for comments by setting setGetComment(true) on the engine's options, which
        // matches the comment counts shown in the rows.
        PhotoServerApi.getInstance().getPhotoPostedByUser(userId,
                this.mPhotoLoadMoreEngine.getOptions().setGetComment(true),
                new PhotoServerApi.GetManyPhotosCallback() {

                    @Override
                    public void onSuccess(List<Photo> photos) {
                        // false marks the load as not a network error; the error path below passes
                        // null photos and true instead.
                        MyAlbumScreen.this.mPhotoLoadMoreEngine.postReload(
                                seq, photos, false);
                        // UI_RELOAD_COMPLETE is posted on both success and error, so listeners
                        // always hear that the reload ended.
                        MblEventCenter.postEvent(MyAlbumScreen.this,
                                Event.UI_RELOAD_COMPLETE);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        MyAlbumScreen.this.mPhotoLoadMoreEngine.postReload(
                                seq, null, true);
                        MblEventCenter.postEvent(MyAlbumScreen.this,
                                Event.UI_RELOAD_COMPLETE);
                    }
                });
    }

    private void loadMore() {
        int seq;
        try {
            // A DuplicatedLoadException from the engine means this request is dropped with no
            // callback and no retry.
            seq = this.mPhotoLoadMoreEngine.preLoadMore();
        } catch (PhotoLoadMoreEngine.DuplicatedLoadException ex) {
            return;
        }

        String userId = SpotServerApi.getInstance().getUserId();
        // Unlike reload, the engine's options are passed here without calling setGetComment.
        PhotoServerApi.getInstance().getPhotoPostedByUser(userId,
                this.mPhotoLoadMoreEngine.getOptions(),
                new PhotoServerApi.GetManyPhotosCallback() {

                    @Override
                    public void onSuccess(List<Photo> photos) {
                        MyAlbumScreen.this.mPhotoLoadMoreEngine.postLoadMore(
                                seq, photos);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // A null list is how a failed page is reported to the engine.
                        MyAlbumScreen.this.mPhotoLoadMoreEngine.postLoadMore(
                                seq, null);
                    }
                });
    }

    @Override
    public void refresh() {
        // Only redraws the rows from data already in the adapter; nothing is fetched.
        this.mPhotoLoadMoreEngine.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onEvent(Object sender, String name, Object... args) {
        super.onEvent(sender, name, args);
        // Event names are compared by identity, so a poster must use the same Event constant, not
        // an equal string built elsewhere.
        if (name == Event.PHOTO_CREATED || name == Event.PHOTO_DELETED) {
            // must reload because new created/deleted photo can make the
            // order of data in list change
            this.reload();
        }
        if (name == Event.PHOTO_UPDATED) {
            // The updated Photo is expected at index 2 of the event arguments; the adapter
            // replaces that row in place without reloading.
            Photo photo = (Photo) args[2];
            this.mPhotoLoadMoreEngine.getAdapter().updatePhoto(photo);
        }
    }

    /******************************************************************************
     * implementation of AnalyticsEnabled
     ******************************************************************************/

    @Override
    public String getAnalyticsScreenName() {
        // A fixed analytics screen name; getAnalyticsOtherInfo adds nothing for this screen.
        return "マイアルバム";
    }

    @Override
    public String getAnalyticsOtherInfo() {
        return null;
    }

}
