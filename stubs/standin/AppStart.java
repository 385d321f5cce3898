/*
 * THE START of the app under Robolectric, with the stand-in box; not a test (README's start
 * command runs it, `mvn test` never does). As Android would: one StandInBox in range, the launcher
 * started from the manifest's MAIN / LAUNCHER intent, Scan tapped, the location permission the
 * launcher asks for granted, then the rows of the launcher's list printed.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvarel.android.marathonclocksystem.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new StandInBox(app, "C0:FF:EE:00:00:01", StandInBox.SENSOR).advertise(app, "Alarm box");

        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();

        shadowOf(launcher).clickMenuItem(R.id.scan);
        ShadowActivity.PermissionsRequest asked = shadowOf(launcher).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        launcher.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = launcher.findViewById(R.id.activity_device_list_listView);
        System.out.println(launcher.getTitle() + ": " + list.getChildCount() + " row(s)");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + "  " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
    }
}
