/*
 * Shows another user's profile and photo gallery in a dialog, keyed by the "user_id" argument.
 * onCreateView attaches an empty gallery adapter and fires two API requests. GetUserProfile fills
 * the fields through initDialog, and GetUserGallery loads the first photo page. The gallery's
 * loading listener, set in initDialog, requests later pages by position. The user can give the
 * profile a local alternate name, which is kept in GlobalData and shown by setName.
 */
package com.ralviren.brucha.fragments;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralviren.brucha.database.GlobalData;
import com.ralviren.brucha.models.UserGallery;
import com.ralviren.brucha.registration.API;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.brucha.search.GetUserProfile;
import com.ralviren.brucha.views.Gallery;
import com.ralviren.brucha.views.GalleryAdapter;
import com.gamainmodule.R;

public class UserInfoFragment extends DialogFragment implements View.OnClickListener {


    private View v;
    /**
     * Invoked only from the overridden dismiss(), with a null dialog argument.
     */
    private DialogInterface.OnDismissListener listener;
    private GalleryAdapter galleryAdapter;
    private Gallery gallery;
    private int height = 0;
    private String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_GD_Dialog);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_user_info, null);
        gallery = (Gallery) v.findViewById(R.id.gallery);
        galleryAdapter = new GalleryAdapter(getActivity());
        gallery.setAdapter(galleryAdapter);

        // Callers must supply an argument bundle holding "user_id"; both requests send this value
        // as their user_id parameter.
        userId = getArguments().getString("user_id");
        getProfile();
        // The first page starts at position 0; later pages are requested through the gallery's
        // loading listener.
        getPhotos(0);
        return v;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * The parent runs first, then the registered listener gets a null dialog, so it must not rely
     * on that argument.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.onDismiss(null);
        }
    }

    /**
     * initDialog runs only when the response holds a profile whose error field is not 1.
     * Otherwise, and on a load error (which is only logged), the views keep their layout defaults
     * and this fragment never sets the gallery's loading listener.
     */
    private void getProfile() {
        API.prepareRequest("GetUserProfile")
                .putParam("user_id", userId)
                .execute(new API.ApiListener<GetUserProfile>() {
                    @Override
                    public void loadComplete(GetUserProfile response) {
                        if (response != null && response.userprofile != null) {
                            final GetUserProfile.UserProfile userinfo = response.userprofile;
                            if (userinfo.error != 1) {
                                initDialog(userinfo);
                            }
                        }
                    }

                    @Override
                    public void loadError(String message) {
                        Log.d("GetVideoStream", "Error = " + message);
                    }
                });

    }

    private void initDialog(final GetUserProfile.UserProfile profile) {
        TextView userGender = (TextView) v.findViewById(R.id.gender);
        final TextView userName = (TextView) v.findViewById(R.id.user_name);
        final TextView userPhotos = (TextView) v.findViewById(R.id.user_photos);
        TextView userChatsWith = (TextView) v.findViewById(R.id.user_chats_with);
        TextView userLanguage = (TextView) v.findViewById(R.id.user_language);
        TextView userCountry = (TextView) v.findViewById(R.id.user_country);
        TextView userCity = (TextView) v.findViewById(R.id.user_city);
        TextView userDevice = (TextView) v.findViewById(R.id.user_device);
        TextView userSIMOperator = (TextView) v.findViewById(R.id.user_sim_operator);
        TextView userNetworkOperator = (TextView) v.findViewById(R.id.user_network_operator);
        final ImageButton userFacebook = (ImageButton) v.findViewById(R.id.facebook);
        TextView userID = (TextView) v.findViewById(R.id.user_id);
        Button okButton = (Button) v.findViewById(R.id.btn_ok);

        final Button save = (Button) v.findViewById(R.id.save);
        // This EditText is created once and swapped in for the name view when the name is tapped.
        final EditText editText = new EditText(getActivity());
        final RelativeLayout relativeLayout = (RelativeLayout) userName.getParent();

        okButton.setText(getResources().getString(android.R.string.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        gallery.setLoadingListener(new Gallery.LoadingListener() {
            @Override
            public void loadMoreItems(int position) {
                getPhotos(position);
            }
        });


        userPhotos.setVisibility(View.GONE);
        // Counts arrive as strings, and both null and "0" hide the field; for example, photos "12"
        // shows 12.
        if (profile.photos != null && !profile.photos.equals("0")) {
            userPhotos.setVisibility(View.VISIBLE);
            userPhotos.setText(profile.photos);
        }

        userChatsWith.setVisibility(View.GONE);
        if (profile.followers != null && !profile.followers.equals("0")) {
            userChatsWith.setVisibility(View.VISIBLE);
            userChatsWith.setText(Resources.now_chatting_with + ": " + profile.followers);
        }
        setName(userName, profile);
        userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_edit, 0);

        userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor takes the name view's id and layout params, so siblings that
                // RelativeLayout positions against that id keep their places.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) userName.getLayoutParams();
                editText.setId(R.id.user_name);
                editText.setHint(profile.username);
                relativeLayout.removeView(userName);
                relativeLayout.addView(editText, params);
                save.setVisibility(View.VISIBLE);
            }
        });

        save.setText(Resources.yes);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored and the editor stays open. Otherwise the name view
                // returns, the alternate name is stored under the profile's user id, and setName
                // redraws the label.
                if (!editText.getText().toString().isEmpty()) {
                    relativeLayout.removeView(editText);
                    relativeLayout.addView(userName);
                    save.setVisibility(View.GONE);
                    GlobalData.getInstance().addAltName(profile.userid, editText.getText().toString());
                    setName(userName, profile);
                }
            }
        });

        // Gender "1" selects the female icon and "2" the male icon; any other value gets the
        // neutral icon only when an age is present. An age is shown unless it is null or "0". For
        // example, gender "2" with age "25" shows the male icon and 25 in the male colour. With no
        // known gender and no age the field stays hidden.
        userGender.setVisibility(View.GONE);
        if (profile.gender != null && profile.gender.equals("1")) {
            userGender.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_female, 0, 0, 0);
            userGender.setVisibility(View.VISIBLE);
            userGender.setText("");
            if (profile.age != null && !profile.age.equals("0")) {
                userGender.setTextColor(getResources().getColor(R.color.female_color));
                userGender.setText(profile.age);
            }
        } else if (profile.gender != null && profile.gender.equals("2")) {
            userGender.setVisibility(View.VISIBLE);
            userGender.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_male, 0, 0, 0);
            userGender.setText("");
            if (profile.age != null && !profile.age.equals("0")) {
                userGender.setTextColor(getResources().getColor(R.color.male_color));
                userGender.setText(profile.age);
            }
        } else if (profile.age != null && !profile.age.equals("0")) {
            userGender.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gender, 0, 0, 0);
            userGender.setTextColor(getResources().getColor(android.R.color.primary_text_light));
            userGender.setText(profile.age);
            userGender.setVisibility(View.VISIBLE);
        }

        userID.setText("id: " + profile.userid);
        userLanguage.setText(" " + profile.language);

        // Each optional field is hidden when it is empty or "0". These checks call length()
        // directly, so they need non-null strings from the profile.
        if (profile.country.length() != 0 & !profile.country.equals("0")) {
            userCountry.setText(" " + profile.country);
        } else {
            userCountry.setVisibility(View.GONE);
        }

        if (profile.city.length() != 0 & !profile.city.equals("0")) {
            userCity.setText(" " + profile.city);
        } else {
            userCity.setVisibility(View.GONE);
        }

        userDevice.setText(" " + profile.device_manufakturer + ": " + profile.device_model);

        if (profile.sim_operator.length() != 0 & !profile.sim_operator.equals("0")) {
            userSIMOperator.setText(" " + profile.sim_operator);
        } else {
            userSIMOperator.setVisibility(View.GONE);
        }

        if (profile.network_operator.length() != 0 & !profile.network_operator.equals("0")) {
            userNetworkOperator.setText(" " + profile.network_operator);
        } else {
            userNetworkOperator.setVisibility(View.GONE);
        }

        userFacebook.setVisibility(View.GONE);
        if (profile.facebook.length() != 0 & !profile.facebook.equals("0")) {
            userFacebook.setVisibility(View.VISIBLE);
            final String linkFacebook = profile.facebook;
            userFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    try {
                        getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        String[] linkParts = linkFacebook.split("/");
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + linkParts[linkParts.length - 1]));
                    } catch (Exception e) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkFacebook));
                    }
                    startActivity(intent);
                }
            });
        }
    }

    private void setName(TextView userName, GetUserProfile.UserProfile profile) {
        // A stored alternate name is shown before the real username, so alt "Coach" with username
        // "u42" displays "Coach (u42)".
        String alt_name = GlobalData.getInstance().getAltNames().get(profile.userid);
        if (alt_name != null && !alt_name.isEmpty()) {
            userName.setText(alt_name + " (" + profile.username + ")");
        } else {
            userName.setText(profile.username);
        }
    }

    /**
     * Requests up to 10 photos starting at position. Null or empty pages change nothing, and
     * errors are ignored.
     */
    private void getPhotos(final int position) {
        API.prepareRequest("GetUserGallery")
                .putParam("user_id", userId)
                .putParam("StartFrom", String.valueOf(position))
                .putParam("limit", String.valueOf(10))
                .execute(new API.ApiListener<UserGallery>() {
                    @Override
                    public void loadComplete(final UserGallery userGallery) {

                        if (userGallery.usergallery != null && userGallery.usergallery.size() > 0) {
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Pages are appended rather than replaced, so the adapter
                                    // holds every photo loaded so far. A page shorter than 10
                                    // leaves the gallery's loading flag untouched.
                                    galleryAdapter.addAll(userGallery.usergallery);

                                    // a full page means more items may follow
                                    if (userGallery.usergallery.size() == 10) {
                                        gallery.setLoading(false);
                                    }

                                    galleryAdapter.notifyDataSetChanged();
                                }
                            });
                        }

                    }

                    @Override
                    public void loadError(String message) {
                    }
                });
    }
}
