/*
 * Runs APITester against the stub service that the class rule starts, over a temporary folder of
 * three test images, and checks the lines each tester method prints. The rule starts the service
 * before start runs, so start can read service.port. start sets the tester's ip and port and
 * writes the folder once, and both tests read its path from dir. The search test first puts two
 * faces into the service's gallery through ServiceWrapper.
 */
import static norrelia.face.TestFaces.image;
import static norrelia.face.TestFaces.out;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import norrelia.face.TestFaces;
import norrelia.face.TestFaces.Body;
import norrelia.face.thriftservice.ServiceWrapper;

public class APITesterTest {
	@ClassRule
	public static TestFaces.Service service = new TestFaces.Service();
	static String dir;
	static APITester tester = new APITester();

	@BeforeClass
	public static void start() throws Exception{
		tester.ip = "127.0.0.1";
		tester.port = service.port;
		File folder = Files.createTempDirectory("api").toFile();
		// The copies are named so that 0.jpg holds c.jpg, which has no face; 2.jpg, holding b.jpg,
		// is the name expected to print last in each listing.
		Files.write(new File(folder, "1.jpg").toPath(), image("a.jpg"));
		Files.write(new File(folder, "2.jpg").toPath(), image("b.jpg"));
		Files.write(new File(folder, "0.jpg").toPath(), image("c.jpg"));
		dir = folder.getPath();
	}

	@Test
	public void printsServiceResultsForEachImage() throws Exception{
		String printed = out(new Body(){ public void run() throws Exception{ tester.getFeaTest(dir); }});
		// c.jpg has no face, so its line carries no feature values after the path.
		assertTrue(printed, printed.contains("/0.jpg \n"));
		// 1.jpg is a.jpg, whose first feature in the annotation is 1 0 0 0.
		assertTrue(printed, printed.contains("/1.jpg  1.000000 0.000000 0.000000 0.000000\n"));
		assertTrue(printed, printed.endsWith("/2.jpg  0.600000 0.800000 0.000000 0.000000"));

		printed = out(new Body(){ public void run() throws Exception{ tester.landmarkTest(dir); }});
		// The values are the start of a.jpg's first five-point landmark.
		assertTrue(printed, printed.contains("/1.jpg\n50.000000 150.000000 150.000000 150.000000\n"));

		printed = out(new Body(){ public void run() throws Exception{ tester.faceDetTest(dir); }});
		// b.jpg's only face box is 0 0 200 200.
		assertTrue(printed, printed.endsWith("/2.jpg\n0.000000 0.000000 200.000000 200.000000"));

		printed = out(new Body(){ public void run() throws Exception{ tester.genderTest(dir); }});
		// a.jpg's first gender annotation is male with score 0.8.
		assertTrue(printed, printed.contains("/1.jpg\ngender:male score:0.800000\n"));

		printed = out(new Body(){ public void run() throws Exception{ tester.faceTypeTest(dir); }});
		assertTrue(printed, printed.contains(" type:0\n"));
		assertTrue(printed, printed.endsWith(" type:3"));
	}

	@Test
	public void searchPrintsTheGalleryMatches() throws Exception{
		// With a.jpg and b.jpg in the gallery, the search for 1.jpg finds both; each test image is
		// the seven bytes "image a" or "image b", the value expected twice after the count.
		ServiceWrapper.addFace(image("a.jpg"), tester.ip, tester.port, 5000);
		ServiceWrapper.addFace(image("b.jpg"), tester.ip, tester.port, 5000);
		String printed = out(new Body(){ public void run() throws Exception{ tester.searchTest(dir); }});
		assertTrue(printed, printed.contains("/1.jpg\nfound:2 7 7\n"));
	}
}
