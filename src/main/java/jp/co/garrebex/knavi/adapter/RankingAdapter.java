/*
 * Feeds a list of leaderboard entries to a list view: each Ranking becomes a RankingItem that
 * inflates a ranking cell and fills in rank, nickname, points and an avatar. Callers either
 * replace the whole list or add a further page through the two data methods, and the adapter
 * redraws after each change. One avatar loader serves every cell and learns which user to load by
 * reading the Ranking stored as the view's tag, so display has to set the tag before it asks for
 * the image. Tapping a cell opens the viewer's own page for their entry and a profile page for
 * anyone else.
 */
package jp.co.garrebex.knavi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.datdo.mobilib.adapter.MblUniversalAdapter;
import com.datdo.mobilib.adapter.MblUniversalItem;
import com.datdo.mobilib.util.MblSimpleImageLoader;

import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.imageloader.BaseImageLoader;
import jp.co.garrebex.knavi.model.Ranking;
import jp.co.garrebex.knavi.screen.BaseScreen;
import jp.co.garrebex.knavi.screen.MypageScreen;
import jp.co.garrebex.knavi.screen.UserProfileScreen;
import jp.co.garrebex.knavi.util.Util;

public class RankingAdapter extends MblUniversalAdapter {

    /**
     * Screen that supplies the adapter's context and is the starting point when a tapped cell
     * opens another screen.
     */
    private BaseScreen mScreen;

    public RankingAdapter(BaseScreen screen) {
        super(screen.getContext());
        this.mScreen = screen;
    }

    /**
     * The user id is both the cache key for the image and the argument handed to the avatar
     * download; when loading fails, the image view is blanked.
     */
    private MblSimpleImageLoader<String> mUserAvatarLoader = new BaseImageLoader<String>() {

        @Override
        protected String getItemBoundWithView(View view) {
            return ((Ranking) view.getTag()).getUserId();
        }

        @Override
        protected ImageView getImageViewBoundWithView(View view) {
            return (ImageView) view.findViewById(R.id.avatar_image);
        }

        @Override
        protected String getItemId(String userId) {
            return userId;
        }

        @Override
        protected void retrieveImage(String userId, MblRetrieveImageCallback cb) {
            Util.loadUserAvatar(userId, cb, null);
        }

        @Override
        protected void onError(ImageView imageView, String userId) {
            imageView.setImageBitmap(null);
        }
    };

    /**
     * Replaces every item, so this suits a first page or a refresh; rankings is iterated directly,
     * so it has to be a non-null list.
     */
    public void changeDataForRankings(final List<Ranking> rankings) {
        changeDataSafely(new Runnable() {
            @Override
            public void run() {
                getData().clear();
                for (Ranking r : rankings) {
                    getData().add(new RankingItem(r));
                }
                RankingAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Keeps the existing items and adds the new page after them, e.g. 20 rows shown plus 20 loaded
     * gives 40 rows in the order received.
     */
    public void appendDataLoadmore(final List<Ranking> rankings) {
        changeDataSafely(new Runnable() {
            @Override
            public void run() {
                for (Ranking r : rankings) {
                    getData().add(new RankingItem(r));
                }
                RankingAdapter.this.notifyDataSetChanged();
            }
        });
    }

    private class RankingItem implements MblUniversalItem {

        Ranking mRanking;

        public RankingItem(Ranking ranking) {
            mRanking = ranking;
        }

        @Override
        public View create(Context context) {
            return LayoutInflater.from(context).inflate(R.layout.cell_ranking, null);
        }

        @Override
        public void display(final View view) {
            // The tag has to be set before loadImage below, because the avatar loader reads the
            // user id from this tag.
            view.setTag(mRanking);
            ((TextView) view.findViewById(R.id.rank_text)).setText(String.valueOf(mRanking.getRank()));
            mUserAvatarLoader.loadImage(view);
            ((TextView) view.findViewById(R.id.nickname_text)).setText(mRanking.getNickname());
            ((TextView) view.findViewById(R.id.point_text)).setText(mRanking.getPoint() + "pt");

            // The viewer's own entry gets a fixed light tint; other rows are set to transparent
            // explicitly, so a view that earlier showed the viewer's entry does not keep the tint.
            if (mRanking.isMine()) {
                view.setBackgroundColor(0xFFF8F4EF);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRanking.isMine()) {
                        mScreen.startInterceptor(MypageScreen.class, null);
                    } else {
                        UserProfileScreen.start(mScreen, mRanking.getUserId());
                    }
                }
            });
        }
    }
}
