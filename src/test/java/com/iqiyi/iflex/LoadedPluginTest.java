/*
 * Copies a prebuilt plug-in APK from the test resources into an app-private directory, loads it,
 * and checks that the ContentProvider the plug-in declares was created with a context that reports
 * the plug-in's package name.
 */
package com.iqiyi.iflex;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.iqiyi.iflex.helper.ProviderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoadedPluginTest {
    @Test
    public void pluginProviderIsCreatedInThePluginsContext() throws Exception {
        // statics of the loader live on between tests in one sandbox
        ReflectionHelpers.setStaticField(ProviderHelper.class, "installed", false);
        // The provider registry is emptied as well, so providers registered by an earlier test in
        // the sandbox do not carry over.
        ProviderHelper.providersByContext.clear();
        File dir = RuntimeEnvironment.getApplication().getDir("test_plugins", 0);
        // Files.copy without options throws FileAlreadyExistsException if the APK is already in
        // the target directory.
        Files.copy(Paths.get(getClass().getResource("/provider_plugin.apk").toURI()), new File(dir, "provider_plugin.apk").toPath());
        iFlex.setPluginApkDir(dir.getAbsolutePath());

        iFlex.loadPlugin();

        assertEquals("com.iqiyi.iflex.testplugin", TestPluginProvider.createdInPackage);
    }
}
