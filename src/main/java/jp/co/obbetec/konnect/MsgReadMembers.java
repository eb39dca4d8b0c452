/*
 * Holds, for one message, the users who have read it and their read times, along with a
 * read-update id. The list is kept ordered by time once it is set.
 */
package jp.co.obbetec.konnect;

import android.util.Pair;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 既読メンバクラス
 */
class MsgReadMembers {
    private String messageId;
    private String readUpdateId;
    private List<Pair<String, Date>> userIdDates;
    public String getMessageId() {
        return messageId;
    }
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getReadUpdateId() {
        return readUpdateId;
    }

    public void setReadUpdateId(String readUpdateId) {
        this.readUpdateId = readUpdateId;
    }
    public List<Pair<String, Date>> getUserIdDates() {
        return userIdDates;
    }
    public void setUserIdDates(List<Pair<String, Date>> userIdDates) {
        this.userIdDates = userIdDates;
        // Sorts the given list itself, not a copy, so the caller's list is reordered too. Entries
        // are ordered by date, and by user id when dates are equal.
        Collections.sort(this.userIdDates, new Cmp());
    }

    private static class Cmp implements Comparator<Pair<String, Date>> {
        @Override
        public int compare(Pair<String, Date> lhs, Pair<String, Date> rhs) {
            int c = lhs.second.compareTo(rhs.second);
            if (c == 0) {
                c = lhs.first.compareTo(rhs.first);
            }
            return c;
        }
    }
}
