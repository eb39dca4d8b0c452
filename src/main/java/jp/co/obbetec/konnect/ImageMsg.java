/*
 * Image message that keeps a full-size image ID and a thumbnail ID, packed into the message data
 * as the two IDs joined by a newline. The package constructor parses that data into the two
 * fields. The public constructor passes null data, so both IDs stay null until the setters run.
 * getDataFromIds builds the packed string.
 */
package jp.co.obbetec.konnect;

public class ImageMsg extends UserMsg {
	private static final String IMAGE_MESSAGE_DATA_FULLSIZE_ID = "%fullsize_id$"; //$NON-NLS-1$
	private static final String IMAGE_MESSAGE_DATA_SEPARATOR = "\n"; //$NON-NLS-1$
	/**
	 * Full-size placeholder, a newline, then the thumbnail placeholder, each replaced in
	 * getDataFromIds.
	 */
	private static final String IMAGE_MESSAGE_DATA_TEMPLATE = IMAGE_MESSAGE_DATA_FULLSIZE_ID + IMAGE_MESSAGE_DATA_SEPARATOR + "%thumbnail_id$"; //$NON-NLS-1$
	private static final String IMAGE_MESSAGE_DATA_THUMBNAIL_ID = "%thumbnail_id$"; //$NON-NLS-1$
	private String imageId;
	private String thumbnailId;

	ImageMsg(final String id, final String roomId, final String userId, final String body,
			final String data, final String[] toUsers, final int readCount,
			final String extra) {
		super(id, roomId, userId, body, "image", data, toUsers, 0, 0, null, readCount, extra); //$NON-NLS-1$
		if (data != null && !"".equals(data)) { //$NON-NLS-1$
			final String[] splitted = data.split(IMAGE_MESSAGE_DATA_SEPARATOR);
			// Only an exact two-part split sets the IDs: "a\nb" gives imageId "a" and thumbnailId
			// "b", while "a\n" splits to one part because trailing empty strings are dropped,
			// leaving both null.
			if (splitted.length == 2) {
				this.imageId = splitted[0];
				this.thumbnailId = splitted[1];
			}
		}
	}
	
	/**
	 * 画像メッセージを新規に作成します。
	 * 
	 * @param roomId ルームID
	 * @param senderId 送信者のユーザID
	 * @param text 添付テキスト
	 * @param extra 付加情報
	 */
	public ImageMsg(String roomId, String senderId, String text, String[] destUsers, String extra) {
		this(null, roomId, senderId, text, null, destUsers, 0, extra);
	}
	
	/**
	 * 画像のIDを取得します。
	 * 
	 * @return 画像のID
	 */
	public String getImageId() {
		return imageId;
	}

	/**
	 * サムネイル画像のIDを取得します。
	 * 
	 * @return サムネイル画像のID。
	 */
	public String getThumbnailId() {
		return thumbnailId;
	}
	
	/**
	 * 画像のIDを設定します。
	 * 
	 * @param imageId 画像のID
	 */
	public void setImageId(final String imageId) {
		this.imageId = imageId;
	}

	/**
	 * サムネイル画像のIDを設定します。
	 * 
	 * @param thumbnailId サムネイル画像のID
	 */
	public void setThumbnailId(final String thumbnailId) {
		this.thumbnailId = thumbnailId;
	}

	/**
	 * For example imageId "a" and thumbnailId "b" give "a\nb", the form the package constructor
	 * splits apart.
	 */
	static String getDataFromIds(final String imageId, final String thumbnailId) {
		return IMAGE_MESSAGE_DATA_TEMPLATE
				.replace(IMAGE_MESSAGE_DATA_FULLSIZE_ID, imageId)
				.replace(IMAGE_MESSAGE_DATA_THUMBNAIL_ID, thumbnailId);
	}

}
