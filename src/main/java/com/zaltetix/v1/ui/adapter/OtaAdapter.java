/*
 * Builds the rows of a firmware update screen as a flat list of typed items for a RecyclerView.
 * Without update information, the list holds only the device row. With it, the list holds a
 * remarks label when there are remarks, one row per remark, a version label and then the device
 * row. Each item's type code (0 label, 1 remark, 2 device) is the view type: it picks the layout
 * in createOtaViewHolder and the cast in OtaViewHolder.bind.
 */
package com.zaltetix.v1.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltetix.v1.R;
import com.zaltetix.v1.model.DBDevice;
import com.zaltetix.v1.model.OtaInfo;

import java.util.ArrayList;
import java.util.List;

public class OtaAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Filled once in the constructor. Changes made from outside need a notify call on the adapter
     * before they show.
     */
    public List<OtaItem> items;

    public OtaAdapter(Context context, OtaInfo otaInfo, DBDevice device) {
        this.context = context;
        items = new ArrayList<>();
        if (otaInfo == null) {
            items.add(new DeviceItem(device));
        } else {
            // getRemarks must not return null, since its size is read straight away.
            List<String> remarks = otaInfo.getRemarks();
            if (remarks.size() > 0) {
                items.add(new LabelItem(context.getString(R.string.zaltetix_v1_device_ota_remark_label)));
            }
            for (String remark : remarks) {
                items.add(new RemarkItem(remark));
            }
            items.add(new LabelItem(context.getString(R.string.zaltetix_v1_device_ota_version_label)));
            items.add(new DeviceItem(device));
        }
    }

    @Override
    public int getItemCount() {
        // Guards against the public field being set to null.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOtaViewHolder(parent, viewType);
    }

    public OtaViewHolder createOtaViewHolder(ViewGroup parent, int viewType) {
        // Only codes 0 to 2 produce a holder; the item classes below set no other code.
        OtaViewHolder holder = null;
        switch (viewType) {
            case 0:
                holder = new OtaViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.maidrv1_item_ota_label, parent, false));
                break;
            case 1:
                holder = new OtaViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.maidrv1_item_ota_remark, parent, false));
                break;
            case 2:
                holder = new OtaViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.maidrv1_item_ota_device, parent, false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((OtaViewHolder) holder, position);
    }

    public void bindViewHolder(OtaViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public class OtaViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView versionView;

        public OtaViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            // versionView is read only for device rows.
            versionView = (TextView) itemView.findViewById(R.id.version);
        }

        public void bind(OtaItem item) {
            // The holder's view type is the same code its item reported through getItemViewType,
            // which keeps the casts below in step.
            switch (getItemViewType()) {
                case 0:
                    nameView.setText(((LabelItem) item).text);
                    break;
                case 1:
                    nameView.setText(((RemarkItem) item).text);
                    break;
                case 2:
                    DBDevice device = ((DeviceItem) item).device;
                    // Only a null alias falls back to the name here, so an empty alias shows empty
                    // text.
                    nameView.setText(device.getAlias() == null ? device.getName() : device.getAlias());
                    versionView.setText(device.getFWversion());
                    break;
            }
        }
    }

    /**
     * type is the code returned by getItemViewType; each subclass fixes its own value.
     */
    public class OtaItem {
        int type;

        public OtaItem(int type) {
            this.type = type;
        }
    }

    public class LabelItem extends OtaItem {
        /**
         * Label text, resolved from resources in the constructor.
         */
        String text;

        public LabelItem(String text) {
            super(0);
            this.text = text;
        }
    }

    public class RemarkItem extends OtaItem {
        /**
         * A single remark from the update information.
         */
        String text;

        public RemarkItem(String text) {
            super(1);
            this.text = text;
        }
    }

    public class DeviceItem extends OtaItem {
        /**
         * The device whose name and firmware version the device row shows.
         */
        DBDevice device;

        public DeviceItem(DBDevice device) {
            super(2);
            this.device = device;
        }
    }
}
