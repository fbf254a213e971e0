/*
 * Binds a list of Device entries to RecyclerView rows that show name, address, RSSI in dBm and a
 * signal-strength icon, and reports a tapped row's BleDevice through ItemClick. The adapter keeps
 * the list reference it was given and does not copy it, so the owner adds entries to that same
 * list and calls notifyDataSetChanged to refresh the rows.
 */
package com.zenmerel.toolbox.Scanner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.data.BleDevice;
import com.zenmerel.toolbox.R;

import java.util.List;
import java.util.Locale;

public class ScanAdapter extends RecyclerView.Adapter<ScanAdapter.ViewHolder> {

    private List<Device> mDeviceList;
    private ItemClick mItemClick;

    public ScanAdapter(List<Device> deviceList, ItemClick itemClick) {
        mDeviceList = deviceList;
        mItemClick = itemClick;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scanner_item_layout, parent, false);
        final ViewHolder viewHolder = new ViewHolder(view);

        // One listener is attached per created holder, not per bind; it looks up the position at
        // click time, so it always uses the row the holder currently shows.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = viewHolder.getAdapterPosition();
                // getAdapterPosition returns a negative value while the holder has no valid
                // position, for example during a layout change; such taps are ignored instead of
                // indexing the list with it.
                if (pos >= 0) {
                    Device device = mDeviceList.get(pos);
                    mItemClick.connectDevice(device.getDevice());
                }
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        Device device = mDeviceList.get(position);

        holder.deviceNameText.setText(device.getDeviceName());
        holder.deviceAddrText.setText(device.getDeviceAddr());
        // For an RSSI of -67 the text reads "-67dBm"; the default locale decides the digit
        // characters.
        holder.deviceRssiText.setText( String.format(Locale.getDefault(),
                "%ddBm", device.getDeviceRssi()));
        setDeviceRssiChange(holder, device.getDeviceRssi());
    }

    /**
     * Maps RSSI to one of five icons: -95 or below gives rssi0, -94 to -81 rssi1, -80 to -61
     * rssi2, -60 to -41 rssi3, -40 to -1 rssi4; for example -70 selects rssi2. A value of 0 or
     * above matches no branch and leaves the image as it was.
     */
    public void setDeviceRssiChange(ViewHolder holder, int rssi) {
        if (rssi <= -95) {
            holder.RssiImage.setImageResource(R.drawable.rssi0);
        }
        else if (rssi > -95 && rssi < -80) {
            holder.RssiImage.setImageResource(R.drawable.rssi1);
        }
        else if (rssi >= -80 && rssi < -60) {
            holder.RssiImage.setImageResource(R.drawable.rssi2);
        }
        else if (rssi >= -60 && rssi < -40) {
            holder.RssiImage.setImageResource(R.drawable.rssi3);
        }
        else if (rssi >= -40 && rssi < 0) {
            holder.RssiImage.setImageResource(R.drawable.rssi4);
        }
    }

    @Override
    public int getItemCount() {
        return mDeviceList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView deviceNameText;
        TextView deviceAddrText;
        TextView deviceRssiText;
        ImageView RssiImage;

        public ViewHolder(View view) {
            super(view);
            deviceNameText = view.findViewById(R.id.device_name);
            deviceAddrText = view.findViewById(R.id.device_address);
            deviceRssiText = view.findViewById(R.id.rssi_value);
            RssiImage = view.findViewById(R.id.rssi_image);
        }
    }

    /**
     * ScanDialog implements this to receive the BleDevice of the tapped row.
     */
    public interface ItemClick {
        void connectDevice(BleDevice device);
    }
}
