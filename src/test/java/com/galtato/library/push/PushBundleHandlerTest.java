/*
 * Feeds two push Bundles addressed to this installation into PushBundleHandler and reads back the
 * rows it wrote to the pushes table, in insertion order by _id. The first push carries its text as
 * an "aps" JSON alert plus a "b1" button JSON. The second carries plain "t" and "m" keys.
 */
package com.galtato.library.push;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.galtato.library.core.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.valdalia.R;

@RunWith(RobolectricTestRunner.class)
public class PushBundleHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesThePushSplittingTheAlertIntoTitleAndMessage() {
        Bundle push = new Bundle();
        // The installid matches this installation's own id, so the handler treats the push as
        // addressed here.
        push.putString("installid", Util.getInstallId(context));
        push.putString("i", "msg-1");
        push.putString("l", "11");
        // The alert is one string. The assertions below expect "New feature" as the title and
        // "Share by QR" as the message.
        push.putString("aps", "{\"alert\":\"New feature Share by QR\"}");
        push.putString("b1", "{\"t\":\"Open\",\"i\":\"placeholder\"}");
        new PushBundleHandler().handlePush(context, push);

        Bundle plain = new Bundle();
        plain.putString("installid", Util.getInstallId(context));
        plain.putString("t", "Title");
        plain.putString("m", "Message");
        new PushBundleHandler().handlePush(context, plain);

        SQLiteDatabase db = PushDataStore.getInstance(context).getReadableDatabase();
        // Ordering by _id puts the first push's row first and the plain push's row second.
        try (Cursor c = db.rawQuery("SELECT msg_id, title, msg, sound, btn1_title, icon1 FROM pushes ORDER BY _id", null)) {
            c.moveToNext();
            assertEquals("msg-1", c.getString(0));
            assertEquals("New feature", c.getString(1));
            assertEquals("Share by QR", c.getString(2));
            // The aps JSON names no sound, yet the row holds "DEFAULT".
            assertEquals("DEFAULT", c.getString(3));
            assertEquals("Open", c.getString(4));
            // The button's icon name "placeholder" is stored as the matching drawable resource id,
            // read back as an int.
            assertEquals(R.drawable.placeholder, c.getInt(5));
            c.moveToNext();
            assertEquals("Title", c.getString(1));
            assertEquals("Message", c.getString(2));
        } finally {
            db.close();
        }
    }
}
