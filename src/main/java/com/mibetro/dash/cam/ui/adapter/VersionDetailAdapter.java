package com.mibetro.dash.cam.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetro.dash.cam.model.DBDeviceOtaInfo;

import java.util.List;

/**
 * Lists the release notes of an offered version, one row per line of its remark. The rows are
 * added to the given list.
 */
public class VersionDetailAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<String> items;

    public VersionDetailAdapter(Context context, DBDeviceOtaInfo otaInfo, List<String> items) {
        this.context = context;
        this.items = items;
        if (otaInfo != null && !TextUtils.isEmpty(otaInfo.getRemark())) {
            for (String line : otaInfo.getRemark().split("\n")) {
                if (!TextUtils.isEmpty(line.trim())) {
                    items.add(line.trim());
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DetailViewHolder(LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((DetailViewHolder) holder).textView.setText(items.get(position));
    }

    public class DetailViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public DetailViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
