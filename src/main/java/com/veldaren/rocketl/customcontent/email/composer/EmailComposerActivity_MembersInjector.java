/*
 * Stores a given composer presenter in the activity's package-visible mPresenter field, which
 * onCreate uses right after injection.
 */
package com.veldaren.rocketl.customcontent.email.composer;

import com.veldaren.rocketl.customcontent.email.base.ComposerContract;

public final class EmailComposerActivity_MembersInjector {
    public static void injectMPresenter(EmailComposerActivity instance, ComposerContract.ComposerPresenter mPresenter) {
        instance.mPresenter = mPresenter;
    }
}
