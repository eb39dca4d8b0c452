/*
 * Lays out every medal as a grid three cells wide, where each list row is one multipart item
 * holding three square cells. The cell size is computed once from the screen width, and whether a
 * medal is achieved comes from the given id list. A short last row is padded with invisible empty
 * cells so its cells keep the same size.
 */
package jp.co.garrebex.knavi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.datdo.mobilib.adapter.MblUniversalAdapter;
import com.datdo.mobilib.adapter.MblUniversalMultipartItem;
import com.datdo.mobilib.adapter.MblUniversalSinglePartItem;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.engine.OverlayEngine;
import jp.co.garrebex.knavi.model.Medal;

/**
 * <p>
 * Adapter to display all medals (achieved or haven't achieved)
 *
 */
public class MedalAdapter extends MblUniversalAdapter {

	/**
	 * Number of cells in each row.
	 */
	private static final int N_COLS = 3;

	private static final int HORIZONTAL_SPACING_IN_DP = 1;

	/**
	 * Side length, in px, of each square cell.
	 */
	private int mCellSize;

	public MedalAdapter() {
		super(MblUtils.getCurrentContext());
		int screenWidth = MblUtils.getDisplaySizes()[0];
		int sumHorizontalSpacing = MblUtils.pxFromDp(HORIZONTAL_SPACING_IN_DP * (N_COLS - 1));
		// Integer division drops the remainder; e.g. a 1080 px screen where pxFromDp(2) gives 6
		// makes (1080 - 6) / 3 = 358.
		mCellSize = (screenWidth - sumHorizontalSpacing) / N_COLS;
	}

	/**
	 * Clears the list and rebuilds it completely from the medals.
	 */
	public void changeDataForMedalList(final List<Medal> medals, final List<Integer> achievedMedalIds) {
		changeDataSafely(new Runnable() {
			@Override
			public void run() {
				getData().clear();
				List<MblUniversalSinglePartItem> cells = null;
				for (Medal m : medals) {
					// A medal counts as achieved when its id appears in achievedMedalIds.
					final MedalItem cell = new MedalItem(m, achievedMedalIds.contains(m.getId()));
					if (cells == null) {
						cells = new ArrayList<MblUniversalSinglePartItem>();
					}
					cells.add(cell);
					// A row is closed at three cells or at the last medal; e.g. 7 medals give rows
					// of 3, 3, and then 1 medal plus 2 empty cells.
					if (cells.size() == N_COLS || medals.indexOf(m) == medals.size() - 1) {
						// This is zero for a full row, so nothing is padded.
						final int nEmptyCells = N_COLS - cells.size();
						for (int k = 1; k <= nEmptyCells; k++) {
							cells.add(new EmptyCell());
						}
						getData().add(new MblUniversalMultipartItem(cells));
						cells.clear();
					}
				}
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Uses the medal layout but hides its image and text with INVISIBLE, not GONE, so the cell
	 * keeps its square size.
	 */
	private class EmptyCell extends MblUniversalSinglePartItem {

		@Override
		public View create(Context context) {
			return LayoutInflater.from(context).inflate(R.layout.cell_medal, null);
		}

		@Override
		public void display(View view) {
			// The square size is applied on every display, because the inflated layout's own size
			// is not used.
			view.setLayoutParams(new FrameLayout.LayoutParams(mCellSize, mCellSize));
			view.findViewById(R.id.image).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.text).setVisibility(View.INVISIBLE);
		}

	}

	private class MedalItem extends MblUniversalSinglePartItem {

		Medal mMedal;

		boolean mIsAchieved;

		public MedalItem(Medal medal, boolean isAchieved) {
			mMedal = medal;
			mIsAchieved = isAchieved;
		}

		@Override
		public View create(Context context) {
			return LayoutInflater.from(context).inflate(R.layout.cell_medal, null);
		}

		@Override
		public void display(final View view) {
			view.setLayoutParams(new FrameLayout.LayoutParams(mCellSize, mCellSize));

			((ImageView) view.findViewById(R.id.image)).setImageResource(mMedal.getIconResId(mIsAchieved));

			TextView text = ((TextView) view.findViewById(R.id.text));
			text.setText(mMedal.getName());
			// The enabled state differs between achieved and unachieved medals, so the text can be
			// styled accordingly.
			text.setEnabled(mIsAchieved);

			// Tapping a cell, achieved or not, shows the medal's text in a popup anchored on its
			// image.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OverlayEngine.getInstance().showOverlayPopup(mMedal.getText(), view.findViewById(R.id.image),
							R.drawable.bg_overlay_popup_2, R.color.overlay_popup_bg_2, null);
				}
			});
		}
	}
}
