package com.qualanor.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import device.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Security;

/**
 * The start, as the Android launcher does it: the real WODApplication, the manifest's launcher activity, its 2 s
 * timer, then each activity that is started in turn. Writes a PNG of each screen to target/screens/ and prints
 * the activity's name. Run by name (README); surefire's default includes leave it out of the test run.
 * The stand-in Android keystore is registered first, as a phone's platform does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		Security.addProvider(new AndroidKeyStoreProvider()); // the phone's keystore, as its platform registers it
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		for (int n = 1; intent != null && n <= 10; n++) {
			Activity activity = TestSupport.follow(intent);
			TestSupport.waitFor(() -> false, 1500);
			System.out.println("Screen " + n + ": " + activity.getClass().getName());
			shoot(activity, new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png"));
			TestSupport.advance(2000);
			intent = TestSupport.nextStarted(activity, 3000);
		}
	}

	static void shoot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
