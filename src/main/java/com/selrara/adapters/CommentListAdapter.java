/*
 * Feeds a RecyclerView with comments. Each row shows an avatar loaded through Universal Image
 * Loader, the author name with the country, and the comment text. Tapping the name or the text
 * reads the comment aloud when TTS is on. Tapping the avatar opens a menu to chat with the author,
 * view their profile or report them. New rows are added at the end by addAll or at the top by
 * addUserComment, and each call notifies exactly the inserted range.
 */
package com.selrara.adapters;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralviren.brucha.fragments.ChatFragment;
import com.ralviren.brucha.fragments.ImChatFragment;
import com.ralviren.brucha.fragments.PauseOnRecyclerScrollListener;
import com.ralviren.brucha.fragments.ReportFragment;
import com.ralviren.brucha.fragments.UserInfoFragment;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.brucha.registration.SettingsDialog;
import com.ralviren.brucha.registration.SettingsManager;
import com.ralviren.brucha.views.CircledBitmapDisplayer;
import com.ralviren.texttospeech.TTS;
import com.gdthaigirlsdating.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.selrara.models.PlComment;

import java.util.ArrayList;
import java.util.List;

public class CommentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	LayoutInflater inflater;
	Activity mActivity;
	/**
	 * Starts empty in the constructor; list index equals adapter position.
	 */
	List<PlComment> comments;
	/**
	 * Refreshed from settings on each read-aloud tap.
	 */
	private SettingsDialog.Tts state;
	private PauseOnRecyclerScrollListener pauseOnRecyclerScrollListener = new PauseOnRecyclerScrollListener(ImageLoader.getInstance(), false, true);

	public CommentListAdapter(LayoutInflater inflater, Activity activity) {
		this.inflater = inflater;
		this.comments = new ArrayList<>();
		this.mActivity = activity;

	}

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;

	public void addAll(List<PlComment> comments) {
		// The old size is taken first so the notice starts at the first new row; for example, 3
		// existing plus 2 new notifies start 3, count 2.
		int size = this.comments.size();
		this.comments.addAll(comments);
		notifyItemRangeInserted(size, comments.size());
	}

	public void addUserComment(PlComment comment) {
		if (comments == null)
			comments = new ArrayList<>();
		// Index 0 puts the user's own comment first; notifying one row at 0 shifts the others down
		// without redrawing all.
		comments.add(0, comment);
		notifyItemRangeInserted(0, 1);
	}

	@Override
	public int getItemCount() {
		int count = 0;
		// Null or empty list gives 0, otherwise the list size.
		if (comments != null && comments.size() > 0) {
			count = comments.size();
		}
		return count;
	}

	private boolean isPositionHeader(int position) {
		return position == 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Only position 0 reports the header type.
		return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		// The view type is ignored here, so every row gets the same comment layout.
		return new CommentViewHolder(inflater.inflate(R.layout.comment, null));
	}

	public class CommentViewHolder extends RecyclerView.ViewHolder {
		private View view;
		private ImageView ava;
		private TextView name;
		private TextView comment;

		public CommentViewHolder(View itemView) {
			super(itemView);
			view = itemView;
			ava = (ImageView) view.findViewById(R.id.comment_text);
			name = (TextView) view.findViewById(R.id.name);
			comment = (TextView) view.findViewById(R.id.friends_filter_switch);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		final PlComment item = comments.get(position);
		// An integer from resources picks the avatar displayer: circled, rounded corners, or the
		// loader's default when it matches neither constant.
		int avatarType = mActivity.getResources()
				.getInteger(org.linphone.R.id.dont);

		// One placeholder covers loading, failure and an empty URI. The view is reset before
		// loading, so a recycled row does not keep the previous avatar. Images are downsampled by
		// powers of two, cached in memory and turned by EXIF data.
		DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showImageOnFail(org.linphone.R.drawable.dialer_alt_background)
				.showImageForEmptyUri(org.linphone.R.drawable.dialer_alt_background)
				.showImageOnLoading(org.linphone.R.drawable.dialer_alt_background)
				.resetViewBeforeLoading(true)
				.considerExifParams(true);

		if (avatarType == ImChatFragment.CIRCLED_AVATARS) {
			displayOptionsBuilder.displayer(new CircledBitmapDisplayer());
		} else if (avatarType == ImChatFragment.ROUNDED_CORNERS_AVATARS) {
			displayOptionsBuilder.displayer(new CircledBitmapDisplayer(0, 4));
		}

		DisplayImageOptions displayImageOptions = displayOptionsBuilder.build();

		// Cancels any load still pending on this recycled ImageView, so an earlier row's avatar
		// cannot arrive on it late.
		ImageLoader.getInstance()
				.cancelDisplayTask(((CommentViewHolder) viewHolder).ava);
		ImageLoader.getInstance()
				.displayImage(item.getAvatar(), ((CommentViewHolder) viewHolder).ava,
						displayImageOptions);

		// One listener is shared by name and text. It captures this row's item, so a tap reads
		// that comment's text and checks the TTS setting at tap time.
		View.OnClickListener readAloud = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				state = SettingsManager.getTtsSettings(mActivity);
				TTS.interruptTts();
				if (state == SettingsDialog.Tts.TTS_ON)
					TTS.play(item.getPlComment());
			}
		};

		// "0", which getCountry also returns when no country is set, shows nothing; otherwise "TH"
		// gives "<author> (TH)".
		String country = (item.getCountry()
				.equals("0")) ? "" : "(" + item.getCountry() + ")";

		((CommentViewHolder) viewHolder).name.setOnClickListener(readAloud);
		((CommentViewHolder) viewHolder).comment.setOnClickListener(readAloud);

		((CommentViewHolder) viewHolder).name.setText(comments.get(position)
				.getAuthorName() + " " + country);
		((CommentViewHolder) viewHolder).comment.setText(comments.get(position)
				.getPlComment());
		((CommentViewHolder) viewHolder).ava.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCommentMenu(v, item);
			}
		});

	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Builds a menu of three entries titled from Resources. Clicks are matched by title text, so
	 * these titles must differ. The author id goes in the bundle under "user_id" for the profile
	 * dialog.
	 */
	void showCommentMenu(View v, final PlComment comment) {

		PopupMenu popup = new PopupMenu(inflater.getContext(), v);
		popup.getMenu()
				.add(Resources.chat);
		popup.getMenu()
				.add(Resources.profile);
		popup.getMenu()
				.add(Resources.report_abuse);
		popup.show();

		final Bundle args = new Bundle();
		args.putString("user_id", (String.valueOf(comment.getAuthorId())));

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The three title checks run independently, and every click is reported as
				// handled.
				if (item.getTitle()
						.equals(Resources.chat)) {
					openChatWithCommenter(comment.getAuthorName(), comment.getAuthorId());
				}

				if (String.valueOf(item)
						.equals(Resources.report_abuse)) {
					DialogFragment reportDialog = ReportFragment.newInstance(String.valueOf(
							comment.getAuthorId()));
					// The tag names this dialog within the activity's fragment manager.
					reportDialog.show(mActivity.getFragmentManager(), "dlg9");
				}

				if (String.valueOf(item)
						.equals(Resources.profile)) {
					DialogFragment profileDialog = new UserInfoFragment();
					profileDialog.setArguments(args);
					profileDialog.show(mActivity.getFragmentManager(), "userinfoprofile3");
				}
				return true;
			}
		});

	}

	/**
	 * Replaces the container used by the main activity with a chat fragment for the author,
	 * passing "userId" and "name". Adding the transaction to the back stack makes Back return to
	 * the list.
	 */
	void openChatWithCommenter(String userName, String userId) {
		Bundle bundle = new Bundle();
		bundle.putString("userId", userId);
		bundle.putString("name", userName);
		ChatFragment fragment = new ChatFragment();
		fragment.setArguments(bundle);

		mActivity.getFragmentManager()
				.beginTransaction()
				.addToBackStack(null)
				.replace(R.id.network_users_value, fragment)
				.commit();
	}

}
