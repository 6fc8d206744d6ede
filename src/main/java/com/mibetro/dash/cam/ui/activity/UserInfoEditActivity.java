/*
 * Lets the signed-in user view and edit profile details in a six-row list: avatar, nickname, a
 * label row, real name, phone and gender. onCreate copies the cached user and user info from
 * AccountManager into fields, and the adapter binds rows from them. Tapping a row opens a text or
 * list dialog, and a confirmed change goes to the server through updateUserInfo. Only on success
 * does the matching AccountManager update replace the field and rebind that one row. An avatar
 * change runs permission request, then camera or gallery, then crop, then upload, with the steps
 * linked by request codes 9, 10 and 11 in onActivityResult.
 */
package com.mibetro.dash.cam.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.FileUploader;
import com.mibetro.dash.cam.api.account.UserInfoUpdateRequest;
import com.mibetro.dash.cam.config.AccountManager;
import com.mibetro.dash.cam.model.DBAccountUser;
import com.mibetro.dash.cam.model.DBAccountUserInfo;
import com.mibetro.dash.cam.ui.BaseActivity;
import com.mibetro.midrive.base.callback.PermissionCallback;
import com.mibetro.midrive.base.util.ActivityLauncher;
import com.mibetro.midrive.base.utils.ImageUtils;
import com.mibetro.midrive.base.utils.Logger;
import com.mibetro.midrive.base.service.ImageLoader;
import com.mibetro.midrive.base.service.ImageLoaderFactory;
import com.mibetro.midrive.base.ui.view.EditTextDialog;
import com.mibetro.midrive.base.ui.view.ListDialog;
import com.mibetro.midrive.base.ui.widget.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UserInfoEditActivity extends BaseActivity {

    private AccountManager accountHelper;
    /**
     * Profile details such as real name, gender and avatar URL. Replaced by the object
     * AccountManager returns after each successful update; when null, rows 3 and 5 show empty and
     * their taps do nothing.
     */
    private DBAccountUserInfo userInfo;
    /**
     * Account record with nickname and mobile; when null, rows 1 and 4 show empty and a tap on row
     * 1 does nothing.
     */
    private DBAccountUser user;

    private RecyclerView recyclerView;
    private UserInfoAdapter adapter;
    private ImageLoader imageLoader;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishOnLogout();
        accountHelper = AccountManager.getInstance(this);
        imageLoader = ImageLoaderFactory.getImageLoader(this);
        setContentView(R.layout.activity_user_edit);
        setTitle(R.string.user_center);
        // Both reads come before the adapter is attached, because binding reads these fields.
        userInfo = accountHelper.getAccountUserInfo();
        user = accountHelper.getAccountUser();
        initRecyclerView();
        refreshAdapter();
    }

    public void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The row count is fixed at six, so updates never change the list's size.
        recyclerView.setHasFixedSize(true);
        adapter = new UserInfoAdapter();
        recyclerView.setAdapter(adapter);
    }

    public void refreshAdapter() {
        // Rebinds all six rows; the avatar upload uses this, whereas a text or gender edit rebinds
        // only its own row.
        adapter.notifyDataSetChanged();
    }

    public class UserInfoAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((UserInfoViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        /**
         * Maps the view type to a layout: 0 is an editable row, 1 the label row, and anything else
         * (only 2 here) the avatar layout. All three share UserInfoViewHolder, so views absent
         * from a layout stay null and bind must touch only those its row type has.
         */
        public UserInfoViewHolder newViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                return new UserInfoViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_userinfo_edit, parent, false));
            } else if (viewType == 1) {
                return new UserInfoViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_userinfo_label, parent, false));
            } else {
                return new UserInfoViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_userinfo_edit_avatar, parent, false));
            }
        }

        public void bindViewHolder(UserInfoViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            // Positions 0 to 5; bind and onClick switch on these exact positions, so adding a row
            // means changing getItemViewType, bind and onClick together.
            return 6;
        }

        // 2: avatar row, 1: label row, 0: editable text row
        @Override
        public int getItemViewType(int position) {
            // Example: position 0 gives 2 (avatar), position 2 gives 1 (label), and positions 1,
            // 3, 4 and 5 give 0 (editable).
            if (position == 2) {
                return 1;
            }
            if (position == 0) {
                return 2;
            }
            return 0;
        }
    }

    public class UserInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        TextView detailView;
        View dividerView;
        View arrowView;
        CircleImageView avatarView;

        public UserInfoViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            detailView = (TextView) itemView.findViewById(R.id.detail);
            dividerView = itemView.findViewById(R.id.divider);
            arrowView = itemView.findViewById(R.id.list_arrow);
            avatarView = (CircleImageView) itemView.findViewById(R.id.user_avatar);
        }

        /**
         * Looks up the row type again from the position, fills the row, and sets the click
         * listener: the label row gets none, while the avatar and editable rows send taps to
         * onClick.
         */
        public void bind(int position) {
            int viewType = adapter.getItemViewType(position);
            // The avatar row is filled only when an account user is cached; otherwise it falls to
            // the last branch and gets no listener. The URL is read fresh from AccountManager, not
            // from the userInfo field, so refreshAdapter after an upload shows the new image.
            if (viewType == 2 && null != accountHelper.getAccountUser()) {
                titleView.setText(R.string.usercenter_user_avatar_label);
                String avatarUrl = accountHelper.getAccountUserInfo().getFaceImageUrl();
                // An empty URL leaves whatever image the view already holds.
                if (!TextUtils.isEmpty(avatarUrl)) {
                    Logger.debug("USerInfoAvt", "avatarUrl = " + avatarUrl);
                    imageLoader.loadImage(avatarUrl, avatarView, false);
                }
                itemView.setOnClickListener(this);
                return;
            } else if (viewType == 0) {
                if (position == 1) {
                    titleView.setText(R.string.usercenter_nick_name_label);
                    arrowView.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.GONE);
                    // Text and hint are both cleared so a reused view does not keep another row's
                    // value.
                    if (user != null && !TextUtils.isEmpty(user.getNickName())) {
                        detailView.setText(user.getNickName());
                    } else {
                        detailView.setText("");
                        detailView.setHint("");
                    }
                } else if (position == 4) {
                    titleView.setText(R.string.usercenter_phone_label);
                    // The phone is shown without an arrow, as a read-only value.
                    arrowView.setVisibility(View.GONE);
                    dividerView.setVisibility(View.VISIBLE);
                    if (user != null && !TextUtils.isEmpty(user.getMobile())) {
                        detailView.setText(user.getMobile());
                    } else {
                        detailView.setText("");
                        detailView.setHint("");
                    }
                } else if (position == 3) {
                    titleView.setText(R.string.usercenter_real_name_label);
                    arrowView.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.VISIBLE);
                    if (null != userInfo && !TextUtils.isEmpty(userInfo.getRealName())) {
                        detailView.setText(userInfo.getRealName());
                    } else {
                        detailView.setText("");
                        detailView.setHint("");
                    }
                } else if (position == 5) {
                    titleView.setText(R.string.usercenter_gender_label);
                    arrowView.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.GONE);
                    if (null != userInfo && null != userInfo.getGender()) {
                        // A gender of 1 shows male; any other non-null value shows female.
                        detailView.setText(userInfo.getGender() == 1 ? R.string.male : R.string.female);
                    } else {
                        detailView.setText("");
                        detailView.setHint("");
                    }
                }
                // Every editable row, phone included, gets the listener, and onClick decides what
                // each position does.
                itemView.setOnClickListener(this);
            } else {
                itemView.setOnClickListener(null);
            }
        }

        @Override
        public void onClick(View v) {
            // Uses getAdapterPosition so the tap maps to the row's current place in the list.
            switch (getAdapterPosition()) {
                case 0:
                    // The avatar change starts by asking for storage permission, and continues in
                    // showAvatarChooser.
                    requestStoragePermission();
                    break;
                case 1:
                    if (user == null) {
                        break;
                    }
                    EditTextDialog nickDialog = new EditTextDialog(UserInfoEditActivity.this);
                    nickDialog.setTitleText(getString(R.string.usercenter_set_nick));
                    // Prefills the current nickname so the user edits it rather than retyping it.
                    if (!TextUtils.isEmpty(user.getNickName())) {
                        nickDialog.setText(user.getNickName());
                    }
                    nickDialog.setHint(getString(R.string.usercenter_set_nick_hint));
                    // Nicknames are capped at 20 characters.
                    nickDialog.setMaxLength(20);
                    nickDialog.setOnConfirmListener(new EditTextDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm(String text) {
                            // Empty input or an unchanged nickname sends no request.
                            if (!TextUtils.isEmpty(text) && !text.equals(user.getNickName())) {
                                updateNickName(text);
                            }
                        }
                    });
                    nickDialog.show();
                    break;
                case 3:
                    if (userInfo == null) {
                        break;
                    }
                    EditTextDialog nameDialog = new EditTextDialog(UserInfoEditActivity.this);
                    nameDialog.setTitleText(getString(R.string.usercenter_set_name));
                    if (!TextUtils.isEmpty(userInfo.getRealName())) {
                        nameDialog.setText(userInfo.getRealName());
                    }
                    nameDialog.setHint(getString(R.string.usercenter_set_name_hint));
                    nameDialog.setMaxLength(20);
                    nameDialog.setOnConfirmListener(new EditTextDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm(String text) {
                            if (!TextUtils.isEmpty(text) && !text.equals(userInfo.getRealName())) {
                                updateRealName(text);
                            }
                        }
                    });
                    nameDialog.show();
                    break;

                case 4:
                    if (user == null) {
                        break;

                    }
                    break;
                case 5:
                    if (userInfo == null) {
                        break;
                    }
                    ListDialog genderDialog = new ListDialog(UserInfoEditActivity.this);
                    genderDialog.setTitleText(getString(R.string.usercenter_set_gender));
                    // List index of the current gender: 1 (male) becomes 0, any other value
                    // becomes 1, and -1 is used when the gender is unset.
                    int checked = -1;
                    if (userInfo.getGender() != null) {
                        checked = userInfo.getGender() == 1 ? 0 : 1;
                    }
                    List<String> mItems = new ArrayList<>();
                    mItems.add(getString(R.string.male));
                    mItems.add(getString(R.string.female));
                    genderDialog.setItems(mItems, checked);
                    // Copied into a final local so the anonymous listener can compare against it.
                    final int selected = checked;
                    genderDialog.setOnItemSelectedListener(new ListDialog.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(int position) {
                                if (position != selected) {
                                    // The index maps back to the stored value: 0 becomes 1 (male)
                                    // and 1 becomes 2 (female). Choosing the item that was already
                                    // checked sends nothing.
                                    updateGender((short) (position == 0 ? 1 : 2));
                                }
                            }
                        });
                    genderDialog.show();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Shows the loading indicator and sends a partial update, with null for the part that is not
     * changing. On success it hides the indicator, shows a toast and runs callback. On error it
     * only hides the indicator and shows the server message, leaving fields and cache as they
     * were. callback must be non-null.
     */
    public void updateUserInfo(DBAccountUserInfo userInfo, DBAccountUser user, Runnable callback) {
        showLoading();
        UserInfoUpdateRequest task = new UserInfoUpdateRequest(UserInfoEditActivity.this,
                new ApiCallback<DBAccountUserInfo>() {
                    @Override
                    public void onSuccess(DBAccountUserInfo data) {
                        hideLoading();
                        showToast(getString(R.string.change_success));
                        callback.run();
                    }

                    @Override
                    public void onError(int errCode, String msg) {
                        hideLoading();
                        showToast(msg);
                    }
                });
        task.updateUserInfo(userInfo, user);
    }

    /**
     * Sends a user object carrying only the new nickname. After success the field takes
     * AccountManager's updated copy and only row 1 is rebound.
     */
    public void updateNickName(final String nickName) {
        DBAccountUser updateUser = new DBAccountUser();
        updateUser.setNickName(nickName);
        updateUserInfo(null, updateUser, new Runnable() {
            @Override
            public void run() {
                user = accountHelper.updateNickName(nickName);
                adapter.notifyItemChanged(1);
            }
        });
    }

    /**
     * Same pattern for the real name, rebinding row 3.
     */
    public void updateRealName(final String realName) {
        DBAccountUserInfo updateUserInfo = new DBAccountUserInfo();
        updateUserInfo.setRealName(realName);
        updateUserInfo(updateUserInfo, null, new Runnable() {
            @Override
            public void run() {
                userInfo = accountHelper.updateRealName(realName);
                adapter.notifyItemChanged(3);
            }
        });
    }

    /**
     * gender is 1 for male or 2 for female, as the gender dialog produces it; rebinds row 5.
     */
    public void updateGender(final short gender) {
        DBAccountUserInfo updateUserInfo = new DBAccountUserInfo();
        updateUserInfo.setGender(gender);
        updateUserInfo(updateUserInfo, null, new Runnable() {
            @Override
            public void run() {
                userInfo = accountHelper.updateGender(gender);
                adapter.notifyItemChanged(5);
            }
        });
    }

    /**
     * The avatar source chooser appears only once WRITE_EXTERNAL_STORAGE is granted.
     */
    public void requestStoragePermission() {
        requestPermission(new PermissionCallback() {
            @Override
            public void onGranted() {
                showAvatarChooser();
            }
        }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    }

    /**
     * Item 0 is the camera, which asks for CAMERA permission first; item 1 is the gallery, which
     * opens directly.
     */
    public void showAvatarChooser() {
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.usercenter_avatar_camera));
        items.add(getString(R.string.usercenter_avatar_gallery));
        ListDialog dlg = new ListDialog(this);
        dlg.setTitleText(getString(R.string.usercenter_set_avator));
        dlg.setItems(items);
        dlg.setOnItemSelectedListener(new ListDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                if (position == 0) {
                    requestCameraPermission();
                } else {
                    openGallery();
                }
            }
        });
        dlg.show();
    }

    public void requestCameraPermission() {
        requestPermission(new PermissionCallback() {
            @Override
            public void onGranted() {
                openCamera();
            }
        }, null, Manifest.permission.CAMERA);
    }

    /**
     * Asks a camera app to write the full photo to avatar_tmp.png in the app storage directory;
     * request code 9 brings the result back to onActivityResult. If no camera app exists, only a
     * toast appears.
     */
    public void openCamera() {
        Uri imageUri = Uri.fromFile(getAvatarFile(this, "avatar_tmp.png"));
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        try {
            startActivityForResult(imageCaptureIntent, 9);
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.cant_open));
        }
    }

    public void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        try {
            // Request code 10; the picked image's URI comes back in the result intent's data.
            startActivityForResult(photoPickerIntent, 10);
        } catch (ActivityNotFoundException ex) {
            showToast(getString(R.string.cant_open));
        }
    }


    /**
     * Sends the image at picUri to a crop activity, asking for a square 100×100 PNG written to
     * avatar.png instead of returned as data. An aspectX and aspectY of 1 force the square, and
     * request code 11 starts the upload once cropping succeeds.
     */
    public void cropAvatar(final Uri picUri) {
        File avatarFile = getAvatarFile(this, "avatar.png");
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(picUri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("return-data", false);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 100);
        cropIntent.putExtra("outputY", 100);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(avatarFile));
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

        try {
            startActivityForResult(cropIntent, 11);
        } catch (ActivityNotFoundException e) {
            showToast(getString(R.string.cant_open));
        }
    }

    /**
     * The temporary photo and the cropped avatar share this directory, so the names avatar_tmp.png
     * and avatar.png must match between the step that writes a file and the step that reads it.
     */
    public static File getAvatarFile(Context context, String fileName) {
        return new File(ActivityLauncher.getStorageDir(context, "MiDriveDashApp"), fileName);
    }

    /**
     * Uploads avatar.png only if the crop step produced it, and otherwise does nothing. On success
     * the returned string is stored as the new face image URL and all rows are rebound, which
     * reloads the avatar row.
     */
    public void uploadAvatar() {
        File avatarFile = getAvatarFile(this, "avatar.png");
        if (avatarFile.exists()) {
            showLoading();
            ApiCallback<String> callback = new ApiCallback<String>() {

                @Override
                public void onSuccess(String data) {
                    hideLoading();
                    showToast(getString(R.string.change_success));
                    accountHelper.updateFaceImageUrl(data);
                    refreshAdapter();
                }

                @Override
                public void onError(int errCode, String msg) {
                    hideLoading();
                    showToast(msg);
                }
            };
            new FileUploader(this, callback).uploadFile(avatarFile);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            // The captured file is passed by path to ImageUtils.correctRotation before it goes to
            // the crop step.
            ImageUtils.correctRotation(getAvatarFile(this, "avatar_tmp.png").getAbsolutePath());
            cropAvatar(Uri.fromFile(getAvatarFile(this, "avatar_tmp.png")));
        } else if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            cropAvatar(data.getData());
        } else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            uploadAvatar();
        }
    }
}
