package com.dormevio.android.zhiyue.sport;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start command (see README): runs Splash under Robolectric against the in-process stub
 * server, follows it into Main, opens the top news tab, prints the activity and the texts on its
 * screen and saves a picture of the screen as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends StubTestCase {
	@Test
	public void start() throws Exception {
		Main main = MainTest.startApp();
		main.findViewById(R.id.tab_topnews_button_parent).performClick();
		long settled = System.currentTimeMillis() + 3000;
		// Three seconds of wall time while the main looper runs, so background loads can reach the
		// tab. This must stay under idleUntil's 15-second limit.
		idleUntil(() -> System.currentTimeMillis() > settled);
		System.out.println("Activity: " + main.getClass().getName());
		print(main.getWindow().getDecorView());
		save(main, new File("target/screen.png"));
	}

	private static void print(View view) {
		// A hidden view's whole subtree is skipped, not only its own text.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}

	/**
	 * This relies on the class's NATIVE graphics mode. In Robolectric's legacy mode, drawing onto
	 * a Canvas paints no pixels.
	 */
	private static void save(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so the window must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved to " + file.getAbsolutePath());
	}
}
