/*
 * Checks FaceHelper copying the original of each image that a category folder names, and writing
 * features and landmarks fetched from the stub service. The first test lays out an orig tree and a
 * category folder in a temporary root. The second starts the stub itself and stops it in finally,
 * so a failing assertion does not leave it running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import facestub.FaceServiceStub;
import norrelia.face.TestFaces;

public class FaceHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesTheOriginalOfEachCategoryFile() throws Exception{
		File orig = tmp.newFolder("orig", "D");
		// The original lies one folder deeper, in orig/D, than the path given to getFileList. The
		// category copy is a one-byte file, so finding 7 8 in the output shows the original was
		// copied. missing.jpg has no original, so no file is expected for it.
		Files.write(new File(orig, "05110002.jpg").toPath(), new byte[]{7, 8});
		File category = tmp.newFolder("cat");
		Files.write(new File(category, "05110002.jpg").toPath(), new byte[]{0});
		Files.write(new File(category, "missing.jpg").toPath(), new byte[]{0});
		File out = new File(tmp.getRoot(), "cat2");

		FaceHelper helper = new FaceHelper();
		helper.getFileList(tmp.getRoot() + "/orig");
		helper.copyOrigFile(category.getPath(), out.getPath());

		assertArrayEquals(new byte[]{7, 8}, Files.readAllBytes(new File(out, "05110002.jpg").toPath()));
		assertFalse(new File(out, "missing.jpg").exists());
	}

	@Test
	public void writesFeaturesAndLandmarksFromTheService() throws Exception{
		FaceServiceStub stub = TestFaces.startStub();
		try{
			File list = tmp.newFile();
			// c.jpg has no face and is expected to give no line; missing.jpg throws
			// FileNotFoundException once the lines before it are written.
			Files.write(list.toPath(), Arrays.asList("a.jpg", "c.jpg", "b.jpg", "missing.jpg"));
			File feas = new File(tmp.getRoot(), "feas.txt");
			try{
				new FaceHelper().getFeatures(list.getPath(), TestFaces.dir.getPath(), feas.getPath());
				fail();
			}catch(FileNotFoundException e){
				// the lines written before the missing image stay
			}
			// The expected names number the faces found, 0 for a.jpg and 1 for b.jpg, with c.jpg
			// skipped.
			assertEquals(Arrays.asList("sysu/0.jpg 1.000000 0.000000 0.000000 0.000000", "sysu/1.jpg 0.600000 0.800000 0.000000 0.000000"), Files.readAllLines(feas.toPath()));

			File landmarks = new File(tmp.getRoot(), "landmark.txt");
			new FaceHelper().getLandmark(TestFaces.dir.getPath(), landmarks.getPath());
			List<String> lines = Files.readAllLines(landmarks.toPath());
			assertEquals(2, lines.size());
			// b.jpg's first 68-point landmark is (0, 200): landmarks gives point 0 the x value dx
			// plus 0, and 200 minus 0 as y.
			assertTrue(lines.get(1), lines.get(1).startsWith(TestFaces.dir + "/b.jpg 0.000000 200.000000 "));
		}finally{
			stub.stop();
		}
	}
}
