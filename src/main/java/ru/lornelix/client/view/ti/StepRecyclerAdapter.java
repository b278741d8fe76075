/*
 * Lists the session's steps as thumbnails labelled with their order. A step whose media file
 * exists shows its small image; otherwise it shows an icon for its step type. Tapping a thumbnail
 * passes that step to an optional listener, which the preview screen uses to jump to the step's
 * page.
 */
package ru.lornelix.client.view.ti;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.lornelix.client.R;
import ru.lornelix.client.StepType;
import ru.lornelix.client.storage.StepScheme;
import ru.lornelix.client.utils.MediaUtils;

public class StepRecyclerAdapter extends RecyclerView.Adapter<StepRecyclerAdapter.Holder> {
    private static final String TAG = "TI24_ADAP_STEP";
    /**
     * Starts empty, so the count is 0 until setItems is called. setItems keeps the given list
     * itself rather than a copy.
     */
    private List<StepScheme> items = new ArrayList<>();
    private final AppCompatActivity activity;
    private OnStepClickListener onStepClickListener;

    public StepRecyclerAdapter(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * A full refresh, because the new list may differ in every row.
     */
    public void setItems(List<StepScheme> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    public void setOnStepClickListener(final OnStepClickListener onStepClickListener) {
        this.onStepClickListener = onStepClickListener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_step_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        StepScheme ss = this.items.get(position);
        // File existence is checked on every bind, so notifyDataSetChanged after a capture is
        // enough to swap the icon for the image.
        if (!MediaUtils.stepExists(activity, ss.getFileName())) {
            // CENTER keeps the placeholder icon at its natural size, while CENTER_CROP below fills
            // the cell with the photo.
            holder.fotoIv.setScaleType(ImageView.ScaleType.CENTER);
            if (ss.getStepType() == StepType.VIDEO)
                holder.fotoIv.setImageResource(R.drawable.ic_movie_24dp);
            else
                holder.fotoIv.setImageResource(R.drawable.ic_photo_24dp);
        }
        else {
            // The thumbnail is decoded from the step's small file, not its main file. If decoding
            // fails, BitmapFactory returns null and the image view is cleared.
            Bitmap bitmap = BitmapFactory.decodeFile(MediaUtils.getFullPathStepMedia(ss.getSmallFileName()));
            holder.fotoIv.setImageBitmap(bitmap);
            holder.fotoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // For example, order 3 is labelled "Шаг 3".
        holder.orderTv.setText(String.format(Locale.getDefault(), "Шаг %d", ss.getOrder()));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView fotoIv;
        TextView orderTv;
        ConstraintLayout linearLayout;

        public Holder(@NonNull View itemView) {
            super(itemView);
            this.fotoIv = itemView.findViewById(R.id.fotoIv);
            // Only the image reacts to taps; the label and the layout do not.
            this.fotoIv.setOnClickListener(this);
            this.orderTv = itemView.findViewById(R.id.orderTv);
            this.linearLayout = itemView.findViewById(R.id.linearLayout);
        }

        @Override
        public void onClick(final View v) {
            Log.d(TAG, "onClick: ");
            // The listener is optional; taps are ignored until one is set, and while the holder
            // has no position yet (the list changed and is not laid out again).
            int position = getAdapterPosition();
            if (onStepClickListener != null && position != RecyclerView.NO_POSITION)
                onStepClickListener.onClick(items.get(position));
        }
    }

    /**
     * Receives the tapped step itself rather than its position.
     */
    interface OnStepClickListener {
        void onClick(StepScheme step);
    }
}
