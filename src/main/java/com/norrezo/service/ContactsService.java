/*
 * Runs a started service that counts the contact rows when created and keeps a ContactsObserver on
 * the contacts URI while it runs. onCreate stores the count in YSApplication.sContactCount,
 * onStartCommand (re)registers the observer and onDestroy unregisters it. Bound clients get a
 * MyBinder that hands back this service instance.
 */
package com.norrezo.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.norrezo.YSApplication;
import com.norrezo.observers.ContactsObserver;

public class ContactsService extends Service{
    private final IBinder mBinder = new MyBinder();
    /**
     * Built with the service as its argument and kept as a field, so the same instance can be
     * unregistered later.
     */
    ContactsObserver mContactsObserver=new ContactsObserver(this);
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        YSApplication.logmsg("SERVICE", "service started");
        // Observes only the contacts table URI itself, since notifyForDescendants is false. A
        // repeated start replaces the registration instead of adding a second one.
        getApplicationContext().getContentResolver().unregisterContentObserver(mContactsObserver);
        getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, mContactsObserver);
        // START_STICKY has the system recreate a killed service, which runs onStartCommand again
        // and re-registers the observer.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        YSApplication.logmsg("SERVICE", "service created");
        YSApplication.sContactCount = getContactCount();
    }

    /**
     * Counts every row of the contacts table; a null cursor or a thrown exception gives 0, and the
     * cursor is closed on every path.
     */
    private int getContactCount() {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            // a failed query counts as no contacts
            count = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        getApplicationContext().getContentResolver().unregisterContentObserver(mContactsObserver);
        YSApplication.logmsg("SERVICE", "service stopped");
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }
    public class MyBinder extends Binder {
        ContactsService getService() {
            return ContactsService.this;
        }
    }
}
