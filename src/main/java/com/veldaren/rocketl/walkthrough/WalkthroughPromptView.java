package com.veldaren.rocketl.walkthrough;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

/**
 * One step of the walkthrough, shown inside the walkthrough dialog. It receives the dialog's
 * activity and permission results.
 */
public class WalkthroughPromptView extends FrameLayout {

    public WalkthroughPromptView(Context context) {
        super(context);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
