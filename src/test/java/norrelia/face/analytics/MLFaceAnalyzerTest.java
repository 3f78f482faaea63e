/*
 * Checks MLFaceAnalyzer: -1 for face and jaw type before a model is loaded, the classes from
 * linear SVM models trained here, star quality from the Gauss test's feature file, and gender from
 * the stub service. train builds six libsvm samples alternating between shapes near a.jpg's first
 * face and near b.jpg's, aligned and transformed as the analyzer is expected to treat the
 * service's landmarks.
 */
package norrelia.face.analytics;

import static norrelia.face.TestFaces.image;
import static norrelia.face.TestFaces.landmarks;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;

import libsvm.svm;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;
import norrelia.face.TestFaces;

public class MLFaceAnalyzerTest {
	@ClassRule
	public static TestFaces.Service service = new TestFaces.Service();

	/**
	 * Trains on variants of the two test shapes, labelled labelA and labelB, and saves the model.
	 */
	static String train(MLFaceAnalyzer analyzer, int labelA, int labelB) throws Exception{
		svm_problem problem = new svm_problem();
		problem.l = 6;
		problem.y = new double[problem.l];
		problem.x = new svm_node[problem.l][];
		for(int i=0;i<problem.l;i++){
			// 0.02*i/2 is worked out as (0.02*i)/2, so even i gives depths 0.58, 0.60 and 0.62
			// around FACE_A's 0.6, and odd i gives 0.49, 0.51 and 0.53 around FACE_B's 0.5.
			double[] landmark = i%2==0 ? landmarks(0.58+0.02*i/2, 1, 2, 10) : landmarks(0.48+0.02*i/2, 0.3, 2, 0);
			// The result is read back from the same array, so alignLandmark is expected to change
			// it in place.
			analyzer.alignLandmark(landmark);
			double[] fea = FeaTransformer.transform(landmark);
			problem.y[i] = i%2==0 ? labelA : labelB;
			problem.x[i] = new svm_node[fea.length];
			for(int j=0;j<fea.length;j++){
				problem.x[i][j] = new svm_node();
				// libsvm feature indices start at 1.
				problem.x[i][j].index = j+1;
				problem.x[i][j].value = fea[j];
			}
		}
		svm_parameter param = new svm_parameter();
		param.svm_type = svm_parameter.C_SVC;
		param.kernel_type = svm_parameter.LINEAR;
		param.C = 100;
		param.eps = 0.001;
		param.cache_size = 10;
		File file = File.createTempFile("model", ".svm");
		svm.svm_save_model(file.getPath(), svm.svm_train(problem, param));
		return file.getPath();
	}

	@Test
	public void classifiesWithLoadedModels() throws Exception{
		MLFaceAnalyzer analyzer = new MLFaceAnalyzer();
		analyzer.port = service.port;
		// No model is loaded yet, so both types are expected as -1.
		assertEquals(-1, analyzer.getFaceType(image("a.jpg"), true));
		assertEquals(-1, analyzer.getJawType(image("a.jpg"), true));

		analyzer.loadModel(train(analyzer, FaceAnalyzer.FACE_TYPE_RECT, FaceAnalyzer.FACE_TYPE_ROUND),
				train(analyzer, FaceAnalyzer.JAW_TYPE_SHARP, FaceAnalyzer.JAW_TYPE_BROAD));
		assertEquals(FaceAnalyzer.FACE_TYPE_RECT, analyzer.getFaceType(image("a.jpg"), true));
		assertEquals(FaceAnalyzer.FACE_TYPE_ROUND, analyzer.getFaceType(image("b.jpg"), true));
		assertEquals(FaceAnalyzer.JAW_TYPE_SHARP, analyzer.getJawType(image("a.jpg"), true));
		assertEquals(FaceAnalyzer.JAW_TYPE_BROAD, analyzer.getJawType(image("b.jpg"), true));
	}

	@Test
	public void starQualityAndGender() throws Exception{
		MLFaceAnalyzer analyzer = new MLFaceAnalyzer();
		analyzer.port = service.port;
		analyzer.loadFeas(GaussFaceAnalyzerTest.starFile(), 4);
		assertEquals(0.75, analyzer.getStarQuality(image("a.jpg"), true), 1e-6);
		// The integer overload with 0 is expected to give the same 0.75.
		assertEquals(0.75, analyzer.getStarQuality(0), 1e-6);
		// a.jpg's first gender annotation is male.
		assertEquals("male", analyzer.getGender(image("a.jpg"), true).gender);
	}

	@Test(expected = NoFaceException.class)
	public void genderOfImageWithoutFaceThrows() throws Exception{
		MLFaceAnalyzer analyzer = new MLFaceAnalyzer();
		analyzer.port = service.port;
		analyzer.getGender(image("c.jpg"), true);
	}

	@Test
	public void angleFeaturesAreTheSlopesBetweenPoints(){
		// Nine points give eight slopes between neighbours: (0,0) to (1,1) rises at pi/4, and
		// (2,1) to (3,0) falls at -pi/4.
		double[] angles = FeaTransformer.transform2(new double[]{0, 0, 1, 1, 2, 1, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0});
		assertEquals(8, angles.length);
		assertEquals(Math.PI/4, angles[0], 1e-9);
		assertEquals(-Math.PI/4, angles[2], 1e-9);
	}
}
