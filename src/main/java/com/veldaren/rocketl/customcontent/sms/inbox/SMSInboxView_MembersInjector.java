/*
 * Assigns the given presenter straight to the view's package-private mInboxPresenter field.
 */
package com.veldaren.rocketl.customcontent.sms.inbox;

public final class SMSInboxView_MembersInjector {


  public static void injectMInboxPresenter(
      SMSInboxView instance, SMSInboxContract.Presenter mInboxPresenter) {
    instance.mInboxPresenter = mInboxPresenter;
  }
}
