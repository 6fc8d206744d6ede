/*
 * Shows the signed-in user's avatar, name and ID and opens the device list, settings or profile
 * editing from three rows. onCreate calls finishOnLogout, wires the views, then loadUserInfo
 * paints stored account data at once and requests fresh data with the session token. The success
 * callback ignores its result and repaints from AccountManager and UserSession, while an error
 * leaves the stored values on screen.
 */
package com.mibetro.dash.cam.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.api.ApiCallback;
import com.mibetro.dash.cam.api.account.UserInfoLoader;
import com.mibetro.dash.cam.config.AccountManager;
import com.mibetro.dash.cam.config.UserSession;
import com.mibetro.dash.cam.model.AllUserInfo;
import com.mibetro.dash.cam.ui.BaseActivity;
import com.mibetro.midrive.base.service.ImageLoader;
import com.mibetro.midrive.base.service.ImageLoaderFactory;

public class UserCenterActivity extends BaseActivity implements View.OnClickListener {

    private ImageView avatarView;
    private TextView nameView, userIdView;
    private View deviceContainer, settingContainer, userContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishOnLogout();
        setContentView(R.layout.activity_usercenter);
        setTitle(R.string.user_center);
        initViews();
        loadUserInfo();
    }

    private void initViews() {
        avatarView = (ImageView) findViewById(R.id.user_avatar);
        nameView = (TextView) findViewById(R.id.name);
        userIdView = (TextView) findViewById(R.id.userid);
        deviceContainer = findViewById(R.id.device_container);
        settingContainer = findViewById(R.id.setting_container);
        userContainer = findViewById(R.id.user_container);
        deviceContainer.setOnClickListener(this);
        settingContainer.setOnClickListener(this);
        userContainer.setOnClickListener(this);
    }

    private void loadUserInfo() {
        // Painted before the request so stored values appear without waiting for the network.
        refreshUserInfo();
        UserInfoLoader loader = new UserInfoLoader(this, new ApiCallback<AllUserInfo>() {
            @Override
            public void onSuccess(AllUserInfo result) {
                refreshUserInfo();

            }

            @Override
            public void onError(int code, String msg) {

            }
        });

        // The request is authorised with the token held in UserSession.
        loader.requestUserInfo(UserSession.getInstance(this).loadToken().getToken());
    }

    /**
     * The avatar is loaded only for a non-empty URL, otherwise the view keeps its current image.
     * The nickname wins over the user name: an empty nickname with user name "driver01" shows
     * "driver01", and when both are empty the name view keeps its earlier text.
     */
    private void refreshUserInfo() {
        ImageLoader loader = ImageLoaderFactory.getImageLoader(this);
        String avatarUrl = null, userName = null, nickName = null;
        if (AccountManager.getInstance(this).getAccountUserInfo() != null) {
            avatarUrl = AccountManager.getInstance(this).getAccountUserInfo().getFaceImageUrl();
        }
        if (AccountManager.getInstance(this).getAccountUser() != null) {
            nickName = AccountManager.getInstance(this).getAccountUser().getNickName();
            userName = AccountManager.getInstance(this).getAccountUser().getUserName();
        }
        if (!TextUtils.isEmpty(avatarUrl)) {
            loader.loadImage(avatarUrl, avatarView);
        }
        if (!TextUtils.isEmpty(nickName)) {
            nameView.setText(nickName);
        } else if (!TextUtils.isEmpty(userName)) {
            nameView.setText(userName);
        }
        // The ID always comes from the stored token, not from the loaded profile.
        userIdView.setText("ID:" + UserSession.getInstance(this).loadToken().getUserID());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.device_container) {
            startActivity(new Intent(this, DeviceListActivity.class));
        } else if (v.getId() == R.id.setting_container) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (v.getId() == R.id.user_container) {
            startActivity(new Intent(this, UserInfoEditActivity.class));
        }
    }
}
