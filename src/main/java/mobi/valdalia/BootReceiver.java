/*
 * Starts ContactsService on every broadcast this receiver gets, without checking the intent's
 * action or extras.
 */
package mobi.valdalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.valdalia.contacts.ContactsService;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {

        Intent service = new Intent(context, ContactsService.class);
        context.startService(service);
    }
}
