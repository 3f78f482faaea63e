/*
 * Runs manual checks against a remote face service. Each test method collects every file under a
 * directory with FileHelper.listFile and reads each file fully into a byte array. It sends the
 * bytes through ServiceWrapper or an analyzer and prints the result to standard output after the
 * file name. The ip, port and timeout fields are shared by every call, so main sets them before
 * each run to point the same test at another server. Most methods print a failing file's exception
 * and move on, but getFeaTest, landmarkTest and faceDetTest let a TException end the whole run.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.thrift.TException;

import norrelia.face.analytics.GaussFaceAnalyzer;
import norrelia.face.analytics.MLFaceAnalyzer;
import norrelia.face.analytics.NoFaceException;
import norrelia.face.thriftservice.GenderResult;
import norrelia.face.thriftservice.ServiceWrapper;
import norrelia.util.file.FileHelper;

public class APITester {
	/**
	 * Connection settings passed to every service and analyzer call; main reassigns them before
	 * each run, so they act as mutable configuration.
	 */
	String ip = "api.facecloud.example";
	int port = 9090;
	int timeout = 5000;
	

	void getFeaTest(String dirName) throws IOException, TException{
		ArrayList<String> fileNames = new ArrayList<String>();
		FileHelper.listFile(new File(dirName), fileNames);	
		for(String fileName: fileNames){
			FileInputStream is = new FileInputStream(new File(fileName));
			// The buffer is sized by available() and filled by a single read; every test method
			// below uses the same pattern.
			byte[] img = new byte[is.available()];	
			is.read(img);
			is.close();
			double[] fea = ServiceWrapper.getFeature(img, true, ip, port, timeout);
			System.out.printf("\n%s ", fileName);
			// An image with no face prints its name only.
			if(fea == null)
				continue;
			for(int j=0; j< fea.length; ++j){
				System.out.printf(" %f", fea[j]);
			}
		}
	}
	
	
	void landmarkTest(String dirName) throws IOException, TException{
		ArrayList<String> fileNames = new ArrayList<String>();
		FileHelper.listFile(new File(dirName), fileNames);	
		for(String fileName: fileNames){
			FileInputStream is = new FileInputStream(new File(fileName));
			byte[] img = new byte[is.available()];	
			is.read(img);
			is.close();
			System.out.printf("\n%s", fileName);
			// Only the first four numbers of the first landmark array are printed; an empty list
			// leaves the file with just its name line.
			ArrayList<double[]> landmarks = ServiceWrapper.getLandmarks5pts(img, false, ip, port, timeout);
			if(landmarks.size() == 0){
				continue;
			}
			double[] landmark = landmarks.get(0);
			System.out.printf("\n%f %f %f %f", landmark[0], landmark[1], landmark[2], landmark[3]);
		}
	}
	
	void faceDetTest(String dirName) throws IOException, TException{
		ArrayList<String> fileNames = new ArrayList<String>();
		FileHelper.listFile(new File(dirName), fileNames);	
		for(String fileName: fileNames){
			FileInputStream is = new FileInputStream(new File(fileName));
			byte[] img = new byte[is.available()];	
			is.read(img);
			is.close();
			System.out.printf("\n%s", fileName);
			// This box is replaced below by the first box from getFaces, so both calls reach the
			// service but only getFaces decides what is printed; an empty list skips the file.
			double[] box = ServiceWrapper.getFace(img, true, ip, port, timeout);
			ArrayList<double[]> faces = ServiceWrapper.getFaces(img,  ip, port, timeout);
			if(faces.size() == 0){
				continue;
			}
			box = faces.get(0);
			System.out.printf("\n%f %f %f %f", box[0], box[1], box[2], box[3]);
		}
	}
	
	
	void faceTypeTest(String dirName) throws IOException{
		ArrayList<String> fileNames = new ArrayList<String>();
		FileHelper.listFile(new File(dirName), fileNames);	
		GaussFaceAnalyzer analyzer = new GaussFaceAnalyzer(ip, port, timeout);
		for(String fileName: fileNames){
			FileInputStream is = new FileInputStream(new File(fileName));
			byte[] img = new byte[is.available()];	
			System.out.printf("\n%s", fileName);
			is.read(img);
			// -1 stays as the printed type when no face is found or the call throws TException, so
			// "type:-1" marks a failed file.
			int type = -1;
			try{
				type = analyzer.getFaceType(img, true);
			}catch (NoFaceException e){
			}catch (TException e) {
				e.printStackTrace();
			}
			System.out.printf(" type:%d", type);
			is.close();
		}
	}

	
void jawTypeTest(String dirName) throws IOException{
	ArrayList<String> fileNames = new ArrayList<String>();
	FileHelper.listFile(new File(dirName), fileNames);	
	GaussFaceAnalyzer analyzer = new GaussFaceAnalyzer(ip, port, timeout);
	// Reference features, 256 values each, are loaded once before the loop rather than per file.
	analyzer.loadFeas("/Users/devuser/Documents/features/celeb_sysu_feas2.txt", 256);
	for(String fileName: fileNames){
		FileInputStream is = new FileInputStream(new File(fileName));
		byte[] img = new byte[is.available()];	
		System.out.printf("\n%s", fileName);
		double box[] = null;
		is.read(img);
		try {
			box = ServiceWrapper.getFace(img, true, ip, port, timeout);
		} catch (TException e1) {
			e1.printStackTrace();
		}
		// Without a face box (no face, or the call failed) the file is skipped.
		if(box == null){
			is.close();
			continue;
		}
		int type = 0;
		float beauty = 0;
		try {
			type = analyzer.getJawType(img, true);
			beauty = analyzer.getStarQuality(img, true);
			GenderResult gender = ServiceWrapper.getGender(img, true, ip, port, timeout);
			// A NoFaceException or TException from any of the three calls skips this line, so a
			// file that got a box may still print only its name.
			System.out.printf("\n%f %f %f %f type:%d beauty:%f gender:%s score:%f", box[0], box[1], box[2], box[3], type, beauty, gender.gender, gender.score);
		} catch (NoFaceException e) {
			e.printStackTrace();
		} catch (TException e) {
			e.printStackTrace();
		}
		is.close();
	}
}
	
	
void genderTest(String dirName) throws IOException{
	ArrayList<String> fileNames = new ArrayList<String>();
	FileHelper.listFile(new File(dirName), fileNames);	
	for(String fileName: fileNames){
		FileInputStream is = new FileInputStream(new File(fileName));
		byte[] img = new byte[is.available()];	
		System.out.printf("\n%s", fileName);
		is.read(img);
		try {
			GenderResult gender = ServiceWrapper.getGender(img, true, ip, port, timeout);
			// A null result prints nothing beyond the file name.
			if(gender != null)
				System.out.printf("\ngender:%s score:%f", gender.gender, gender.score);
		} catch (TException e) {
			e.printStackTrace();
		}
		is.close();
	}
}
	
	
void starQualityTest(String dirName) throws IOException{
	ArrayList<String> fileNames = new ArrayList<String>();
	FileHelper.listFile(new File(dirName), fileNames);	
	MLFaceAnalyzer analyzer = new MLFaceAnalyzer();
	analyzer.loadFeas("/Users/devuser/Documents/features/celeb_sysu_feas2.txt", 256);
	for(String fileName: fileNames){
		FileInputStream is = new FileInputStream(new File(fileName));
		byte[] img = new byte[is.available()];	
		is.read(img);
		float beauty = 0;
		try {
			beauty = analyzer.getStarQuality(img, true);
			try {
				// The age result is discarded; a TException here is printed without losing the
				// beauty score already read.
				ServiceWrapper.getAge(img, true, ip, port, timeout);
			} catch (TException e) {
				e.printStackTrace();
			}
		} catch (NoFaceException e) {
			e.printStackTrace();
		} catch (TException e1) {
			e1.printStackTrace();
		}
		is.close();
		// beauty starts at 0, so a file whose star-quality call throws still passes this check and
		// prints 0; only scores at or below -0.1 are hidden.
		if(beauty > -0.1){
			System.out.printf("\n%s %f", fileName, beauty);
		}
	}
}
	
	
	public void searchTest(String dir) throws IOException{
		ArrayList<String> fileNames = new ArrayList<String>();
		FileHelper.listFile(new File(dir), fileNames);	
		for(String fileName: fileNames){
			FileInputStream is = new FileInputStream(new File(fileName));
			byte[] img = new byte[is.available()];	
			System.out.printf("\n%s", fileName);
			is.read(img);
			try {
				// Prints how many images came back and each one's byte length, not the image data.
				ArrayList<byte[]> imgs = ServiceWrapper.search(img, 10, true, ip, port, timeout);
				System.out.printf("\nfound:%d", imgs.size());
				for(byte[] each: imgs){
					System.out.printf(" %d", each.length);
				}
			} catch (TException e) {
				e.printStackTrace();
			}
			is.close();
		}
	}
	
	
	public static void main(String[] args) throws IOException, TException, NoFaceException{
		APITester tester = new APITester();
		System.out.printf("\n9090-------");
		tester.port = 9090;
		tester.ip = "api.facecloud.example";
		tester.getFeaTest("/Users/devuser/Documents/images/imgs_for_test");
		
		System.out.printf("\n---------------");
			tester.port = 9090;
			// The second run reads its host from the face.server.ip system property, falling back
			// to the built-in default, so the same feature test can be compared across two
			// servers.
			tester.ip = System.getProperty("face.server.ip", "192.168.199.114");
			tester.getFeaTest("/Users/devuser/Documents/images/imgs_for_test");
	}
}
