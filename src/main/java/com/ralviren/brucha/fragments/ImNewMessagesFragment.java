/*
 * Shows a dialog that lists the users who have sent new instant messages, fetched from the
 * "ImSendersList" request. onCreateView finds the views and starts the first load with listUpdate.
 * listUpdate, onUpdate and the delete button all act on the same three view fields and the one
 * scroll listener. A push-triggered onUpdate reloads the list on the UI thread, and deleting all
 * messages sends "DelIM" and closes the dialog once it succeeds.
 */
package com.ralviren.brucha.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralviren.brucha.adapters.AllUserAdapter;
import com.ralviren.brucha.models.ApiIM;
import com.ralviren.brucha.registration.API;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.brucha.search.UserList;
import com.ralviren.gcm.GcmUiUpdateListener;
import com.gamainmodule.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImNewMessagesFragment extends BaseFragment implements GcmUiUpdateListener {

    private ProgressBar mFooter;
    private TextView mEmptyTextView;
    private RecyclerView mRecyclerView;

    /**
     * Kept as one shared instance so listUpdate can remove it and add it back. Removing it before
     * adding it again keeps repeated reloads from attaching it twice.
     */
    private PauseOnRecyclerScrollListener pauseOnRecyclerScrollListener = new PauseOnRecyclerScrollListener(ImageLoader.getInstance(), false, true);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog style has to be set here in onCreate, before the dialog and its view are
        // created, or it does not apply.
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

        Button deleteAll = (Button) rootView.findViewById(R.id.btn_remove);
        deleteAll.setVisibility(View.VISIBLE);
        deleteAll.setText(Resources.delete_all_messages);
        deleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAllMessages();
            }
        });

        TextView title  = (TextView) rootView.findViewById(R.id.title);
        title.setText(Resources.new_messages);

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The load starts only after every view field is assigned, because the response callback
        // writes to mRecyclerView, mFooter and mEmptyTextView.
        listUpdate();
        return rootView;
    }

    /**
     * Shows the footer spinner, then requests the sender list. On a non-empty result it builds a
     * new adapter and attaches the scroll listener again. The spinner is hidden after both success
     * and failure.
     */
    private void listUpdate(){
        // The listener stays detached while the request runs. It is added again only when a
        // non-empty list arrives, so an empty result leaves it off.
        mRecyclerView.removeOnScrollListener(pauseOnRecyclerScrollListener);
        mFooter.setVisibility(View.VISIBLE);
        API.prepareRequest("ImSendersList").execute(new API.ApiListener<UserList>() {
            @Override
            public void loadComplete(UserList userList) {
                // The response can arrive after the fragment has left its activity. In that case
                // the views are not touched.
                if (getActivity() == null) return;
                // Zero senders shows the "not found" text in place of the list.
                if(userList.userslist.size()<1){
                    mEmptyTextView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }else{
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mEmptyTextView.setVisibility(View.GONE);
                    AllUserAdapter adapter = new AllUserAdapter(getContext(), userList.userslist, ImChatFragment.VERTICAL_LIST, getResources().getInteger(R.integer.avatarType), true, getFragmentManager());
                    adapter.setItemSelectedCallBack(new AllUserAdapter.ItemSelectedCallBack() {
                        @Override
                        public void itemSelected() {
                            ImNewMessagesFragment.this.dismiss();
                        }
                    });
                    // With false, RecyclerView does not recycle the views the old adapter created
                    // before switching adapters.
                    mRecyclerView.swapAdapter(adapter, false);
                    mRecyclerView.removeOnScrollListener(pauseOnRecyclerScrollListener);
                    mRecyclerView.addOnScrollListener(pauseOnRecyclerScrollListener);
                }
                mFooter.setVisibility(View.GONE);
            }

            @Override
            public void loadError(String errorMessage) {
                if (getActivity() == null) return;
                mFooter.setVisibility(View.GONE);
                // Every failure shows the same connection toast, and errorMessage is not used.
                Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        // Push updates can arrive off the main thread, while listUpdate changes views, so the
        // reload is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listUpdate();
            }
        });
    }

    /**
     * Sends the current user's id. On success the dialog closes, and on failure nothing happens
     * and the dialog stays open.
     */
    private void deleteAllMessages(){
        API.prepareRequest("DelIM").putParam("app_user_id", DeviceInfoSingleton.getInstance().getDeviceInfo().user_id).execute(new API.ApiListener<ApiIM>() {
            @Override
            public void loadComplete(ApiIM apiIM) {
                ImNewMessagesFragment.this.dismiss();
            }

            @Override
            public void loadError(String errorMessage) {

            }
        });
    }

}
