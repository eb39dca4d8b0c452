/*
 * Builds a stamp note list in which spots are grouped by town. Each group is a collapsible label
 * row followed by rows of six stamp cells, with the last row padded by empty cells. Label rows
 * count collected stamps on a background thread and show "(collected/total)". Clicking a label
 * removes its rows from the adapter data or inserts them again right after the label. Stamp cells
 * load their icon from StampCache and open the spot detail screen on click.
 */
package jp.co.garrebex.knavi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.datdo.mobilib.adapter.MblUniversalAdapter;
import com.datdo.mobilib.adapter.MblUniversalItem;
import com.datdo.mobilib.adapter.MblUniversalMultipartItem;
import com.datdo.mobilib.adapter.MblUniversalSinglePartItem;
import com.datdo.mobilib.cache.MblCacheMaster;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.model.Stamp;
import jp.co.garrebex.knavi.screen.BaseScreen;
import jp.co.garrebex.knavi.screen.SpotDetailScreen;
import jp.co.garrebex.knavi.server.cache.StampCache;
import jp.co.garrebex.knavi.util.Util;

public class StampAdapter extends MblUniversalAdapter {

    /**
     * Number of cells per row; every row is padded up to exactly this count.
     */
    private static final int N_COLS = 6;
    private BaseScreen mScreen;

    public StampAdapter(BaseScreen screen) {
        super(screen.getContext());
        mScreen = screen;
    }

    public void changeDataForStampNote(final List<Spot> spots) {
        // The whole list is cleared and rebuilt inside the runnable given to changeDataSafely.
        changeDataSafely(new Runnable() {
            @Override
            public void run() {
                // clear
                getData().clear();
                // group spots by town
                Map<String, List<Spot>> stampDic = new HashMap<String, List<Spot>>();
                // The HashMap keeps spots within a group in input order, but the order of the
                // groups follows the map's iteration, not the order of the input.
                for (Spot s : spots) {
                    String field = getGroupingField(s);
                    List<Spot> stamps = stampDic.get(field);
                    if (stamps == null) {
                        stamps = new ArrayList<Spot>();
                        stampDic.put(field, stamps);
                    }
                    stamps.add(s);
                }
                // fill data by stamp group
                List<StampLabelItem> stampLabelItems = new ArrayList<StampLabelItem>();
                for (String groupName : stampDic.keySet()) {
                    List<Spot> groupedSpots = stampDic.get(groupName);
                    // prepare stamp items (6 items per long item)
                    List<MblUniversalMultipartItem> multipartItems = new ArrayList<MblUniversalMultipartItem>();
                    List<MblUniversalSinglePartItem> stampItems = null;
                    List<String> stampIds = new ArrayList<String>();
                    // For example, a group of 14 spots opens rows at i=0, 6 and 12. The first two
                    // rows close when full, and the third closes at i=13 with 4 empty cells,
                    // giving 3 rows.
                    for (int i = 0; i < groupedSpots.size(); i++) {
                        Spot s = groupedSpots.get(i);
                        StampItem si = new StampItem(s);
                        // new stampItems?
                        if (i % N_COLS == 0) {
                            stampItems = new ArrayList<MblUniversalSinglePartItem>();
                        }
                        stampItems.add(si);
                        // complete to make stampItems?
                        if (stampItems.size() == N_COLS || i == groupedSpots.size() - 1) {
                            int nEmptyCells = N_COLS - stampItems.size();
                            for (int k = 1; k <= nEmptyCells; k++) {
                                stampItems.add(new EmptyCell());
                            }
                            MblUniversalMultipartItem mpi = new MblUniversalMultipartItem(stampItems);
                            mpi.setSpacing(1);
                            multipartItems.add(mpi);
                            stampItems = null;
                        }
                        // Collects every spot id in the group so the label can count how many of
                        // them already have stamps.
                        stampIds.add(s.getId());
                    }
                    // create stampLabelItem for this stamp group
                    StampLabelItem slItem = new StampLabelItem(groupName, multipartItems, groupedSpots.size(), stampIds);
                    stampLabelItems.add(slItem);
                }
                Util.getStrings(R.array.address_array);

                // add items to data
                for (StampLabelItem sli : stampLabelItems) {
                    // Every group starts expanded, so each label is directly followed by its rows.
                    // The collapse and expand logic relies on this layout.
                    sli.mExpanded = true;
                    getData().add(sli);
                    getData().addAll(sli.mItems);
                }

                // done
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Spots are grouped by their town.
     */
    private String getGroupingField(Spot s) {
        return s.getTown();
    }

    private class StampItem extends MblUniversalSinglePartItem {

        Spot mSpot;

        public StampItem(Spot spot) {
            mSpot = spot;
        }

        @Override
        public View create(Context context) {
            return LayoutInflater.from(context).inflate(R.layout.cell_stamp, null);
        }

        @Override
        public void display(final View view) {
            // Tagging the view with its spot lets the asynchronous callbacks detect whether the
            // view has since been rebound.
            view.setTag(mSpot);
            final ImageView image = (ImageView) view.findViewById(R.id.image);
            // Clears the previous icon so a recycled cell shows nothing while the stamp is
            // fetched.
            image.setImageBitmap(null);
            StampCache.getInstance().get(mSpot.getId(),
                    new MblCacheMaster.MblGetOneCallback<Stamp>() {

                        @Override
                        public void onSuccess(Stamp obj) {
                            if (view.getTag() == mSpot) {
                                // The icon comes from the stamp's type.
                                image.setImageResource(obj.getType().iconResId);
                            }
                        }

                        @Override
                        public void onError() {
                            if (view.getTag() == mSpot) {
                                image.setImageBitmap(null);
                            }
                        }
                    });

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the detail screen for this cell's spot.
                    SpotDetailScreen.start(mScreen, mSpot.getId());
                }
            });
        }
    }

    /**
     * Group header that owns its rows. mExpanded records whether those rows are currently in the
     * adapter data.
     */
    private class StampLabelItem implements MblUniversalItem {

        String mText;

        List<MblUniversalMultipartItem> mItems;

        List<String> mSpotIds;

        int mSpotCount;

        boolean mExpanded;

        public StampLabelItem(String text, List<MblUniversalMultipartItem> items, int spotCount,
                List<String> spotIds) {
            mText = text;
            mItems = items;
            mSpotCount = spotCount;
            mSpotIds = spotIds;
        }

        @Override
        public View create(Context context) {
            return LayoutInflater.from(context).inflate(R.layout.cell_stamp_label, null);
        }

        @Override
        public void display(final View view) {
            // The group text is used as the tag, so the background count is applied only if the
            // view still shows this group.
            view.setTag(mText);

            // get number of archived spots
            MblUtils.executeOnAsyncThread(new Runnable() {

                @Override
                public void run() {
                    // The count runs off the main thread, and the result is shown on the main
                    // thread. For example, 3 stamped spots out of 14 appear as "(3/14)".
                    final int archivedSpotCount = Stamp.getStampNumberOfSpots(mSpotIds);

                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // update UI
                            if (view.getTag() == mText) {
                                ((TextView) view.findViewById(R.id.text)).setText(mText);
                                ((TextView) view.findViewById(R.id.count_text)).setText("("
                                        + archivedSpotCount + "/" + mSpotCount + ")");
                            }
                        }
                    });
                }
            });

            // arrow icon
            view.findViewById(R.id.arrow_icon).setSelected(mExpanded);
            // click to expand
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The label's position is read before the list changes. Expanding reinserts
                    // the rows directly after it at pos + 1.
                    final int pos = getData().indexOf(StampLabelItem.this);
                    // The flag is flipped right away, so the next tap takes the opposite branch.
                    if (mExpanded) {
                        mExpanded = false;
                        changeDataSafely(new Runnable() {
                            @Override
                            public void run() {
                                getData().removeAll(mItems);
                                notifyDataSetChanged();
                            }
                        });
                    } else {
                        mExpanded = true;
                        changeDataSafely(new Runnable() {
                            @Override
                            public void run() {
                                getData().addAll(pos + 1, mItems);
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Filler that pads a short last row to N_COLS. It reuses the stamp layout with the image
     * hidden and has no tag and no click handler.
     */
    private class EmptyCell extends MblUniversalSinglePartItem {

        public EmptyCell() {
        }

        @Override
        public View create(Context context) {
            return LayoutInflater.from(context).inflate(R.layout.cell_stamp, null);
        }

        @Override
        public void display(final View view) {
            // Only the image is hidden; the cell still takes its place in the row.
            view.findViewById(R.id.image).setVisibility(View.GONE);
        }
    }
}
