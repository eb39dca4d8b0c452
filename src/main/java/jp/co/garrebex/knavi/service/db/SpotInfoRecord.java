/*
 * Keeps one spot's digest and metaphor texts with yes/no survey tallies and percentage strings,
 * saving tallies and answered flags through ConfigurationManager under the spot id. The
 * constructor loads saved counts and derives percentages. updateAnswerCount replaces either tally
 * from supplied counts, while answerDigest and anserMetaphor replace one tally and also mark it
 * answered. Each count array holds yes at 0, no at 1 and their sum at 2, and ratios are recomputed
 * only when that sum is positive, so a zero total keeps the previous strings.
 */
package jp.co.garrebex.knavi.service.db;

import java.util.Locale;

import jp.co.garrebex.knavi.service.ConfigurationManager;

/**
 * スポット情報保持クラス
 *
 */
public class SpotInfoRecord {

    /**
     * The constructor replaces this default, and the id then keys every ConfigurationManager read
     * and write.
     */
    private String mSpotId = "0"; // スポットID

    private String mRequestId = ""; // リクエストID

    private String mDigest = null; // スポットダイジェスト情報

    private String mMetaphor = null; // スポットメタファー情報

    private boolean mDigestAnswered = false; // スポットダイジェスト情報へのアンケート回答済みフラグ

    private boolean mMetaphorAnswered = false; // スポットメタファー情報へのアンケート回答済みフラグ

    /**
     * The constructor replaces this initializer with the array ConfigurationManager returns, and
     * later updates write into that array before saving it again.
     */
    private int mDigestCount[] = {0, 0, 0}; // ダイジェスト情報へのアンケート結果 0=はい、1=いいえ、2=計

    private int mMetaphorCount[] = {0, 0, 0}; // メタファー情報へのアンケート結果 0=はい、1=いいえ、2=計

    /**
     * Ratios start as the text 0.0%, but computed ones are whole percents such as 67%.
     */
    private String mDigestRatio[] = {"0.0%", "0.0%"}; // ダイジェスト情報へのアンケート投票率。0=はい、1=いいえ

    private String mMetaphorRatio[] = {"0.0%", "0.0%"}; // メタファー情報へのアンケート投票率。0=はい、1=いいえ

    /**
     * コンストラクタ.
     * @param spotID スポットID
     * @param digest スポットダイジェスト情報
     * @param metaphor スポットメタファー情報
     */
    public SpotInfoRecord(String spotID, String digest, String metaphor) {

        mSpotId = spotID;
        mDigest = digest;
        mMetaphor = metaphor;

        // The loaded array needs at least three entries, since index 2 is read as the total.
        mDigestCount = ConfigurationManager.getDigestAnswerCount(mSpotId);
        if (mDigestCount[2] > 0) {
            // Example: yes 2 of 3 gives 66.67, rounded to 67, so 67% with 33% for no; each side is
            // rounded on its own, so yes 1 of 8 gives 13% and no 7 gives 88%, together 101%.
            float yes = Math.round((float)mDigestCount[0] / (float)mDigestCount[2] * 100.0F);
            // Locale.JAPAN keeps the output independent of the device locale.
            mDigestRatio[0] = String.format(Locale.JAPAN, "%.0f%%", yes);
            float no = Math.round((float)mDigestCount[1] / (float)mDigestCount[2] * 100.0F);
            mDigestRatio[1] = String.format(Locale.JAPAN, "%.0f%%", no);
        }

        mMetaphorCount = ConfigurationManager.getMetaphorAnswerCount(mSpotId);
        if (mMetaphorCount[2] > 0) {
            float yes = Math.round((float)mMetaphorCount[0] / (float)mMetaphorCount[2] * 100.0F);
            mMetaphorRatio[0] = String.format(Locale.JAPAN, "%.0f%%", yes);
            float no = Math.round((float)mMetaphorCount[1] / (float)mMetaphorCount[2] * 100.0F);
            mMetaphorRatio[1] = String.format(Locale.JAPAN, "%.0f%%", no);
        }
    }

    /**
     * スポット情報を更新する
     *
     * @param digest スポットダイジェスト情報
     * @param metaphor スポットメタファー情報
     */
    public void update(String digest, String metaphor) {
        // Replaces only the texts; tallies, ratios and request id stay as they were.
        mDigest = digest;
        mMetaphor = metaphor;

        return;
    }

    /**
     * アンケート回答結果を更新する
     *
     * @param requestId リクエストID
     * @param digestAnswerCount ダイジェスト結果[0=はい、1=いいえ]
     * @param metaphorAnswerCount アンケート結果[0=はい、1=いいえ]
     */
    public void updateAnswerCount(String requestId, int[] digestAnswerCount, int[] metaphorAnswerCount) {
        // The request id is stored even when both arrays are null.
        mRequestId = requestId;

        // A null array leaves that tally, its ratios and its saved copy unchanged; a non-null one
        // needs at least two entries, and its total is recomputed rather than read from index 2.
        if (digestAnswerCount != null) {
            mDigestCount[0] = digestAnswerCount[0];
            mDigestCount[1] = digestAnswerCount[1];
            mDigestCount[2] = digestAnswerCount[0] + digestAnswerCount[1];

            if (mDigestCount[2] > 0) {
                float yes = Math.round((float)mDigestCount[0] / (float)mDigestCount[2] * 100.0F);
                mDigestRatio[0] = String.format(Locale.JAPAN, "%.0f%%", yes);
                float no = Math.round((float)mDigestCount[1] / (float)mDigestCount[2] * 100.0F);
                mDigestRatio[1] = String.format(Locale.JAPAN, "%.0f%%", no);
            }

            // Saved after the total is set so the stored array is complete; this path leaves the
            // answered flag alone.
            ConfigurationManager.setDigestAnswerCount(mSpotId, mDigestCount);
        }

        if (metaphorAnswerCount != null) {
            mMetaphorCount[0] = metaphorAnswerCount[0];
            mMetaphorCount[1] = metaphorAnswerCount[1];
            mMetaphorCount[2] = metaphorAnswerCount[0] + metaphorAnswerCount[1];

            if (mMetaphorCount[2] > 0) {
                float yes = Math.round((float)mMetaphorCount[0] / (float)mMetaphorCount[2] * 100.0F);
                mMetaphorRatio[0] = String.format(Locale.JAPAN, "%.0f%%", yes);
                float no = Math.round((float)mMetaphorCount[1] / (float)mMetaphorCount[2] * 100.0F);
                mMetaphorRatio[1] = String.format(Locale.JAPAN, "%.0f%%", no);
            }

            ConfigurationManager.setMetaphorAnswerCount(mSpotId, mMetaphorCount);
        }

        return;
    }

    /**
     * ダイジェスト情報アンケートを回答する
     *
     * @param yes アンケート結果はい
     * @param no アンケート結果いいえ
     */
    public void answerDigest(int yes, int no) {

        // yes and no are full tallies, not increments, so the previous counts are overwritten.
        mDigestCount[0] = yes;
        mDigestCount[1] = no;
        mDigestCount[2] = yes +no;

        // With yes and no both 0 the ratios keep their earlier strings, though the answer is still
        // recorded.
        if (mDigestCount[2] > 0) {
            float yesRatio = Math.round((float)mDigestCount[0] / (float)mDigestCount[2] * 100.0F);
            mDigestRatio[0] = String.format(Locale.JAPAN, "%.0f%%", yesRatio);
            float noRatio = Math.round((float)mDigestCount[1] / (float)mDigestCount[2] * 100.0F);
            mDigestRatio[1] = String.format(Locale.JAPAN, "%.0f%%", noRatio);
        }

        // Saves the flag under the spot id, where isDigestAnswered later reads it.
        setDigestAnswered(true);
        ConfigurationManager.setDigestAnswerCount(mSpotId, mDigestCount);
        return;
    }

    /**
     * メタファー情報アンケートを回答する
     *
     * @param yes アンケート結果はい
     * @param no アンケート結果いいえ
     */
    public void anserMetaphor(int yes, int no) {

        // Mirrors answerDigest for the metaphor tally, overwriting counts rather than adding to
        // them.
        mMetaphorCount[0] = yes;
        mMetaphorCount[1] = no;
        mMetaphorCount[2] = yes + no;

        if (mMetaphorCount[2] > 0) {
            float yesRatio = Math.round((float)mMetaphorCount[0] / (float)mMetaphorCount[2] * 100.0F);
            mMetaphorRatio[0] = String.format(Locale.JAPAN, "%.0f%%", yesRatio);
            float noRatio = Math.round((float)mMetaphorCount[1] / (float)mMetaphorCount[2] * 100.0F);
            mMetaphorRatio[1] = String.format(Locale.JAPAN, "%.0f%%", noRatio);
        }

        setMetaphorAnswered(true);
        ConfigurationManager.setMetaphorAnswerCount(mSpotId, mMetaphorCount);

        return;
    }

    /**
     * ダイジェスト表示許可を返す。
     *
     * @return ダイジェスト表示可能[true:表示可能、false:表示しない]
     */
    public boolean isDigestEnabled() {

        // Null or empty text disables display; whitespace-only text still counts as enabled.
        if ((mDigest != null) && !"".equals(mDigest)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * メタファー表示許可を返す。
     *
     * @return メタファー表示可能[true:表示可能、false:表示しない]
     */
    public boolean isMetaphorEnabled() {

        if ((mMetaphor != null) && !"".equals(mMetaphor)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * ダイジェスト情報へのアンケート回答済みフラグを返す
     *
     * @return ダイジェスト情報へのアンケート回答済みフラグ[true:回答済み、false:未回答]
     */
    public boolean isDigestAnswered() {
        // Reads the saved flag rather than the field, so it reflects an answer saved for the same
        // spot id by any instance.
        return ConfigurationManager.isDigestAnswered(mSpotId);
    }

    /**
     * ダイジェスト情報へのアンケート回答セットする
     *
     * @param answered true:ダイジェスト情報に回答済み／false:未回答
     */
    protected void setDigestAnswered(boolean answered) {
        // Updates both the field and the saved flag keyed by the spot id.
        mDigestAnswered = answered;
        ConfigurationManager.setDigestAnswered(mSpotId, answered);

        return;
    }

    /**
     * メタファー情報へのアンケート回答済みフラグを返す
     *
     * @return スポットメタファー情報へのアンケート回答済みフラグ[true:回答済み、false:未回答]
     */
    public boolean isMetaphorAnswered() {
        return ConfigurationManager.isMetaphorAnswered(mSpotId);
    }

    /**
     * メタファー情報へのアンケート回答セットする
     *
     * @param answered true:メタファー情報に回答済み／false:未回答
     */
    protected void setMetaphorAnswered(boolean answered) {
        mMetaphorAnswered = answered;
        ConfigurationManager.setMetaphorAnswered(mSpotId, answered);

        return;
    }

    /**
     * リクエストIDを取得する.
     *
     * @return 現在のリクエストIDを返す
     */
    public String getRequestId() {
        return mRequestId;
    }

    /**
     * ダイジェストアンケート結果を取得する.
     *
     * @return ダイジェストアンケート結果の配列 0=>はいの結果 1=>いいえの結果 2=>回答数
     */
    public int[] getDigestCount() {
        // Returns the live array, so a caller's writes change this record's tallies and what is
        // saved next.
        return mDigestCount;
    }

    /**
     * ダイジェストアンケートの投票率を取得する.
     *
     * @return ダイジェストアンケートの投票率<br>
     *            [0=はいの投票率、1=いいえの投票率 実数%を文字列に変換<br>]
     */
    public String[] getDigestRatio() {
        // The returned array is the one this object rewrites, so later answers show through a held
        // reference.
        return mDigestRatio;
    }

    /**
     * メタファーアンケート結果を取得する.
     *
     * @return メタファーアンケート結果の配列 0=>はいの結果 1=>いいえの結果 2=>回答数
     */
    public int[] getMetaphorCount() {
        return mMetaphorCount;
    }

    /**
     * メタファーアンケートの投票率を取得する.
     *
     * @return メタファーアンケートの投票率<br>
     *            [0=はいの投票率、1=いいえの投票率 値は実数%を文字列に変換<br>]
     */
    public String[] getMetaphorRatio() {
        return mMetaphorRatio;
    }
}
