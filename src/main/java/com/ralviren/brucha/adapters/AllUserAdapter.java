/*
 * Binds a list of users to rows or cards of a RecyclerView and opens chat, profile or report
 * screens through a FragmentManager when a row or its avatar menu is used. Two lists are kept:
 * data, the user list the caller passed in, and cleanData, the result of GlobalData.clearData,
 * which is what positions, counts and binding use. The list type picks both the inflated layout
 * and which fields each bind shows, and the avatar type picks how avatars are drawn. Rows are
 * recycled, so every setter resets its view before it fills it in.
 */
package com.ralviren.brucha.adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralviren.brucha.database.GlobalData;
import com.ralviren.brucha.fragments.ChatFragment;
import com.ralviren.brucha.fragments.ImChatFragment;
import com.ralviren.brucha.fragments.ReportFragment;
import com.ralviren.brucha.fragments.UserInfoFragment;
import com.ralviren.brucha.registration.CurrentApplication;
import com.ralviren.brucha.registration.DeviceInfoSingleton;
import com.ralviren.brucha.registration.Resources;
import com.ralviren.brucha.search.User;
import com.ralviren.brucha.views.CircledBitmapDisplayer;
import com.gamainmodule.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the dismiss listener of the profile dialog it opens, so that closing the dialog
 * refreshes the shown names.
 */
public class AllUserAdapter extends RecyclerView.Adapter<AllUserAdapter.ViewHolder> implements DialogInterface.OnDismissListener {

    /**
     * The caller's list object itself, not a copy, so addAll and replaceAll also change the list
     * the caller holds.
     */
    private List<User> data;
    /**
     * Backs every position the RecyclerView sees: getItemCount, getItem, getPosition and the
     * removals in the avatar menu all work on this list.
     */
    private List<User> cleanData;
    Context mContext;
    /**
     * One of the ImChatFragment list-type constants; compared again in most set* methods to decide
     * which fields a layout shows.
     */
    private int mListType;
    private FragmentManager mFragmentManager;
    /**
     * Only takes effect in the two vertical list layouts; see setLastMessage.
     */
    private boolean showMessages;
    /**
     * Maps a user id to an alternate name. It is read once here and again in onDismiss, so changes
     * made elsewhere appear only after that refresh.
     */
    private Map<String, String> altNames;
    /**
     * Compared with ImChatFragment.CIRCLED_AVATARS and ROUNDED_CORNERS_AVATARS in setImage; any
     * other value keeps the loader's default displayer.
     */
    private int mAvatarType;
    /**
     * Optional; stays null until setItemSelectedCallBack is called, and both callers check for
     * null first.
     */
    ItemSelectedCallBack itemSelectedCallBack;

    public AllUserAdapter(Context mContext, List<User> users, int listType, int avatarType, boolean showMessages, FragmentManager fragmentManager) {
        this.data = users;
        this.mContext = mContext;
        mListType = listType;
        mAvatarType = avatarType;
        this.showMessages = showMessages;
        mFragmentManager = fragmentManager;
        // The list passed in is both kept as data and handed to clearData, so the two lists start
        // from the same users.
        cleanData = GlobalData.clearData(users);
        altNames = GlobalData.getInstance().getAltNames();
    }

    @Override
    public int getItemCount() {
        // Counts cleanData, so rows not present in cleanData are never bound.
        return cleanData.size();
    }

    public int getRealCount() {
        // Size of data, which can differ from getItemCount because the adapter shows cleanData.
        return data.size();
    }

    public User getItem(int position) {
        return cleanData.get(position);
    }

    /**
     * Uses List.indexOf, so matching depends on User.equals; returns -1 when the user is no longer
     * in cleanData.
     */
    private int getPosition(User user) {
        return cleanData.indexOf(user);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Example: cleanData holds 10 users and clearData returns 3 of 5 new users, so the call is
     * notifyItemRangeInserted(10, 3) while data grows by 5.
     */
    public void addAll(List<User> users) {
        int currentPos = cleanData.size();
        data.addAll(users);
        // Only the new users pass through clearData; the rows already in cleanData are not
        // filtered again.
        cleanData.addAll(GlobalData.clearData(users));
        int insertedCount = cleanData.size() - currentPos;
        notifyItemRangeInserted(currentPos, insertedCount);
    }

    /**
     * The new list may be shorter or longer than the old one, so the whole set is reported
     * changed.
     */
    public void replaceAll(List<User> users) {

        // Because data is the caller's own list, clearing it here also empties that list. If the
        // caller passes that same list back in, it is empty by the time addAll runs.
        data.clear();
        data.addAll(users);
        cleanData.clear();
        cleanData.addAll(GlobalData.clearData(users));
        notifyDataSetChanged();
    }

    /**
     * Each list-type constant picks one layout. Views that a layout lacks become null fields in
     * the ViewHolder, which is why some setters check for null before use.
     */
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // create a new view
        View v = null;
        if (mListType == ImChatFragment.VERTICAL_LIST)
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.im_list_item, parent, false);
        else if (mListType == ImChatFragment.VERTICAL_LIST_SHIFTED)
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.im_list_item_shifted, parent, false);
        else if (mListType == ImChatFragment.HORIZONTAL_STAGGERED_GRID)
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.im_card_item_horizontal, parent, false);
        else if (mListType == ImChatFragment.VERTICAL_RUNNING_BOND_GRID)
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.im_round_item, parent, false);
        else if (mListType == ImChatFragment.VERTICAL_GRID)
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.im_card_item_vertical, parent, false);
        else if (mListType == ImChatFragment.HORIZONTAL_STAGGERED_GRID_PLAYBOY)
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.im_card_item_horizontal_playboy, parent, false);

        // v stays null if mListType matches none of the six constants.
        return new ViewHolder(v);

    }

    // Replace the contents of a view (invoked by the layout manager)

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Reads from cleanData, matching the position space reported by getItemCount.
        final User user = getItem(position);

        // The avatar's width is only known after layout, so the resize is posted to the view's
        // queue. Setting height to that width makes the avatar square, for example 180 px wide and
        // 180 px high.
        if (mListType == ImChatFragment.VERTICAL_GRID) {
            holder.avatar.post(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.avatar.getLayoutParams();
                    params.height = holder.avatar.getWidth();
                    holder.avatar.setLayoutParams(params);
                    holder.avatar.postInvalidate();
                }
            });
        }


        // Even positions hide the spacer and odd positions show it, so every other row is offset;
        // both branches are needed because a recycled holder keeps its last visibility.
        if (mListType == ImChatFragment.VERTICAL_LIST_SHIFTED) {
            if (position % 2 == 0) {
                holder.spacer.setVisibility(View.GONE);

            } else
                holder.spacer.setVisibility(View.VISIBLE);


        }

        // The calls that follow each fill one view from one or two User fields; they do not depend
        // on each other's order.
        setName(holder, user);// filling some base info


        setQuantity(holder, user.im); // messages quantity

        setLastMessage(holder, user.last_im);

        setStream(holder, user.photos, user.stream);


        setCountry(holder, user.country, user.city);

        setGender(holder, user.gender, user.age);

        setPhotos(holder, user.photos);

        setUserChatsWith(holder, user.followers);

        setLanguage(holder, user.language, user.language_639_1, user.country_iso3);

        setImage(holder, user.avatar, user);

        // A new listener is set on each bind, so the click always uses the user currently bound to
        // this holder.
        holder.mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("userId", user.userid);
                bundle.putString("name", user.username);
                bundle.putString("lang", user.language);
                bundle.putString("loc", user.country);
                bundle.putString("city", user.city);
                bundle.putString("avatar", user.avatar);
                bundle.putString("stream", user.stream);
                ChatFragment chatFragment = new ChatFragment();
                chatFragment.setArguments(bundle);


                // The chat fragment replaces whatever is in main_frame, and back navigation
                // returns to the list.
                mFragmentManager.beginTransaction()
                        .addToBackStack(null)
                        .replace(R.id.main_frame, chatFragment)
                        .commit();

                // The callback runs after the transaction is committed, once per click.
                if (itemSelectedCallBack != null) {
                    itemSelectedCallBack.itemSelected();
                }

            }
        });

    }

    /**
     * Example: altNames maps "42" to "Bob" and username is "robert", so the row shows "Bob
     * (robert)"; without a mapping it shows only "robert".
     */
    private void setName(ViewHolder holder, User user) {
        String name;
        if (altNames.containsKey(user.userid))
            name = altNames.get(user.userid) + " (" + user.username + ")";
        else
            name = user.username;
        holder.name.setText(name);
    }

    private void setLastMessage(ViewHolder holder, String last_message) {

        // Layouts without a last_message view leave this field null.
        if (holder.lastMessage == null) {
            return;
        }

        // Hidden first so a recycled row never keeps an earlier user's message; it shows again
        // only when all four conditions hold.
        holder.lastMessage.setVisibility(View.GONE);
        if (showMessages && (mListType == ImChatFragment.VERTICAL_LIST || mListType == ImChatFragment.VERTICAL_LIST_SHIFTED)
                && last_message != null && !last_message.isEmpty()) {
            holder.lastMessage.setText(last_message);
            holder.lastMessage.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds display options on every bind, loads the avatar into the holder and sets up the
     * avatar's popup menu.
     */
    private void setImage(final ViewHolder holder, String image_url, final User user) {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .resetViewBeforeLoading(true)
                .considerExifParams(true)
                .showImageOnFail(R.drawable.no_photo)
                .showImageForEmptyUri(R.drawable.no_photo)
                .showImageOnLoading(R.drawable.no_photo);
        // The rounded-corner variant passes 0 and 4 to the CircledBitmapDisplayer constructor.
        if (mAvatarType == ImChatFragment.CIRCLED_AVATARS)
            builder.displayer(new CircledBitmapDisplayer());
        else if (mAvatarType == ImChatFragment.ROUNDED_CORNERS_AVATARS)
            builder.displayer(new CircledBitmapDisplayer(0, 4));

        DisplayImageOptions options = builder.build();

        // Stops any load still running for this recycled ImageView, so a late image for an earlier
        // user cannot land on this row.
        ImageLoader.getInstance().cancelDisplayTask(holder.avatar);

        // For the user id stored in DeviceInfoSingleton, a local copy of the photo replaces the
        // remote URL when it exists on external storage.
        if (user.userid.equals(DeviceInfoSingleton.getInstance().getDeviceInfo().user_id)) {

            String path = String.format("%s/%s/", Environment.getExternalStorageDirectory(), CurrentApplication.SDCARD_FOLDER_NAME);
            File photo_file = new File(path, user.userid + ".jpg");
            if (photo_file.exists())
                image_url = "file://" + photo_file.getAbsolutePath();

        }

        ImageLoader.getInstance().displayImage(image_url, holder.avatar, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, final Bitmap loadedImage) {
                // Only the vertical lists and the horizontal staggered grid react to a finished
                // load; the other layouts keep the scale type from their XML.
                if (mListType == ImChatFragment.VERTICAL_LIST || mListType == ImChatFragment.VERTICAL_LIST_SHIFTED) {
                    holder.avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else if (mListType == ImChatFragment.HORIZONTAL_STAGGERED_GRID) {
                    // Posted so that the card and avatar have measured sizes before the width is
                    // computed.
                    holder.mRootView.post(new Runnable() {
                        @Override
                        public void run() {
                            int holderViewWidth = holder.mRootView.getWidth();
                            // Example: card width 300 and avatar height 200. A 100x200 image gives
                            // ratio 0.5, and 200 * 0.5 = 100 < 300, so it is cropped with avatar
                            // and name width 200. A 400x200 image gives ratio 2, so both widths
                            // become 400.
                            float ratio = (float) loadedImage.getWidth() / loadedImage.getHeight();
                            int avatarHeight = holder.avatar.getHeight();
                            // Portrait images narrower than the card are cropped to a square, at
                            // most as wide as the card. All other cases get an avatar width of
                            // height * ratio, and the name gets the same width, so a name shrunk
                            // for an earlier image on this recycled card is widened again.
                            if (ratio < 1.f && avatarHeight * ratio < holderViewWidth) {
                                holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                // When the card is no wider than the avatar is tall, the avatar
                                // takes the card's width and the name's width is left as it was.
                                if (holderViewWidth <= avatarHeight) {
                                    holder.avatar.getLayoutParams().width = holderViewWidth;
                                } else {
                                    holder.avatar.getLayoutParams().width = avatarHeight;
                                    holder.name.getLayoutParams().width = avatarHeight;
                                }
                            } else {
                                holder.avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                holder.avatar.getLayoutParams().width = (int) (avatarHeight * ratio);
                                holder.name.getLayoutParams().width = (int) (avatarHeight * ratio);
                            }

                        }
                    });
                }


            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

        // The row's position is looked up when a menu item is chosen, not when the row is bound,
        // because rows removed or replaced meanwhile shift the indices.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showUserMenu(v, user);
            }
        });

    }

    /**
     * im must hold a decimal integer string; Integer.valueOf throws for null or non-numeric text.
     * The badge shows the raw string only when the value is above zero.
     */
    private void setQuantity(ViewHolder holder, String im) {

        holder.quantity.setVisibility(View.GONE);

        if (Integer.valueOf(im) > 0) {
            holder.quantity.setVisibility(View.VISIBLE);
            holder.quantity.setText(im);
        }
    }

    /**
     * Hidden and cleared first; only the stream codes "1" to "5" make it visible again, and any
     * other value or null leaves it hidden.
     */
    private void setStream(ViewHolder holder, String photos, String stream) {
        holder.stream.setVisibility(View.GONE);
        holder.stream.setText("");

        // The playboy card shows the code as the view's background; every other layout uses a left
        // compound drawable beside the text.
        if (mListType == ImChatFragment.HORIZONTAL_STAGGERED_GRID_PLAYBOY) {
            if (stream != null) switch (stream) {
                case "1":
                    holder.stream.setBackgroundResource(R.drawable.ic_videochat_white);
                    holder.stream.setVisibility(View.VISIBLE);
                    break;
                case "2":
                    holder.stream.setBackgroundResource(R.drawable.ic_photos_white);
                    holder.stream.setVisibility(View.VISIBLE);
                    break;
                case "3":
                    holder.stream.setBackgroundResource(R.drawable.ic_film_white);
                    holder.stream.setVisibility(View.VISIBLE);
                    break;
                case "4":
                    holder.stream.setBackgroundResource(R.drawable.ic_audio_only_white);
                    holder.stream.setVisibility(View.VISIBLE);
                    break;
                case "5":
                    holder.stream.setBackgroundResource(R.drawable.ic_iptv_white);
                    holder.stream.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            if (stream != null) switch (stream) {
                case "1":
                    holder.stream.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_videochat, 0, 0, 0);
                    holder.stream.setVisibility(View.VISIBLE);
                    break;
                case "2":
                    holder.stream.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photos, 0, 0, 0);
                    // Only code "2" also writes text, the photo count, which is skipped when it is
                    // null or "0".
                    if (photos != null && !photos.equals("0"))
                        holder.stream.setText(photos);
                    holder.stream.setVisibility(View.VISIBLE);
                    break;
                case "3":
                    holder.stream.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_film, 0, 0, 0);
                    holder.stream.setVisibility(View.VISIBLE);
                    break;
                case "4":
                    holder.stream.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_audio_only, 0, 0, 0);
                    holder.stream.setVisibility(View.VISIBLE);
                    break;
                case "5":
                    holder.stream.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_iptv, 0, 0, 0);
                    holder.stream.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Shown only in the vertical lists, and only for a non-null country other than "0". In that
     * case city must be non-null, since equals is called on it.
     */
    private void setCountry(ViewHolder holder, String countryCode, String city) {
        if (holder.country == null)
            return;

        holder.country.setVisibility(View.GONE);

        if ((mListType == ImChatFragment.VERTICAL_LIST || mListType == ImChatFragment.VERTICAL_LIST_SHIFTED)
                && countryCode != null && !countryCode.equals("0")) {
            // Example: country "DE" and city "0" show Resources.country + " DE"; with city
            // "Berlin" the text is Resources.country + " DE, Berlin".
            if (city.equals("0"))
                holder.country.setText(Resources.country + " " + countryCode);
            else
                holder.country.setText(Resources.country + " " + countryCode + ", " + city);
            holder.country.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Three layout families treat gender and age differently: the shifted list colors a strip and
     * a badge, the playboy card colors only the age text, and the other layouts use an icon beside
     * the age.
     */
    private void setGender(ViewHolder holder, String gender, String age) {

        // An age of null or "0" leaves the badge empty in every branch here.
        if (mListType == ImChatFragment.VERTICAL_LIST_SHIFTED) {


            if (gender != null && gender.equals("1")) { //female
                holder.genderColor.setBackgroundResource(R.drawable.gender_back_female);
                holder.gender.setBackgroundResource(R.drawable.gender_back_female);
                holder.gender.setVisibility(View.VISIBLE);
                holder.gender.setText("");
                if (age != null && !age.equals("0"))
                    holder.gender.setText(age);

            } else if (gender != null && gender.equals("2")) { //male
                holder.genderColor.setBackgroundResource(R.drawable.gender_back_male);
                holder.gender.setBackgroundResource(R.drawable.gender_back_male);
                holder.gender.setVisibility(View.VISIBLE);
                holder.gender.setText("");
                if (age != null && !age.equals("0"))
                    holder.gender.setText(age);

            } else { // don't know
                holder.genderColor.setBackgroundResource(R.drawable.gender_back);
                holder.gender.setBackgroundResource(R.drawable.gender_back);
                if (age != null && !age.equals("0"))
                    holder.gender.setText(age);
                else
                    holder.gender.setText("");
            }

        } else if (mListType == ImChatFragment.HORIZONTAL_STAGGERED_GRID_PLAYBOY) {

            // Hidden unless an age is known; the text color then follows the gender code, falling
            // back to the platform's primary light text color.
            holder.gender.setVisibility(View.GONE);

            if (age != null && !age.equals("0")) {
                holder.gender.setVisibility(View.VISIBLE);
                holder.gender.setText(age);
                if (gender != null && gender.equals("1"))
                    holder.gender.setTextColor(holder.gender.getContext().getResources().getColor(R.color.female_color));
                else if (gender != null && gender.equals("2"))
                    holder.gender.setTextColor(holder.gender.getContext().getResources().getColor(R.color.male_color));
                else
                    holder.gender.setTextColor(holder.gender.getContext().getResources().getColor(android.R.color.primary_text_light));
            }


        } else {

            // The known-gender branches show the icon even with no age, while the unknown branch
            // shows the view only when an age is present.
            holder.gender.setVisibility(View.GONE);

            if (gender != null && gender.equals("1")) { //female
                holder.gender.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_female, 0, 0, 0);
                holder.gender.setVisibility(View.VISIBLE);
                holder.gender.setText("");
                if (age != null && !age.equals("0")) {
                    holder.gender.setTextColor(holder.gender.getContext().getResources().getColor(R.color.female_color));
                    holder.gender.setText(age);
                }
            } else if (gender != null && gender.equals("2")) { //male
                holder.gender.setVisibility(View.VISIBLE);
                holder.gender.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_male, 0, 0, 0);
                holder.gender.setText("");
                if (age != null && !age.equals("0")) {
                    holder.gender.setTextColor(holder.gender.getContext().getResources().getColor(R.color.male_color));
                    holder.gender.setText(age);
                }
            } else { // don't know
                if (age != null && !age.equals("0")) {
                    holder.gender.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gender, 0, 0, 0);
                    holder.gender.setTextColor(holder.gender.getContext().getResources().getColor(android.R.color.primary_text_light));
                    holder.gender.setText(age);
                    holder.gender.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows the photo count only in the vertical lists and only when it is non-null and not "0".
     */
    private void setPhotos(ViewHolder holder, String photos) {

        if (holder.photos == null)
            return;

        holder.photos.setVisibility(View.GONE);

        if (photos != null && !photos.equals("0") && (mListType == ImChatFragment.VERTICAL_LIST || mListType == ImChatFragment.VERTICAL_LIST_SHIFTED)) {
            holder.photos.setText(Resources.photo + " " + photos);
            holder.photos.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hidden for null or "0"; otherwise the count is shown with a leading space.
     */
    private void setUserChatsWith(ViewHolder holder, String quantity) {

        holder.userChatsWith.setVisibility(View.GONE);


        if (quantity != null && !quantity.equals("0")) {

            holder.userChatsWith.setText(" " + quantity);
            holder.userChatsWith.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The vertical lists show the native-language name with a label and hide the view when it is
     * empty. The other layouts always show a code pair and need language and country to be
     * non-null.
     */
    private void setLanguage(ViewHolder holder, String languageNative, String language, String country) {

        if (mListType == ImChatFragment.VERTICAL_LIST || mListType == ImChatFragment.VERTICAL_LIST_SHIFTED) {
            holder.languageView.setVisibility(View.GONE);
            if (languageNative != null && !languageNative.isEmpty()) {
                holder.languageView.setVisibility(View.VISIBLE);
                holder.languageView.setText(Resources.language + " " + languageNative);
            }
        } else {
            // Example: language "en" and country "usa" give "EN/USA"; country "0" gives "EN/--".
            String native_lang = language.toUpperCase() + "/" + (country.toUpperCase().equals("0") ? "--" : country.toUpperCase());
            holder.languageView.setVisibility(View.VISIBLE);
            holder.languageView.setText(native_lang);
        }
    }

    /**
     * Runs when the profile dialog opened from showUserMenu closes. It re-reads the alt-name map
     * and rebinds every row, so setName uses the current names.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        altNames = GlobalData.getInstance().getAltNames();
        notifyDataSetChanged();
    }

    /**
     * Items are added by title without ids, so the click handler tells them apart by comparing the
     * item's string form with the same Resources titles.
     */
    private void showUserMenu(final View v, final User user) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        final Menu menu = popup.getMenu();

        menu.add(Resources.chat);
        menu.add(Resources.profile);
        menu.add(Resources.report_abuse);
        menu.add(Resources.block_person);

        // The delete entry appears only for users that GlobalData.isFriend reports as friends.
        if (GlobalData.isFriend(user.userid)) {
            menu.add(Resources.delete_from_friends);
        }

        // The listener is attached right after show on the same thread, before any item can be
        // chosen.
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Opens the chat with the same bundle keys and transaction as the row click in
                // onBindViewHolder.
                if (String.valueOf(item).equals(Resources.chat)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", user.userid);
                    bundle.putString("name", user.username);
                    bundle.putString("lang", user.language);
                    bundle.putString("loc", user.country);
                    bundle.putString("city", user.city);
                    bundle.putString("avatar", user.avatar);
                    bundle.putString("stream", user.stream);
                    ChatFragment chatFragment = new ChatFragment();
                    chatFragment.setArguments(bundle);
                    mFragmentManager.beginTransaction()
                            .addToBackStack(null)
                            .replace(R.id.main_frame, chatFragment)
                            .commit();

                    if (itemSelectedCallBack != null) {
                        itemSelectedCallBack.itemSelected();
                    }
                }

                // The report dialog is tagged with ReportFragment's class name in the fragment
                // manager.
                if (String.valueOf(item).equals(Resources.report_abuse)) {
                    ReportFragment reportFragment = ReportFragment.newInstance(user.userid);
                    reportFragment.show(mFragmentManager, reportFragment.getClass().getName());

                }
                // The profile dialog reads the id under "user_id", not the "userId" key the chat
                // bundle uses.
                if (String.valueOf(item).equals(Resources.profile)) {

                    Bundle bundle = new Bundle();
                    bundle.putString("user_id", user.userid);
                    UserInfoFragment dialogProfile = new UserInfoFragment();
                    dialogProfile.setArguments(bundle);
                    dialogProfile.show(mFragmentManager, "userinfoprofile2");
                    // Registers this adapter so onDismiss refreshes the names when the dialog
                    // closes.
                    dialogProfile.setOnDismissListener(AllUserAdapter.this);

                }
                // Removes the row from cleanData only; data still holds the user, so getRealCount
                // does not change. A user no longer listed has no row to remove.
                int position = getPosition(user);
                if (String.valueOf(item).equals(Resources.delete_from_friends)) {

                    GlobalData.deleteUser(user.userid);
                    Snackbar.make(v, Resources.done, Snackbar.LENGTH_SHORT).show();
                    if (position >= 0) {
                        cleanData.remove(position);
                        notifyItemRemoved(position);
                    }
                }
                // Blocking also hides the row right away.
                if (String.valueOf(item).equals(Resources.block_person)) {

                    GlobalData.addToBlackList(user.userid);
                    Snackbar.make(v, Resources.done, Snackbar.LENGTH_SHORT).show();
                    if (position >= 0) {
                        cleanData.remove(position);
                        notifyItemRemoved(position);
                    }
                }

                return true;
            }
        });
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The inflated root; the row click listener is attached here.
         */
        View mRootView;
        TextView name;
        TextView lastMessage;
        TextView quantity;
        TextView country;
        ImageView avatar;
        TextView stream;
        TextView userChatsWith;
        TextView photos;
        TextView languageView;
        View spacer;
        TextView gender;
        View genderColor;

        /**
         * findViewById returns null for any id the inflated layout does not contain, so the layout
         * chosen in onCreateViewHolder decides which fields are null.
         */
        ViewHolder(View v) {
            super(v);
            mRootView = v;

            name = ((TextView) v.findViewById(R.id.name));
            lastMessage = (TextView) v.findViewById(R.id.last_message);
            stream = (TextView) v.findViewById(R.id.stream);
            quantity = (TextView) v.findViewById(R.id.quantity);
            spacer = v.findViewById(R.id.spacer);
            avatar = (ImageView) v.findViewById(R.id.avatar);
            languageView = ((TextView) v.findViewById(R.id.lang_code));
            country = ((TextView) v.findViewById(R.id.location));
            photos = ((TextView) v.findViewById(R.id.user_photos));
            userChatsWith = ((TextView) v.findViewById(R.id.user_chats_with));
            gender = (TextView) v.findViewById(R.id.gender);
            genderColor = v.findViewById(R.id.gender_color);
        }

    }


    /**
     * Lets outside code request a full rebind without calling the notify method directly.
     */
    public void dataSetChanged() {
        notifyDataSetChanged();
    }

    /**
     * Notified after a chat fragment has been committed, from either the row click or the avatar
     * menu's chat item.
     */
    public interface ItemSelectedCallBack {
        void itemSelected();
    }

    /**
     * Replaces any earlier callback; passing null turns notification off.
     */
    public void setItemSelectedCallBack(ItemSelectedCallBack itemSelectedCallBack) {
        this.itemSelectedCallBack = itemSelectedCallBack;
    }
}
