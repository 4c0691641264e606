/*
 * Launches the app under native graphics and waits for the menu fragment. It then lets the app
 * settle for about 1.5 s, prints the text of each visible non-empty TextView depth first, and
 * writes a PNG of the decor view.
 */
package com.selrara;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gdthaigirlsdating.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its user does (README): the launcher registers with the server replacement and
 * opens the first screen, whose texts are printed and whose screenshot goes to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
	@Test
	public void startTheApp() throws Exception {
		final PlaceboSelraRaFragmentActivity activity = AppTest.start();
		waitFor(new Condition() {
			public boolean met() {
				return activity.getFragmentManager().findFragmentById(R.id.network_users_value) instanceof AppMenuFragment;
			}
		});
		// waitFor is called over and over with a condition that is already met until 1.5 s of wall
		// time have passed, so whatever waitFor does between checks happens many times before the
		// capture.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) waitFor(new Condition() {
			public boolean met() {
				return true;
			}
		});
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if either
		// size is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start.png");
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
