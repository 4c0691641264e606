/*
 * On creation, lists the comments the server returns for "GetPlComments" and sets up the send
 * button. A sent comment goes to the server as "AddPlComment" and, only after the server accepts
 * it, is added at the top of the list under the registered user's name and id. The adapter field
 * is shared by both requests' callbacks.
 */
package com.selrara;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ralviren.brucha.fragments.BaseFragment;
import com.ralviren.brucha.registration.API;
import com.ralviren.brucha.registration.DeviceInfo;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.selrara.adapters.CommentListAdapter;
import com.selrara.models.PlComment;
import com.selrara.models.PlCommentsResponse;
import com.gdthaigirlsdating.R;

/**
 * The users' comments from the server, newest first, and the user's own new comment on top.
 */
public class CommentsFragment extends BaseFragment {
	/**
	 * Made anew with each view, so a screen that is reopened loads its comments again.
	 */
	private CommentListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comments, container, false);
		final RecyclerView list = (RecyclerView) view.findViewById(R.id.comments_list);
		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		adapter = new CommentListAdapter(inflater, getActivity());
		list.setAdapter(adapter);

		final EditText commentText = (EditText) view.findViewById(R.id.new_comment);
		Button addComment = (Button) view.findViewById(R.id.add_comment);
		addComment.setText(PlaceboSelraRaResources.add_comment);
		addComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read once at the tap and captured, so the row that is added shows
				// what was sent even if the field changes before the answer.
				final String text = commentText.getText().toString();
				// A blank comment is not sent.
				if (text.trim().isEmpty()) {
					return;
				}
				API.prepareRequest("AddPlComment")
						.putParam("gd_comment", text)
						.execute(new API.ErrorListener() {
							@Override
							public void loadComplete() {
								// The name and id come from the DeviceInfo stored at registration,
								// so the new row needs no extra request.
								DeviceInfo info = DeviceInfoSingleton.getInstance().getDeviceInfo();
								adapter.addUserComment(new PlComment(info.user_name, info.user_id, text));
								// The list keeps its first row in place on an insert above it.
								list.scrollToPosition(0);
								// The field is cleared only on success, so a failed send keeps the
								// text for another try.
								commentText.setText("");
							}

							@Override
							public void loadError(String errorText) {
							}
						});
			}
		});

		API.prepareRequest("GetPlComments").execute(new API.ApiListener<PlCommentsResponse>() {
			@Override
			public void loadComplete(PlCommentsResponse result) {
				if (result.getPlComments() != null) {
					// A null list from the server adds nothing.
					adapter.addAll(result.getPlComments());
				}
			}

			@Override
			public void loadError(String errorMessage) {
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set on every resume, so it comes back when the user returns to this screen
		// from one above it.
		setTitle(PlaceboSelraRaResources.comments);
	}
}
