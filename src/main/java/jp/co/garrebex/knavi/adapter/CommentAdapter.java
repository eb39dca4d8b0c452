/*
 * Backs a comment list whose first row is a label header, followed by one row per comment and,
 * optionally, a load-more row at the end. Each change runs inside changeDataSafely in a fixed
 * order. First preChangeData strips the "please post" placeholder, then the rows are edited, then
 * postChangeData puts the placeholder back if only the header is left, and finally the adapter is
 * notified. Each row tags its view with itself, so the asynchronous user lookup and the avatar
 * loader can tell whether a recycled view still belongs to that row.
 */
package jp.co.garrebex.knavi.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.datdo.mobilib.adapter.MblUniversalAdapter;
import com.datdo.mobilib.adapter.MblUniversalItem;
import com.datdo.mobilib.cache.MblCacheMaster;
import com.datdo.mobilib.util.MblLinkRecognizer;
import com.datdo.mobilib.util.MblSimpleImageLoader;
import com.datdo.mobilib.util.MblUtils;
import com.datdo.mobilib.util.MblViewUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.imageloader.BaseImageLoader;
import jp.co.garrebex.knavi.adapter.item.EmptyViewItem;
import jp.co.garrebex.knavi.adapter.item.LabelItem;
import jp.co.garrebex.knavi.adapter.item.LoadMoreItem;
import jp.co.garrebex.knavi.engine.OverlayEngine;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.screen.BaseScreen;
import jp.co.garrebex.knavi.screen.MypageScreen;
import jp.co.garrebex.knavi.screen.UserProfileScreen;
import jp.co.garrebex.knavi.server.cache.UserCache;
import jp.co.garrebex.knavi.server.konnect.Comment;
import jp.co.garrebex.knavi.util.Util;

/**
 * <p>
 * Adapter for displaying a list of comments
 */
public class CommentAdapter extends MblUniversalAdapter {

	/**
	 * Ids of picked-up comments, checked at display time to show the marker; it is never null,
	 * because the setter substitutes an empty list.
	 */
	private List<String> mPickedUpComments = new ArrayList<String>();

	/**
	 * Built once from a localized pattern and used to format every comment's time.
	 */
	private SimpleDateFormat mFormat;

	/**
	 * Screen used to launch the sender's profile or my page when an avatar is tapped.
	 */
	private BaseScreen mScreen;

	public CommentAdapter(BaseScreen screen) {
		super(screen.getContext());
		mScreen = screen;
		mFormat = new SimpleDateFormat(MblUtils.getCurrentContext().getString(R.string.comment_datetime_format));
	}

	/**
	 * Only the exact state [header, placeholder] is changed, to [header], so new comment rows land
	 * right after the header.
	 */
	private void preChangeData() {
		if (getCount() == 2 && getItem(1) instanceof EmptyViewItem) {
			getData().remove(1);
		}
	}

	/**
	 * A count of 1 means only the header is left, e.g. after removing the last comment; a count of
	 * 0 gets no placeholder.
	 */
	private void postChangeData() {
		if (getCount() == 1) {
			getData().add(new EmptyViewItem(R.string.please_post_comment_for_this_photo));
		}
	}

	/**
	 * When hasError is set, everything, header included, is replaced by a single "disconnected"
	 * placeholder; otherwise the comments are appended as the next page.
	 */
	public void appendComments(final List<Comment> comments, boolean hasMore, boolean hasError) {
		if (hasError) {
			this.changeData(new EmptyViewItem[] { new EmptyViewItem(R.string.disconnected_cannot_retrieve) });
		} else {
			changeDataSafely(new Runnable() {
				@Override
				public void run() {
					preChangeData();
					// A trailing load-more or placeholder row is dropped so new comments follow
					// the last real comment, e.g. [header, C1, LoadMore] plus [C2] gives [header,
					// C1, C2]. After an error state of [placeholder], this empties the list.
					if (getCount() > 0) {
						MblUniversalItem lastItem = getData().get(getData().size() - 1);
						if (lastItem instanceof LoadMoreItem || lastItem instanceof EmptyViewItem) {
							getData().remove(lastItem);
						}
					}
					// An empty list, whether on the first page or after the error placeholder was
					// removed, gets the header first.
					if (getCount() == 0) {
						getData().add(new LabelItem(MblUtils.getCurrentContext()
								.getString(R.string.comments_of_everybody), R.drawable.icon_comment));
					}
					for (Comment c : comments) {
						getData().add(new CommentItem(c));
					}
					if (hasMore) {
						getData().add(new LoadMoreItem());
					}
					// With no comments and hasMore false, only the header remains and the
					// placeholder is added back.
					postChangeData();
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Inserts at index 1, directly under the header, so the header is expected at index 0.
	 */
	public void prependComment(final Comment comment) {
		changeDataSafely(new Runnable() {
			@Override
			public void run() {
				preChangeData();
				getData().add(1, new CommentItem(comment));
				postChangeData();
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Only the first row whose comment id matches (TextUtils.equals, so two null ids also match)
	 * gets the new comment object; the adapter is notified only when a row was found.
	 */
	public void updateComment(final Comment comment) {
		changeDataSafely(new Runnable() {
			@Override
			public void run() {
				boolean changed = false;
				for (MblUniversalItem i : getData()) {
					if (!(i instanceof CommentItem)) {
						continue;
					}
					CommentItem commentItem = (CommentItem) i;
					if (TextUtils.equals(commentItem.mComment.getId(), comment.getId())) {
						commentItem.mComment = comment;
						changed = true;
						break;
					}
				}
				if (changed) {
					notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * The row is looked up before any placeholder handling; if no id matches, the list is left
	 * untouched and no notification is sent.
	 */
	public void removeComment(final Comment comment) {
		changeDataSafely(new Runnable() {
			@Override
			public void run() {
				CommentItem removedCommentItem = null;
				for (MblUniversalItem i : getData()) {
					if (!(i instanceof CommentItem)) {
						continue;
					}
					CommentItem commentItem = (CommentItem) i;
					if (TextUtils.equals(commentItem.mComment.getId(), comment.getId())) {
						removedCommentItem = commentItem;
						break;
					}
				}
				if (removedCommentItem != null) {
					preChangeData();
					getData().remove(removedCommentItem);
					postChangeData();
					notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * The given list is stored by reference, and a null is turned into an empty list; this does
	 * not call notifyDataSetChanged, so rows already on screen update only when they are displayed
	 * again.
	 */
	public void setPickedUpComments(List<String> pickedUpComments) {
		if (pickedUpComments != null) {
			mPickedUpComments = pickedUpComments;
		} else {
			mPickedUpComments = new ArrayList<String>();
		}
	}

	/**
	 * One row per comment; mUser stays null until the UserCache lookup started in display
	 * succeeds.
	 */
	private class CommentItem implements MblUniversalItem {

		Comment mComment;

		User mUser;
		
		public CommentItem(Comment comment) {
			mComment = comment;
		}

		@Override
		public View create(Context context) {
			return LayoutInflater.from(context).inflate(R.layout.cell_comment, null);
		}

		@Override
		public void display(final View view) {
			// The tag links a recycled view to the item currently shown in it; the loader and the
			// cache callback below both read it.
			view.setTag(this);

			// set listener for avatar view
			view.findViewById(R.id.avatar_image).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping your own avatar opens my page; for anyone else it opens the sender's
					// profile by sender id.
					if (mComment.isMine()) {
						mScreen.startInterceptor(MypageScreen.class, null);
					} else {
						UserProfileScreen.start(mScreen, mComment.getSenderId());
					}
				}
			});

			// load avatar image
			mSenderAvatarLoader.loadImage(view);

			// load user's info
			UserCache.getInstance().get(mComment.getSenderId(), new MblCacheMaster.MblGetOneCallback<User>() {
				@Override
				public void onSuccess(User user) {
					// The user is kept on the item even if the view was reused, so the next
					// display has it available to the avatar loader.
					mUser = user;
					// The view is updated only if it still shows this item; the avatar is loaded
					// again because the earlier call saw a null mUser.
					if (view.getTag() == CommentItem.this) {
						mSenderAvatarLoader.loadImage(view);
						((TextView) view.findViewById(R.id.nickname_text)).setText(user.getNickname());
					}
				}

				@Override
				public void onError() {
				// do nothing
				}
			});

			// time
			((TextView) view.findViewById(R.id.created_at_text)).setText(mFormat.format(new Date(mComment.getTime())));

			// content
			MblViewUtil.displayTextWithLinks((TextView) view.findViewById(R.id.content_text), mComment.getContent(),
					new MblLinkRecognizer.MblOptions().setRecognizeWebUrl(true), null);

			// check state best comment
			final boolean isPickedUp = mPickedUpComments.contains(mComment.getId());
			// The marker is shown only when the comment id is in the picked-up list, and is GONE
			// otherwise.
			final View commentPickedupMarker = view.findViewById(R.id.pickedup_marker);
			commentPickedupMarker.setVisibility(isPickedUp ? View.VISIBLE : View.GONE);
			commentPickedupMarker.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OverlayEngine.getInstance().showOverlayPopup(R.string.this_comment_was_selected_as_best_comment,
							commentPickedupMarker, R.drawable.bg_overlay_popup_1, R.color.overlay_popup_bg_1, null);
				}
			});

			// listen for clicking event
			if (mListener != null) {
				// The row click listener is attached only if setListener ran before this display.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mListener.onCommentClick(mComment);
					}
				});
			}
		}
	}

	/**
	 * Image loader for sender's avatar
	 */
	private MblSimpleImageLoader<User> mSenderAvatarLoader = new BaseImageLoader<User>() {

		// Returns null when the view has no tag or the row's user has not been fetched yet.
		@Override
		protected User getItemBoundWithView(View view) {
			CommentItem temp = (CommentItem) view.getTag();
			return temp != null ? temp.mUser : null;
		}

		@Override
		protected ImageView getImageViewBoundWithView(View view) {
			return (ImageView) view.findViewById(R.id.avatar_image);
		}

		@Override
		protected String getItemId(User item) {
			// The user's icon image value serves as the image id for the loader.
			return item.getIconImage();
		}

		@Override
		protected void retrieveImage(User item, MblSimpleImageLoader.MblRetrieveImageCallback cb) {
			// Fetches by user id, not by the icon value used as the id.
			Util.loadUserAvatar(item.getId(), cb, null);
		}

		@Override
		protected void onError(ImageView imageView, User item) {
			// On failure the avatar is cleared, not left showing a previous image.
			imageView.setImageBitmap(null);
		}
	};

	private Listener mListener;

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Receives the tapped row's comment.
	 */
	public static interface Listener {

		public void onCommentClick(Comment comment);

	}

}
