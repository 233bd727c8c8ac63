/*
 * Prints the action bar title and whether the menu shows, then one line for each visible view,
 * indented two spaces for each level. Each line holds the view's class, id, position, size, and
 * either its text or the URL the WebView loaded last. It then draws the decor view into an ARGB
 * bitmap and saves it as a PNG.
 */
package ru.cynonia.radio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: launches MainActivity under Robolectric, as Android launches it from
 * the manifest, prints what is on screen and draws it to target/screen.png. Run by the README's start
 * command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void launch() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		System.out.println("Title: " + activity.getSupportActionBar().getTitle()
				+ "; menu showing: " + activity.getSlidingMenu().isMenuShowing());
		View screen = activity.getWindow().getDecorView();
		print(screen, "");
		// setupActivity has laid out the decor view; createBitmap throws IllegalArgumentException
		// if the width or height is 0.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(View view, String indent) {
		// Invisible or gone views are skipped along with all their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		if (view instanceof WebView)
			text = " " + shadowOf((WebView) view).getLastLoadedUrl();
		// View.NO_ID is -1, and getResourceEntryName would throw for a view with no id, so such
		// views print without one.
		String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + " [" + view.getLeft() + "," + view.getTop()
				+ " " + view.getWidth() + "x" + view.getHeight() + "]" + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
