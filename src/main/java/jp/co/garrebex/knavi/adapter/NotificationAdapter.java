/*
 * Shows private and public notifications in one list, with an "no notification" placeholder
 * whenever it is empty. fromNotification maps each model to a row type. A private row builds HTML
 * text for its type and routes taps to photo or spot detail screens, while a public row shows its
 * text with web links. Rows use a different background for read and unread, and markAllRead marks
 * every model read and redraws.
 */
package jp.co.garrebex.knavi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.datdo.mobilib.adapter.MblUniversalAdapter;
import com.datdo.mobilib.adapter.MblUniversalItem;
import com.datdo.mobilib.util.MblLinkMovementMethod;
import com.datdo.mobilib.util.MblLinkRecognizer;
import com.datdo.mobilib.util.MblUtils;
import com.datdo.mobilib.util.MblViewUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.item.EmptyViewItem;
import jp.co.garrebex.knavi.model.Notification;
import jp.co.garrebex.knavi.model.PrivateNotification;
import jp.co.garrebex.knavi.model.PublicNotification;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.screen.BaseScreen;
import jp.co.garrebex.knavi.screen.PhotoDetailScreen;
import jp.co.garrebex.knavi.screen.SpotDetailScreen;
import jp.co.garrebex.knavi.util.Util;

/**
 * <p>
 * Adapter to hold data of notification
 */
public class NotificationAdapter extends MblUniversalAdapter {

	/**
	 * Log tag used when opening a link fails.
	 */
	private static final String TAG = Util.getTag(NotificationAdapter.class);

	private SimpleDateFormat mFormat;

	/**
	 * Screen passed to the detail screens that taps open.
	 */
	private BaseScreen mScreen;

	public NotificationAdapter(BaseScreen screen) {
		super(screen.getContext());
		mScreen = screen;
		mFormat = new SimpleDateFormat(MblUtils.getCurrentContext().getString(R.string.notification_datetime_format));
	}

	/**
	 * Marks the model behind each private and public row as read; the placeholder row is skipped.
	 */
	public void markAllRead() {
		changeDataSafely(new Runnable() {
			@Override
			public void run() {
				for (MblUniversalItem item : getData()) {
					if (item instanceof PrivateNotificationItem) {
						((PrivateNotificationItem) item).notification.setRead(true);
					}
					if (item instanceof PublicNotificationItem) {
						((PublicNotificationItem) item).notification.setRead(true);
					}
				}
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * A lone placeholder is removed before inserting, so it never sits alongside real rows.
	 */
	private void preChangeData() {
		if (getCount() == 1 && getItem(0) instanceof EmptyViewItem) {
			getData().remove(0);
		}
	}

	private void postChangeData() {
		if (getCount() == 0) {
			getData().add(new EmptyViewItem(R.string.no_notification));
		}
	}

	/**
	 * Replaces the whole list; an empty input ends with just the placeholder.
	 */
	public void changeDataForNotificationTabs(final List<? extends Notification> notifications) {
		changeDataSafely(new Runnable() {
			@Override
			public void run() {
				getData().clear();
				for (Notification n : notifications) {
					NotificationItem item = fromNotification(n);
					getData().add(item);
				}
				postChangeData();
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Despite its name, this inserts the notification at the top, at index 0.
	 */
	public void appendData(final Notification notification) {
		changeDataSafely(new Runnable() {
			@Override
			public void run() {
				preChangeData();
				NotificationItem item = fromNotification(notification);
				getData().add(0, item);
				postChangeData();
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Chooses the row type by runtime class; any other Notification subtype returns null.
	 */
	private NotificationItem fromNotification(Notification n) {
		if (n instanceof PrivateNotification) {
			return new PrivateNotificationItem((PrivateNotification) n);
		} else if (n instanceof PublicNotification) {
			return new PublicNotificationItem((PublicNotification) n);
		} else {
			return null;
		}
	}

	/**
	 * Shared base type so both notification rows can be built through fromNotification.
	 */
	private abstract class NotificationItem implements MblUniversalItem {

	}

	private class PrivateNotificationItem extends NotificationItem {

		PrivateNotification notification;

		public PrivateNotificationItem(PrivateNotification notification) {
			this.notification = notification;
		}

		@Override
		public View create(Context context) {
			return LayoutInflater.from(context).inflate(R.layout.cell_notification_private, null);
		}

		@Override
		public void display(View view) {
			view.setTag(notification);

			// 0 means no type matched; then the icon view is not touched.
			int iconResId = 0;
			String content = null;
			Context context = MblUtils.getCurrentContext();
			// A one-element array lets the listener classes read the value the branches below set.
			boolean[] isComment = { false };

			// For comment types, the data is the comment text, HTML-encoded with web links turned
			// into markup; isComment goes to PhotoDetailScreen.start.
			if (notification.getType() == PrivateNotification.Type.MY_PHOTO_COMMENTED) {
				iconResId = R.drawable.icon_comment;
				content = context.getString(R.string.new_comment_on_photo_xxx,
						getLinkRecognizedHtmlText(notification.getData()));
				isComment[0] = true;
			}

			if (notification.getType() == PrivateNotification.Type.OTHER_PHOTO_COMMENTED) {
				iconResId = R.drawable.icon_comment;
				content = context.getString(R.string.new_comment_xxx, getLinkRecognizedHtmlText(notification.getData()));
				isComment[0] = true;
			}

			// The like count text is only HTML-encoded; no links are recognized.
			if (notification.getType() == PrivateNotification.Type.MY_PHOTO_LIKED) {
				iconResId = R.drawable.icon_like_border_black;
				content = context.getString(R.string.xxx_people_like, htmlEncode(notification.getData()));
				isComment[0] = false;
			}

			if (notification.getType() == PrivateNotification.Type.MY_PHOTO_PICKED_UP) {
				iconResId = R.drawable.icon_point;
				content = context.getString(R.string.photo_picked_up_by_admin);
				isComment[0] = false;
			}

			if (notification.getType() == PrivateNotification.Type.MY_COMMENT_PICKED_UP) {
				iconResId = R.drawable.icon_point;
				content = context.getString(R.string.comment_picked_up_by_admin);
				isComment[0] = true;
			}

			// The spot is looked up by target id; if none is found, content stays null and the
			// text is shown blank.
			if (notification.getType() == PrivateNotification.Type.CHECK_IN) {
				iconResId = R.drawable.icon_tab_map_selected;
				Spot spot = Spot.get(notification.getTargetId(), false);
				if (spot != null) {
					content = context.getString(R.string.you_just_pass_by_xxx, htmlEncode(spot.getName()));
				}
				isComment[0] = false;
			}

			ImageView iconImage = (ImageView) view.findViewById(R.id.icon_image);
			if (iconResId > 0) {
				iconImage.setImageResource(iconResId);
			}

			TextView timeText = (TextView) view.findViewById(R.id.time_text);
			timeText.setText(mFormat.format(new Date(notification.getTime())));

			TextView contentText = (TextView) view.findViewById(R.id.content_text);

			// A link tap sets this flag; the text's click listener then clears it and skips
			// opening the target screen, so one tap does not do both.
			final boolean[] isLinkClicked = new boolean[1];

			// fromHtml turns the link markup into spans and the encoded entities back into plain
			// characters.
			contentText.setText(content != null ? Html.fromHtml(content) : "");
			contentText.setMovementMethod(new MblLinkMovementMethod(new MblLinkMovementMethod.MblLinkMovementMethodCallback() {
				@Override
				public void onLongClicked() {

				}

				@Override
				public void onLinkClicked(String link) {
					// A URL that fails to open is only logged; the flag is still set.
					try {
						MblUtils.openWebUrl(link);
					} catch (Exception e) {
						Log.e(TAG, "Can not open web-url: " + link, e);
					}
					isLinkClicked[0] = true;
				}
			}));
			contentText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (isLinkClicked[0]) {
						isLinkClicked[0] = false;
					} else {
						openTargetScreen(isComment[0]);
					}
				}
			});

			// check read/unread
			if (notification.isRead()) {
				// Read rows are white, and unread rows get a distinct background colour.
				view.setBackgroundColor(Color.WHITE);
			} else {
				view.setBackgroundColor(0xFFEDEFF5);
			}

			// listen for clicking event
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap anywhere else on the row also opens the target.
					openTargetScreen(isComment[0]);
				}
			});
		}

		/**
		 * Open detail screen corresponding with this notification's targetId
		 */
		private void openTargetScreen(boolean isComment) {
			// Photo-related types open the photo detail for the target id; CHECK_IN opens the spot
			// detail, and any other type does nothing.
			if (notification.getType() == PrivateNotification.Type.MY_PHOTO_COMMENTED
					|| notification.getType() == PrivateNotification.Type.OTHER_PHOTO_COMMENTED
					|| notification.getType() == PrivateNotification.Type.MY_PHOTO_LIKED
					|| notification.getType() == PrivateNotification.Type.MY_PHOTO_PICKED_UP
					|| notification.getType() == PrivateNotification.Type.MY_COMMENT_PICKED_UP) {
				PhotoDetailScreen.start(mScreen, null, notification.getTargetId(), isComment);
			}
			if (notification.getType() == PrivateNotification.Type.CHECK_IN) {
				SpotDetailScreen.start(mScreen, notification.getTargetId());
			}
		}
	}

	/**
	 * Row for a public notification: link-recognized text, time and read state, with no click
	 * handling.
	 */
	private class PublicNotificationItem extends NotificationItem {

		PublicNotification notification;

		public PublicNotificationItem(PublicNotification notification) {
			this.notification = notification;
		}

		@Override
		public View create(Context context) {
			return LayoutInflater.from(context).inflate(R.layout.cell_notification_public, null);
		}

		@Override
		public void display(View view) {
			view.setTag(notification);
			// The raw data is shown with web links recognized, without HTML parsing.
			MblViewUtil.displayTextWithLinks((TextView) view.findViewById(R.id.content_text), notification.getData(),
					new MblLinkRecognizer.MblOptions().setRecognizeWebUrl(true), null);
			TextView timeText = (TextView) view.findViewById(R.id.time_text);
			timeText.setText(mFormat.format(new Date(notification.getTime())));
			if (notification.isRead()) {
				view.setBackgroundColor(Color.WHITE);
			} else {
				view.setBackgroundColor(0xFFEDEFF5);
			}
		}
	}

	/**
	 * Null passes through unchanged instead of being encoded.
	 */
	private String htmlEncode(String s) {
		return s != null ? TextUtils.htmlEncode(s) : null;
	}

	/**
	 * Null or empty text is returned as is; otherwise it is HTML-encoded before link recognition,
	 * so only the generated links act as markup.
	 */
	private String getLinkRecognizedHtmlText(String s) {
		if (!MblUtils.isEmpty(s)) {
			s = TextUtils.htmlEncode(s);
			// The pattern needs at least one character between the brackets, so "「」" falls through
			// to the plain branch; e.g. "「abc」" is processed as "abc" and then wrapped again.
			if (s.matches("「.+」")) {
				// keep the surrounding brackets out of link recognition
				s = "「" + MblLinkRecognizer.getLinkRecognizedHtmlText(s.substring(1, s.length() - 1),
						new MblLinkRecognizer.MblOptions().setRecognizeWebUrl(true)) + "」";
			} else {
				s = MblLinkRecognizer.getLinkRecognizedHtmlText(s, new MblLinkRecognizer.MblOptions().setRecognizeWebUrl(true));
			}
		}
		return s;
	}
}
