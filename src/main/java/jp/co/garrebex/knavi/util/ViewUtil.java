/*
 * Builds the navigation bar and the user-info header for screens. The nav bar has three
 * LinearLayout slots with ids left, middle and right; each set or show method clears one slot,
 * adds a newly created icon or text sized in dp, and puts a click listener on the slot itself,
 * while the hide methods only clear the slot's views. displayUserInfo fills a profile header from
 * a User, loads the avatar on a worker thread and posts view changes back to the main thread, and
 * calls its callback once both the ranking and the stamp count are known. setupSwipeRefreshLayout
 * links pull-to-refresh to the screen's reload and the reload-complete event.
 */
package jp.co.garrebex.knavi.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblStrongEventListener;
import com.datdo.mobilib.util.MblUtils;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.activity.WalkthroughActivity;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.Ranking;
import jp.co.garrebex.knavi.model.Stamp;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.screen.BaseInterceptor;
import jp.co.garrebex.knavi.screen.BaseScreen;
import jp.co.garrebex.knavi.screen.ProfileEditScreen;
import jp.co.garrebex.knavi.screen.ProfileScreen;
import jp.co.garrebex.knavi.screen.RouteBookmarkScreen;
import jp.co.garrebex.knavi.screen.RouteListScreen;
import jp.co.garrebex.knavi.screen.StampNoteScreen;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;

import java.util.Locale;

import static com.datdo.mobilib.util.MblUtils.getCurrentContext;
import static com.datdo.mobilib.util.MblUtils.pxFromDp;

public class ViewUtil {
    private static final String PREFIX = "OverlayEngine.";

    /**
     * Set to the left slot by setNavBarRouteIcon and setNavBarStarIcon but not by
     * setNavBarBackButton or hideNavBarRouteIcon, so it is null until one of those two has run and
     * otherwise keeps the slot from the latest of them.
     */
    private static LinearLayout sRouteIconLayout;

    public static LinearLayout getRouteIconLayout() {
        return sRouteIconLayout;
    }

    public static void setNavBarRouteIcon(final BaseScreen screen) {
        // Route icon
        ImageView routeIcon = new ImageView(screen.getContext());
        routeIcon.setImageResource(R.drawable.icon_root);
        // pxFromDp converts dp to pixels for the screen density, so the icon is 26 dp square on
        // every device.
        routeIcon.setLayoutParams(new LinearLayout.LayoutParams(pxFromDp(26), pxFromDp(26)));

        LinearLayout parent = (LinearLayout) screen.findViewById(R.id.left);
        sRouteIconLayout = parent;
        // Clearing first keeps repeated calls from stacking several icons in the slot.
        parent.removeAllViews();
        parent.addView(routeIcon);
        // The listener goes on the slot, not the image, so the whole slot is the tap target; it
        // replaces any listener set on the slot before.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screen.startInterceptor(RouteListScreen.class, null);
            }
        });
    }

    /**
     * Clears the left slot's views only; the click listener set by an earlier call stays on the
     * slot.
     */
    public static void hideNavBarRouteIcon(final BaseScreen screen) {
        LinearLayout parent = (LinearLayout) screen.findViewById(R.id.left);
        parent.removeAllViews();
    }

    public static void setNavBarStampIcon(final BaseScreen screen) {
        // Stamp icon
        ImageView stampIcon = new ImageView(screen.getContext());
        stampIcon.setImageResource(R.drawable.icon_stamp_white);
        stampIcon.setLayoutParams(new LinearLayout.LayoutParams(pxFromDp(24), pxFromDp(26)));

        LinearLayout parent = (LinearLayout) screen.findViewById(R.id.right);
        parent.removeAllViews();
        parent.addView(stampIcon);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screen.startInterceptor(StampNoteScreen.class, null);
            }
        });
    }

    public static void setNavBarQuestionIcon(final BaseScreen screen) {
        // Question icon
        ImageView stampIcon = new ImageView(screen.getContext());
        stampIcon.setImageResource(R.drawable.icon_question);
        stampIcon.setLayoutParams(new LinearLayout.LayoutParams(pxFromDp(24), pxFromDp(26)));

        LinearLayout parent = (LinearLayout) screen.findViewById(R.id.right);
        parent.removeAllViews();
        parent.addView(stampIcon);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the walkthrough as a separate activity started from the screen's context,
                // unlike the other icons, which start interceptors on the screen.
                screen.getContext().startActivity(new Intent(screen.getContext(), WalkthroughActivity.class));
            }
        });
    }

    public static void setNavBarStarIcon(final BaseScreen screen) {
        // Star icon
        ImageView starIcon = new ImageView(screen.getContext());
        starIcon.setImageResource(R.drawable.icon_star);
        starIcon.setLayoutParams(new LinearLayout.LayoutParams(pxFromDp(24), pxFromDp(26)));

        LinearLayout parent = (LinearLayout) screen.findViewById(R.id.left);
        sRouteIconLayout = parent;
        parent.removeAllViews();
        parent.addView(starIcon);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile for the user id held by the SpotServerApi singleton at the
                // time of the tap, not at setup.
                ProfileScreen.start(screen, SpotServerApi.getInstance().getUserId());
            }
        });
    }

    public static void setNavBarBackButton(final BaseScreen screen) {
        // Back button
        ImageView backButton = new ImageView(screen.getContext());
        backButton.setImageResource(R.drawable.icon_back);
        // An 11 by 18 dp arrow with a 5 dp right margin as the gap before the text added next to
        // it.
        LinearLayout.LayoutParams imageButtonLayoutParams = new LinearLayout.LayoutParams(pxFromDp(11), pxFromDp(18));
        imageButtonLayoutParams.rightMargin = pxFromDp(5);
        backButton.setLayoutParams(imageButtonLayoutParams);

        // Back text
        TextView backText = new TextView(screen.getContext());
        backText.setTextAppearance(screen.getContext(), R.style.nav_bar_small);
        backText.setText(R.string.back);
        backText.setTag("~");

        // Showing
        LinearLayout parent = (LinearLayout) screen.findViewById(R.id.left);
        parent.removeAllViews();
        parent.addView(backButton);
        parent.addView(backText);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow and the text share the slot's listener, so tapping either closes this
                // screen.
                screen.finish();
            }
        });
    }

    /**
     * Takes any View rather than a BaseScreen, so it works on whatever view holds a middle slot.
     */
    public static void setNavBarTitle(View screen, String title) {
        TextView ttlText = new TextView(screen.getContext());
        ttlText.setTextAppearance(screen.getContext(), R.style.nav_bar_big);
        ttlText.setText(title);

        // Showing
        LinearLayout parent = (LinearLayout) screen.findViewById(R.id.middle);
        parent.removeAllViews();
        parent.addView(ttlText);
    }

    public static void setNavBarLogoTitle(View screen) {
        ImageView logoIcon = new ImageView(screen.getContext());
        logoIcon.setImageResource(R.drawable.logo_navi1);
        LinearLayout.LayoutParams imageButtonLayoutParams = new LinearLayout.LayoutParams(
                pxFromDp(114), pxFromDp(34));
        logoIcon.setLayoutParams(imageButtonLayoutParams);
        // Showing
        LinearLayout parent = (LinearLayout) screen.findViewById(R.id.middle);
        parent.removeAllViews();
        parent.addView(logoIcon);
    }

    public static void setNavBarEditIcon(final BaseScreen screen) {
        // Edit icon
        ImageView editIcon = new ImageView(screen.getContext());
        editIcon.setImageResource(R.drawable.icon_edit);
        editIcon.setLayoutParams(new LinearLayout.LayoutParams(pxFromDp(26), pxFromDp(26)));

        LinearLayout parent = (LinearLayout) screen.findViewById(R.id.right);
        parent.removeAllViews();
        parent.addView(editIcon);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screen.startInterceptor(ProfileEditScreen.class, null);
            }
        });
    }

    public static void setNavBarBookmarkIcon(final BaseScreen screen) {
        // Bookmark icon
        ImageView bookmarkIcon = new ImageView(screen.getContext());
        bookmarkIcon.setImageResource(R.drawable.icon_point);
        bookmarkIcon.setLayoutParams(new LinearLayout.LayoutParams(pxFromDp(26), pxFromDp(26)));

        LinearLayout parent = (LinearLayout) screen.findViewById(R.id.right);
        parent.removeAllViews();
        parent.addView(bookmarkIcon);

        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screen.startInterceptor(RouteBookmarkScreen.class, null);
            }
        });
    }

    public static void showNavBarSearchIcon(BaseScreen screen, View.OnClickListener action) {
        // Search icon
        ImageView searchIcon = new ImageView(screen.getContext());
        searchIcon.setImageResource(R.drawable.icon_search);
        searchIcon.setLayoutParams(new LinearLayout.LayoutParams(pxFromDp(26), pxFromDp(26)));

        LinearLayout parent = (LinearLayout) screen.findViewById(R.id.right);
        parent.removeAllViews();
        parent.addView(searchIcon);
        // The caller supplies the listener, so the tap action depends on the screen that shows the
        // icon.
        parent.setOnClickListener(action);
    }

    public static void showNavBarInfoIcon(BaseScreen screen, View.OnClickListener action) {
        // Info icon
        ImageView infoIcon = new ImageView(screen.getContext());
        infoIcon.setImageResource(R.drawable.icon_info_stamp);
        infoIcon.setLayoutParams(new LinearLayout.LayoutParams(pxFromDp(26), pxFromDp(26)));

        final LinearLayout parent = (LinearLayout) screen.findViewById(R.id.right);
        parent.removeAllViews();
        parent.addView(infoIcon);
        parent.setOnClickListener(action);
    }

    public static void showNavBarOpenMapAppIcon(BaseScreen screen, final double lat, final double lon) {
        // Link icon
        ImageView linkIcon = new ImageView(screen.getContext());
        linkIcon.setImageResource(R.drawable.icon_link);
        linkIcon.setLayoutParams(new LinearLayout.LayoutParams(pxFromDp(26), pxFromDp(26)));

        LinearLayout parent = (LinearLayout) screen.findViewById(R.id.right);
        parent.removeAllViews();
        parent.addView(linkIcon);

        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locale.US keeps the decimal separator a dot whatever the device locale; for lat
                // 35.5 and lon 139.7, %f gives six decimals and the URI is
                // "geo:0,0?q=35.500000,139.700000()".
                String uri = String.format(Locale.US, "geo:0,0?q=%f,%f()", lat, lon);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // Started from the library's current context rather than the screen's context.
                getCurrentContext().startActivity(intent);
            }
        });
    }

    /**
     * Clears the right slot whatever icon it holds, not only the search icon.
     */
    public static void hideNavBarSearchIcon(BaseScreen screen) {
        final LinearLayout parent = (LinearLayout) screen.findViewById(R.id.right);
        parent.removeAllViews();
    }

    /**
     * Called with the user's point and medal count plus the ranking and stamp count, which
     * displayUserInfo gets asynchronously.
     */
    public interface DisplayUserInfoCallback {
        void onSuccess(int point, int ranking, int medalCount, int stampCount);
    }

    public static void displayUserInfo(final BaseScreen screen, final View view, User user, final DisplayUserInfoCallback callback) {
        // One-element arrays let the anonymous callbacks write the values; -1 means not known yet.
        final int[] rankingVal = new int[]{-1};
        final int[] stampsVal = new int[]{-1};
        final Runnable checkAction = new Runnable() {
            @Override
            public void run() {
                // Fires only when both values are known, so whichever result arrives last triggers
                // it; if the ranking request fails, the ranking stays -1 and the callback is not
                // called.
                if (callback != null && rankingVal[0] != -1 && stampsVal[0] != -1) {
                    callback.onSuccess(user.getPoint(), rankingVal[0], user.getMedalCount(), stampsVal[0]);
                }
            }
        };
        final ImageView avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileScreen.start(screen, user.getId());
            }
        });
        // Both success and error go through setAvatar and setBlurredAvatar, so each of the two
        // image views gets either the user's picture or the default one.
        Photo.download(user.getIconImage(), new Photo.DownloadCallback() {
            @Override
            public void onSuccess(final String path) {
                MblUtils.executeOnAsyncThread(new Runnable() {
                    @Override
                    public void run() {
                        // Decoding and blurring are done on a worker thread; only the
                        // setImageBitmap calls are posted to the main thread.
                        final Bitmap bitmap = Util.createAvatarBitmap(path);
                        setAvatar(bitmap);
                        Bitmap sizedBitmap = MblUtils.loadBitmapMatchSpecifiedSize(-1, -1, path);
                        setBlurredAvatar(sizedBitmap);
                    }
                });
            }

            @Override
            public void onError() {
                setAvatar(null);
                setBlurredAvatar(null);
            }

            void setAvatar(Bitmap bm) {
                final Bitmap[] avatar = new Bitmap[]{bm};
                // A null bitmap, from a failed download or a failed decode, is replaced with the
                // default avatar before display.
                if (bm == null) {
                    avatar[0] = Util.createDefaultAvatarBitmap();
                }
                MblUtils.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        avatarImage.setImageBitmap(avatar[0]);
                    }
                });
            }

            void setBlurredAvatar(Bitmap bm) {
                if (bm == null) {
                    // Falls back to the default_avatar drawable's bitmap so the blur always has an
                    // input.
                    BitmapDrawable drawable =
                            (BitmapDrawable) getCurrentContext().getResources().getDrawable(R.drawable.default_avatar);
                    bm = drawable.getBitmap();
                }
                // Blur with radius 10 runs on the calling thread: the worker thread after a
                // download, or whatever thread onError is called on.
                final Bitmap blurredBitmap = Util.fastBlur(bm, 10);
                MblUtils.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageView) view.findViewById(R.id.blurred_avatar_image)).setImageBitmap(blurredBitmap);
                    }
                });
            }
        });

        ((TextView) view.findViewById(R.id.nickname_text)).setText(user.getNickname());
        // Points and medals come straight from the User and are shown at once; only ranking and
        // stamps wait for other sources.
        displayCountByTextView((TextView) view.findViewById(R.id.points_text), user.getPoint());
        final TextView rankingsText = (TextView) view.findViewById(R.id.rankings_text);
        // The ranking is fetched from the server for each call; its result sets both the text and
        // rankingVal before checkAction runs.
        SpotServerApi.getInstance().getRanking(user.getId(), new SpotServerApi.GetOneRankingCallback() {
            @Override
            public void onSuccess(Ranking ranking) {
                displayCountByTextView(rankingsText, ranking.getRank());
                rankingVal[0] = ranking.getRank();
                checkAction.run();
            }

            @Override
            public void onError(String errorMessage) {
                // On error the ranking text is cleared and rankingVal stays -1.
                rankingsText.setText(null);
            }
        });
        displayCountByTextView((TextView) view.findViewById(R.id.medals_text), user.getMedalCount());
        final TextView stampsText = (TextView) view.findViewById(R.id.stamps_text);
        // For the current user the stamp count is read from Stamp.getStampNumber on a worker
        // thread; for other users the count already on the User is used.
        if (user.isMe()) {
            MblUtils.executeOnAsyncThread(new Runnable() {
                @Override
                public void run() {
                    final int number = Stamp.getStampNumber();
                    // The text update and the stampsVal write are posted to the main thread
                    // together, so checkAction sees the value right after it is set.
                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            displayCountByTextView(stampsText, number);
                            stampsVal[0] = number;
                            checkAction.run();
                        }
                    });
                }
            });
        } else {
            displayCountByTextView(stampsText, user.getStamp());
            stampsVal[0] = user.getStamp();
            checkAction.run();
        }
    }

    private static void displayCountByTextView(TextView textView, int count) {
        String s;
        // Counts up to 999999, negatives included, are shown as plain digits; from 1000000 up, the
        // text comes from Util.getCountStringFacebookStyle.
        if (count <= 999999) {
            s = String.valueOf(count);
        } else {
            s = Util.getCountStringFacebookStyle(count);
        }
        textView.setText(s);
    }

    public static void setupSwipeRefreshLayout(final BaseInterceptor screen) {
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Turns the spinner on, and it stays on until the matching reload-complete event
                // arrives.
                swipeRefreshLayout.setRefreshing(true);
                screen.reload();

                // A new listener is added on each pull and is registered only after reload()
                // returns, so the screen must post UI_RELOAD_COMPLETE after that point to be seen.
                MblEventCenter.addListener(new MblStrongEventListener() {
                    @Override
                    public void onEvent(Object sender, String name, Object... args) {
                        // The sender check means reload-complete events from other screens leave
                        // this spinner on; on a match the listener turns it off and calls
                        // terminate() on itself.
                        if (sender == screen) {
                            swipeRefreshLayout.setRefreshing(false);
                            terminate();
                        }
                    }
                }, Event.UI_RELOAD_COMPLETE);
            }
        });
    }
}
