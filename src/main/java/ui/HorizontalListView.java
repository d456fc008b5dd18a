package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * A strip of items that scrolls sideways, inflated from XML. Gallery lays the adapter's views out in a row
 * and reports taps through setOnItemClickListener.
 */
public class HorizontalListView extends Gallery {
    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
