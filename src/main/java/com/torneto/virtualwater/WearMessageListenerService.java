/*
 * Listens for messages from a paired wearable and opens the main screen when the path is
 * "/drink_water", compared case-insensitively; other messages go to the default handling.
 */
package com.torneto.virtualwater;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearMessageListenerService extends WearableListenerService {

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // A service has no task of its own, so starting an activity from it needs this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equalsIgnoreCase("/drink_water"))
            openMainActivity();
        else
            super.onMessageReceived(messageEvent);
    }
}
