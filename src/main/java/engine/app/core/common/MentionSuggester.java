/*
 * Keeps a filtered view of the mention candidates and shows it through its own RecyclerView
 * adapter. Each row is a String array of shown name, handle and user id; filter copies matching
 * rows into shown and notifies the adapter, and a tap hands the whole row to the subclass's
 * onSuggestionSelected. pendingTag remembers the last filter text so update can filter new rows
 * the same way.
 */
package engine.app.core.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** The users one can mention: rows {shown name, handle, user id}, filtered by what is typed; a tap picks one. */
public abstract class MentionSuggester {
    public final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /** The text the list was last filtered by; null while the list is hidden. */
    public String pendingTag;
    /**
     * Replaced wholesale by update and never changed in place; shown holds references to its
     * arrays.
     */
    private List<String[]> rows;
    private final List<String[]> shown = new ArrayList<>();

    public MentionSuggester(Context context, List<String[]> rows) {
        this.rows = rows;
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // An anonymous holder over the platform's single-TextView layout, which is why
                // binding can cast itemView to TextView.
                return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                String[] row = shown.get(position);
                ((TextView) holder.itemView).setText(row[0] + "  @" + row[1]);
                // Set on every bind so a recycled item picks the row it shows now, not an earlier
                // one.
                holder.itemView.setOnClickListener(v -> onSuggestionSelected(row));
            }

            @Override
            public int getItemCount() { return shown.size(); }
        };
    }

    public abstract void onSuggestionSelected(String[] row);

    /** New rows; a list that is showing is filtered again by its pending text. */
    public void update(List<String[]> rows, boolean showing) {
        this.rows = rows;
        // A hidden list is not filtered again; shown keeps rows from the old list until the next
        // filter call.
        if (showing && pendingTag != null) filter(pendingTag);
    }

    /** Shows the rows whose handle starts with text, in any case. */
    public void filter(String text) {
        pendingTag = text;
        shown.clear();
        // Prefix match on the handle only, both sides lowercased: "An" matches handles "anna" and
        // "anton"; an empty text matches every row.
        for (String[] row : rows) if (row[1].toLowerCase().startsWith(text.toLowerCase())) shown.add(row);
        adapter.notifyDataSetChanged();
    }

    /** Filters by text and tells whether any row is left. */
    public boolean hasMatch(String text) {
        // Updates shown and pendingTag as a side effect, so a true answer leaves the matching rows
        // already in the adapter.
        filter(text);
        return !shown.isEmpty();
    }
}
