/*
 * Shows Bluetooth devices in a RecyclerView, one row per device with its name, and passes a tapped
 * device to a chooser listener. The list is either replaced whole by addDevices or grown one
 * device at a time by add, which skips devices already present. Each row's holder reads the shared
 * models list and the adapter's listener only when clicked, so a listener set after binding still
 * applies.
 */
package ru.lornelix.client.view.ble;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.lornelix.client.R;

public class BleDeviceAdapter extends RecyclerView.Adapter<BleDeviceAdapter.Holder> {

    private BleDeviceDialog.ChooseDeviceListener listener;
    /**
     * Starts empty; addDevices swaps in the caller's list, and later add calls append to that same
     * list.
     */
    private List<BluetoothDevice> models = new ArrayList<>();

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bl_device_layout, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.onBind(models.get(position));
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    public void addDevices(List<BluetoothDevice> devices) {
        // The given list itself becomes the backing list; add rebuilds one only when it is null.
        models = devices;
        notifyDataSetChanged();
    }

    public void add(final BluetoothDevice model) {
        if (models == null) {
            models = new ArrayList<>();
        }
        // A device reported again keeps its one row.
        if (models.contains(model)) {
            return;
        }
        models.add(model);
        // The new device is always last, so only its position is announced instead of refreshing
        // every row.
        notifyItemInserted(models.size() - 1);
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView blDeviceTv;

        public Holder(View itemView) {
            super(itemView);
            blDeviceTv = itemView.findViewById(R.id.blDeviceTv);
            // Only the name text reacts to taps, not the rest of the row.
            blDeviceTv.setOnClickListener(this);
        }

        void onBind(BluetoothDevice device) {
            blDeviceTv.setText(device.getName());
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition gives the row's current index in models at the moment of the
                // tap.
                listener.choose(models.get(getAdapterPosition()));
            }
        }
    }

    public void setChooseDeviceListener(BleDeviceDialog.ChooseDeviceListener listener) {
        this.listener = listener;
    }

}
