/*
 * Backs a strip with one ImageView per FrameModel in the shared list, showing that model's thumb
 * drawable. The host calls getCount, getItem and getView, and a recycled ImageView is reused
 * rather than created anew. The isFrame flag picks the scale type for every item.
 */
package ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the thumbnail of each frame or sticker in a strip. Frame thumbnails are stretched to the item,
 * sticker thumbnails keep their shape.
 */
public class FrameAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<FrameModel> items;
    /**
     * True for frame thumbnails, which getView stretches with FIT_XY; false for stickers, which
     * are drawn with FIT_CENTER so their aspect ratio holds.
     */
    private final boolean isFrame;

    public FrameAdapter(Context context, ArrayList<FrameModel> items, boolean isFrame) {
        this.context = context;
        this.items = items;
        this.isFrame = isFrame;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FrameModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any view that isn't an ImageView is discarded, so a wrong recycled view can't reach
        // setImageResource.
        ImageView thumb = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        thumb.setScaleType(isFrame ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
        thumb.setImageResource(getItem(position).getThumb());
        return thumb;
    }
}
