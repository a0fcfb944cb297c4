/*
 * A LinearLayoutManager that adds nothing of its own: it passes the orientation and reverse flag
 * to the base class.
 */
package io.calraro.library.xthunder;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/** Layout manager for a list whose height wraps its rows (LinearLayoutManager measures wrap_content itself). */
public class View_WrapContentLinearLayoutManager extends LinearLayoutManager {
    public View_WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
