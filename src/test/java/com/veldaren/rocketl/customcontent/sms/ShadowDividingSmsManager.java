package com.veldaren.rocketl.customcontent.sms;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * Robolectric's SmsManager shadow, plus divideMessage for a device with one SIM: Android's own
 * divideMessage first asks the missing telephony service for the preferred subscription.
 */
@Implements(SmsManager.class)
public class ShadowDividingSmsManager extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        return SmsMessage.fragmentText(text, 1);
    }
}
