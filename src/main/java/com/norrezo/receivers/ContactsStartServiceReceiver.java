/*
 * Starts ContactsService with an explicit intent for any broadcast this receiver gets, whatever
 * its action or extras.
 */
package com.norrezo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrezo.service.ContactsService;

public class ContactsStartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent myIntent=new Intent(context, ContactsService.class);
        context.startService(myIntent);
    }

}
