/*
 * Holds an ordered list of walkthrough prompt views and gives the dialog the first one to show. It
 * also fans activity and permission results out to every prompt. While the list is empty, start
 * returns null and isWalkthroughDone reports true, so the dialog goes straight to its closing
 * step.
 */
package com.veldaren.rocketl.walkthrough;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class WalkthroughManager {

    public static final String TAG = WalkthroughManager.class.getSimpleName();

    private List<WalkthroughPromptView> walkthroughPromptViews = new ArrayList<>();
    WalkthroughListener walkthroughListener;

    public WalkthroughManager(WalkthroughDialogFragment walkthroughDialogFragment) {
    }

    /**
     * Returns the first prompt without removing it, so repeated calls return the same view.
     */
    public WalkthroughPromptView start() {
        if (walkthroughPromptViews.isEmpty()) {
            return null;
        }

        return walkthroughPromptViews.get(0);
    }

    public void setWalkthroughListener(WalkthroughListener walkthroughListener) {
        this.walkthroughListener = walkthroughListener;
    }

    public boolean isWalkthroughDone() {
        return walkthroughPromptViews.isEmpty();
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Every prompt receives every result, so each prompt has to check the request code itself
        // to tell whether the result is its own.
        for (int i = 0; i < walkthroughPromptViews.size(); i++) {
            WalkthroughPromptView walkthroughPromptView = walkthroughPromptViews.get(i);
            walkthroughPromptView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResult(int requestCode, int resultCode,Intent data) {
        for (int i = 0; i < walkthroughPromptViews.size(); i++) {
            WalkthroughPromptView walkthroughPromptView = walkthroughPromptViews.get(i);
            walkthroughPromptView.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static interface WalkthroughListener {

    }
}
