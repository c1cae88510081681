/*
 * Contract for showing onboarding prompts over an activity between attach and detach calls.
 */
package com.veldaren.rocketl.walkthrough;

import android.app.Activity;

public interface PromptFlowController {

    void attachView(Activity activity);

    void detachView();

    boolean showNext();

}
