/*
 * Checks ServiceWrapper's calls against the stub service: face boxes; 68-, 34- and five-point
 * landmarks; features from images or from given landmarks; age and gender; gallery add and search;
 * results for an image with no face; and that a failed call frees its connection. start reads the
 * test images once after the rule has started the service, and each call passes the address, the
 * port and a timeout.
 */
package norrelia.face.thriftservice;

import static norrelia.face.TestFaces.FACE_A;
import static norrelia.face.TestFaces.LANDMARK5_A0;
import static norrelia.face.TestFaces.LANDMARK5_A1;
import static norrelia.face.TestFaces.dir;
import static norrelia.face.TestFaces.image;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.apache.thrift.TApplicationException;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import norrelia.face.TestFaces;

public class ServiceWrapperTest {
	@ClassRule
	public static TestFaces.Service service = new TestFaces.Service();
	static final String IP = "127.0.0.1";
	static int port;
	static byte[] a, b, c;

	@BeforeClass
	public static void start() throws Exception{
		port = service.port;
		a = image("a.jpg");
		b = image("b.jpg");
		c = image("c.jpg");
	}

	@Test
	public void faces() throws Exception{
		// Boxes come back in annotation order, and getFace with true gives the first.
		ArrayList<double[]> faces = ServiceWrapper.getFaces(a, IP, port, 5000);
		assertEquals(2, faces.size());
		assertArrayEquals(new double[]{300, 100, 400, 200}, faces.get(1), 0);
		assertArrayEquals(new double[]{10, 100, 210, 300}, ServiceWrapper.getFace(a, true, IP, port, 5000), 0);
	}

	@Test
	public void landmarks() throws Exception{
		// 136 values are 68 points. The annotation holds line's rounded integers, so FACE_A[33] is
		// compared rounded. The path overload is expected to match the byte overload.
		double[] landmark = ServiceWrapper.getLandmark(a, true, IP, port, 5000);
		assertEquals(136, landmark.length);
		assertEquals(Math.round(FACE_A[33]), landmark[33], 0);
		assertArrayEquals(landmark, ServiceWrapper.getLandmark(dir + "/a.jpg", true, IP, port, 5000), 0);
		assertEquals(2, ServiceWrapper.getLandmarks34pts(a, true, IP, port, 5000).size());
		ArrayList<double[]> five = ServiceWrapper.getLandmarks5pts(a, true, IP, port, 5000);
		// The second five-point set is LANDMARK5_A1.
		assertEquals(10, five.get(1).length);
		assertEquals(LANDMARK5_A1[0], five.get(1)[0], 0);
	}

	@Test
	public void features() throws Exception{
		assertArrayEquals(new double[]{1, 0, 0, 0}, ServiceWrapper.getFeature(a, true, IP, port, 5000), 0);
		assertArrayEquals(new double[]{0.6, 0.8, 0, 0}, ServiceWrapper.getFeature(dir + "/b.jpg", true, IP, port, 5000), 0);
		assertEquals(2, ServiceWrapper.getFeatures(a, true, IP, port, 5000).size());
		// Passing a.jpg's second landmark picks the second face's feature, 0 1 0 0.
		assertArrayEquals(new double[]{0, 1, 0, 0}, ServiceWrapper.getFeature(a, LANDMARK5_A1, IP, port, 5000), 0);
		ArrayList<int[]> landmarks = new ArrayList<int[]>();
		landmarks.add(LANDMARK5_A1);
		// The list is reversed, so its second entry, LANDMARK5_A0, gives the first face's feature.
		landmarks.add(LANDMARK5_A0);
		ArrayList<double[]> feas = ServiceWrapper.getFeatures(a, landmarks, IP, port, 5000);
		assertArrayEquals(new double[]{1, 0, 0, 0}, feas.get(1), 0);
	}

	@Test
	public void ageAndGender() throws Exception{
		// 0.9 is the second value of "age 25 0.9", not the 25.
		assertEquals(0.9, ServiceWrapper.getAge(a, true, IP, port, 5000), 0);
		GenderResult gender = ServiceWrapper.getGender(b, true, IP, port, 5000);
		assertEquals("female", gender.gender);
		assertEquals(0.9, gender.score, 0);
		ArrayList<GenderResult> genders = ServiceWrapper.getGenders(a, true, IP, port, 5000);
		assertEquals(2, genders.size());
		assertEquals("female", genders.get(1).gender);
	}

	@Test
	public void searchFindsNearestGalleryFacesFirst() throws Exception{
		ServiceWrapper.addFace(a, IP, port, 5000);
		ServiceWrapper.addFace(c, IP, port, 5000);
		ServiceWrapper.addFace(b, IP, port, 5000);
		// c.jpg has no face, so the gallery holds a.jpg and b.jpg: b matches itself at 0, then a
		// at 0.894. A limit of 1 returns only the nearest.
		ArrayList<byte[]> found = ServiceWrapper.search(b, 10, true, IP, port, 5000);
		assertEquals(2, found.size());
		assertArrayEquals(b, found.get(0));
		assertArrayEquals(a, found.get(1));
		assertEquals(1, ServiceWrapper.search(a, 1, true, IP, port, 5000).size());
		assertArrayEquals(a, ServiceWrapper.search(a, 1, true, IP, port, 5000).get(0));
	}

	@Test
	public void imageWithoutFace() throws Exception{
		// For a face-less image, list calls return empty lists, single calls return null, and
		// getAge returns -1.
		assertEquals(0, ServiceWrapper.getFaces(c, IP, port, 5000).size());
		assertNull(ServiceWrapper.getFace(c, true, IP, port, 5000));
		assertNull(ServiceWrapper.getLandmark(c, true, IP, port, 5000));
		assertNull(ServiceWrapper.getFeature(c, true, IP, port, 5000));
		assertEquals(0, ServiceWrapper.getFeatures(c, true, IP, port, 5000).size());
		assertEquals(-1, ServiceWrapper.getAge(c, true, IP, port, 5000), 0);
		assertNull(ServiceWrapper.getGender(c, true, IP, port, 5000));
		assertEquals(0, ServiceWrapper.getLandmarks5pts(c, true, IP, port, 5000).size());
	}

	@Test
	public void failedCallClosesItsConnection() throws Exception{
		try{
			// d.jpg's annotation "face x" makes the stub fail this call with
			// TApplicationException.
			ServiceWrapper.getFaces(image("d.jpg"), IP, port, 5000);
			fail();
		}catch(TApplicationException e){
		}
		// the stand-in serves one connection at a time, so one left open would stall this call
		assertEquals(2, ServiceWrapper.getFaces(a, IP, port, 1000).size());
	}
}
