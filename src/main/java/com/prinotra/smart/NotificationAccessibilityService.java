package com.prinotra.smart;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

/**
 * Broadcasts com.prinotra.smart.ACTION_ACCESSIBILITY with extra "msg", the text of each new
 * notification, for the status-bar list and the runtime.
 */
public class NotificationAccessibilityService extends AccessibilityService {

    public static final String ACTION_ACCESSIBILITY = "com.prinotra.smart.ACTION_ACCESSIBILITY";

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED || event.getText().isEmpty())
            return;
        Intent intent = new Intent(ACTION_ACCESSIBILITY);
        intent.putExtra("msg", TextUtils.join(" ", event.getText()));
        sendBroadcast(intent);
    }

    @Override
    public void onInterrupt() {
    }
}
