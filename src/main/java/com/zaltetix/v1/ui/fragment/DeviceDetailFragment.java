/*
 * Fills a fixed layout from the PlatformDevice parcelable passed as the "device" argument. The
 * alias is shown instead of the name whenever it is not empty, and the firmware version is
 * inserted into a formatted string.
 */
package com.zaltetix.v1.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.BaseFragment;
import com.zaltetix.v1.R;

/**
 * The host's page for one device (argument "device"): its icon, alias or name, model and
 * firmware version.
 */
public class DeviceDetailFragment extends BaseFragment {

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with container as parent, so the view is attached to it directly.
        View root = inflater.inflate(R.layout.maidrv1_fragment_device_detail, container);
        // The "device" argument is required; without it the lines below fail on a null device.
        PlatformDevice device = getArguments().getParcelable("device");
        ((ImageView) root.findViewById(R.id.icon)).setImageResource(device.getIcon());
        ((TextView) root.findViewById(R.id.name)).setText(
                TextUtils.isEmpty(device.getAlias()) ? device.getName() : device.getAlias());
        ((TextView) root.findViewById(R.id.model)).setText(device.getModel());
        ((TextView) root.findViewById(R.id.version)).setText(
                getString(R.string.zaltetix_v1_device_version, device.getFwVersion()));
    }
}
