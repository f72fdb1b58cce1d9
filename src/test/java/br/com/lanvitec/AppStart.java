package br.com.lanvitec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import br.com.lanvitec.view.MainActivity;
import br.com.lanvitec.view.SplashLoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the replacement server, then the app from its launcher under Robolectric,
 * signed in with the seeded account typed into the form. Each screen reached is printed as its
 * visible text and written to target/screens/ as a PNG. Run by name, it is not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        AppDriver driver = new AppDriver();
        try {
            SplashLoginActivity login = AppDriver.launch(new Intent());
            AppDriver.waitUntil(() -> login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
            show("1-login", login);
            AppDriver.typeLogin(login, AppDriver.EMAIL, AppDriver.PASSWORD);
            MainActivity main = AppDriver.follow(login);
            show("2-agenda", main);
        } finally {
            driver.stop();
        }
    }

    private static void show(String name, Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + name + " ===\n" + AppDriver.text(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(" + file + ")");
    }
}
