package ru.lornelix.client.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import ru.lornelix.client.storage.tsc.TscPrinter;

/**
 * The printer spinner's adapter; rows show TscPrinter.toString(), which is the printer's title.
 */
public class PrinterSpinnerAdapter extends ArrayAdapter<TscPrinter> {

    public PrinterSpinnerAdapter(Context context, int resource, List<TscPrinter> printers) {
        super(context, resource, printers);
    }
}
