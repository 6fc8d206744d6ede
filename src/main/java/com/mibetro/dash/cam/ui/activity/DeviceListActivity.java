package com.mibetro.dash.cam.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.dash.cam.MiJiaApp;
import com.mibetro.dash.cam.R;
import com.mibetro.dash.cam.config.UserSession;
import com.mibetro.dash.cam.ui.BaseActivity;
import com.mibetro.midrive.base.service.IPlatformDeviceManager;
import com.mibetro.midrive.base.service.PlatformDevice;
import com.mibetro.midrive.base.ui.view.MessageDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Every device of the signed-in user, from every platform, each with a control that removes it.
 */
public class DeviceListActivity extends BaseActivity {

    private List<PlatformDevice> devices = new ArrayList<>();
    private List<IPlatformDeviceManager> deviceOwners = new ArrayList<>();
    private DeviceAdapter adapter;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishOnLogout();
        setContentView(R.layout.activity_device_list);
        setTitle(R.string.usercenter_devices);
        emptyView = findViewById(R.id.empty);
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DeviceAdapter();
        list.setAdapter(adapter);
        loadDevices();
    }

    public void loadDevices() {
        MiJiaApp.getInstance(this).loadDevices(String.valueOf(UserSession.getInstance(this).loadToken().getUserID()),
                devices, deviceOwners);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks first, then removes the device through its platform and reloads the list.
     */
    public void confirmDelete(final int position) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.device_delete_confirm));
        dialog.setNegativeButton(getString(R.string.cancel), null);
        dialog.setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceOwners.get(position).deleteDevice(devices.get(position));
                loadDevices();
            }
        });
        dialog.show();
    }

    private class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> {

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DeviceViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_device, parent, false));
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            PlatformDevice device = devices.get(position);
            holder.nameView.setText(TextUtils.isEmpty(device.getAlias()) ? device.getName() : device.getAlias());
            holder.modelView.setText(device.getModel());
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }
    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView modelView;

        DeviceViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            modelView = (TextView) itemView.findViewById(R.id.model);
            itemView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        confirmDelete(getAdapterPosition());
                    }
                }
            });
        }
    }
}
