/*
 * Checks FaceShapeStat: loading 68-point landmarks filtered by a gender file, aligning and
 * clustering them, saving the aligned jaw, printing selected features and face types, and pairing
 * PCA features with landmark ids. landmarkFile writes three made-up shapes, f1, f2 and f3, as
 * rounded integer lines.
 */
import static norrelia.face.TestFaces.landmarks;
import static norrelia.face.TestFaces.line;
import static norrelia.face.TestFaces.out;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import norrelia.face.TestFaces;
import norrelia.face.TestFaces.Body;
import norrelia.ml.cluster.Cluster;

public class FaceShapeStatTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File landmarkFile() throws Exception{
		File file = tmp.newFile();
		// f3 is tilted: point 16 lies lower than point 0, so aligning it must rotate
		double[] f3 = landmarks(0.4, 1, 2, 9);
		// Adding x/5 to each y shears the shape: point 0 at x 9 moves 1.8 down, point 16 at x 209
		// moves 41.8.
		for(int k=0;k<68;k++)
			f3[k*2+1] += f3[k*2]/5;
		Files.write(file.toPath(), Arrays.asList(line("f1", landmarks(0.8, 1, 1, 0)), line("f2", landmarks(0.6, 1, 1, 0)), line("f3", f3)));
		return file;
	}

	@Test
	public void filtersAlignsClustersAndSavesShapes() throws Exception{
		File genders = tmp.newFile();
		// Only f1 and f3 are male with a score over 0.5; f2 is female, and f4 has no landmark
		// line.
		Files.write(genders.toPath(), Arrays.asList("f1 male 0.9", "f2 female 0.9", "f3 male 0.95", "f4 male 0.1"));
		final FaceShapeStat stat = new FaceShapeStat();
		stat.loadGender(genders.getPath(), "male", 0.5);
		stat.enableFilter = true;
		stat.loadLandmarks(landmarkFile().getPath(), 68);
		assertEquals(2, stat.landmarks.size());
		assertEquals("f3", stat.landmarks.get(1).getAttr());

		stat.alignShape();
		// Two clusters are expected, and the second holds a single shape.
		Cluster cluster = stat.clusterShape(2, 0.01);
		assertEquals(2, cluster.getSubClusters().size());
		assertEquals(1, cluster.getSubClusters().get(1).getPoints().size());

		File saved = new File(tmp.getRoot(), "aligned.txt");
		// With 17 points kept, each saved line has 34 values, and alignment is expected to put
		// point 16 at (1, 0).
		stat.saveAlignedShape(saved.getPath(), 17);
		List<String> lines = Files.readAllLines(saved.toPath());
		assertEquals(2, lines.size());
		String[] values = lines.get(1).split(" ");
		assertEquals(34, values.length);
		assertEquals(1, Double.parseDouble(values[32]), 1e-6);
		assertEquals(0, Double.parseDouble(values[33]), 1e-6);

		final File selected = tmp.newFolder("sel");
		// A file named f3 in the folder selects that shape, whose printed values start at 0 0.
		new File(selected, "f3").createNewFile();
		String printed = out(new Body(){ public void run(){ stat.outputSelectedFea(selected.getPath()); }});
		assertTrue(printed, printed.startsWith("\n" + selected + "/f3 0.000000 0.000000 "));
	}

	@Test
	public void printsFaceTypeOfFilesWithLandmarks() throws Exception{
		File file = tmp.newFile();
		// b.jpg's shape is stored under the id sysu/b.jpg, and faceTypeTest is expected to match
		// it by file name.
		Files.write(file.toPath(), Arrays.asList(line("sysu/b.jpg", TestFaces.FACE_B)));
		final FaceShapeStat stat = new FaceShapeStat();
		stat.loadLandmarks(file.getPath(), 68);
		stat.alignShape();
		final File dir = tmp.newFolder("types");
		new File(dir, "b.jpg").createNewFile();
		new File(dir, "none.jpg").createNewFile();
		String printed = out(new Body(){ public void run() throws Exception{ stat.faceTypeTest(dir.getPath()); }});
		assertTrue(printed, printed.startsWith("\n" + dir + "/b.jpg "));
		// none.jpg has no landmark line, so it ends the output without a type.
		assertTrue(printed, printed.endsWith(" type:3\n" + dir + "/none.jpg"));
	}

	@Test
	public void pairsPCAFeaturesWithLandmarkIds() throws Exception{
		File feas = tmp.newFile();
		// Feature line i pairs with landmark line i, so f2, the second, gets 4 5 6 and its index 2
		// holds 6.
		Files.write(feas.toPath(), Arrays.asList("1 2 3", "4 5 6", "7 8 9"));
		FaceShapeStat stat = new FaceShapeStat();
		stat.loadPCALandmarks(landmarkFile().getPath(), feas.getPath(), 3);
		assertEquals("f2", stat.landmarks.get(1).getAttr());
		assertEquals(6, stat.landmarks.get(1).getVector()[2], 0);
	}
}
