package com.ixdano.stargraffiti;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: MainActivity on a 1080 x 1920 portrait surface. Writes what the surface shows to
 * target/start.png and prints its path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host host = Host.start();
		host.idle(1000);
		File png = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			host.snapshot().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The surface after the start: " + png);
		host.stop();
	}
}
