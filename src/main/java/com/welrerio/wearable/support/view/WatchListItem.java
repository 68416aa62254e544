package com.welrerio.wearable.support.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lib.wear.support.res.ColorResources;
import lib.wear.support.res.DrawableResources;
import lib.wear.support.res.IdResources;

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
        centerTextColor = res.getColor(ColorResources.watch_list_item_text_center);
        nonCenterTextColor = res.getColor(ColorResources.watch_list_item_text_non_center);
        centerImageColor = res.getColor(ColorResources.watch_list_item_image_center);
        nonCenterImageColor = res.getColor(ColorResources.watch_list_item_image_non_center);
        selectedTextColor = res.getColor(ColorResources.watch_list_item_current_selection_textColor);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView)findViewById(IdResources.text);
        subtitle = (TextView)findViewById(IdResources.sub_text);
        icon = (ImageView)findViewById(IdResources.icon);
        icon.setBackgroundResource(DrawableResources.btn_default);
    }

    @Override
    public void setSelected(boolean selected){
        this.selected = selected;
    }
}
