/*
 * Feeds a RecyclerView with a list of Comment objects. Each row is inflated from
 * layout_comment_item, and Holder looks up its two text views once. onBindViewHolder then fills
 * them with the step title and the comment text, while setCommentItems swaps in a whole new list
 * and redraws every row.
 */
package ru.lornelix.client.view;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.lornelix.client.Comment;
import ru.lornelix.client.R;

public class CommentRecyclerAdapter extends RecyclerView.Adapter<CommentRecyclerAdapter.Holder> {
    private static final String TAG = "TI24_ADAPT_COMMENT";

    private List<Comment> commentItems = new ArrayList<>();

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View viewItem = layoutInflater.inflate(R.layout.layout_comment_item, parent, false);
        return new Holder(viewItem);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Comment comment = commentItems.get(position);
        holder.stepTitleTv.setText(comment.getStepTitle());
        // Removes every literal "<br>" without putting a space in its place, so "a<br>b" shows as
        // "ab"; any other markup stays in the text.
        holder.text.setText(comment.getText().replace("<br>", ""));
    }

    @Override
    public int getItemCount() {
        return commentItems.size();
    }

    public void setCommentItems(List<Comment> commentItems) {
        Log.d(TAG, "setCommentItems: " + commentItems);
        // The caller's list is kept by reference, not copied, so later changes the caller makes
        // appear only after another notify call.
        this.commentItems = commentItems;
        notifyDataSetChanged();
    }

    static class Holder extends RecyclerView.ViewHolder {

        TextView stepTitleTv;
        TextView text;

        public Holder(View itemView) {
            super(itemView);
            stepTitleTv = itemView.findViewById(R.id.stepTitleTv);
            text = itemView.findViewById(R.id.text);
        }
    }
}
