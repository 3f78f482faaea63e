/*
 * Classifies face and jaw shape with libsvm models and scores likeness to celebrities by nearest
 * neighbours. Landmarks and feature vectors come from ServiceWrapper at ip:port. Landmarks are
 * aligned in place and resampled by FeaTransformer.transform before prediction. loadModel must run
 * before the shape methods, and loadFeas before star quality.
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

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;

import org.apache.thrift.TException;

import norrelia.face.thriftservice.GenderResult;
import norrelia.face.thriftservice.ServiceWrapper;

public class MLFaceAnalyzer implements FaceAnalyzer{
	svm_model jawModel = null;
	svm_model faceModel = null;
	static final int LANDMARK_NUM=68;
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
	
	/**
	 * Both model files are loaded by libsvm; until this runs, getJawType and getFaceType print a
	 * message and return -1.
	 */
	public void loadModel(String faceModelFile,String jawModelFile) throws IOException{
			faceModel = svm.svm_load_model(faceModelFile);
			jawModel = svm.svm_load_model(jawModelFile);
	}
	
	//name and features of the stars
	ArrayList<String> nameList = new ArrayList<String>();
	ArrayList<double[]> feaList = new ArrayList<double[]>();
	int neiborsToUse = 200;
	
	/**
	 * Appends one name and dim numbers per space-separated line to the parallel lists; it stops at
	 * end of file or at the first empty line. A missing file only prints a message.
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
	 * Scores a stored vector against the whole list, itself included at distance 0, so it counts
	 * as one of its own 200 neighbours.
	 */
	public double getStarQuality(int ind){
		
		return getStarQuality(feaList.get(ind));
	}
	
	/**
	 * Euclidean distance to every stored vector, then the share of the 200 nearest whose name
	 * contains "celeb". It needs at least 200 stored entries, or scores.get throws
	 * IndexOutOfBoundsException.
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
	
	
	/**
	 * Default endpoint for the service; this class has no constructor that sets it.
	 */
	String ip="127.0.0.1";
	int port = 9090;
	int timeout = 5000;
	
	/**
	 * Translates to point 0 and flips y upward, scales point 16 to distance 1, and rotates it onto
	 * the x-axis, all in place. Arrays not 136 values long are rejected.
	 */
	void alignLandmark(double[] landmark) throws LandmarkException{
		if(landmark.length!=LANDMARK_NUM*2){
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
		
		for(int i=1;i<landmark.length/2;i++){//x and y of the first point is always zero
			double x = landmark[i*2];
			double y = landmark[i*2+1];
			
			landmark[i*2] = m00*x+m01*y;
			landmark[i*2+1] = m10*x+m11*y;
			
		}
	}
	
	@Override
	public int getJawType(byte[] img, boolean reDetectFace) throws NoFaceException, TException {
		if(jawModel==null){
			System.out.printf("\nmodel has not been loaded");
			return -1;
		}
		
		double[] landmark = ServiceWrapper.getLandmark(img, reDetectFace, ip, port, timeout);
		
		if(landmark!=null){
			try {
				alignLandmark(landmark);
			} catch (LandmarkException e) {
				e.printStackTrace();
				return -1;
			}
			
			
			// The 136 aligned values become 50 contour samples plus 102 zeros.
			double[] transformed = FeaTransformer.transform(landmark);
			svm_node[] node = new svm_node[transformed.length];
			for(int i=0;i<node.length;i++){
				node[i] = new svm_node();
				// libsvm feature indices start at 1, so element i goes to index i+1.
				node[i].index = i+1;
				node[i].value = transformed[i];
			}
			
			double predict = svm.svm_predict(jawModel, node);
			// svm_predict returns the model's class label as a double; the cast gives the label
			// trained into the model.
			return (int)predict;
		}else{
			throw new NoFaceException("No face detected!");
		}
	}

	@Override
	public int getFaceType(byte[] img, boolean reDetectFace)
			throws NoFaceException, TException {
		if(faceModel==null){
			System.out.println("Face model has not been loaded");
			return -1;
		}
		

		double[] landmark = ServiceWrapper.getLandmark(img, reDetectFace, ip, port, timeout);
		if(landmark!=null){
			
			try {
				alignLandmark(landmark);
			} catch (LandmarkException e) {
				e.printStackTrace();
				return -1;
			}
			
			
			double[] transformed = FeaTransformer.transform(landmark);
			svm_node[] node = new svm_node[transformed.length];
			for(int i=0;i<node.length;i++){
				node[i] = new svm_node();
				node[i].index = i+1;
				node[i].value = transformed[i];
			}
			
			double predict = svm.svm_predict(faceModel, node);
			return (int)predict;
		}else{
			throw new NoFaceException("No face detected!");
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
	 * 
	 * @param img
	 * @param reDetect
	 * @return the GenderResult returned by the service
	 * @throws NoFaceException
	 * @throws TException
	 */
	public GenderResult getGender(byte[] img,boolean reDetect) throws NoFaceException, TException{
		// A null result from the service is reported as no face.
		GenderResult result = ServiceWrapper.getGender(img, reDetect, ip, port, timeout);
		
		if(result==null){
			throw new NoFaceException("no face detected");
		}
		
		return result;

	}
	
}
