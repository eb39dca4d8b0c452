/*
 * Wraps a chat message as a comment on a photo, where the message's room id serves as the photo
 * id. A locally set text overrides the message text in getContent, and update swaps in another
 * comment's message while that override stays in place.
 */
package jp.co.garrebex.knavi.server.konnect;

import android.text.TextUtils;

import jp.co.obbetec.konnect.UserMsg;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;

public class Comment {

    private UserMsg mMsg;
    private String mModifiedContent;

    public Comment(UserMsg msg) {
        mMsg = msg;
    }

    public boolean isMine() {
        return TextUtils.equals(mMsg.getSenderId(), SpotServerApi.getInstance().getUserId());
    }

    public String getId() {
        return mMsg.getId();
    }

    public String getPhotoId() {
        return mMsg.getRoomId();
    }

    public String getSenderId() {
        return mMsg.getSenderId();
    }

    public String getContent() {
        return mModifiedContent != null ? mModifiedContent : mMsg.getText();
    }

    public void setModifiedContent(String modifiedContent) {
        mModifiedContent = modifiedContent;
    }

    public long getTime() {
        return mMsg.getDate();
    }

    public void update(Comment c) {
        mMsg = c.mMsg;
    }
}
