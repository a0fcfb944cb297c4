/*
 * Binds the comment screen's rows to list items, one inflated item_comment view per row. The list
 * and both callbacks are held by reference, not copied: rows are read by position at bind time, so
 * whoever changes the list must notify the adapter. Taps and long presses report the holder's
 * current adapter position, which the callbacks use to index that same list.
 */
package engine.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import engine.app.model.Comment;

import io.calraro.catchup.R;

import java.util.List;
import java.util.function.IntConsumer;

/** The comment list: a tap on a row asks to reply to it, a long press offers it for deletion. */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.Holder> {
    private final Context context;
    private final List<Comment> comments;
    private final IntConsumer onReply;
    private final IntConsumer onLongPress;

    public CommentAdapter(Context context, List<Comment> comments, IntConsumer onReply, IntConsumer onLongPress) {
        this.context = context;
        this.comments = comments;
        this.onReply = onReply;
        this.onLongPress = onLongPress;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Holder holder = new Holder(LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false));
        // The listeners are set once per holder and read the position at click time, so a recycled
        // or shifted row reports where it is now; during a pending layout this can be
        // RecyclerView.NO_POSITION (-1), which the callbacks receive as is.
        holder.itemView.setOnClickListener(v -> onReply.accept(holder.getAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> { onLongPress.accept(holder.getAdapterPosition()); return true; });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Comment comment = comments.get(position);
        holder.name.setText(comment.name);
        holder.message.setText(comment.message);
        // the post row stands out; replies are indented under their comment
        holder.message.setTypeface(null, comment.kind == 3 ? Typeface.BOLD : Typeface.NORMAL);
        // time must hold epoch milliseconds as text, since Long.parseLong throws on anything else.
        holder.time.setText(DateUtils.getRelativeTimeSpanString(Long.parseLong(comment.time)));
        // The top padding is the unit: a reply (level 2) gets four times it on the left, e.g. top
        // 8 gives left 32, and every other row keeps even padding. Both branches set it, so a
        // recycled view that last showed a reply is reset.
        int padding = holder.itemView.getPaddingTop();
        holder.itemView.setPadding(comment.getLevel() == 2 ? padding * 4 : padding, padding, padding, padding);
    }

    @Override
    public int getItemCount() { return comments.size(); }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView message;
        final TextView time;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.txt_name);
            message = view.findViewById(R.id.txt_message);
            time = view.findViewById(R.id.txt_time);
        }
    }
}
