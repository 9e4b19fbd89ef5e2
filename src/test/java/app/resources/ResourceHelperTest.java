/*
 * Checks that ResourceHelper finds the app's package name from a context and looks strings up by
 * resource name in that package. It returns the string for a known name and null for a name with
 * no resource.
 */
package app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceHelperTest {
    @Test
    public void stringsAreFoundByNameInTheAppsPackage() {
        Context context = RuntimeEnvironment.getApplication();
        String packageName = ResourceHelper.resolvePackageName(context);
        assertEquals("com.dravitro.auroranotifier", packageName);
        assertEquals("Aurora Notifier", ResourceHelper.getStringByName("app_name", context.getResources(), packageName));
        assertNull(ResourceHelper.getStringByName("no_such_string", context.getResources(), packageName));
    }
}
