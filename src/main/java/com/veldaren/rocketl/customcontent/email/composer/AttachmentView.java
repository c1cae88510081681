/*
 * A vertical list of the composer's attachments. Each addAttachment keeps the attachment and
 * appends one TextView row showing its original name, with an icon chosen from its file extension.
 * getAttachments returns the backing list itself, so its order matches the order of the rows.
 */
package com.veldaren.rocketl.customcontent.email.composer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaren.rocketl.customcontent.email.Attachment;
import com.veldaren.rocketl.util.FileUtils;
import com.xdev.messenger.plus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The composer's attachments, one row each with the icon of its kind and its name.
 */
public class AttachmentView extends LinearLayout {

    /**
     * Kept in the order the attachments were added, which is the same order as the child rows.
     * Editing the list returned by getAttachments does not change the rows.
     */
    private final List<Attachment> attachments = new ArrayList<>();

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addAttachment(Attachment attachment) {
        attachments.add(attachment);
        // Inflated with attachToRoot set to false so the row is added exactly once, by the addView
        // below. The item layout's root must be a TextView, or this cast fails.
        TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_attachment, this, false);
        row.setText(attachment.getOgName());
        row.setCompoundDrawablesWithIntrinsicBounds(FileUtils.getExtensionDrawable(attachment.getExtension()), 0, 0, 0);
        addView(row);
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }
}
