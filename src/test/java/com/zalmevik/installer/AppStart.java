/*
 * The start: runs the app under Robolectric, its host here, the way Android starts it. Without arguments it
 * creates the manifest's application (PhoneApplication) and calls its onCreate, whose integrity check refuses
 * this unsigned build, so the launcher activity is never opened; the refusal is printed. Given a screen and
 * intent extras (e.g. "PhoneActivity tab=我的"), it opens that screen behind the check, as the tests do, with the
 * stand-ins from stubs/ running, prints the texts it shows and saves a PNG of it under target/.
 * Not a test: surefire leaves it out unless asked for by name (see ./start).
 */
package com.zalmevik.installer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stub.HttpsStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("start.args", "").trim().split("\\s+");
        Context context = RuntimeEnvironment.getApplication();
        if (args[0].isEmpty()) {
            // The application class that the manifest names (Robolectric hosts a plain Application here).
            String manifest = new String(java.nio.file.Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
            java.util.regex.Matcher application = java.util.regex.Pattern.compile("<application[^>]*android:name=\"([^\"]+)\"").matcher(manifest);
            application.find();
            String name = application.group(1).startsWith(".") ? context.getPackageName() + application.group(1) : application.group(1);
            Application app = (Application) Class.forName(name).getDeclaredConstructor().newInstance();
            Method attach = Application.class.getDeclaredMethod("attach", Context.class);
            attach.setAccessible(true);
            attach.invoke(app, context);
            try {
                app.onCreate();
                System.out.println("START: " + name + " started");
            } catch (RuntimeException refused) {
                System.out.println("START: " + name + ".onCreate refused to start: " + refused.getMessage());
            }
            return;
        }
        try (HttpsStandIn server = startStandIns(new File("target/stand-in"))) {
            Intent intent = new Intent(context, Class.forName(context.getPackageName() + "." + args[0]));
            for (int i = 1; i < args.length; i++) {
                String[] pair = args[i].split("=", 2);
                String value = pair.length > 1 ? pair[1] : "";
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(pair[0], Boolean.parseBoolean(value));
                } else if (value.matches("-?\\d{1,9}")) {
                    intent.putExtra(pair[0], Integer.parseInt(value));
                } else {
                    intent.putExtra(pair[0], value);
                }
            }
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            for (int round = 0; round < 20; round++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            System.out.println("START: " + activity.getClass().getSimpleName() + " shows:");
            printTexts(root);
            int width = context.getResources().getDisplayMetrics().widthPixels;
            int height = context.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-" + String.join("_", args).replaceAll("[^\\p{L}\\p{N}=._-]", "") + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("START: picture saved as " + png);
        }
    }

    /** The stand-ins that the screens reach, serving from state in folder. */
    private static HttpsStandIn startStandIns(File folder) throws Exception {
        stub.AndroidKeyStoreStandIn.install();
        stub.VehicleApiRoute vehicles = new stub.VehicleApiRoute(new File(folder, "vehicle"));
        return new HttpsStandIn(folder).add(vehicles)
                .add(new stub.SignallingRoute(new File(folder, "remote"), vehicles))
                .add(new stub.UpdateRoute(new File(folder, "updates")))
                .add(new stub.DiagnosticsRoute(new File(folder, "diagnostics")))
                .add(new stub.SubmissionRoute(new File(folder, "submissions")));
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
