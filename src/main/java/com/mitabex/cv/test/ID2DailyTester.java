/*
 * Evaluates face verification on image pairs by querying a remote face service through
 * ServiceWrapper over Thrift, using the host, port and timeout fields. Pairs land in posPairs and
 * negPairs, either from an annotation file via loadPairs or from subjectFaces via
 * genAllPairsForYituTest, which needs loadSubjectFaces first. testPairs scores each pair with
 * pairDist3, which looks up landmarks filled by loadLandmarks, so those loads must run before it;
 * it then sweeps a threshold and prints pass and false alarm rates. l2Dist switches to the
 * matrix-based score once both matrices are set by loadJBParams, and pairDist and pairDist2 cache
 * features per file in img2Features.
 */
package com.mitabex.cv.test;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.thrift.TException;

import norrelia.face.thriftservice.ServiceWrapper;
import norrelia.util.file.FileHelper;

public class ID2DailyTester {

	

	String  ip = "face-service.example";
	int port = 9090;
	int timeout = 5000;
	
	/**
	 * Both stay null until loadJBParams runs, and l2Dist uses the matrix score only when both are
	 * non-null.
	 */
	double[][] matrixA = null;
	double[][] matrixG = null;
	
	/**
	 * Cache of service features keyed by full file path, filled by pairDist and pairDist2; a
	 * failed service call leaves no entry, so that file is requested again next time.
	 */
	HashMap<String,ArrayList<double[]>> img2Features = new HashMap<String,ArrayList<double[]>>();
	
	ArrayList<String[]> posPairs = new ArrayList<String[]>();
	ArrayList<String[]> negPairs = new ArrayList<String[]>();
	
	/**
	 * Filled only by testPairs, which appends to them without clearing, so a second run mixes in
	 * the earlier scores.
	 */
	ArrayList<Double> posScores = new ArrayList<Double>();
	ArrayList<Double> negScores = new ArrayList<Double>();
	
	
	/**
	 * Keyed by the first token of each landmark file line, which pairDist3 matches against
	 * getRelativeName of the image path.
	 */
	HashMap<String,int[]> landmarks = new HashMap<String,int[]>();
	
	HashSet<String> validFiles = new HashSet<String>();
	
	HashMap<String,ArrayList<String>> subjectFaces = new HashMap<String,ArrayList<String>>();
	
	/**
	 * Returns the text between the last slash and the first underscore after it: "/x/123_2.jpg"
	 * gives "123". Without such an underscore indexOf returns -1 and substring throws.
	 */
	String getSubjectID(String fileName)
	{
		int pos1 = fileName.lastIndexOf("/");
		int pos2 = fileName.indexOf("_",pos1);
		
		return fileName.substring(pos1+1,pos2);
		
		
	}
	void loadSubjectFaces(String dirName) throws IOException
	{
		ArrayList<String> fileNames = new ArrayList<String>();
		FileHelper.listFile(new File(dirName), fileNames);
		
		for(String fileName: fileNames)
		{
			String id = getSubjectID(fileName);
			
			System.out.printf("\n%s %s", id , fileName);
			// Appends to the subject's existing list, or starts one, so files sharing an id are
			// grouped in listing order.
			ArrayList<String> faceList = subjectFaces.get(id);
			if(faceList == null)
				faceList = new ArrayList<String>();
			faceList.add(fileName);
			subjectFaces.put(id, faceList);
		}
	}
	
	/**
	 * Expects a first line "rows cols" and then rows lines of at least cols space-separated
	 * numbers; extra tokens are ignored and fewer make nextToken throw.
	 */
	double[][] loadMatrix(String fileName) throws IOException{
		FileInputStream fs = new FileInputStream(new File(fileName));
		BufferedReader br = new 
				BufferedReader(new InputStreamReader(fs));
		String line = br.readLine();
		
		StringTokenizer tokenizer = new StringTokenizer(line," ");
		
		int rows = Integer.parseInt(tokenizer.nextToken());
		int cols = Integer.parseInt(tokenizer.nextToken());
		
		double[][] m = new double[rows][cols];
		
		for(int i=0;i<rows;i++){
			line = br.readLine();
			StringTokenizer tn = new StringTokenizer(line," ");
			for(int j=0;j<cols;j++){
				String n = tn.nextToken();
				m[i][j]=Double.parseDouble(n);
			}
				
		}
			
		br.close();
		return m;
		
	}
	
	void loadJBParams(String aFileName, String gFileName) throws IOException{
		matrixA = loadMatrix(aFileName);
		matrixG = loadMatrix(gFileName);
	}
	
	/**
	 * Writes the full path followed by the first face's landmark values, one image per line;
	 * images where the service throws or finds no face are left out of the file.
	 */
	void genLandmarks(String dirName,String outputFile) throws IOException
	{
		FileOutputStream os = new FileOutputStream(new File(outputFile));
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
		
		ArrayList<String> fileNames = new ArrayList<String>();
		try {
			FileHelper.listFile(new File(dirName), fileNames);
		} catch (IOException e) {
			// A listing failure is only printed, so the loop sees an empty list and the output
			// file ends up empty.
			e.printStackTrace();
		}
		
		for(String fileName:fileNames){
			int pos = fileName.lastIndexOf("/");
			String fileID = fileName.substring(pos+1);
			
			
			FileInputStream is = new FileInputStream(new File(fileName));
			byte[] img = new byte[is.available()];
			is.read(img);
			is.close();
			
			ArrayList<double[]> landmarks  = null;
			
			
			
			
			try {
				landmarks = ServiceWrapper.getLandmarks5pts(img,true,ip,port,timeout);
			} catch (TException e) {
				continue;
			}
			
			if(landmarks.size()==0) continue;
			double [] landmark = landmarks.get(0);
			
			String line = "";
			pos = fileID.lastIndexOf(".");
			line += fileName;
			line +=" ";
			String idName = fileID.substring(0, pos);
			
			// The console line differs from the file line: it shows the name without extension, a
			// slash, and the file name, while the file gets the full path.
			System.out.printf("\n%s/%s ",idName,fileID);
			for(int i=0;i< landmark.length; i++)
			{
				System.out.printf("%f ", landmark[i]);
				line += String.format("%f ", landmark[i]);
				
			}
			bw.write(line+"\n");
		}
		
		bw.close();
		
	}
	
	
	/**
	 * Each subject must hold at least two faces, since get(1) is used on every one. With 3
	 * subjects this gives 3 positive pairs and 3*2 = 6 negative ones, and their order follows
	 * HashMap iteration.
	 */
	void genAllPairsForYituTest(){
		Iterator iter = subjectFaces.entrySet().iterator();
		ArrayList<ArrayList<String>> allSubjectFaces = new  ArrayList<ArrayList<String>> ();
		
		while (iter.hasNext()) {
				Map.Entry<String, ArrayList<String>> item = (Map.Entry) iter.next();
				System.out.printf("\n%s %d", item.getKey(),item.getValue().size());
				
				allSubjectFaces.add(item.getValue());
				
				
				
				
			}
		
		for(ArrayList<String> subject: allSubjectFaces){
			
			String[] pair = new String[2];
			
			pair[0] = subject.get(0);
			pair[1] = subject.get(1);
			
			posPairs.add(pair);
		}
		
		for(int i=0;i<allSubjectFaces.size(); i++)
		{
			for(int j=0;j<allSubjectFaces.size(); j++)
			{
				if(i==j) continue;
				String[] pair = new String[2];
				pair[0] = allSubjectFaces.get(i).get(0);
				// Negative pairs join the first face of subject i with the second face of subject
				// j over every ordered i, j with i different from j.
				pair[1] = allSubjectFaces.get(j).get(1);
				negPairs.add(pair);
				
			}
		}
		
		
	}
	
	
	
	
	void loadLandmarks(String landmarkFileName,int landmarkNum) throws IOException{
		
		FileInputStream fs = new FileInputStream(new File(landmarkFileName));
		BufferedReader br = new 
				BufferedReader(new InputStreamReader(fs));
		while(true){
			String line = br.readLine();
			// Reading stops at the first empty line, so any later lines are not loaded.
			if(line==null || line.isEmpty()) break;
			StringTokenizer tokenizer = new StringTokenizer(line," ");
			String name = tokenizer.nextToken();
			int[] landmark = new int[landmarkNum];
			for(int j=0;j< landmarkNum;j++){
				// Values must be integers; a decimal value makes parseInt throw, and a repeated
				// name keeps the last line's values.
				landmark[j] = Integer.parseInt( tokenizer.nextToken());
			}
			landmarks.put(name, landmark);
		}
		br.close();
	}
	
	/**
	 * Each annotation line is "subdir label". Label 1 makes a positive pair and any other value a
	 * negative one. The pair is the first two files listed in the subdir; a subdir with fewer is
	 * skipped after the message.
	 */
	void loadPairs(String dirName,String annotationFileName) throws IOException
	{
		//parse file names and labels
		FileInputStream fs = new FileInputStream(new File(annotationFileName));
		BufferedReader br = new 
				BufferedReader(new InputStreamReader(fs));
		while(true){
			String line = br.readLine();
			if(line==null||line.isEmpty()) break;
			
			
			
			
			StringTokenizer tokenizer = new StringTokenizer(line," ");
			String pairDirName = tokenizer.nextToken();
			int label = Integer.parseInt(tokenizer.nextToken());
			
			String absPairDirName = dirName+"/"+pairDirName;
			ArrayList<String> fileNames = new ArrayList<String>();
			FileHelper.listFile(new File(absPairDirName), fileNames);
			// More than two files only prints the message and the pair still uses the first two in
			// listing order.
			if(fileNames.size()!=2){
				System.out.printf("\nmalformed pair item in %s",absPairDirName);
				if(fileNames.size()<2)
					continue;
			}
			String[] pair = new String[2];
			pair[0] = fileNames.get(0);
			pair[1] = fileNames.get(1);
			
			if(label==1) posPairs.add(pair);
			else negPairs.add(pair);
			
		}
		br.close();
		System.out.printf("\nloaded %s pos pairs and %d neg pairs",posPairs.size(),negPairs.size());
		
	}
	
	
	//return fea1*M*fea2'
	double multiply(double[] fea1,double[][] M, double[] fea2)
	{
		double res = 0.0;
		for(int i=0;i<fea1.length;i++)
		{
			double sum = 0;
			for(int j=0;j<fea1.length;j++){
				sum+=fea1[j]*M[j][i];
			}
			res += sum*fea2[i];
		}
		return res;
	}
	double l2DistJB(double[] fea1,double[] fea2)
	{
		// Combines the two self terms through matrixA with the cross term through matrixG; l2Dist
		// returns this value negated.
		return multiply(fea1,matrixA,fea1) + multiply(fea2, matrixA, fea2) - 2*multiply(fea1,matrixG,fea2);
	}
	
	double l2Dist(double[] fea1,double[] fea2){
		if(matrixA!=null && matrixG!=null){
			return -l2DistJB(fea1,fea2);
		}
		
		double sum = 0;
		for(int i=0;i<fea1.length;i++)
			sum+=(fea1[i]-fea2[i])*(fea1[i]-fea2[i]);
		return Math.sqrt(sum);
		
	}
	
	/**
	 * Returns the smallest distance over every pairing of faces found in the two images, or -1
	 * when features for either file could not be obtained. An empty feature list leaves the loops
	 * unrun, so 65535 comes back.
	 */
	double pairDist(String fileName1, String fileName2) throws IOException
	{
		FileInputStream fs1 = new FileInputStream(new File(fileName1));
		FileInputStream fs2 = new FileInputStream(new File(fileName2));
		
		byte[] img1 = new byte[fs1.available()];
		byte[] img2 = new byte[fs2.available()];
		
		// The files are read even when both feature lists are already cached, because the bytes
		// are only needed for a service call.
		fs1.read(img1);
		fs2.read(img2);
		
		fs1.close();
		fs2.close();
		
		ArrayList<double[]> img1Feas = null;
		ArrayList<double[]> img2Feas = null;
		
		
		
		try {
			img1Feas = img2Features.get(fileName1);
			if(img1Feas == null)
			{
				img1Feas = ServiceWrapper.getFeatures(img1,true, ip, port, timeout);
				img2Features.put(fileName1, img1Feas);
			}
			
			img2Feas =img2Features.get(fileName2);
			if(img2Feas == null){
				img2Feas = ServiceWrapper.getFeatures(img2,true,  ip, port, timeout);
				img2Features.put(fileName2, img2Feas);
			}
			
			
		} catch (TException e) {
			e.printStackTrace();
		}
		
		if(img1Feas==null || img2Feas==null)
		{
			return -1;
		}
		
		double minDist = 65535;
		for(int i=0;i<img1Feas.size();i++)
		{
			for(int j=0;j<img2Feas.size();j++)
			{
				double d = l2Dist(img1Feas.get(i),img2Feas.get(j));
				if(d<minDist){
					minDist = d;
				}
			}
		}
		return minDist;
		
	}
	
	
	/**
	 * Compares one face per image: when an image has several features it asks the service for face
	 * boxes and takes the one with the largest box[2]-box[0], using that box index as the feature
	 * index. A single feature keeps index 0; empty or missing lists return -1.
	 */
	double pairDist2(String fileName1, String fileName2) throws IOException
	{
		FileInputStream fs1 = new FileInputStream(new File(fileName1));
		FileInputStream fs2 = new FileInputStream(new File(fileName2));
		
		byte[] img1 = new byte[fs1.available()];
		byte[] img2 = new byte[fs2.available()];
		
		fs1.read(img1);
		fs2.read(img2);
		
		fs1.close();
		fs2.close();
		
		ArrayList<double[]> img1Feas = null;
		ArrayList<double[]> img2Feas = null;
		
		
		int validFeaInImg1  = 0;
		int validFeaInImg2  = 0;
		
		try {
			img1Feas = img2Features.get(fileName1);
			if(img1Feas == null)
			{
				img1Feas = ServiceWrapper.getFeatures(img1,true, ip, port, timeout);
				img2Features.put(fileName1, img1Feas);
			}
			
			img2Feas =img2Features.get(fileName2);
			if(img2Feas == null){
				img2Feas = ServiceWrapper.getFeatures(img2,true,  ip, port, timeout);
				img2Features.put(fileName2, img2Feas);
			}
			
			
			//get the widest face
			if(img1Feas.size()>1)
			{
				ArrayList<double[]> bboxes =  ServiceWrapper.getFaces(img1,  ip, port, timeout);
				double maxWidth = -65535;
				for(int i=0;i<bboxes.size();i++)
				{
					double[] box = bboxes.get(i);
					if(box[2]-box[0]>maxWidth)
					{
						maxWidth = box[2]-box[0];
						validFeaInImg1 = i;
					}
				}
			}
			
			if(img2Feas.size()>1)
			{
				ArrayList<double[]> bboxes =  ServiceWrapper.getFaces(img2,  ip, port, timeout);
				double maxWidth = -65535;
				for(int i=0;i<bboxes.size();i++)
				{
					double[] box = bboxes.get(i);
					if(box[2]-box[0]>maxWidth)
					{
						maxWidth = box[2]-box[0];
						validFeaInImg2 = i;
					}
				}
			}
			
			
			
		} catch (TException e) {
			e.printStackTrace();
		}
		
		if(img1Feas==null || img2Feas==null ||img1Feas.size()==0||img2Feas.size()==0)
		{
			return -1;
		}
		
		return l2Dist(img1Feas.get(validFeaInImg1),img2Feas.get(validFeaInImg2));
		
	}
	
	
	/**
	 * Asks the service for one feature per image using the stored landmarks rather than detected
	 * faces. A file with no landmark entry leaves landmark1 or landmark2 null and the loop throws.
	 */
	double pairDist3(String fileName1, String fileName2) throws IOException
	{
		FileInputStream fs1 = new FileInputStream(new File(fileName1));
		FileInputStream fs2 = new FileInputStream(new File(fileName2));
		
		byte[] img1 = new byte[fs1.available()];
		byte[] img2 = new byte[fs2.available()];
		
		fs1.read(img1);
		fs2.read(img2);
		
		fs1.close();
		fs2.close();
		
		ArrayList<double[]> img1Feas = null;
		ArrayList<double[]> img2Feas = null;
		
		String relativeName1 = getRelativeName( fileName1);
		String relativeName2 = getRelativeName( fileName2);
		
		
		int[] landmark1 = landmarks.get(relativeName1);
		int[] landmark2 = landmarks.get(relativeName2);
		
		double error = 0;
		
		// Jitters the landmarks in place, so changes persist in the landmarks map across calls.
		// The += on an int truncates: with error 2, random 0.7 and sign -1, a value of 10 becomes
		// 10 - 1.4 = 8.6, stored as 8; with error 0 nothing changes.
		for(int i=0;i<landmark1.length;i++)
		{
			double sign= Math.random()>0.5? 1:-1;
			landmark1[i] += Math.random()*error*sign;
			
			sign= Math.random()>0.5? 1:-1;
			landmark2[i] += Math.random()*error*sign;
		}
		
		double[] img1Fea = null;
		double[] img2Fea = null;
		try {
			
			 img1Fea = ServiceWrapper.getFeature(img1, landmark1,ip, port, timeout);
			 img2Fea = ServiceWrapper.getFeature(img2, landmark2,ip, port, timeout);
		
			
		} catch (TException e) {
			e.printStackTrace();
		}
		
		if(img1Fea==null || img2Fea==null )
		{
			return -1;
		}
		
		return l2Dist(img1Fea,img2Fea);
		
	}
	
	
	/**
	 * Pairs scoring -1 are dropped, and minVal and maxVal span both positive and negative scores,
	 * which bounds the threshold sweep.
	 */
	void testPairs() throws IOException
	{
		//test the pos pairs
		int posCount = 0;
		double minVal = 1048575, maxVal = -1048575;
		for(String[] pair: posPairs)
		{
			double dist = pairDist3(pair[0],pair[1]);
			if(dist == -1) continue;
			System.out.printf("\n%f 1",dist);
			if(posCount++==10000000) break;
			posScores.add(dist);
			if(dist<minVal){
				minVal = dist;
			}
			if(dist>maxVal){
				maxVal = dist;
			}
			
		}
		
		int negCount = 0;
		for(String[] pair: negPairs)
		{
			double dist = pairDist3(pair[0],pair[1]);
			if(dist == -1) continue;
			System.out.printf("\n%f -1",dist);
			if(negCount++==1000000000) break;
			negScores.add(dist);
			if(dist<minVal){
				minVal = dist;
			}
			if(dist>maxVal){
				maxVal = dist;
			}
			
		}
		
		int steps = 100;
		// The sweep tests 100 thresholds from minVal+step up to maxVal: with min 0.2 and max 1.2,
		// step is 0.01 and t runs 0.21 to 1.2.
		double step = (maxVal-minVal)/steps;
		double t = minVal;
		
		for(int i=0;i<steps;i++)
		{
			t+=step;
			double false_neg = 0;
			double false_pos = 0;
			// A positive above t counts as rejected and a negative below t as accepted, so smaller
			// scores mean a match; an empty score list makes the printed rate 0/0, which is NaN.
			for(int j=0;j<posScores.size();j++)
				if(posScores.get(j)>t)
					false_neg++;
			for(int j=0;j<negScores.size();j++)
				if(negScores.get(j)<t)
					false_pos++;
			System.out.printf("\npass rate:%f with %f false alarm rate",(posScores.size()-false_neg)/posScores.size() , false_pos/negScores.size());
		}
		
	}
	
	/**
	 * Keeps only the first token of each line, matched as a full path by genPairs; reading stops
	 * at the first empty line.
	 */
	void loadValidSamples(String landmarkFile) throws IOException{
		FileInputStream fs = new FileInputStream(new File(landmarkFile));
		BufferedReader br = new 
				BufferedReader(new InputStreamReader(fs));
		while(true){
			String line = br.readLine();
			if(line==null||line.isEmpty()) break;
			StringTokenizer tokenizer = new StringTokenizer(line," ");
			String fileName = tokenizer.nextToken();
			validFiles.add(fileName);
		}
		br.close();
	}
	
	/**
	 * Prints up to posCount positive and negCount negative pairs whose two files are both in
	 * validFiles. A cap of 0 is never reached, so every valid pair is printed.
	 */
	void genPairs(int posCount,int negCount){
		int count = 0;
		for(int i=0;i<posPairs.size();i++){
			String[] pair = posPairs.get(i);
			if(validFiles.contains(pair[0]) && validFiles.contains(pair[1])){
				count++;
				System.out.printf("\n%s %s 1",pair[0],pair[1]);
				if(count == posCount) break;
			}
			
		}
		count = 0;
		for(int i=0;i<negPairs.size();i++){
			String[] pair = negPairs.get(i);
			if(validFiles.contains(pair[0]) && validFiles.contains(pair[1])){
				count++;
				System.out.printf("\n%s %s 0",pair[0],pair[1]);
				if(count == negCount) break;
			}
			
		}
		
		
	}
	
	
	/**
	 * Returns the last directory plus the file name. Example "/a/b/c.jpg": the search starts at
	 * index 1, pos1 2 and pos2 4 move lastValidPos to 2, then pos1 4 and pos2 -1 return
	 * substring(3), "b/c.jpg".
	 */
	String getRelativeName(String fileName)
	{
		int pos1 = 0;
		int pos2 = 0;
		int lastValidPos = 0;
	
		String ret ="";
		while(true){
			pos1 = fileName.indexOf("/",lastValidPos+1);
			pos2 = fileName.indexOf("/", pos1+1);
			
			if(pos2==-1) {
				ret = fileName.substring(lastValidPos+1, fileName.length());
				break;
			}
			lastValidPos = pos1;
		}
		return ret;
	}
	
	
	/**
	 * Prints to standard output each landmark line whose first token equals the relative name of
	 * some file under imgDir.
	 */
	void cleanInvalidLandmarks(String imgDir, String landmarkFileName, String outputFile) throws IOException
	{
		ArrayList<String> fileNames = new ArrayList<String>();
		FileHelper.listFile(new File(imgDir), fileNames);
		HashSet<String> validNames = new  HashSet<String>();
		for(String fileName:fileNames){
			validNames.add(getRelativeName(fileName));
		}
		FileInputStream fs = new FileInputStream(new File(landmarkFileName));
		BufferedReader br = new 
				BufferedReader(new InputStreamReader(fs));
		while(true){
			String line = br.readLine();
			if(line==null||line.isEmpty()) break;
			
			StringTokenizer tokenizer = new StringTokenizer(line," ");
			String fileName = tokenizer.nextToken();
			
			if(validNames.contains(fileName)){
				System.out.println(line);
			}
		}
		br.close();
		
	}
	
	/**
	 * Copies the first count listed files to outputDir as 0.jpg, 1.jpg and so on; a count above
	 * the number of files makes get throw.
	 */
	void gatherImages(String inputDir, String outputDir, int count) throws IOException
	{
		ArrayList<String> fileNames = new ArrayList<String>();
		FileHelper.listFile(new File(inputDir), fileNames);
		
		for(int i=0;i<count;i++){
			
			String outputName = String.format("%s/%d.jpg", outputDir,i);
			FileHelper.copySingleFile(fileNames.get(i),outputName );
			
		}
		
	}
	
	
	
	
	public static void main(String[] args) throws IOException{
		
		
		ID2DailyTester tester = new ID2DailyTester();
		
		tester.loadPairs("/Users/researcher/Documents/images/id2daily/id2daily_pair_imgs",
				"/Users/researcher/Documents/images/id2daily/id2daily_pair_imgs/annotation_test.txt");
		
		tester.loadValidSamples("/Users/researcher/Documents/images/id2daily/test_landmarks_all_fullpath.txt");
		// Landmarks must be loaded before testPairs, because pairDist3 looks them up; each line
		// here must carry 10 integers after the name.
		tester.loadLandmarks("/Users/researcher/Documents/images/id2daily/id_2_daily_landmark_val_annotator.txt", 10);
		tester.testPairs();
	}

	
	
	
}
