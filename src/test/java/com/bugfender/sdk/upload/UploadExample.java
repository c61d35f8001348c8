/*
 * Runs each Bugfender upload task once against the in-memory device store and remote from
 * UploadHost, and prints each task's result and the state it leaves behind. The device first gets
 * three stored sessions for the old-session send, then a current session and a later crash
 * session. A single CrashReportSendTask instance is shared by the old-session task and the later
 * crash send. The remote is switched offline only at the end, so every earlier call reaches it.
 */
package com.bugfender.sdk.upload;

import com.bugfender.sdk.internal.core.model.NetworkState;
import com.bugfender.sdk.internal.core.model.Session;
import com.bugfender.sdk.internal.core.model.SessionEntry;
import com.bugfender.sdk.internal.core.model.SessionRecord;
import com.bugfender.sdk.internal.core.model.TypedValue;
import com.bugfender.sdk.internal.core.util.device.DeviceInfo;
import com.bugfender.sdk.upload.cache.CacheKeyTask;
import com.bugfender.sdk.upload.cache.CacheSaveAllTask;
import com.bugfender.sdk.upload.cache.TypedValueSaveTask;
import com.bugfender.sdk.upload.crash.CrashReportSendTask;
import com.bugfender.sdk.upload.session.LogEntrySendTask;
import com.bugfender.sdk.upload.session.OldSessionSendTask;
import com.bugfender.sdk.upload.task.RegisterTask;
import com.bugfender.sdk.upload.task.SessionUploadTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example host of the Bugfender upload tasks: hands them an in-memory device store and remote, with stored
 * sessions, logs, an issue, a crash and device keys, runs each task and prints what came out.
 * Run: mvn -q test -Dtest=UploadExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {

    @Test
    public void run() throws Exception {
        UploadHost.Device device = new UploadHost.Device();
        UploadHost.Remote remote = new UploadHost.Remote();
        Date now = new Date();
        SessionEntry issue = SessionEntry.builder().title("Login failed").message("401").type("issue").build();
        // Session 1 holds two logs, one issue and one crash, the crash given as JSON text with a
        // title and a message.
        device.add(new SessionRecord(1, 0, now), Arrays.asList("log 1", "log 2"), Collections.singletonList(issue),
                Collections.singletonList("{\"title\":\"NullPointerException\",\"message\":\"at Main.java:3\"}"));
        // Session 2 is dated 40 days back, older than the 31 days UploadTasksTest already expects
        // to keep a session's logs off the remote.
        device.add(new SessionRecord(2, 0, new Date(now.getTime() - TimeUnit.DAYS.toMillis(40))), Collections.singletonList("too old"),
                Collections.emptyList(), Collections.emptyList());
        // Session 3 has no entries at all.
        device.add(new SessionRecord(3, 0, now), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        CrashReportSendTask crashes = new CrashReportSendTask(device, remote, "session-1", new DeviceInfo("device-1"), NetworkState.CONNECTED);

        print("old sessions sent", new OldSessionSendTask(remote, device, "app-1", crashes).sendOldSessions().getValue());
        // The map of remote logs is keyed by the remote ids that createSession handed out,
        // counting up from 1, so it shows which stored sessions were created remotely.
        System.out.println("  stored sessions left: " + device.sessions.size() + ", remote logs by session: " + remote.logs + ", issues: " + remote.issues.size());

        // Session 4 becomes the current one, so the device's current-session calls read and clear
        // its entries; current must be set before LogEntrySendTask runs, because each of those
        // calls goes through it.
        device.current = device.add(new SessionRecord(4, 0, now), Arrays.asList("current 1", "current 2"), Collections.emptyList(), Collections.emptyList());
        print("current logs sent", new LogEntrySendTask(device, remote).sendLogs().getValue());
        System.out.println("  remote logs by session: " + remote.logs);
        // Session 5 is added after the old-session send, so only the later sendCrashes call can
        // pick up its crash.
        device.add(new SessionRecord(5, 0, now), Collections.emptyList(), Collections.emptyList(), Collections.singletonList("{\"title\":\"OutOfMemoryError\"}"));
        print("crashes sent", crashes.sendCrashes().getValue());
        System.out.println("  issues on the remote: " + remote.issues.size());

        print("registered", new RegisterTask(device, new SessionRecord(6, 0, now)).register());
        Session session = new Session("app-1", "device-1");
        print("session upload", new SessionUploadTask(remote, session).send());
        // The device cache has put methods for Float, Integer, String and Boolean only, so these
        // two lines show what the save task returns for the Integer 3 and for the Double 0.5.
        print("typed value cached", new TypedValueSaveTask<>(device, new TypedValue<>("level", 3)).saveTypedValue());
        print("double cached", new TypedValueSaveTask<>(device, new TypedValue<>("ratio", 0.5)).saveTypedValue());
        // A String key put straight into the cache, so the save-all task has more to send than the
        // typed values.
        device.put("user", "ann");
        print("cached keys sent", new CacheSaveAllTask(remote, device, session).saveAll().getValue());
        print("key removed", new CacheKeyTask(device, remote, session, "level").saveValue());
        System.out.println("  device keys on the remote: " + remote.deviceKeys + ", left in the cache: " + device.keys);
        // From here every Remote call throws StorageException before it changes anything, so this
        // last upload shows the offline result.
        remote.offline = true;
        print("session upload offline", new SessionUploadTask(remote, session).send());
    }

    private static void print(String what, Object result) {
        System.out.println(what + ": " + result);
    }
}
