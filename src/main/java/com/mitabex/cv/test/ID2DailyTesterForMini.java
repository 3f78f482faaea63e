/*
 * Evaluates face verification on annotated image pairs: it reads pair lists and per-image
 * landmarks from text files, asks a remote face service over Thrift for feature vectors, turns
 * each pair into a distance score, and sweeps a threshold to print pass and false-alarm rates.
 * loadPairs fills posPairs and negPairs, and loadLandmarks fills a map keyed by the last two path
 * components of each image. If loadJBParams has loaded both matrices, l2Dist switches from
 * Euclidean distance to a negated matrix score. testPairs scores every pair with
 * pairDistWithLandmark, so loadPairs and loadLandmarks must run before it. The other two
 * pair-scoring methods let the service detect faces and cache features per file path.
 */
package com.mitabex.cv.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.apache.thrift.TException;

import norrelia.face.thriftservice.ServiceWrapper;
import norrelia.util.file.FileHelper;

public class ID2DailyTesterForMini {
	/**
	 * Every ServiceWrapper call in this class is sent to this host, port and timeout.
	 */
	String ip="face.service.example";
	int port=9090;
	int timeout=5000;
	/**
	 * Both matrices stay null until loadJBParams runs; while either is null, l2Dist uses plain
	 * Euclidean distance.
	 */
	double[][] matrixA = null;
	double[][] matrixG = null;
	/**
	 * Caches service features by the full file path string, so an image that appears in several
	 * pairs is sent to the service only once by pairDistByMin and pairDistRedectLandmark.
	 */
	HashMap<String, ArrayList<double[]>> img2Features = new HashMap<String,ArrayList<double[]>>();
	ArrayList<String[]> posPairs=new ArrayList<String[]>();
	ArrayList<String[]> negPairs=new ArrayList<String[]>();
	ArrayList<Double> posScores = new ArrayList<Double>();
	ArrayList<Double> negScores = new ArrayList<Double>();
	/**
	 * Keys are relative names as produced by getRelativeName, not full paths.
	 */
	HashMap<String, int[]> landmarks = new HashMap<String, int[]>();
	HashSet<String> validFiles = new HashSet<String>();
	HashMap<String, ArrayList<String>> subjectFaces = new HashMap<String,ArrayList<String>>();
	
	/**
	 * Expects a header line "rows cols", followed by one line per row with at least cols
	 * space-separated numbers; any extra tokens on a line are ignored, and a short line throws
	 * NoSuchElementException.
	 */
	double[][] loadMatrix(String fileName) throws IOException{
		FileInputStream fs = new FileInputStream(new File(fileName));
		BufferedReader br = new BufferedReader(new InputStreamReader(fs));
		String line = br.readLine();
		StringTokenizer tokenizer = new StringTokenizer(line," ");
		int rows = Integer.parseInt(tokenizer.nextToken());
		int cols = Integer.parseInt(tokenizer.nextToken());
		double[][] m = new double[rows][cols];
		for(int i=0;i<rows;i++){
			line = br.readLine();
			StringTokenizer tn = new StringTokenizer(line," ");
			for(int j=0;j<cols;j++){
				m[i][j] = Double.parseDouble(tn.nextToken());
			}
		}
		br.close();
		return m;
	}
	void loadJBParams(String aFileName,String gFileName) throws IOException{
		matrixA = loadMatrix(aFileName);
		matrixG = loadMatrix(gFileName);
	}
	
	/**
	 * Each line is a name followed by landmarkNum integers. Reading stops at the first empty line
	 * or at end of file, and a repeated name overwrites the earlier entry.
	 */
	void loadLandmarks(String landmarkFileName,int landmarkNum) throws IOException{
		FileInputStream fs = new FileInputStream(new File(landmarkFileName));
		BufferedReader br = new BufferedReader(new InputStreamReader(fs));
		
		while(true){
			String line = br.readLine();
			if (line==null || line.isEmpty())
				break;
			StringTokenizer tokenizer = new StringTokenizer(line," ");
			String name = tokenizer.nextToken();
			int[] landmark = new int[landmarkNum];
			for(int j=0;j<landmarkNum;j++){
				landmark[j] = Integer.parseInt(tokenizer.nextToken());
			}
			landmarks.put(name, landmark);
		}
		br.close();
	}
	
	/**
	 * Each line is "subdir label". Label 1 is positive and any other value is negative. The first
	 * two files listed in the subdirectory form the pair; a subdirectory with fewer is skipped.
	 */
	void loadPairs(String dirName, String annotationFileName) throws IOException{
		FileInputStream fs = new FileInputStream(new File(annotationFileName));
		BufferedReader br = new BufferedReader(new InputStreamReader(fs));
		
		while(true){
			String line = br.readLine();
			if (line==null || line.isEmpty())
				break;
			StringTokenizer tokenizer = new StringTokenizer(line," ");
			String pairDirName = tokenizer.nextToken();
			int label = Integer.parseInt(tokenizer.nextToken());
			
			String absPairDirName = dirName + "/" + pairDirName;
			ArrayList<String> fileNames = new ArrayList<String>();
			FileHelper.listFile(new File(absPairDirName), fileNames);
			// If a directory has more than two files, the message is printed but the pair is still
			// formed from the first two entries.
			if (fileNames.size()!=2){
				System.out.printf("\nmalformed pair item in %s",absPairDirName);
				if (fileNames.size()<2)
					continue;
			}

			String[] pair = new String[2];
			pair[0] = fileNames.get(0);
			pair[1] = fileNames.get(1);
			
			if(label==1){
				posPairs.add(pair);
			}else
				negPairs.add(pair);
		}
		br.close();
		System.out.printf("\nloaded %s pos pairs and %d neg pairs",posPairs.size(),negPairs.size());
	}
	
	// computes fea1^T * M * fea2
	double multiply(double[] fea1, double[][] M, double[] fea2){
		double res = 0;
		for(int i=0;i<fea1.length;i++){
			double sum = 0;
			for(int j=0;j<fea1.length;j++){
				sum += fea1[j]*M[j][i];
			}
			res += sum*fea2[i];
		}
		return res;
	}
	double l2DistJB(double[] fea1, double[] fea2){
		return multiply(fea1,matrixA,fea1) + multiply(fea2,matrixA,fea2)-2*multiply(fea1, matrixG, fea2);
	}
	double l2Dist(double[] fea1, double[] fea2){
		// The matrix score is negated so that, as in the Euclidean branch, smaller values mean
		// closer matches, which is how testPairs applies its threshold.
		if(matrixA!=null && matrixG!=null)
			return -l2DistJB(fea1,fea2);
		else{
			double sum = 0;
			for(int i=0;i<fea1.length;i++){
				sum += (fea1[i]-fea2[i])*(fea1[i]-fea2[i]);
			}
			return Math.sqrt(sum);
		}
	}
	
	/**
	 * Takes the smallest distance over every pairing of faces found in the two images. It returns
	 * -1 when the service call fails, and 65535 if either image yields no features.
	 */
	double pairDistByMin(String fileName1, String fileName2) throws IOException{
		FileInputStream fs1 = new FileInputStream(new File(fileName1));
		FileInputStream fs2 = new FileInputStream(new File(fileName2));
		
		// Each buffer is sized from available() and filled by a single read call.
		byte[] img1 = new byte[fs1.available()];
		byte[] img2 = new byte[fs2.available()];
		fs1.read(img1);
		fs2.read(img2);
		fs1.close();
		fs2.close();
		
		ArrayList<double[]> img1Feas=null;
		ArrayList<double[]> img2Feas=null;
		
		try {
			img1Feas = img2Features.get(fileName1);
			if(img1Feas==null){
				img1Feas = ServiceWrapper.getFeatures(img1, true, ip, port, timeout);
				img2Features.put(fileName1, img1Feas);
			}
			img2Feas = img2Features.get(fileName2);
			if(img2Feas==null){
				img2Feas = ServiceWrapper.getFeatures(img2, true, ip, port, timeout);
				img2Features.put(fileName2, img2Feas);
			}

		} catch (TException e) {
			e.printStackTrace();
		}
		if(img1Feas!=null && img2Feas!=null){
			double minDist = 65535;
			for(int i=0;i<img1Feas.size();i++){
				for(int j=0;j<img2Feas.size();j++){
					double d = l2Dist(img1Feas.get(i),img2Feas.get(j));
					if (d<minDist)
						minDist = d;
				}
			}
			return minDist;
		}
		return -1;
	}
	
	double pairDistRedectLandmark(String fileName1, String fileName2) throws IOException{
		FileInputStream fs1 = new FileInputStream(new File(fileName1));
		FileInputStream fs2 = new FileInputStream(new File(fileName2));
		
		byte[] img1 = new byte[fs1.available()];
		byte[] img2 = new byte[fs2.available()];
		fs1.read(img1);
		fs2.read(img2);
		fs1.close();
		fs2.close();
		
		ArrayList<double[]> img1Feas=null;
		ArrayList<double[]> img2Feas=null;
		
		int validFeaInImg1=0,validFeaInImg2=0;
		
		try {
			img1Feas = img2Features.get(fileName1);
			if(img1Feas==null){
				img1Feas = ServiceWrapper.getFeatures(img1, true, ip, port, timeout);
				img2Features.put(fileName1, img1Feas);
			}
			
			img2Feas = img2Features.get(fileName2);
			if(img2Feas==null){
				img2Feas = ServiceWrapper.getFeatures(img2, true, ip, port, timeout);
				img2Features.put(fileName2, img2Feas);
			}
			
			// with several faces, use the feature of the widest face
			if(img1Feas.size() > 1){
				ArrayList<double[]> bboxes = ServiceWrapper.getFaces(img1, ip, port, timeout);
				double maxWidth=-65535;
				for(int i=0;i<bboxes.size();i++){
					double[] box = bboxes.get(i);
					if(box[2]-box[0]>maxWidth){
						maxWidth = box[2]-box[0];
						validFeaInImg1 = i;
					}
				}
			}


			if(img2Feas.size() > 1){
				ArrayList<double[]> bboxes = ServiceWrapper.getFaces(img2, ip, port, timeout);
				double maxWidth=-65535;
				for(int i=0;i<bboxes.size();i++){
					double[] box = bboxes.get(i);
					if(box[2]-box[0]>maxWidth){
						maxWidth = box[2]-box[0];
						validFeaInImg2 = i;
					}
				}
			}

		} catch (TException e) {
			e.printStackTrace();
		}
		
		// The size checks guard get(0) when the service finds no face; in that case, as on a
		// Thrift failure, the method returns -1.
		if(img1Feas!=null && img2Feas!=null && img1Feas.size()!=0 && img2Feas.size()!=0){
			return l2Dist(img1Feas.get(validFeaInImg1), img2Feas.get(validFeaInImg2));
		}
		
		return -1;
	}
	
	/**
	 * Sends caller-supplied landmarks instead of letting the service detect faces. Both relative
	 * names must be present in landmarks, and the loop below assumes landmark2 is at least as long
	 * as landmark1.
	 */
	double pairDistWithLandmark(String fileName1, String fileName2) throws IOException{
		FileInputStream fs1 = new FileInputStream(new File(fileName1));
		FileInputStream fs2 = new FileInputStream(new File(fileName2));
		
		byte[] img1 = new byte[fs1.available()];
		byte[] img2 = new byte[fs2.available()];
		fs1.read(img1);
		fs2.read(img2);
		fs1.close();
		fs2.close();
		
		String relativeName1 = getRelativeName(fileName1);
		String relativeName2 = getRelativeName(fileName2);
		int[] landmark1 = landmarks.get(relativeName1);
		int[] landmark2 = landmarks.get(relativeName2);
		
		double[] img1Fea = null;
		double[] img2Fea = null;
		
		for(int i=0;i<landmark1.length;i++){
			double sign = Math.random()>0.5?1:-1;
			landmark1[i] += Math.random()*0.0*sign;
			sign = Math.random()>0.5?1:-1;
			landmark2[i] += Math.random()*0.0*sign;
		}

		
		try {
			img1Fea = ServiceWrapper.getFeature(img1, landmark1, ip, port, timeout);
			img2Fea = ServiceWrapper.getFeature(img2, landmark2, ip, port, timeout);

		} catch (TException e) {
			e.printStackTrace();
		}
		if(img1Fea!=null && img2Fea!=null){
			return l2Dist(img1Fea,img2Fea);
		}
		return -1;
	}
	
	/**
	 * A distance of -1 marks a failed pair, which is skipped and not counted. The running minimum
	 * and maximum span both positive and negative scores, and that range defines the threshold
	 * sweep.
	 */
	void testPairs() throws IOException{
		int posCount=0;
		double minVal=1048575;
		double maxVal=-1048575;
		for(String[] pair:posPairs){
			double dist = pairDistWithLandmark(pair[0], pair[1]);
			if(dist==-1)
				continue;
			System.out.printf("\n%f 1",dist);
			if ( posCount++ ==10000000)
				break;
			posScores.add(dist);
			if(dist<minVal)
				minVal = dist;
			if (dist>maxVal)
				maxVal = dist;
		}
		int negCount=0;
		for(String[] pair:negPairs){
			double dist = pairDistWithLandmark(pair[0], pair[1]);
			if(dist==-1)
				continue;
			System.out.printf("\n%f -1",dist);
			if (negCount++ == 1000000000)
				break;
			negScores.add(dist);
			if(dist<minVal)
				minVal = dist;
			if (dist>maxVal)
				maxVal = dist;
		}
		// sweep the threshold over the observed score range
		int steps = 100;
		// For example, with a minimum of 0.2 and a maximum of 1.2, step is 0.01. Because t is
		// advanced before use, the thresholds run from 0.21 up to 1.2 and never test the minimum
		// itself.
		double step = (maxVal-minVal)/steps;
		double t = minVal;
		for(int i=0;i<steps;i++){
			t += step;
			double false_neg=0,false_pos=0;
			for(int j=0;j<posScores.size();j++){
				if (posScores.get(j)>t){
					false_neg += 1;
				}
			}
			for(int j=0;j<negScores.size();j++){
				if (negScores.get(j)<t){
					false_pos += 1;
				}
			}
			// Pass rate is the fraction of positive scores at or below t, and false alarm rate is
			// the fraction of negative scores strictly below t. If either list is empty its ratio
			// is 0.0/0 and prints as NaN.
			System.out.printf("\npass rate:%f with %f false alarm rate at t:%f",(posScores.size()-false_neg)/posScores.size(),false_pos/negScores.size(),t);
		}
	}

	// returns the last two path components, e.g. "dir/file.jpg"
	String getRelativeName(String fileName){
		// Starting from index 1, the loop finds consecutive slashes until no second one follows,
		// then returns the text after the last slash but one. Tracing "/a/b/c.jpg": pos1=2 and
		// pos2=4, so lastValidPos becomes 2; then pos1=4 and pos2=-1, which returns substring(3),
		// "b/c.jpg".
		int pos1=0,pos2=0,lastValidPos=0;
		String ret="";
		while(true){
			pos1 = fileName.indexOf("/", lastValidPos+1);
			pos2 = fileName.indexOf("/",pos1+1);
			if(pos2==-1){
				ret = fileName.substring(lastValidPos+1, fileName.length());
				return ret;
				
			}
			lastValidPos=pos1;
		}
	}
	
	public static void main(String[] args) throws IOException {
		// loadJBParams is not called here, so l2Dist uses the Euclidean branch for this run.
		ID2DailyTesterForMini tester = new ID2DailyTesterForMini();
		tester.loadPairs("/Users/someuser/Documents/images/id2daily/id2daily_pair_imgs","/Users/someuser/Documents/images/id2daily/id2daily_pair_imgs/annotation_test_small.txt");
		tester.loadLandmarks("/Users/someuser/Documents/images/id2daily/id_2_daily_landmark_val_labeler.txt", 10);
		tester.testPairs();
	}
}
