/*
 * A View that repeats a bitmap taken from its XML attributes across its area. The mode attribute
 * sets whether it repeats across, down, or both ways. Attributes are read only by the constructors
 * that receive an AttributeSet. Without a usable bitmap, drawing falls back to View's default.
 */
package jp.co.garrebex.knavi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import jp.co.garrebex.knavi.R;

public class TileView extends View {

    private static final int MODE_X = 0;

    private static final int MODE_Y = 1;

    private static final int MODE_XY = 2;

    private Bitmap mTileBitmap;

    /**
     * 0 repeats across, 1 repeats down, 2 repeats both ways; both ways is used when the attribute
     * is absent.
     */
    private int mTileMode = MODE_XY;

    public TileView(Context context) {
        super(context);
    }

    public TileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr(context, attrs);
    }

    public TileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttr(context, attrs);
    }

    private void initAttr(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TileView, 0, 0);
        int resId;
        resId = a.getResourceId(0, -1);
        if (resId >= 0) {
            Drawable d = context.getResources().getDrawable(resId);
            // Only a BitmapDrawable supplies a tile; any other drawable leaves mTileBitmap null,
            // so nothing is tiled.
            if (d != null && d instanceof BitmapDrawable) {
                mTileBitmap = ((BitmapDrawable) d).getBitmap();
            }
        }
        // The variable is reused for the mode; -1 means the attribute is absent, so the default
        // mode stays.
        resId = a.getInt(1, -1);
        if (resId >= 0) {
            mTileMode = resId;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTileBitmap != null) {
            // Tile counts are rounded up so the last partial tile covers the edge. For a width of
            // 250 and a 100-pixel bitmap, 2.5 becomes 3 tiles at x = 0, 100 and 200.
            int w = (int) Math.ceil(getWidth() * 1f / mTileBitmap.getWidth());
            int h = (int) Math.ceil(getHeight() * 1f / mTileBitmap.getHeight());
            // Mode 0 draws a single row at the top and mode 1 a single column at the left; any
            // other value tiles both ways.
            if (mTileMode == MODE_X) {
                h = 1;
            } else if (mTileMode == MODE_Y) {
                w = 1;
            }
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    canvas.drawBitmap(mTileBitmap, x * mTileBitmap.getWidth(), y * mTileBitmap.getHeight(), null);
                }
            }
        } else {
            super.onDraw(canvas);
        }
    }

}
