/*
 * Supplies a wait dialog that shows the localized please-wait text through the inherited loading
 * dialog.
 */
package com.zaltetix.v1.ui;

import com.mibetro.midrive.base.ui.BaseProjectActivity;
import com.zaltetix.v1.R;

public class BaseActivity extends BaseProjectActivity{

    @Override
    public void showWaitDialog() {
        showLoadingDialog(getString(R.string.zaltetix_v1_please_wait));
    }
}
