/*
 * Checks GaussFaceAnalyzer's face and jaw classes, worked out from the stub's landmarks, its star
 * quality from a temporary feature file, and that an image with no face throws NoFaceException.
 * a.jpg's first face is shaped rectangular with a sharp jaw, b.jpg's round with a broad jaw.
 */
package norrelia.face.analytics;

import static norrelia.face.TestFaces.image;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.ClassRule;
import org.junit.Test;

import norrelia.face.TestFaces;

public class GaussFaceAnalyzerTest {
	@ClassRule
	public static TestFaces.Service service = new TestFaces.Service();

	/**
	 * 150 celebrities near a.jpg's first feature and 100 others far from it.
	 */
	static String starFile() throws Exception{
		ArrayList<String> lines = new ArrayList<String>();
		// Celebrity lines are 1 0 0 plus a last value i/1000, the others 0 0 1 plus one. Against
		// a.jpg's first feature 1 0 0 0, the 150 celebrities lie within 0.15 and the others at
		// least sqrt(2) away, so the nearest 200 are 150 celebrities and 50 others: 150 / 200 =
		// 0.75.
		for(int i=0;i<250;i++)
			lines.add(i<150 ? "celeb_"+i+" 1 0 0 "+i/1000.0 : "sysu_"+i+" 0 0 1 "+i/1000.0);
		File file = File.createTempFile("feas", ".txt");
		Files.write(file.toPath(), lines);
		return file.getPath();
	}

	@Test
	public void classifiesFaceAndJawShapes() throws Exception{
		GaussFaceAnalyzer analyzer = new GaussFaceAnalyzer("127.0.0.1", service.port, 5000);
		assertEquals(FaceAnalyzer.FACE_TYPE_RECT, analyzer.getFaceType(image("a.jpg"), true));
		assertEquals(FaceAnalyzer.FACE_TYPE_ROUND, analyzer.getFaceType(image("b.jpg"), true));
		assertEquals(FaceAnalyzer.JAW_TYPE_SHARP, analyzer.getJawType(image("a.jpg"), true));
		assertEquals(FaceAnalyzer.JAW_TYPE_BROAD, analyzer.getJawType(image("b.jpg"), true));
	}

	@Test
	public void starQualityIsTheCelebShareOfTheNearest200() throws Exception{
		GaussFaceAnalyzer analyzer = new GaussFaceAnalyzer("127.0.0.1", service.port, 5000);
		// 4 is the feature length, matching the stub's four-value features.
		analyzer.loadFeas(starFile(), 4);
		assertEquals(0.75, analyzer.getStarQuality(image("a.jpg"), true), 1e-6);
	}

	@Test(expected = NoFaceException.class)
	public void imageWithoutFaceThrows() throws Exception{
		new GaussFaceAnalyzer("127.0.0.1", service.port, 5000).getFaceType(image("c.jpg"), true);
	}
}
