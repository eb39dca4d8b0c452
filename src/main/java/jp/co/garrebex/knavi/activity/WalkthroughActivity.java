/*
 * Runs a seven-page walkthrough in a ViewPager, each page an image with text. A row of dot views
 * and left/right buttons track the current page. The right button turns into a close button on the
 * last page; pressing it there records that the walkthrough was shown and finishes. Pages are
 * handed to fragments through their argument bundles.
 */
package jp.co.garrebex.knavi.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.datdo.mobilib.util.MblUtils;

import java.io.Serializable;

import jp.co.garrebex.knavi.R;

public class WalkthroughActivity extends BaseActivity {

    /**
     * Saved as true only when the user closes from the last page; back is disabled, so that is the
     * only exit this screen offers.
     */
    private static final String PREF_DID_SHOW_WALKTHROUGH = "CarrierActivity.did_show_walkthrough";

    /**
     * The dot ids map by position to pages, so the dot count has to match the page count for each
     * page to light a dot.
     */
    private final int[] DOTS = {R.id.dot_0, R.id.dot_1, R.id.dot_2, R.id.dot_3, R.id.dot_4, R.id.dot_5, R.id.dot_6};
    private ViewPager mViewPager;
    private PageAdapter mAdapter;
    private ImageButton mLeftButton;
    private ImageButton mRightButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mAdapter = new PageAdapter(new Page[] {
            new Page(R.drawable.walkthrough_00_boot, R.string.walkthrough_tutorial_text_0),
            new Page(R.drawable.walkthrough_01_home, R.string.walkthrough_tutorial_text_1),
            new Page(R.drawable.walkthrough_02_spot, R.string.walkthrough_tutorial_text_2),
            new Page(R.drawable.walkthrough_03_photo, R.string.walkthrough_tutorial_text_3),
            new Page(R.drawable.walkthrough_04_home, R.string.walkthrough_tutorial_text_4),
            new Page(R.drawable.walkthrough_05_keyword, R.string.walkthrough_tutorial_text_5),
            new Page(R.drawable.walkthrough_06_result, R.string.walkthrough_tutorial_text_6)
        });
        mViewPager.setAdapter(mAdapter);
        ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                int currentPage = position;

                // Exactly one dot is selected, the one whose index equals the new position.
                for (int i = 0; i < DOTS.length; i++) {
                    View dot = findViewById(DOTS[i]);
                    dot.setSelected(i == position);

                }
                // INVISIBLE rather than GONE keeps the left button's space, so the right button
                // does not shift on the first page.
                if (currentPage == 0) {
                    mLeftButton.setVisibility(View.INVISIBLE);
                } else {
                    mLeftButton.setVisibility(View.VISIBLE);
                }
                // With 7 pages, position 6 shows the close icon and positions 0 to 5 show the
                // arrow.
                if (currentPage == mAdapter.getCount() - 1) {
                    mRightButton.setImageResource(R.drawable.icon_close_walkthrough);
                } else {
                    mRightButton.setImageResource(R.drawable.icon_arrow_right_walkthrough);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        mViewPager.setOnPageChangeListener(viewPagerListener);

        mLeftButton = (ImageButton) findViewById(R.id.left_button);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentItem = mViewPager.getCurrentItem();
                if (currentItem > 0) {
                    mViewPager.setCurrentItem(--currentItem);
                }
            }
        });

        mRightButton = (ImageButton) findViewById(R.id.right_button);
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentItem = mViewPager.getCurrentItem();
                // On the last page (index 6 of 7) the else branch runs: the preference is
                // committed synchronously, then the activity finishes.
                if (currentItem < mAdapter.getCount() - 1) {
                    mViewPager.setCurrentItem(++currentItem);
                } else {
                    MblUtils.getPrefs().edit().putBoolean(PREF_DID_SHOW_WALKTHROUGH, true).commit();
                    finish();
                }
            }
        });

        // The pager does not report the initial page, so the listener is called by hand to set the
        // dots and buttons. This must come after both buttons are assigned, since the listener
        // uses them.
        viewPagerListener.onPageSelected(0);

    }

    @Override
    public void onBackPressed() {
        // disable back button
    }

    /**
     * Builds a new PageFragment for each position on demand and passes that position's Page in the
     * arguments bundle.
     */
    private class PageAdapter extends FragmentStatePagerAdapter {

        Page[] mPages;

        public PageAdapter(Page[] pages) {
            super(getSupportFragmentManager());
            this.mPages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            // Page is Serializable so it can go into the Bundle and survive fragment recreation.
            bundle.putSerializable("page", mPages[position]);
            Fragment f = new PageFragment();
            f.setArguments(bundle);
            return f;
        }

        @Override
        public int getCount() {
            return mPages.length;
        }
    }

    /**
     * Public and static so the framework can recreate it without an outer instance; its data comes
     * only from getArguments().
     */
    public static class PageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_walkthrough_page, container, false);
            Page page = null;
            Bundle args = getArguments();
            if (args != null) {
                page = (Page) args.getSerializable("page");
            }
            // If no page arrived, the inflated layout is returned without its text and image, and
            // an error is logged.
            if (page != null) {
                ((TextView) v.findViewById(R.id.text)).setText(page.textResId);
                ((ImageView) v.findViewById(R.id.image)).setImageResource(page.imageResId);
            } else {
                Log.e("WalkThroughActivity", "page is null");
            }
            return v;
        }
    }

    private static class Page implements Serializable {

        int imageResId;
        int textResId;

        public Page(int imageResId, int textResId) {
            this.imageResId = imageResId;
            this.textResId = textResId;
        }
    }

}
