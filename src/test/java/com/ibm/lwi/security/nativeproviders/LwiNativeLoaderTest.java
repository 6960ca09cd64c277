/*
 * Checks how LwiNativeLoader searches the directory named by com.ibm.lwi.native.path for the
 * native library and how it reports failure. File names are built from os.name and os.arch, with
 * the lwiarch.mapped and lwiostype.mappedos properties giving other names. Each test points the
 * path property at a temporary folder. The @After method puts back the build's path and clears
 * both mapping properties, so no test's settings reach the next one.
 */
package com.ibm.lwi.security.nativeproviders;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * How LwiNativeLoader names, finds and loads the native library.
 */
public class LwiNativeLoaderTest {
    private static final String PATH_KEY = "com.ibm.lwi.native.path";
    /**
     * Read once when the class loads, so restore can put back the real location after a test
     * redirects it; the mapped-name test also copies the built library from here.
     */
    private static final String BUILT_PATH = System.getProperty(PATH_KEY);
    private static final String OS = System.getProperty("os.name");
    private static final String ARCH = System.getProperty("os.arch");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void restore() {
        System.setProperty(PATH_KEY, BUILT_PATH);
        System.clearProperty("lwiarch.mapped");
        System.clearProperty("lwiostype.mappedos");
    }

    @Test
    public void noLibraryListsPathsTried() {
        System.setProperty(PATH_KEY, temp.getRoot().getPath());
        // With this mapping value, the expected failure message lists four candidates: the os.arch
        // name and the "mapped" name, each twice.
        System.setProperty("lwiarch.mapped", "nomatch,.*");
        try {
            LwiNativeLoader.loadNativeLibrary();
            fail("no library to load");
        } catch (RuntimeException e) {
            String dir = temp.getRoot().getAbsolutePath() + File.separator;
            assertEquals("ALR1204E: No native library was found. The paths tried were: "
                    + dir + "liblwisecurity." + OS + "." + ARCH + ".so, "
                    + dir + "liblwisecurity." + OS + ".mapped.so, "
                    + dir + "liblwisecurity." + OS + "." + ARCH + ".so, "
                    + dir + "liblwisecurity." + OS + ".mapped.so", e.getMessage());
        }
    }

    @Test
    public void mappedNamesAreFound() throws Exception {
        File built = new File(BUILT_PATH, "liblwisecurity." + OS + "." + ARCH + ".so");
        System.setProperty(PATH_KEY, temp.getRoot().getPath());
        // Only the copy named with "mapped" in place of os.arch exists, so this load can succeed
        // only through the lwiarch.mapped value, which is set to the real os.arch.
        Files.copy(built.toPath(), new File(temp.getRoot(), "liblwisecurity." + OS + ".mapped.so").toPath());
        System.setProperty("lwiarch.mapped", ARCH);
        LwiNativeLoader.loadNativeLibrary();

        System.clearProperty("lwiarch.mapped");
        // The second copy replaces os.name with "mappedos"; with the arch mapping now cleared,
        // this load must reach it through lwiostype.mappedos.
        Files.copy(built.toPath(), new File(temp.getRoot(), "liblwisecurity.mappedos." + ARCH + ".so").toPath());
        System.setProperty("lwiostype.mappedos", "Lin.x");
        LwiNativeLoader.loadNativeLibrary();
    }
}
