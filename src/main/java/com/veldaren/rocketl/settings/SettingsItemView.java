/*
 * A list row view that shows a SettingsItemModel's icon and text. It is built by the static
 * inflate from the item layout, finds its child views in onFinishInflate, and redraws both
 * children each time bind receives a model.
 */
package com.veldaren.rocketl.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xdev.messenger.plus.R;

public class SettingsItemView extends RelativeLayout {

    private ImageView itemImageView;
    private TextView itemTextView;
    private SettingsItemModel item;

    public SettingsItemView(Context context) {
        super(context);
    }

    public SettingsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static SettingsItemView inflate(ViewGroup parent, boolean attachToRoot) {
        SettingsItemView view = null;
        // Returns null when parent is null; the cast requires the root of the item layout to be
        // this class.
        if (parent != null) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            view = (SettingsItemView) inflater.inflate(R.layout.item_settings, parent, attachToRoot);
        }
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views exist only after inflation finishes, so bind must not be called before
        // this runs.
        itemTextView = getView(R.id.textView_settings_item);
        itemImageView = getView(R.id.imageView_settings_item);
    }

    public SettingsItemModel getItem() {
        return item;
    }

    private void updateView() {
        SettingsItemModel settingsRecyclerItem = getItem();
        if (settingsRecyclerItem == null) {
            // bind always sets item first, so this throws only when bind is given null.
            throw new IllegalStateException("member must be set before updating this view");
        }
        updateAvatar(settingsRecyclerItem);
        updateName(settingsRecyclerItem);
    }

    private void updateAvatar(SettingsItemModel settingsItemModel) {
        int drawableReference = settingsItemModel.getDrawable();
        // getDrawable holds a resource id, which is passed straight to setImageResource.
        itemImageView.setImageResource(drawableReference);
    }

    private void updateName(SettingsItemModel settingsItemModel) {
        String displayName = settingsItemModel.getText();
        itemTextView.setText(displayName);
    }

    public void bind(SettingsItemModel item) {
        this.item = item;
        updateView();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        return (T) findViewById(id);
    }

}
