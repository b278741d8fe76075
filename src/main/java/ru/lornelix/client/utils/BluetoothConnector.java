/*
 * Shows a single-choice dialog listing the phone's already paired Bluetooth devices, each labelled
 * with its name and address on two lines, and dismisses it when the user taps one.
 */
package ru.lornelix.client.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothConnector {
    public final void connect(Context context) {
        final List<String> deviceLabels = new ArrayList<>();
        // Filled in the same order as deviceLabels, so a row's list position is also the index of
        // its address here.
        final List<String> deviceAddresses = new ArrayList<>();

        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        // If there are paired devices, add each one to the lists
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                deviceLabels.add(device.getName() + "\n" + device.getAddress());
                deviceAddresses.add(device.getAddress());
            }
        }


        // With no paired devices both lists stay empty and the dialog still opens, showing only
        // its title.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice, deviceLabels.toArray(new String[deviceLabels.size()]));
        // Passing -1 as the checked item leaves no row preselected.
        builder.setSingleChoiceItems(arrayAdapter, -1, (dialog, which) -> {
            dialog.dismiss();

            // For example, tapping the second row gives position 1, which picks the second address
            // added by the loop above.
            int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
            String macAddress = deviceAddresses.get(position);
        });
        builder.setTitle("Choose Bluetooth device");
        builder.show();
    }
}
