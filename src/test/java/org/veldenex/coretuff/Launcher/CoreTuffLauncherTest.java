/*
 * Checks that the launcher, loaded from the built jar named by the coretuff.jar property, reports
 * the version given in the coretuff.version property.
 */
package org.veldenex.coretuff.Launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CoreTuffLauncherTest {
    @Test
    void versionComesFromThePackagedJarsPluginYml() throws Exception {
        URL jar = Path.of(System.getProperty("coretuff.jar")).toUri().toURL();
        // A null parent leaves only the bootstrap loader above this one, so the class is read from
        // the jar and not from the test classpath.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar}, null)) {
            Class<?> launcher = loader.loadClass(CoreTuffLauncher.class.getName());
            assertEquals(System.getProperty("coretuff.version"), launcher.getMethod("getVersion").invoke(null));
        }
    }
}
