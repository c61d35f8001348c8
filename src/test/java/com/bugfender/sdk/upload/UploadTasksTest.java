/*
 * Checks OldSessionSendTask, built with a CrashReportSendTask over the same in-memory device and
 * remote, in three cases: a mixed set of stored sessions, an offline remote, and a session whose
 * second crash text is not JSON. JUnit builds a new instance for each test, so every test starts
 * with empty stores.
 */
package com.bugfender.sdk.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bugfender.sdk.internal.core.exceptions.storage.StorageException;
import com.bugfender.sdk.internal.core.model.NetworkState;
import com.bugfender.sdk.internal.core.model.SessionRecord;
import com.bugfender.sdk.internal.core.persistence.SessionDatabase;
import com.bugfender.sdk.internal.core.upload.task.TaskResult;
import com.bugfender.sdk.internal.core.util.device.DeviceInfo;
import com.bugfender.sdk.upload.crash.CrashReportSendTask;
import com.bugfender.sdk.upload.session.OldSessionSendTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTasksTest {

    private final UploadHost.Device device = new UploadHost.Device();
    private final UploadHost.Remote remote = new UploadHost.Remote();
    private final Date now = new Date();

    /**
     * A new task for each call, over the stores this test shares.
     */
    private OldSessionSendTask task() {
        return new OldSessionSendTask(remote, device, "app-1",
                new CrashReportSendTask(device, remote, "session-1", new DeviceInfo("device-1"), NetworkState.CONNECTED));
    }

    @Test
    public void sendsRecentStoredSessionsAndDeletesThemWithTheOldAndEmptyOnes() {
        device.add(new SessionRecord(1, 0, now), Arrays.asList("a", "b"), Collections.emptyList(), Collections.singletonList("{\"title\":\"Crash\"}"));
        // Dated 31 days back: the test expects this session to be created on the remote while its
        // log is dropped.
        device.add(new SessionRecord(2, 0, new Date(now.getTime() - TimeUnit.DAYS.toMillis(31))), Collections.singletonList("old"),
                Collections.emptyList(), Collections.emptyList());
        // A session with no entries, which must still be deleted from the device.
        device.add(new SessionRecord(3, 0, now), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());

        assertTrue(task().sendOldSessions().getValue());

        assertTrue(device.sessions.isEmpty());
        // Remote id 1 belongs to session 1 because it is stored first and createSession numbers
        // sessions in call order.
        assertEquals(3, remote.logs.get(1L).size()); // two logs and the crash's issue line
        assertEquals(1, remote.issues.size());
        assertTrue(remote.logs.get(2L).isEmpty()); // the old session reached the remote, its log did not
    }

    @Test
    public void keepsTheSessionsStoredWhenTheRemoteFails() {
        device.add(new SessionRecord(1, 0, now), Collections.singletonList("a"), Collections.emptyList(), Collections.emptyList());
        // Every remote call now throws, so the result must carry the StorageException and nothing
        // may be deleted from the device.
        remote.offline = true;

        TaskResult<Boolean> result = task().sendOldSessions();

        assertFalse(result.getValue());
        assertTrue(result.getError() instanceof StorageException);
        assertEquals(1, device.sessions.size());
    }

    @Test
    public void keepsEveryCrashOfASessionWhenALaterOneFails() {
        // The first crash text parses and the second does not; the test expects both crashes to
        // stay stored, not only the failing one.
        SessionRecord record = device.add(new SessionRecord(1, 0, now), Collections.emptyList(), Collections.emptyList(),
                Arrays.asList("{\"title\":\"Crash\"}", "not json"));

        assertFalse(task().sendOldSessions().getValue());

        assertEquals(2, device.getEntries(SessionDatabase.DataType.CRASHES, record).size());
    }
}
