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
        LwiNativeProvider.putenv(null);
        LwiNativeProvider.putenv("LWI_PUTENV_TEST=seen");
        Process child = new ProcessBuilder("sh", "-c", "printf %s \"$LWI_PUTENV_TEST\"").start();
        InputStream out = child.getInputStream();
        assertEquals("seen", new String(out.readAllBytes()));
        assertEquals(0, child.waitFor());
    }

    @Test
    public void notificationUnsupported() {
        assertFalse(LwiNativeProvider.isNotificationSupported());
        assertFalse(LwiNativeProvider.startNotificaion(null));
        LwiNativeProvider.stopNotificaion(true);
    }

    @Test
    public void driverPrintsResults() throws Exception {
        PasswdTable._passwdFile = PasswdTableTest.PASSWD;
        PasswdTable._groupFile = PasswdTableTest.GROUP;
        assertTrue(runDriver("getUsersByGroup", "system", "boolean:false")
                .endsWith("Returned list:\n\t0=erin\n"));
        assertTrue(runDriver("isUnix").endsWith("Return value: true\n"));
    }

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
