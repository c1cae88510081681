package com.veldaren.rocketl.customcontent.email.composer;

/**
 * Fills the composer screen's presenter.
 */
public interface EmailComposerComponent {
    void inject(EmailComposerActivity activity);
}
