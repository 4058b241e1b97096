/*
 * Tests the raster renderer by writing small text inputs into a JUnit temporary directory, then
 * driving DirectImageThread or DirectImage and checking the result. The batch test reads back the
 * written JPEGs and samples pixels through near, because lossy JPEG shifts colours slightly. The
 * failure test runs each case with call on the test thread and expects an error status. The loader
 * tests inspect the Z colour grid directly.
 */
package org.melsatra.viz.raster;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectImageTest {

	@TempDir
	Path dir;

	/**
	 * Returns the written file's path as a string so it can be handed straight to the renderer. An
	 * existing file of the same name is replaced.
	 */
	String write(String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	/**
	 * Compares blue (shift 0), green (8) and red (16) separately and ignores alpha. For example,
	 * 0xF0100A against 0xFF0000 differs by 15, 16 and 10, so it passes.
	 */
	static boolean near(int rgb, int want) {
		for(int s=0;s<24;s+=8) if(Math.abs((rgb>>s & 255) - (want>>s & 255)) > 40) return false;
		return true;
	}

	@Test
	void batchRendersEachFileWhiteOutsideTheBoundary() throws Exception {
		// 2*2 grid: the row at y=1 lies inside the polygon, the row at y=0 outside
		String bnd = write("b.dat", "NUM=4\n-1 0.5\n3 0.5\n3 3\n-1 3\n");
		String[] in = new String[2], img = new String[2];
		for(int i=0;i<2;i++) {
			in[i] = write(i+".dat", "HEADER=2 2 0 0 2 2 0 1\n"+i+" 1 0\n"+(1-i)+" 1 1\n0 0 0\n1 0 1\n");
			img[i] = dir.resolve(i+".jpg").toString();
		}
		DirectImageThread t = new DirectImageThread(null, bnd, in, null, img, "job7");
		// start runs the work on its own thread, and join waits for it so the status and files can
		// be read.
		t.start();
		t.join();
		assertEquals("SUCCESS", t.getStatus());
		assertEquals("job7", t.getOwnerId());
		for(int i=0;i<2;i++) {
			BufferedImage bi = ImageIO.read(new File(img[i]));
			assertEquals(1600, bi.getWidth());
			assertEquals(1024, bi.getHeight());
			// x=400+800*i picks the left or right half and y=256 the top half, which the
			// assertions treat as the inside row.
			assertTrue(near(bi.getRGB(400+800*i, 256), 0x0000FF), "low value blue");
			int high = bi.getRGB(1200-800*i, 256);
			assertTrue(near(high, 0xFF0000) || near(high, 0xFF00FF), "high value red or magenta");
			assertTrue(near(bi.getRGB(400, 768), 0xFFFFFF) && near(bi.getRGB(1200, 768), 0xFFFFFF), "outside white");
		}
	}

	@Test
	void failuresAreReportedInTheStatus() throws Exception {
		// data file, boundary file, image file, expected part of the status
		String good = write("good.dat", "HEADER=1 1 0 0 1 1 0 1\n0 0 1\n"), img = dir.resolve("x.jpg").toString();
		String[][] cases = {
			{write("bad.dat", "0 0 1\n"), null, img, "incorrect header"},
			{write("empty.dat", ""), null, img, "incorrect header"},
			{dir.resolve("none.dat").toString(), null, img, "none.dat"},
			{good, write("badb.dat", "4\n"), img, "incorrect header"},
			{good, dir.resolve("noneb.dat").toString(), img, "noneb.dat"},
			{good, null, dir.resolve("no/y.jpg").toString(), "y.jpg"}};
		for(String[] c : cases) {
			DirectImageThread t = new DirectImageThread(null, c[1], new String[]{c[0]}, null, new String[]{c[2]}, "j");
			t.call();
			assertTrue(t.getStatus().startsWith("error:") && t.getStatus().contains(c[3]), t.getStatus());
		}
	}

	@Test
	void colorBandsRunFromBlueToMagentaAndOutOfGridPointsAreSkipped() throws Exception {
		String in = write("c.dat", "HEADER=1 6 0 0 6 1 0 5\n0 0 0\n1 0 1\n2 0 2\n3 0 3\n4 0 4\n5 0 5\n7 0 0\n");
		DirectImage di = new DirectImage();
		di.loadDataset(in, null);
		assertArrayEquals(new int[]{0x0000FF, 0x00FFFF, 0x00FF00, 0xFFFF00, 0xFF0000, 0xFF00FF}, di.Z[0]);
	}

	@Test
	void emptyRowsAreFilledFromTheirNeighboursSplitAtTheCenter() throws Exception {
		// points land on rows 1 and 6 only
		String in = write("g.dat", "HEADER=10 4 0 0 4 10 0 9\n0 8 0\n0 3 9\n");
		DirectImage di = new DirectImage();
		// An empty boundary string is passed here instead of null.
		di.loadDataset(in, "");
		int[] from = {1, 1, 1, 1, 6, 6, 6, 6, 6, 6};
		// Rows 1 and 6 average to 3.5, so rows 0 to 3 copy row 1 and rows 4 to 9 copy row 6.
		for(int j=0;j<10;j++) assertArrayEquals(di.Z[from[j]], di.Z[j], "row "+j);
		assertNotEquals(di.Z[1][0], di.Z[6][0]);
	}
}
