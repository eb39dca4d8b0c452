package jp.co.garrebex.knavi.service;

import com.google.maps.android.geometry.Point;

/**
 * 判定エリア情報を保持するクラス.
 * 
 */
public class DetectArea {
	/** 判定エリアの名称 */
	public String mName;

	/** 判定エリアの左上座標 */
	public Point mLeftTop;

	/** 判定エリアの右下座標 */
	public Point mRightBottom;

	/**
	 * 判定エリア情報を保持するインスタンスを作成する.
	 * 
	 * @param name 判定エリアの名称
	 * @param left 判定エリアの左端座標
	 * @param top 判定エリアの上端座標
	 * @param right 判定エリアの右端座標
	 * @param bottom 判定エリアの下端座標
	 */
	public DetectArea(String name, double left, double top, double right, double bottom) {
		mName = name;
		// left and top become the x and y of one Point, and right and bottom the x and y of the
		// other. Nothing checks that left < right or that top and bottom are ordered.
		mLeftTop = new Point(left, top);
		mRightBottom = new Point(right, bottom);
	}

	/**
	 * 判定エリアの名称を返す.
	 * 
	 * @return 判定エリアの名称
	 */
	public String name() {
		return mName;
	}

	/**
	 * 判定エリアの左上座標を返す.
	 * @return 判定エリアの左上座標
	 */
	public Point leftTop() {
		// The field is public, so this returns the same mutable Point that callers can also reach
		// directly.
		return mLeftTop;
	}

	/**
	 * 判定エリアの右下座標を返す.
	 * @return 判定エリアの右下座標
	 */
	public Point rightBottom() {
		return mRightBottom;
	}

}
