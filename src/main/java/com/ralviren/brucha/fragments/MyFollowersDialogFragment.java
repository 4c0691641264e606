/*
 * Shows a dialog that lists the users returned by the "FollowersList" request, using the same
 * layout as the new-messages dialog but without the delete button. onCreateView finds the views
 * and starts the first load. listUpdate shows a spinner, then either the "not found" text or a
 * fresh adapter whose item selection closes the dialog. A push-triggered onUpdate runs listUpdate
 * again on the thread that delivers it.
 */
package com.ralviren.brucha.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviren.brucha.adapters.AllUserAdapter;
import com.ralviren.brucha.registration.API;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.brucha.search.UserList;
import com.ralviren.gcm.GcmUiUpdateListener;
import com.gamainmodule.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MyFollowersDialogFragment extends BaseFragment implements GcmUiUpdateListener {

    private ProgressBar mFooter;
    private TextView mEmptyTextView;
    private RecyclerView mRecyclerView;

    /**
     * One shared instance that listUpdate removes and adds back, so repeated reloads never attach
     * it twice.
     */
    private PauseOnRecyclerScrollListener pauseOnRecyclerScrollListener = new PauseOnRecyclerScrollListener(ImageLoader.getInstance(), false, true);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate so it applies before the dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.Theme_GD_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.new_im_list_fragment_layout, null);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.im_list);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity());
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        mFooter = (ProgressBar) rootView.findViewById(R.id.footer_progressbar);

        mEmptyTextView = (TextView) rootView.findViewById(R.id.empty_textview);
        mEmptyTextView.setText(Resources.not_found);

        TextView title  = (TextView) rootView.findViewById(R.id.title);
        title.setText(Resources.now_chatting_with_you);

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The views above must be assigned before this call, because the response callback writes
        // to them.
        listUpdate();
        return rootView;
    }

    private void listUpdate(){
        // Detached while loading and added back only when a non-empty list arrives.
        mRecyclerView.removeOnScrollListener(pauseOnRecyclerScrollListener);
        mFooter.setVisibility(View.VISIBLE);
        API.prepareRequest("FollowersList").execute(new API.ApiListener<UserList>() {
            @Override
            public void loadComplete(UserList userList) {
                // Skips all view updates if the fragment has left its activity before the response
                // arrived.
                if (getActivity() == null) return;
                // An empty follower list shows the "not found" text and hides the list.
                if(userList.userslist.size()<1){
                    mEmptyTextView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }else{
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mEmptyTextView.setVisibility(View.GONE);
                    AllUserAdapter adapter = new AllUserAdapter(getContext(), userList.userslist, ImChatFragment.VERTICAL_LIST, getResources().getInteger(R.integer.avatarType), false, getFragmentManager());
                    adapter.setItemSelectedCallBack(new AllUserAdapter.ItemSelectedCallBack() {
                        @Override
                        public void itemSelected() {
                            MyFollowersDialogFragment.this.dismiss();
                        }
                    });
                    // With false, the views from the previous adapter are not recycled before
                    // switching.
                    mRecyclerView.swapAdapter(adapter, false);
                    mRecyclerView.removeOnScrollListener(pauseOnRecyclerScrollListener);
                    mRecyclerView.addOnScrollListener(pauseOnRecyclerScrollListener);
                }
                // The spinner is hidden in both branches once the result is shown.
                mFooter.setVisibility(View.GONE);

            }

            @Override
            public void loadError(String errorMessage) {
                // Errors are shown only as a generic connection toast, and the server's message is
                // not used.
                if (getActivity() == null) return;
                mFooter.setVisibility(View.GONE);
                Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        // Called directly rather than posted to the UI thread, so the view changes in listUpdate
        // run on whatever thread delivers the update.
        listUpdate();
    }
}
