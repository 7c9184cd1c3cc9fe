package com.talvator.onboardspeedo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric as a phone does (README: the start command): location granted
 * and on, Bluetooth on, MainActivity launched. Robolectric only records the services and activities
 * that the app starts, so this stand-in for that part of the host creates the two the app starts on
 * its way to the list (BleScannerService, then the SpeedoListActivity it opens), lets an OBS1
 * stand-in advertise a moving car, then prints the list screen and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildActivity(MainActivity.class).setup();

        Robolectric.buildService(BleScannerService.class, next(app, BleScannerService.class)).create();
        Activity list = Robolectric.buildActivity(SpeedoListActivity.class,
                next(app, SpeedoListActivity.class)).setup().get();

        Obs1Speedometer car = new Obs1Speedometer("00:11:22:33:44:55");
        car.revolutions = 10000;
        for (int i = 0; i < 5; i++) {
            car.drive(4, 600);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }

        View root = list.getWindow().getDecorView();
        System.out.println("The screen shows:");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    private static Intent next(final Application app, final Class<?> started) {
        Intent intent;
        do {
            intent = started.getSuperclass() == android.app.Service.class
                    ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(started.getName()));
        return intent;
    }

    private static void print(final View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
