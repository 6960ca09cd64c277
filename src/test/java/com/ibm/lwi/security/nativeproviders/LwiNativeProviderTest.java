/*
 * Exercises the LwiNativeProvider calls that go through the native library: setting environment
 * variables, checking passwords directly and through PAM, and the notification stubs. It also runs
 * the class's main method as a command-line driver. The password tests rely on the test passwd
 * data and PAM set-up named in their comments. The driver test writes PasswdTable's static file
 * fields, so it shares that state with PasswdTableTest.
 */
package com.ibm.lwi.security.nativeproviders;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The jobs of LwiNativeProvider that go through the native library, and its
 * command-line driver.
 */
public class LwiNativeProviderTest {

    @Test
    public void putenvReachesChildProcess() throws Exception {
        // A null argument must be accepted without throwing before a real assignment is tried.
        LwiNativeProvider.putenv(null);
        LwiNativeProvider.putenv("LWI_PUTENV_TEST=seen");
        // The variable must reach a separate shell process, so the check covers the process
        // environment and not a Java-side map.
        Process child = new ProcessBuilder("sh", "-c", "printf %s \"$LWI_PUTENV_TEST\"").start();
        InputStream out = child.getInputStream();
        assertEquals("seen", new String(out.readAllBytes()));
        assertEquals(0, child.waitFor());
    }

    /** alice's password is "secret" in src/test/resources/nss/passwd, read through nss_wrapper. */
    @Test
    public void checkUserAndIsValid() {
        assertTrue(LwiNativeProvider.checkUser("alice", "secret"));
        assertFalse(LwiNativeProvider.checkUser("alice", "wrong"));
        assertFalse(LwiNativeProvider.checkUser("nobody", "secret"));
        // A null password is rejected as a plain false, not an exception; isValid does the same
        // for a null user below.
        assertFalse(LwiNativeProvider.checkUser("alice", null));
        assertEquals(LwiNativeProvider.SUCCESS, LwiNativeProvider.isValid("alice", "secret"));
        assertEquals(LwiNativeProvider.FAILURE, LwiNativeProvider.isValid("alice", "wrong"));
        assertEquals(LwiNativeProvider.FAILURE, LwiNativeProvider.isValid("nobody", "secret"));
        assertEquals(LwiNativeProvider.FAILURE, LwiNativeProvider.isValid(null, "secret"));
    }

    /** An unknown service falls back to Debian's "other" stack, pam_unix. */
    @Test
    public void checkUserPAM() {
        assertEquals("alice", LwiNativeProvider.checkUserPAM("lwitest", "alice", "secret"));
        assertNull(LwiNativeProvider.checkUserPAM("lwitest", "alice", "wrong"));
        assertNull(LwiNativeProvider.checkUserPAM("lwitest", "nobody", "secret"));
        assertNull(LwiNativeProvider.checkUserPAM("lwitest", "alice", null));
    }

    @Test
    public void notificationUnsupported() {
        // Notifications are unsupported, so starting one fails and stopping one is a no-op; the
        // method names are used as declared.
        assertFalse(LwiNativeProvider.isNotificationSupported());
        assertFalse(LwiNativeProvider.startNotificaion(null));
        LwiNativeProvider.stopNotificaion(true);
    }

    @Test
    public void driverPrintsResults() throws Exception {
        // The driver's group look-up reads PasswdTable's static files, so they are pointed at the
        // test data first.
        PasswdTable._passwdFile = PasswdTableTest.PASSWD;
        PasswdTable._groupFile = PasswdTableTest.GROUP;
        // The trailing argument "boolean:false" is passed to the driver as a boolean parameter for
        // the call; the output ends with the returned list.
        assertTrue(runDriver("getUsersByGroup", "system", "boolean:false")
                .endsWith("Returned list:\n\t0=erin\n"));
        assertTrue(runDriver("isUnix").endsWith("Return value: true\n"));
    }

    /**
     * Swaps System.out for an auto-flushing capture stream and restores it in finally, so the real
     * stdout comes back even if main throws.
     */
    private static String runDriver(String... args) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            LwiNativeProvider.main(args);
        } finally {
            System.setOut(stdout);
        }
        return captured.toString();
    }
}
