/*
 * Classifies face and jaw shape from landmarks fetched from a remote service, and scores likeness
 * to celebrities from a fetched feature vector. The shape methods align the landmarks in place,
 * reduce the contour to a height ratio and an area ratio, and pick the type whose pair of
 * Gaussian-shaped scores is largest. Star quality counts how many of the 200 nearest stored
 * vectors belong to names containing "celeb", so loadFeas must fill the lists first.
 */
package norrelia.face.analytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import org.apache.thrift.TException;

import norrelia.face.thriftservice.ServiceWrapper;

public class GaussFaceAnalyzer implements FaceAnalyzer{

	
	//important landmark indexs
	static public int JAW_LANDMARK_X_IND = 16;
	/**
	 * Index of the y value of point 8, used as the jaw level.
	 */
	static public int JAW_LANDMARK_Y_IND = 17;
	
	//face aspect ratio thresholds for classifying the face into 4 categories: rectangular,square, eclipse, round
	double longFaceThreshold= 1.0;//>=longFaceThreshold-> rect
	double flatFaceThreshold = 0.152;//<flatFaceThreshold -> square
	double sharpFaceThreshold = 0.25;//shaperFaceThreshold <=x< longFaceThreshold -> eclipse, >shaperFaceThreshold-> round
	
	
	//jaw shape ratio on face for classifying the jaw shape into 3 categories: sharp, round, broad
	double flatJawThreshold = 0.20;// <-> sharper
	double sharpJawThreshold = 0.30;// <-> round
	

	/**
	 * Service endpoint and timeout passed to every ServiceWrapper call.
	 */
	String ip="";
	int port = 9090;
	int timeout = 5000;
	//p_faceType: the sequence neg miu, neg var, and positive miu and variance. order for type: rect, square, eclipse, round
	double[][] faceTypeParams = new double[][]{{1.0283013,0.00090133,0.18910492,0.000386701},
			{0.929400109,0.001564119,0.160723967,0.000242139},
			{0.987583,0.001732542,0.209010305,0.000161154},
			{0.90824355,0.001550161,0.18787339,0.000220399}};
	//per jaw type: mean and variance of the rate, then mean and variance of the area rate
	double[][] jawTypeParams = new double[][]{{0.335086556,0.00065571,0.335088744,0.00024421},{0.312583217,0.000694694,0.312096514,0.000232063},{0.269723247  ,0.000892976,0.305344062,0.000405107}
	};
	
	//name and features of the stars
	ArrayList<String> nameList = new ArrayList<String>();
	ArrayList<double[]> feaList = new ArrayList<double[]>();
	int neiborsToUse = 200;
	
	/**
	 * Sorts ascending by score, so after sorting the smallest distances come first.
	 */
	class ScoreRecord implements Comparable<ScoreRecord>{
		String name;
		double score;
		@Override
		public int compareTo(ScoreRecord other) {
			if(other.score>score)
				return -1;
			else if(other.score<score)
				return 1;
			else
				return 0;
		}
	}
	
	
	
	public GaussFaceAnalyzer(String ip,int port,int timeout){
		this.ip  = ip;
		this.port = port;
		this.timeout = timeout;
	}
	/**
	 * Appends one name and dim numbers per space-separated line to the two parallel lists; reading
	 * stops at end of file or at the first empty line. A missing file only prints a message. A
	 * short line throws NoSuchElementException and a bad number throws NumberFormatException.
	 */
	public void loadFeas(String feaFileName,int dim) throws IOException{
		File file = new File(feaFileName);
		if(!file.exists()){
			System.out.println("Cluster file does not exist:"+file);
			return;
		}
		FileInputStream inputStream = new FileInputStream(file);
		
		BufferedReader reader=new BufferedReader(new InputStreamReader(inputStream));
		// name fea1 fea2 ... feaDim
		String line=null;
		while((line=reader.readLine())!=null&&(!line.isEmpty())){
			StringTokenizer strTokens=new StringTokenizer(line, " ");
			String name = strTokens.nextToken();
		
			double[] fea = new double[dim];
			
			for(int i=0;i<dim;i++){
				fea[i] = Double.parseDouble(strTokens.nextToken());
			}
			
			
			nameList.add(name);
			feaList.add(fea);
		}
		reader.close();
	}

	
	/**
	 * Takes the Euclidean distance to every stored vector and returns the share of the nearest 200
	 * whose name contains "celeb", e.g. 37 matches gives 0.185. It needs at least 200 stored
	 * vectors, or scores.get throws IndexOutOfBoundsException.
	 */
	public double getStarQuality(double[] fea){
		
		ArrayList<ScoreRecord> scores = new ArrayList<ScoreRecord>();
		
		for(int i=0;i<nameList.size();i++){
			String name = nameList.get(i);
			double[] feaToCompare  = feaList.get(i);
			
			double sum = 0;
			for(int j=0;j<fea.length;j++)
				sum+=(feaToCompare[j]-fea[j])*(feaToCompare[j]-fea[j]);
			
			sum = Math.sqrt(sum);
			
			ScoreRecord score = new ScoreRecord();
			score.name = name;
			score.score = sum;
			scores.add(score);
		}
		
		Collections.sort(scores);
		double matched = 0;
		for(int i=0;i<neiborsToUse;i++){
			ScoreRecord record = scores.get(i);
			if(record.name.contains("celeb")){
				matched++;
			}
		}
		
		return matched/neiborsToUse;
	}
	
	@Override
	public int getJawType(byte[] img, boolean reDetectFace) throws NoFaceException, TException {
		// The landmarks must be aligned before classifying; alignment fails when the array is not
		// 136 values long, and then -1 is returned.
		double[] landmark = ServiceWrapper.getLandmark(img, reDetectFace, ip, port, timeout);
		
		int type=-1;
		if(landmark!=null){
			try {
				alignLandmark(landmark);
			} catch (LandmarkException e) {
				e.printStackTrace();
				return -1;
			}
			try {
				 type = getJawTypeFromAlignedLandmark(landmark);
			} catch (LandmarkException e) {
				e.printStackTrace();
			}
		}else{
			throw new NoFaceException("No face detected");
		}
		
		return type;
	}

	/**
	 * Unnormalised score: one exp(-d*d/variance)/sqrt(variance) term per feature, multiplied
	 * together. Only the ordering between types matters. E.g. a rate 0.05 from type 0's mean gives
	 * exp(-0.0025/0.00065571), about 0.022, for that term.
	 */
	double jawProbEstimate(double rate, double areaRate,int id){
		double mean1 =  jawTypeParams[id][0];
		double variance1 = jawTypeParams[id][1];
		double mean2 =  jawTypeParams[id][2];
		double variance2 = jawTypeParams[id][3];
	 	
		return  Math.exp(-(rate-mean1)*(rate-mean1)/variance1)/Math.sqrt(variance1)*(Math.exp(-(areaRate-mean2)*(areaRate-mean2)/variance2)/Math.sqrt(variance2));
	}
	
	double faceProbEstimate(double rate, double nonFaceAreaRate,int id){
		double mean1 =  faceTypeParams[id][0];
		double variance1 = faceTypeParams[id][1];
		double mean2 =  faceTypeParams[id][2];
		double variance2 = faceTypeParams[id][3];
	 	
		return  Math.exp(-(rate-mean1)*(rate-mean1)/variance1)/Math.sqrt(variance1)*(Math.exp(-(nonFaceAreaRate-mean2)*(nonFaceAreaRate-mean2)/variance2)/Math.sqrt(variance2));
		
	}
	@Override
	public int getFaceType(byte[] img,boolean reDetectFace) throws NoFaceException, TException {
		
		double[] landmark = ServiceWrapper.getLandmark(img, reDetectFace, ip, port, timeout);
		int type=-1;
		if(landmark!=null){
			
			try {
				alignLandmark(landmark);
			} catch (LandmarkException e) {
				e.printStackTrace();
				return -1;
			}
			try {
				// If the classifier throws, the exception is printed and -1 is returned.
				type = getFaceTypeFromAlignedLandmark(landmark);
			} catch (LandmarkException e) {
				e.printStackTrace();
			}
		}else{
			throw new NoFaceException("No face detected");
		}
		
		return type;
	}
	
	/**
	 * Moves point 0 to the origin and flips y so it grows upward, then scales so point 16 is at
	 * distance 1. It then rotates every other point so point 16 lies on the x-axis, changing the
	 * array in place. If points 0 and 16 coincide, the scale divides by zero and the coordinates
	 * become non-finite.
	 */
	void alignLandmark(double[] landmark) throws LandmarkException{
		if(landmark.length!=136){
			throw new LandmarkException("Unsupported landmark type");
		}
		
		double origX = landmark[0];
		double origY = landmark[1];
		
		for(int i=0;i<landmark.length;i++){
			if(i%2==0) landmark[i]-=origX;
			else landmark[i] = origY - landmark[i];
		}
		//scale it by resize it to the same size 
		double sum = Math.sqrt(landmark[32]*landmark[32]+landmark[33]*landmark[33]);
		for(int i=0;i<landmark.length;i++)
			landmark[i]/=sum;
		
		//align it by the angle between the first point and point 16
		double tan = landmark[33]/landmark[32];
		double ang = -1*Math.atan(tan);
		
		//do the rotation rotation matrix
		double m00 = Math.cos(ang), m01 = -Math.sin(ang);
		double m10 = Math.sin(ang), m11 = Math.cos(ang);
		
		// Point 0 is already at the origin, so the loop starts at point 1.
		for(int i=1;i<landmark.length/2;i++){//x and y of the first point is always zero
			double x = landmark[i*2];
			double y = landmark[i*2+1];
			
			landmark[i*2] = m00*x+m01*y;
			landmark[i*2+1] = m10*x+m11*y;
			
		}
	}
	@Override
	public float getStarQuality(byte[] img, boolean reDetectFace)
			throws NoFaceException, TException {
		double[] fea = ServiceWrapper.getFeature(img, reDetectFace, ip, port, timeout);
		if(fea==null){
			throw new NoFaceException("Cannot find the face");
		}
		
		return (float)this.getStarQuality(fea);
	}
	
	/**
	 * Uses points 4 and 12 as the chord ends and point 8's y as the jaw level. rate is the chord
	 * ends' mean height above the jaw divided by the chord's x span. areaRate is the trapezoid
	 * area under the contour points 4 to 12 divided by the trapezoid under the chord.
	 */
	int getJawTypeFromAlignedLandmark(double[] landmark) throws LandmarkException{
		
		if(landmark.length<34){
			throw new LandmarkException("No enough landmarks are provided");
		}
		// indices of landmarks
		int startPoint = 4;
		int endPoint = 12;
		int jawPoint = 8;
		
		double x1 = landmark[startPoint*2], y1 = landmark[startPoint*2+1];
		
		double jawY = landmark[jawPoint*2+1];
		
		double x2 = landmark[endPoint*2],y2 = landmark[endPoint*2+1];
	
		double totalArea = getTheArea(x1,y1,x2,y2,jawY);
		
		double sumArea=0;
		double rate = ((y1+y2)/2 -jawY  )/(x2-x1);
		for(int i=startPoint;i<endPoint;i++){
			x1 = landmark[i*2];
			y1 = landmark[i*2+1];
			
			x2 = landmark[i*2+2];
			y2 = landmark[i*2+3];
			
			double area = getTheArea(x1,y1,x2,y2,jawY);
			sumArea+=area;
			
		}
		
		double areaRate = sumArea/totalArea;
		System.out.printf(" %f %f||",rate,areaRate);
		
		// Every score is at least 0, so the first type is taken first; ties keep the lower index,
		// and if all scores underflow to 0 the result is 0.
		double maxProb = -65535.0;
		int maxTypeInd = 0;
		
		for(int i=0;i<3;i++){
			double prob = jawProbEstimate(rate,areaRate,i);
			System.out.printf(" %f",prob);
			if(prob>maxProb){
				maxProb = prob;
				maxTypeInd = i;
			}
		}
		return maxTypeInd;
		
	}
	
	/**
	 * rate is the height from the jaw level to the highest of all 68 points, over the unit width.
	 * nonFaceAreaRate is the trapezoid area under the contour points 0 to 16 divided by the
	 * rectangle from the x-axis to the jaw level. The returned index follows the row order of
	 * faceTypeParams.
	 */
	public int getFaceTypeFromAlignedLandmark(double[] landmark) throws LandmarkException{
		if(landmark.length<34){
			throw new LandmarkException("No enough landmarks are provided");
		}
		
		
		double jawY = landmark[JAW_LANDMARK_Y_IND];
		double normalizedWidth = 1;
		
		double maxVal = -65535.0;
		for(int i=0;i<68;i++){
			if(maxVal<landmark[i*2+1])
				maxVal = landmark[i*2+1];
		}
		double rate = (maxVal-jawY)/normalizedWidth;
		//calculate the non-face area
		double totalArea = Math.abs(jawY)*normalizedWidth;
		
		double sumArea = 0;
		for(int i=0;i<16;i++){
			double x1 = landmark[i*2], y1 = landmark[i*2+1];
			double x2 = landmark[i*2+2],y2 = landmark[i*2+3];
		
			double area = getTheArea(x1,y1,x2,y2,jawY);
			
			sumArea+=area;
		}
		double nonFaceAreaRate = sumArea/totalArea;
		System.out.printf(" %f %f ||",rate,nonFaceAreaRate);
		
		
		double maxProb = -65535.0;
		int maxTypeInd = 0;
		
		for(int i=0;i<4;i++){
			double prob = faceProbEstimate(rate,nonFaceAreaRate,i);
			System.out.printf(" %f",prob);
			if(prob>maxProb){
				maxProb = prob;
				maxTypeInd = i;
			}
		}
		return maxTypeInd;
	}
	
	double getTheArea(double x1,double y1,double x2,double y2,double bottom ){
		double height1 = Math.abs((bottom-y1));
		double height2 = Math.abs(bottom-y2);
		double width = Math.abs(x1-x2);
		
		return (height1+height2)*width/2;
	}
}
