/*
 * The start: runs the app under Robolectric, its host here, the way Android starts it. Without arguments it
 * creates the manifest's application (PhoneApplication) and calls its onCreate, whose integrity check refuses
 * this unsigned build, so the launcher activity is never opened; the refusal is printed. Given a screen and
 * intent extras (e.g. "PhoneActivity tab=我的"), it opens that screen behind the check, as the tests do, with the
 * stand-ins from stubs/ running, prints the texts it shows and saves a PNG of it under target/. Three options
 * go before the extras: --night (the night resources, read by Theme.updateColors as PhoneApplication does before
 * its check), --vehicle=<state.json> (a vehicle bound to this phone, whose status and data the binding server's
 * stand-in answers from that file) and --click=<label> (clicks that view once the screen has settled).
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
import java.security.SecureRandom;
import java.util.Base64;
import app.installer.PhoneBinding;
import app.installer.PhoneJobsTest;
import app.installer.Theme;
import org.json.JSONObject;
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
        File folder = new File("target/stand-in");
        stub.AndroidKeyStoreStandIn.install();
        stub.VehicleApiRoute vehicles = new stub.VehicleApiRoute(new File(folder, "vehicle"));
        try (HttpsStandIn server = startStandIns(folder, vehicles)) {
            Intent intent = new Intent(context, Class.forName(context.getPackageName() + "." + args[0]));
            String click = null;
            for (int i = 1; i < args.length; i++) {
                String[] pair = args[i].split("=", 2);
                String value = pair.length > 1 ? pair[1] : "";
                if (pair[0].equals("--night")) {
                    RuntimeEnvironment.setQualifiers("+night");
                } else if (pair[0].equals("--vehicle")) {
                    bindVehicle(context, vehicles, new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(value).toPath()), "UTF-8")));
                } else if (pair[0].equals("--click")) {
                    click = value;
                } else if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(pair[0], Boolean.parseBoolean(value));
                } else if (value.matches("-?\\d{1,9}")) {
                    intent.putExtra(pair[0], Integer.parseInt(value));
                } else {
                    intent.putExtra(pair[0], value);
                }
            }
            Theme.updateColors(context, context.getResources().getConfiguration());
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            settle();
            if (click != null) {
                PhoneJobsTest.click(activity.getWindow().getDecorView(), click);
                settle();
            }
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

    private static void settle() throws InterruptedException {
        for (int round = 0; round < 20; round++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new vehicle and token, bound at the binding server's stand-in with state and stored on this phone as pairing does. */
    private static void bindVehicle(Context context, stub.VehicleApiRoute vehicles, JSONObject state) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] id = new byte[32];
        byte[] token = new byte[32];
        random.nextBytes(id);
        random.nextBytes(token);
        String vehicle = String.format("%064x", new java.math.BigInteger(1, id));
        String code = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        vehicles.addBinding(vehicle, code).vehicle(vehicle, state);
        PhoneBinding.SEALED.bindIfAbsent(context, "https://bind.example/api/remote/" + vehicle, code);
    }

    /** The stand-ins that the screens reach, serving from state in folder. */
    private static HttpsStandIn startStandIns(File folder, stub.VehicleApiRoute vehicles) throws Exception {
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
