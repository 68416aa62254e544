/*
 * List row that reads five colours from resources once in its constructor, binds its title,
 * subtitle and icon children after inflation, and keeps its own selected flag.
 */
package com.welrerio.wearable.support.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sprint.watchmego.R;

public class WatchListItem extends RelativeLayout implements Selectable {

    int centerTextColor;
    int nonCenterTextColor;
    int centerImageColor;
    int nonCenterImageColor;
    int selectedTextColor;
    TextView title;
    TextView subtitle = null;
    ImageView icon = null;
    boolean selected = false;

    public WatchListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        centerTextColor = res.getColor(R.color.watch_list_item_text_center);
        nonCenterTextColor = res.getColor(R.color.watch_list_item_text_non_center);
        centerImageColor = res.getColor(R.color.watch_list_item_image_center);
        nonCenterImageColor = res.getColor(R.color.watch_list_item_image_non_center);
        selectedTextColor = res.getColor(R.color.watch_list_item_current_selection_textColor);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation, so these fields stay null until this runs; the
        // layout must supply an icon with this id, or the next line throws.
        title = (TextView)findViewById(R.id.text);
        subtitle = (TextView)findViewById(R.id.sub_text);
        icon = (ImageView)findViewById(R.id.icon);
        icon.setBackgroundResource(R.drawable.btn_default);
    }

    @Override
    public void setSelected(boolean selected){
        this.selected = selected;
    }
}
