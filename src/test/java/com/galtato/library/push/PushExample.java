/*
 * Runs PushBundleHandler on one push Bundle addressed to this installation and prints handlePush's
 * result followed by every row in the pushes table. It is a runnable example with no assertions.
 */
package com.galtato.library.push;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.galtato.library.core.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example host of PushBundleHandler: hands it a push Bundle addressed to this installation and prints the
 * record it stored. Run: mvn -q test -Dtest=PushExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle push = new Bundle();
        push.putString("installid", Util.getInstallId(context));
        push.putString("i", "msg-42");
        push.putString("c", "promo");
        push.putString("l", "11");
        // The aps JSON carries sound and badge alongside the alert, so their effect shows up in
        // the printed row.
        push.putString("aps", "{\"alert\":\"New feature Share your card by QR code\",\"sound\":\"default\",\"badge\":\"1\"}");
        push.putString("b1", "{\"t\":\"Open\",\"i\":\"placeholder\"}");
        System.out.println("handled: " + new PushBundleHandler().handlePush(context, push));
        printStored(context);
    }

    /**
     * Dumps the whole pushes table, one line per row, as column=value pairs, then closes the
     * database.
     */
    static void printStored(Context context) {
        SQLiteDatabase db = PushDataStore.getInstance(context).getReadableDatabase();
        // SELECT * means every column the store defines is printed, whatever the schema holds.
        try (Cursor c = db.rawQuery("SELECT * FROM pushes", null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder("stored push:");
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // getString is used for every column, so integer columns such as the icon id
                    // are printed as text.
                    row.append(' ').append(c.getColumnName(i)).append('=').append(c.getString(i));
                }
                System.out.println(row);
            }
        } finally {
            db.close();
        }
    }
}
