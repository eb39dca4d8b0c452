/*
 * Represents a chat room: its id, privacy, subscriber counts, unread counts, world and domain,
 * with the descriptive fields grouped into a RoomInfo. The constructor takes those descriptive
 * fields flat and wraps them, and only roomInfo can be replaced afterwards. PushOption maps push
 * settings to and from the integer codes 0, 1 and 2.
 */
package jp.co.obbetec.konnect;

import junit.framework.Assert;

/**
 * Roomクラス
 * Mobi-Chat上のチャットルームに対応
 *
 */
public class Room {
    public enum PushOption {
        DISABLE(0),
        ALL(1),
        ONLY_TO_ME(2);

        /**
         * The integer code for the option. fromCode reverses the mapping, so 2 gives ONLY_TO_ME.
         */
        int mCode;

        PushOption(int code) {
            mCode = code;
        }

        static PushOption fromCode(int code) {
            PushOption ret;
            if (code == DISABLE.mCode) {
                ret = DISABLE;
            } else if (code == ALL.mCode) {
                ret = ALL;
            } else if (code == ONLY_TO_ME.mCode) {
                ret = ONLY_TO_ME;
            } else {
                // Any other code fails through Assert.fail.
                Assert.fail();
                ret = null;
            }
            return ret;
        }
    }
    private String id;
    private boolean privat;
    private boolean oneToOne;
    private int subscriberCount;
    private int subscriberLimit;
    private RoomInfo roomInfo;
    private int unreadCount;
    private int unreadCount2;
    private String world;
    private String domainId;

    /**
     * name through tag2, plus msgValidityPeriod, go into a new RoomInfo; the other arguments are
     * stored directly.
     */
    Room(String id, boolean privat, boolean oneToOne, int subscriberCount, int subscriberLimit,
         String world, String name, String icon, String bgImg, String desc, String extra, String tag1, String tag2,
         int unreadCount, int unreadCount2, int msgValidityPeriod, String domainId) {
        this.id = id;
        this.privat = privat;
        this.oneToOne = oneToOne;
        this.subscriberCount = subscriberCount;
        this.subscriberLimit = subscriberLimit;
        this.world = world;
        this.roomInfo = new RoomInfo(name, icon, bgImg, desc, extra, tag1, tag2, msgValidityPeriod);
        this.unreadCount = unreadCount;
        this.unreadCount2 = unreadCount2;
        this.domainId = domainId;
    }

    /**
     * ルームIDを取得します。
     *
     * @return ルームID
     */
    public String getId() {
        return id;
    }

    /**
     * プライベートルームかないかを取得します。
     *
     * @return プライベートルームの場合 true, それ以外は false
     */
    public boolean isPrivate() {
        return privat;
    }

    /**
     * 1対1ルームかを取得します。
     *
     * @return 1対1ルームの場合true, それ以外並びにプライベートルームでない場合はfalse
     */
    public boolean isOneToOne() {
        return oneToOne;
    }

    /**
     * 未読数を取得します.
     *
     * @return 未読数
     */
    public int getUnreadCount() {
        return unreadCount;
    }


    public int getUnreadCount2() {
        return unreadCount2;
    }

    /**
     * ルーム情報を取得します.
     *
     * @return ルーム情報
     */
    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    /**
     * Replaces the whole RoomInfo. toString reads through it, so it must not be null when toString
     * runs.
     */
    public void setRoomInfo(RoomInfo roomInfo) {
        this.roomInfo = roomInfo;
    }

    public String getWorld() {
        return world;
    }

    public String getDomainId() {
        return domainId;
    }

    /**
     * Flattens the RoomInfo fields to the same level as the room's own fields.
     */
    @Override
    public String toString() {
        return "{id: " + this.id + ", "
                + "private: " + this.privat + ", "
                + "oneToOne: " + this.oneToOne + ", "
                + "subscriberCount: " + this.subscriberCount + ", "
                + "subscriberLimit: " + this.subscriberLimit + ", "
                + "name: " + getRoomInfo().getName() + ", "
                + "icon: " + getRoomInfo().getIcon() + ", "
                + "bgImg: " + getRoomInfo().getBgImg() + ", "
                + "desc: " + getRoomInfo().getDesc() + ", "
                + "extra: " + getRoomInfo().getExtra() + ", "
                + "tag1: " + getRoomInfo().getTag1() + ", "
                + "tag2: " + getRoomInfo().getTag2() + ", "
                + "msgValidityPeriod: " + getRoomInfo().getMsgValidityPeriod() + ", "
                + "unreadCount: " + this.unreadCount + ", "
                + "unreadCount2: " + this.unreadCount2 + ", "
                + "world: " + world + ", "
                + "domainId: " + domainId
                + "}";
    }
}
