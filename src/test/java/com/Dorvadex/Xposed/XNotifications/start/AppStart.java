package com.Dorvadex.Xposed.XNotifications.start;

import static com.Dorvadex.Xposed.XNotifications.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.Dorvadex.Xposed.XNotifications.model.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app (README, "Start the app"): the home screen with two rules is drawn to
 * target/home-screen.png and its texts are printed. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        installApp("com.example.mail", "Mail", 0xFFE53935);
        installApp("com.example.chat", "Chat", 0xFF43A047);
        NotificationRule boss = rule("Boss mail", "boss", "com.example.mail");
        boss.getVisibilityAction().setVisibility(VisibilityMode.Hide);
        NotificationRule chat = rule("Quiet chat", "", "com.example.chat", "com.example.mail");
        chat.getContentFilter().setText("lunch");
        chat.getAlertAction().setAction(AlertMode.Mute);
        storeRules(boss, chat);

        View screen = launchHome().get().getWindow().getDecorView();
        for (int i = 0; i < 10; i++) { // the app icons load in the background
            sleep(50);
            idle();
        }
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Loaded icons fade in from the first frame drawn: draw once, let the fade run, draw again.
        screen.draw(new Canvas(png));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        png.eraseColor(0);
        screen.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen (" + png.getWidth() + "x" + png.getHeight() + ") in target/home-screen.png; its texts:");
        for (String text : texts(screen)) {
            System.out.println("  " + text.replace("\n", " / "));
        }
    }
}
