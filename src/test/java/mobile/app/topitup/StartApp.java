/*
 * Launches the app the way the launcher would and follows one hop when the first activity forwards
 * to another and finishes. It then prints the visible texts and draws the window to a PNG.
 */
package mobile.app.topitup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (mvn -q test -Dtest=StartApp): launches the app from its launcher intent
 * against the stub server, prints the screen shown and saves it as target/start-screen.png.
 * Set -Dstart.registered=true to start as a registered user.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.registered")) {
            // A fixed number, so repeated registered runs reuse the same phone number.
            registerUser("00441234567890");
        }
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        Activity activity = Robolectric.buildActivity(resolve(launch), launch).setup().get();
        settle(1500);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only a finishing activity that started another is followed as a router; otherwise the
        // first screen is the one captured.
        if (next != null && activity.isFinishing()) {
            activity = Robolectric.buildActivity(resolve(next), next).setup().get();
            settle(1500);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println(texts(root));
        // Android rejects a zero width or height, so a view not yet laid out still gets a 1 by 1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved " + file.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(Intent intent) throws ClassNotFoundException {
        // The intent's explicit component names the activity class; the unchecked cast assumes
        // that class is an Activity.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
