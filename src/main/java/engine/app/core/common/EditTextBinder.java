/*
 * Restyles mentions after every edit by removing all of its own spans and matching "@" plus word
 * characters anew, so no span outlives an edit that split, joined or removed its handle.
 */
package engine.app.core.common;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Binds itself to an input and keeps each "@handle" in it marked as one (bold) span, whatever the edit. */
public class EditTextBinder implements TextWatcher {
    private static final Pattern MENTION = Pattern.compile("@\\w+");

    public EditTextBinder(EditText input) {
        input.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable text) {
        // Only MentionSpan instances are removed, so bold set by other spans stays; e.g. "hi @anna
        // x" ends with one span over "@anna".
        for (MentionSpan span : text.getSpans(0, text.length(), MentionSpan.class)) text.removeSpan(span);
        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span until the next pass
        // matches it again.
        Matcher mention = MENTION.matcher(text);
        while (mention.find()) text.setSpan(new MentionSpan(), mention.start(), mention.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    static class MentionSpan extends StyleSpan {
        MentionSpan() { super(Typeface.BOLD); }
    }
}
