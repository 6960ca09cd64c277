/*
 * Checks the Unix user and group look-ups of LwiNativeProvider, which PasswdTable answers by
 * parsing passwd and group files. Before each test, PasswdTable's static file fields are set to
 * the test copies; single tests may point them at temporary files instead. Other tests cover
 * malformed lines, administrator rules, reloading after a file's modification time changes, and
 * the log message for a missing file.
 */
package com.ibm.lwi.security.nativeproviders;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Unix look-ups of LwiNativeProvider, answered by PasswdTable from the small
 * passwd and group files under src/test/resources.
 */
public class PasswdTableTest {
    /**
     * Package-private so LwiNativeProviderTest can point PasswdTable at the same data.
     */
    static final File PASSWD = new File("src/test/resources/passwd");
    static final File GROUP = new File("src/test/resources/group");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void useTestFiles() {
        PasswdTable._passwdFile = PASSWD;
        PasswdTable._groupFile = GROUP;
    }

    @Test
    public void lookUpsSkipMalformedLines() {
        assertTrue(LwiNativeProvider.isUnix());
        // "short" has too few fields, "wheel" too few colons
        assertArrayEquals(new String[] {"alice", "bob", "dave", "erin", "frank", "root", "toor"},
                LwiNativeProvider.getUsers());
        assertArrayEquals(new String[] {"root", "staff", "system", "users"}, LwiNativeProvider.getGroups());
        // listed members first, then the users whose primary group it is
        assertArrayEquals(new String[] {"bob", "dave", "alice"},
                LwiNativeProvider.getUsersByGroup("staff", false));
        // A group that was skipped as malformed counts as unknown, so the answer is null rather
        // than an empty array.
        assertNull(LwiNativeProvider.getUsersByGroup("wheel"));
        assertArrayEquals(new String[] {"root", "staff", "users"}, LwiNativeProvider.getGroupsByUser("dave"));
        // An existing user can still get null here, so null does not mean the user is unknown.
        assertNull(LwiNativeProvider.getGroupsByUser("frank"));
        assertEquals("alice", LwiNativeProvider.getUserRegisteredName("alice"));
        assertNull(LwiNativeProvider.getUserRegisteredName("short"));
        assertEquals("Alice Example", LwiNativeProvider.getUserDescription("alice"));
        assertNull(LwiNativeProvider.getUserDescription("nobody"));
        // An existing user with an empty field gives "", while an unknown user gives null; callers
        // must tell the two apart.
        assertEquals("", LwiNativeProvider.getUserFullName("frank"));
        assertNull(LwiNativeProvider.getUserFullName("nobody"));
        assertEquals("", LwiNativeProvider.getUserEmail("bob"));
        assertNull(LwiNativeProvider.getUserEmail(null));
        assertEquals("", LwiNativeProvider.getGroupDescription("system"));
        assertNull(LwiNativeProvider.getGroupDescription("wheel"));
        // Icons and nested groups are not provided, and getUserInfo returns the ERR_UNSUPPORTED
        // code instead of filling the object.
        assertNull(LwiNativeProvider.getUserIcon("alice"));
        assertNull(LwiNativeProvider.getGroupsByGroup("staff"));
        assertEquals(LwiNativeProvider.ERR_UNSUPPORTED, LwiNativeProvider.getUserInfo("alice", new Object()));
    }

    @Test
    public void administratorRules() {
        // the property is read once, at the first check
        System.setProperty("com.ibm.lwi.security.linux.unix.useradmin", " bob , nobody ");
        try {
            assertTrue(LwiNativeProvider.isUserAdministrator("bob"));
            // toor, dave and erin are not in the property, so other rules checked against the test
            // files make them administrators; dave, for one, belongs to group root.
            assertTrue(LwiNativeProvider.isUserAdministrator("toor"));
            assertTrue(LwiNativeProvider.isUserAdministrator("dave"));
            assertTrue(LwiNativeProvider.isUserAdministrator("erin"));
            assertFalse(LwiNativeProvider.isUserAdministrator("alice"));
            assertFalse(LwiNativeProvider.isUserAdministrator(null));
        } finally {
            System.clearProperty("com.ibm.lwi.security.linux.unix.useradmin");
        }
    }

    @Test
    public void reloadsAfterChange() throws Exception {
        File passwd = new File(temp.getRoot(), "passwd");
        File group = new File(temp.getRoot(), "group");
        Files.copy(PASSWD.toPath(), passwd.toPath());
        Files.copy(GROUP.toPath(), group.toPath());
        // An old timestamp is set first, so the later, larger one is seen as a change even if both
        // writes fall within the file system's time resolution.
        passwd.setLastModified(1000000000L);
        group.setLastModified(1000000000L);
        PasswdTable._passwdFile = passwd;
        PasswdTable._groupFile = group;
        // This first call loads the table from the copies, so grace is not yet known.
        assertNull(LwiNativeProvider.getUserDescription("grace"));

        FileWriter writer = new FileWriter(passwd, true);
        writer.write("grace:x:1007:60:Grace:/home/grace:/bin/sh\n");
        writer.close();
        // The newer modification time triggers the reload; without it the table loaded earlier
        // could keep answering.
        passwd.setLastModified(2000000000L);
        assertEquals("Grace", LwiNativeProvider.getUserDescription("grace"));
        // grace's primary group id is 60, so she now joins erin in system's members, which shows
        // that system has gid 60.
        assertArrayEquals(new String[] {"erin", "grace"}, LwiNativeProvider.getUsersByGroup("system"));
    }

    @Test
    public void missingFileIsLogged() {
        final List<String> messages = new ArrayList<String>();
        // Collects the raw message of every record published to Log.logger.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        File missing = new File(temp.getRoot(), "passwd");
        PasswdTable._passwdFile = missing;
        Log.logger.addHandler(handler);
        try {
            // A missing passwd file yields an empty user array, not null or an exception.
            assertArrayEquals(new String[0], LwiNativeProvider.getUsers());
        } finally {
            Log.logger.removeHandler(handler);
        }
        // The message includes the absolute path and is checked as raw record text.
        assertTrue(messages.toString(), messages.contains("The file " + missing.getAbsolutePath()
                + " does not exist.  No users or groups are available."));
    }
}
