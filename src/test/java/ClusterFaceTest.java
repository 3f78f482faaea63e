/*
 * Checks ClusterFace loading gallery features with their file names and celebrity features with
 * their ids, then its nearest-face and celebrity searches. write puts the given lines into a fresh
 * temporary file and returns it.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClusterFaceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File write(String... lines) throws Exception{
		File file = tmp.newFile();
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	@Test
	public void findsNearestGalleryFaces() throws Exception{
		ClusterFace face = new ClusterFace(2);
		face.loadData(write("0 0", "5 5", "1 0", "0 3").getPath(), 2, write("a_1.jpg", "b_1.jpg", "c.jpg", "d_2_1.jpg").getPath());
		face.loadCelebData(write("4 4 9", "0.9 0.1").getPath(), 2, write("x_y_1", "z_2").getPath());

		// The names come back as c.jpg unchanged, d_2_1.jpg cut to d, and x_y_1 turned into
		// x_y.jpg.
		assertEquals("c.jpg", face.cluster.getPoints().get(2).getAttr());
		assertEquals("d", face.cluster.getPoints().get(3).getAttr());
		assertEquals("x_y.jpg", face.celeb_feas.get(0).getAttr());

		// From point 0 at (0,0), the gallery points 2 at (1,0) and 3 at (0,3) are nearest, at
		// distances 1 and 3.
		assertEquals(Arrays.asList(2, 3), face.nearest(0, 1));
		// From (4,4), (5,5) is at 1.41 and (0,3) at 4.12; from (0.9,0.1), (1,0) is at 0.14 and
		// (0,0) at 0.91.
		assertEquals(Arrays.asList(1, 3), face.searchByCeleb(0));
		assertEquals(Arrays.asList(2, 0), face.searchByCeleb(1));
	}
}
