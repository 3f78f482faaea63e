/*
 * Runs ID2DailyTester and ID2DailyTesterForMini against the stub service over a temporary tree:
 * face pairs, an annotation of their labels, five-point landmarks and an identity matrix file, all
 * written once by start. The class rule starts the service before start runs, so tester() can read
 * service.port. The tests check the pair split, the printed threshold sweep, pair distances,
 * landmark generation, pair-list building and landmark cleaning.
 */
package com.mitabex.cv.test;

import static norrelia.face.TestFaces.LANDMARK5_A1;
import static norrelia.face.TestFaces.image;
import static norrelia.face.TestFaces.line;
import static norrelia.face.TestFaces.out;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import norrelia.face.TestFaces;
import norrelia.face.TestFaces.Body;

public class ID2DailyTesterTest {
	@ClassRule
	public static TestFaces.Service service = new TestFaces.Service();
	static File root;
	static String pairs, annotation, landmarks, p1a, p1b;

	static void write(String name, byte[] data) throws Exception{
		File file = new File(root, name);
		// Makes the parent folders first, so nested names such as pairs/p1/1.jpg can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/**
	 * Pair p1 (negative): a.jpg and b.jpg; pair p2 (positive): b.jpg twice; pair p3 (positive)
	 * holds one image only. a.jpg's landmark is that of its second face.
	 */
	@BeforeClass
	public static void start() throws Exception{
		root = Files.createTempDirectory("id2daily").toFile();
		write("pairs/p1/1.jpg", image("a.jpg"));
		write("pairs/p1/2.jpg", image("b.jpg"));
		write("pairs/p2/1.jpg", image("b.jpg"));
		write("pairs/p2/2.jpg", image("b.jpg"));
		write("pairs/p3/1.jpg", image("b.jpg"));
		write("annotation.txt", "p1 0\np2 1\np3 1\n".getBytes());
		// b holds b.jpg's five-point landmark as in the stub's annotation. p1/1.jpg gets
		// LANDMARK5_A1, so its feature is that of a.jpg's second face, 0 1 0 0. line adds no
		// newline, which is why "\n" comes before p1/2.jpg.
		String b = " 40 60 160 60 100 100 50 150 150 150\n";
		write("landmarks.txt", (line("p1/1.jpg", LANDMARK5_A1) + "\np1/2.jpg" + b + "p2/1.jpg" + b + "p2/2.jpg" + b).getBytes());
		// A 4 by 4 header, then the rows of the identity matrix.
		write("identity.txt", "4 4\n1 0 0 0\n0 1 0 0\n0 0 1 0\n0 0 0 1\n".getBytes());
		pairs = root + "/pairs";
		annotation = root + "/annotation.txt";
		landmarks = root + "/landmarks.txt";
		p1a = pairs + "/p1/1.jpg";
		p1b = pairs + "/p1/2.jpg";
	}

	static ID2DailyTester tester() throws Exception{
		ID2DailyTester tester = new ID2DailyTester();
		tester.ip = "127.0.0.1";
		tester.port = service.port;
		return tester;
	}

	@Test
	public void sweepsThresholdsOverPairDistances() throws Exception{
		final ID2DailyTester tester = tester();
		tester.loadPairs(pairs, annotation);
		tester.loadLandmarks(landmarks, 10);
		// p1 is labelled 0, so it lands among the negative pairs.
		assertArrayEquals(new String[]{p1a, p1b}, tester.negPairs.get(0));
		String printed = out(new Body(){ public void run() throws Exception{ tester.testPairs(); }});
		// p2's two copies of b.jpg lie at distance 0 with label 1, and p1 lies at sqrt(0.36 +
		// 0.04) = 0.632456 between (0,1,0,0) and (0.6,0.8,0,0) with label -1. p3 has one image and
		// prints no line. A threshold between the two passes the positive pair with no false
		// alarm.
		assertTrue(printed, printed.startsWith("\n0.000000 1\n0.632456 -1\npass rate:"));
		assertTrue(printed, printed.contains("\npass rate:1.000000 with 0.000000 false alarm rate\n"));

		final ID2DailyTesterForMini mini = new ID2DailyTesterForMini();
		mini.ip = "127.0.0.1";
		mini.port = service.port;
		mini.loadPairs(pairs, annotation);
		mini.loadLandmarks(landmarks, 10);
		printed = out(new Body(){ public void run() throws Exception{ mini.testPairs(); }});
		assertTrue(printed, printed.startsWith("\n0.000000 1\n0.632456 -1\npass rate:"));
		assertTrue(printed, printed.contains("\npass rate:1.000000 with 0.000000 false alarm rate at t:"));
	}

	@Test
	public void pairDistancesPickTheirFaces() throws Exception{
		ID2DailyTester tester = tester();
		tester.loadLandmarks(landmarks, 10);
		// pairDist and pairDist3 use the landmark file, giving a.jpg's second face at 0.632456.
		// pairDist2's 0.894427 is sqrt(0.16 + 0.64), the distance from a.jpg's first face
		// (1,0,0,0) instead.
		assertEquals(0.632456, tester.pairDist(p1a, p1b), 1e-6);
		assertEquals(0.894427, tester.pairDist2(p1a, p1b), 1e-6);
		assertEquals(0.632456, tester.pairDist3(p1a, p1b), 1e-6);
		tester.loadJBParams(root + "/identity.txt", root + "/identity.txt");
		// Both features are unit length with dot product 0.8, and the expected -0.4 equals -(1 + 1
		// - 2 * 0.8).
		assertEquals(-0.4, tester.pairDist3(p1a, p1b), 1e-9);

		ID2DailyTesterForMini mini = new ID2DailyTesterForMini();
		mini.ip = "127.0.0.1";
		mini.port = service.port;
		mini.loadLandmarks(landmarks, 10);
		// The mini tester is expected to give the same three distances and the same value once the
		// identity matrices are loaded.
		assertEquals(0.632456, mini.pairDistByMin(p1a, p1b), 1e-6);
		assertEquals(0.894427, mini.pairDistRedectLandmark(p1a, p1b), 1e-6);
		assertEquals(0.632456, mini.pairDistWithLandmark(p1a, p1b), 1e-6);
		mini.loadJBParams(root + "/identity.txt", root + "/identity.txt");
		assertEquals(-0.4, mini.pairDistWithLandmark(p1a, p1b), 1e-9);
	}

	@Test
	public void writesLandmarksOfEachFoundFace() throws Exception{
		File output = new File(root, "genLandmarks.txt");
		// Two lines are expected, for a.jpg and b.jpg; a.jpg's line carries its first face's
		// LANDMARK5_A0 values, each followed by a space.
		tester().genLandmarks(TestFaces.dir.getPath(), output.getPath());
		List<String> lines = Files.readAllLines(output.toPath());
		assertEquals(2, lines.size());
		assertEquals(TestFaces.dir + "/a.jpg 50.000000 150.000000 150.000000 150.000000 100.000000 200.000000 60.000000 250.000000 140.000000 250.000000 ", lines.get(0));
	}

	@Test
	public void buildsPairListsFromSubjects() throws Exception{
		// Two subjects with two images each give one positive pair per subject and two negative
		// pairs.
		for(String name: new String[]{"1_x.jpg", "1_y.jpg", "2_x.jpg", "2_y.jpg"})
			write("subjects/" + name, name.getBytes());
		final String subjects = root + "/subjects";
		final ID2DailyTester tester = tester();
		tester.loadSubjectFaces(subjects);
		tester.genAllPairsForYituTest();
		assertEquals(2, tester.posPairs.size());
		assertEquals(2, tester.negPairs.size());

		// 1_y.jpg is not listed as valid. The printed lines are expected to be the positive pair
		// 2_x with 2_y and the negative pair 1_x with 2_y, after a leading newline.
		write("valid.txt", (subjects + "/1_x.jpg 1\n" + subjects + "/2_x.jpg 1\n" + subjects + "/2_y.jpg 1\n").getBytes());
		tester.loadValidSamples(root + "/valid.txt");
		String printed = out(new Body(){ public void run() throws Exception{ tester.genPairs(0, 0); }});
		assertEquals("\n" + subjects + "/2_x.jpg " + subjects + "/2_y.jpg 1\n" + subjects + "/1_x.jpg " + subjects + "/2_y.jpg 0", printed);

		tester.gatherImages(subjects, root + "/gathered", 2);
		// The gathered 1.jpg is expected to hold 1_y.jpg's bytes.
		assertArrayEquals("1_y.jpg".getBytes(), Files.readAllBytes(new File(root, "gathered/1.jpg").toPath()));
	}

	@Test
	public void keepsLandmarksOfExistingImages() throws Exception{
		// Only p1/2.jpg exists under pairs, so the p9 line is dropped. The kept line is printed
		// with the platform line separator.
		write("all_landmarks.txt", "p1/2.jpg 1 2\np9/1.jpg 3 4\n".getBytes());
		String printed = out(new Body(){ public void run() throws Exception{ tester().cleanInvalidLandmarks(pairs, root + "/all_landmarks.txt", null); }});
		assertEquals("p1/2.jpg 1 2" + System.lineSeparator(), printed);
	}
}
