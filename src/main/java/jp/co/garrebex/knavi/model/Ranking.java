/*
 * Holds one row of a point ranking (position, user id, nickname and points) and tells whether the
 * row belongs to the current user by comparing its user id with the one SpotServerApi reports.
 */
package jp.co.garrebex.knavi.model;

import android.text.TextUtils;

import jp.co.garrebex.knavi.server.spot.SpotServerApi;

public class Ranking {

    private int mRank;
    private String mUserId;
    private String mNickname;
    private int mPoint;

    /**
     * TextUtils.equals treats two nulls as equal, so a row with no user id matches when the
     * current user id is also null.
     */
    public boolean isMine() {
        return TextUtils.equals(mUserId, SpotServerApi.getInstance().getUserId());
    }

    public int getRank() {
        return mRank;
    }

    public void setRank(int rank) {
        mRank = rank;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public int getPoint() {
        return mPoint;
    }

    public void setPoint(int point) {
        mPoint = point;
    }

}
