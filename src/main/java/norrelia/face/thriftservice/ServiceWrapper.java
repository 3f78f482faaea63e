/*
 * Wraps each remote call of the face service (search, detection, age, gender, landmarks, feature
 * vectors, gallery add) in a static method that opens its own Thrift connection. Each method
 * builds a ThriftImage from the caller's bytes and opens a TSocket to the given host and port with
 * the given timeout. It wraps the socket in the binary protocol and the Serv.Client, makes exactly
 * one call and closes the socket in a finally block. The replies are copied into plain Java arrays
 * and lists after the socket is closed, since the client has already read the whole reply. No
 * state is kept between calls, so the methods can be called in any order; the path overloads read
 * a file into bytes and hand off to the byte-array versions.
 */
package norrelia.face.thriftservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

public class ServiceWrapper {

    /**
     * Asks the server for the top_n gallery images closest to img and returns their raw bytes in
     * the order the server sent them; an empty reply gives an empty list.
     */
    public static ArrayList<byte[]> search(byte[] img, int top_n, boolean re_detect_face, String server_ip, int server_port, int server_timeout) throws TException{
    		ThriftImage thriftImage = new ThriftImage();
    		thriftImage.setData(img);
    		thriftImage.setRe_detect_face(re_detect_face);
    		// The timeout is passed to TSocket in milliseconds and applies to connecting and
    		// reading, so a slow reply surfaces as a TException rather than a hang.
    		TTransport transport = new TSocket(server_ip, server_port, server_timeout); 
    		TProtocol protocol = new TBinaryProtocol(transport); 
    		Serv.Client client = new Serv.Client(protocol); 
    		// Opening happens before the try, so a failed connect throws straight out with nothing
    		// to close.
    		transport.open(); 
    		List<ThriftImage> ret;
    		try{
    			ret = client.SearchFace(thriftImage, top_n);
    		}finally{
    			// Closing in finally releases the socket even when SearchFace throws; the returned
    			// list is already fully read, so it stays usable afterwards.
    			transport.close();
    		}
    		
    		ArrayList<byte[]> result = new ArrayList<byte[]>();
    		for (int i=0; i< ret.size();i++){
    			// The clone gives each caller-side array its own copy instead of sharing the byte
    			// array held by the reply object.
    			result.add(ret.get(i).getData().clone());
    		}
    		return result;
    }
    
    /**
     * Returns one box of four numbers per detected face, in server order. No re_detect_face flag
     * is set here, so the ThriftImage keeps its default value.
     */
    public static ArrayList<double[]> getFaces(byte[] img, String serv_ip, int serv_port, int timeout) throws TException{
    		ThriftImage thriftImage = new ThriftImage();
    		thriftImage.setData(img);
    		TTransport transport = new TSocket(serv_ip, serv_port, timeout); 
    		TProtocol protocol = new TBinaryProtocol(transport); 
    		Serv.Client client = new Serv.Client(protocol); 
    		transport.open(); 
    		List<FaceResult> boxes;
    		try{
    			boxes = client.GetFaces(thriftImage);
    		}finally{
    			transport.close();
    		}
    		ArrayList<double[]> faces = new ArrayList<double[]>();
    		for (int i = 0; i < boxes.size();i++){
    			double box[] = new double[4];
    			FaceResult temp = boxes.get(i);
    			for (int j=0; j< 4; j++){
    				// Each coordinate goes through intValue before being stored as a double, so a
    				// fractional value loses its fraction (12.7 becomes 12.0).
    				box[j] = temp.bbox.get(j).intValue();
    			}
    			faces.add(box);
    		}
    		return faces;
    }
    
    /**
     * Same GetFaces call as getFaces, but only the first face's box is kept; null means no face
     * was found.
     */
    public static double[] getFace(byte[] img, boolean re_detect_face, String serv_ip, int serv_port, int timeout) throws TException{
		ThriftImage thriftImage = new ThriftImage();
		thriftImage.setData(img);
		thriftImage.setRe_detect_face(re_detect_face);
		TTransport transport = new TSocket(serv_ip, serv_port, timeout); 
		TProtocol protocol = new TBinaryProtocol(transport); 
		Serv.Client client = new Serv.Client(protocol); 
		transport.open(); 
		List<FaceResult> faces;
		try{
			faces = client.GetFaces(thriftImage);
		}finally{
			transport.close();
		}
		// A null return, not an empty array, signals that no face was found, so callers must check
		// for it.
		if (faces.size() ==0 ){
			return null;
		}
		double box[] = new double[4];
		FaceResult temp = faces.get(0);
		for (int i=0; i< 4; i++){
			box[i] = temp.bbox.get(i).intValue();
		}
		return box;
    }

    
    /**
     * Returns the score of the first AgeInfo in the reply, or -1 when the list is empty; the label
     * text is only printed, not returned.
     */
    public static double getAge(byte[] img, boolean re_detect_face, String serv_ip, int serv_port, int timeout) throws TException{
    		ThriftImage thriftImage = new ThriftImage();
		thriftImage.setData(img);
		thriftImage.setRe_detect_face(re_detect_face);
		TTransport transport = new TSocket(serv_ip, serv_port, timeout); 
		TProtocol protocol = new TBinaryProtocol(transport); 
		Serv.Client client = new Serv.Client(protocol); 
		transport.open(); 
		List<AgeInfo> ages;
		try{
			ages = client.GetAge(thriftImage);
		}finally{
			transport.close();
		}

		// The -1 result is a sentinel for an empty reply and cannot be told apart from a real
		// score of -1.
		if (ages.size() ==0 ){
			return -1;
		}
		AgeInfo temp = ages.get(0);
		// Writes the label and score of the first entry to standard output on every successful
		// call.
		System.out.printf("\n%s %f", temp.str, temp.score);
		return temp.score;
    }


    
    /**
     * Takes only the first GenderInfo and copies its label and score into a GenderResult; null
     * means the reply was empty.
     */
    public static GenderResult getGender(byte[] img, boolean re_detect_face, String serv_ip, int serv_port, int timeout) throws TException{
		ThriftImage thriftImage = new ThriftImage();
		thriftImage.setData(img);
		thriftImage.setRe_detect_face(re_detect_face);
		TTransport transport = new TSocket(serv_ip, serv_port, timeout); 
		TProtocol protocol = new TBinaryProtocol(transport); 
		Serv.Client client = new Serv.Client(protocol); 
		transport.open(); 
		List<GenderInfo> genders;
		try{
			genders = client.GetGender(thriftImage);
		}finally{
			transport.close();
		}

		if (genders.size() ==0 ){
			return null;
		}
		GenderInfo temp = genders.get(0);
		GenderResult result = new  GenderResult();
		result.gender = temp.str;
		result.score = temp.score;
		return result;
    }
    
    /**
     * Same GetGender call as getGender but keeps every entry, printing each one to standard output
     * as it is copied; an empty reply gives an empty list.
     */
    public static ArrayList<GenderResult> getGenders(byte[] img, boolean re_detect_face, String serv_ip, int serv_port, int timeout) throws TException{
    		ThriftImage thriftImage = new ThriftImage();
		thriftImage.setData(img);
		thriftImage.setRe_detect_face(re_detect_face);
		TTransport transport = new TSocket(serv_ip, serv_port, timeout); 
		TProtocol protocol = new TBinaryProtocol(transport); 
		Serv.Client client = new Serv.Client(protocol); 
		transport.open(); 
		List<GenderInfo> genders;
		try{
			genders = client.GetGender(thriftImage);
		}finally{
			transport.close();
		}

		ArrayList<GenderResult> results = new ArrayList<GenderResult>();
		for (int i = 0; i< genders.size(); i++){
			GenderInfo temp = genders.get(i);
			System.out.printf("\n%s %f", temp.str, temp.score);
			GenderResult result = new GenderResult();
			result.gender = temp.str;
			result.score = temp.score;
			results.add(result);
		}
		return results;
    }


    /**
     * Flattens the first LandmarkResult from GetLandmark_68pts into an array whose length is
     * whatever the server sent; null when the reply is empty.
     */
    public static double[] getLandmark(byte[] img, boolean re_detect_face, String serv_ip, int serv_port, int serv_timeout) throws TException{
    		ThriftImage thriftImage = new ThriftImage();
    		thriftImage.setData(img);
    		thriftImage.setRe_detect_face(re_detect_face);
    		TTransport transport = new TSocket(serv_ip, serv_port, serv_timeout); 
    		TProtocol protocol = new TBinaryProtocol(transport); 
    		Serv.Client client = new Serv.Client(protocol); 
    		transport.open(); 
    		List<LandmarkResult> feas;
    		try{
    			feas = client.GetLandmark_68pts(thriftImage);
    		}finally{
    			transport.close();
    		}
    		
    		if (feas.size() ==0 ){
    			return null;
    		}
    		LandmarkResult fea = feas.get(0);
    		// The array is sized from the reply rather than fixed, so any number of points is
    		// accepted.
    		double [] vecFea = new double[fea.getPts().size()];
    		for (int i=0; i<fea.getPts().size();i++){
    			vecFea[i] = fea.getPts().get(i);
    		}
    		return vecFea;
    }

    // add the face image to gallery        
    public static  void addFace(byte[] img, String serv_ip, int serv_port, int timeout) throws TException{
    		ThriftImage thriftImage = new ThriftImage();
		thriftImage.setData(img);
		// Gallery adds always ask the server to detect the face again, whatever the input image
		// holds.
		thriftImage.setRe_detect_face(true);
		TTransport transport = new TSocket(serv_ip, serv_port, timeout); 
		TProtocol protocol = new TBinaryProtocol(transport); 
		Serv.Client client = new Serv.Client(protocol); 
		transport.open(); 
		try{
			client.AddFace(thriftImage);
		}finally{
			transport.close();
		}
    }

    /**
     * Returns one flattened point array per entry of the GetLandmark_68pts reply, keeping every
     * face instead of only the first.
     */
    public static ArrayList<double[]> getLandmarks34pts(byte[] img, boolean re_detect_face, String serv_ip, int serv_port, int serv_timeout) throws TException{
    		ThriftImage thriftImage = new ThriftImage();
    		thriftImage.setData(img);
    		thriftImage.setRe_detect_face(re_detect_face);
    		TTransport transport = new TSocket(serv_ip, serv_port, serv_timeout); 
    		TProtocol protocol = new TBinaryProtocol(transport); 
    		Serv.Client client = new Serv.Client(protocol); 
    		transport.open(); 
    		List<LandmarkResult> feas;
    		try{
    			feas = client.GetLandmark_68pts(thriftImage);
    		}finally{
    			transport.close();
    		}
    		ArrayList<double[]> landmarks = new ArrayList<double[]>();
    		for (int i=0; i<feas.size();i++) {
    			LandmarkResult fea = feas.get(i);
    			double [] vecFea = new double[fea.getPts().size()];
        		for (int j=0; j<fea.getPts().size();j++){
        			vecFea[j] = fea.getPts().get(j);
        		}
        		landmarks.add(vecFea);
    		}
    		return landmarks;
    }

    
    /**
     * Same per-face conversion as getLandmarks34pts, but the data comes from the GetLandmark call
     * instead.
     */
    public static ArrayList<double[]> getLandmarks5pts(byte[] img, boolean re_detect_face, String serv_ip, int serv_port, int serv_timeout) throws TException{


    		ThriftImage thriftImage = new ThriftImage();
    		thriftImage.setData(img);
    		thriftImage.setRe_detect_face(re_detect_face);
    		TTransport transport = new TSocket(serv_ip, serv_port, serv_timeout); 
    		TProtocol protocol = new TBinaryProtocol(transport); 
    		Serv.Client client = new Serv.Client(protocol); 
    		transport.open(); 
    		List<LandmarkResult> feas;
    		try{
    			feas = client.GetLandmark(thriftImage);
    		}finally{
    			transport.close();
    		}
    		ArrayList<double[]> landmarks = new ArrayList<double[]>();
    		for (int i=0; i<feas.size();i++) {
    			LandmarkResult fea = feas.get(i);
    			double [] vecFea = new double[fea.getPts().size()];
        		for (int j=0; j<fea.getPts().size();j++){
        			vecFea[j] = fea.getPts().get(j);
        		}
        		landmarks.add(vecFea);
    		}
    		return landmarks;
    }
    
    /**
     * Returns the first feature vector from GetFeature, or null when the reply holds none.
     */
    public static double[] getFeature(byte[] img, boolean re_detect_face, String server_ip, int server_port, int server_timeout) throws TException{


    		ThriftImage thriftImage = new ThriftImage();
    		thriftImage.setData(img);
    		TTransport transport = new TSocket(server_ip, server_port, server_timeout); 
    		TProtocol protocol = new TBinaryProtocol(transport); 
    		Serv.Client client = new Serv.Client(protocol); 
    		transport.open(); 
    		// Setting the flag after open still works because the image is only serialised when
    		// GetFeature sends it.
    		thriftImage.setRe_detect_face(re_detect_face);
    		List<ReIDFeatures> feas;
    		try{
    			feas = client.GetFeature(thriftImage);
    		}finally{
    			transport.close();
    		}
    		if (feas.size() ==0 ){
    			return null;
    		}
    		double [] vecFea = new double[feas.get(0).getFeatures().size()];
    		for(int i=0; i<feas.get(0).getFeatures().size();i++){
    			vecFea[i] = feas.get(0).getFeatures().get(i);
    		}
    		return vecFea;
    }
    
    /**
     * Same GetFeature call as the single-vector version, but converts every returned vector; an
     * empty reply gives an empty list.
     */
    public static ArrayList<double[]> getFeatures(byte[] img, boolean re_detect_face, String server_ip, int server_port, int server_timeout) throws TException{


    		ThriftImage thriftImage = new ThriftImage();
    		thriftImage.setData(img);
    		TTransport transport = new TSocket(server_ip, server_port, server_timeout); 
    		TProtocol protocol = new TBinaryProtocol(transport); 
    		Serv.Client client = new Serv.Client(protocol); 
    		transport.open(); 
    		thriftImage.setRe_detect_face(re_detect_face);
    		List<ReIDFeatures> feas;
    		try{
    			feas = client.GetFeature(thriftImage);
    		}finally{
    			transport.close();
    		}
    		
    		
    		ArrayList<double[]> results = new ArrayList<double[]>();
    		for(int k=0; k<feas.size();k++){
        		double [] vecFea = new double[feas.get(k).getFeatures().size()];
        		for(int i=0; i<feas.get(k).getFeatures().size();i++){
        			vecFea[i] = feas.get(k).getFeatures().get(i);
        		}
        		results.add(vecFea);
    		}
    		return results;
    }
    
    
    /**
     * Wraps one caller-supplied landmark array in a list and keeps the first vector of the
     * multi-landmark version.
     */
    public static double[] getFeature(byte[] img, int[] prior_landmark, String server_ip, int server_port, int server_timeout) throws TException{
    		ArrayList<int[]> landmarks = new ArrayList<int []>();
    		landmarks.add(prior_landmark);
    		// If the server returns no vectors, get(0) throws IndexOutOfBoundsException rather
    		// than returning null as the other single-result methods do.
    		return getFeatures(img, landmarks, server_ip, server_port, server_timeout).get(0);
    }
    
    

    /**
     * Sends caller-supplied landmarks with the image so the server extracts features from those
     * points instead of detecting them itself.
     */
    public static ArrayList<double[]> getFeatures(byte[] img, ArrayList<int[]> landmarks, String server_ip, int server_port, int server_timeout) throws TException{


    		ThriftImage thriftImage = new ThriftImage();
    		thriftImage.setData(img);
    		TTransport transport = new TSocket(server_ip, server_port, server_timeout); 
    		TProtocol protocol = new TBinaryProtocol(transport); 
    		Serv.Client client = new Serv.Client(protocol); 
    		transport.open(); 
    		// Both re-detect flags are turned off here, so the points attached below are what the
    		// server receives for locating faces.
    		thriftImage.setRe_detect_face(false);
    		// Each int[] becomes one inner list of boxed Integers in the same order; for example,
    		// two arrays of ten ints give a list of two lists of ten.
    		List<List<Integer>> thriftPts = new ArrayList<List<Integer>>();
    		for (int i=0; i<landmarks.size(); i++){
    			int[] landmark = landmarks.get(i);
    			ArrayList<Integer> thrift_landmark = new ArrayList<Integer>();
    			for (int j=0; j<landmark.length; j++){
    				thrift_landmark.add(landmark[j]);
    			}
    			thriftPts.add(thrift_landmark);
    		}
    		thriftImage.setPts(thriftPts);
    		thriftImage.setRe_detect_landmark(false);
    		List<ReIDFeatures> feas;
    		try{
    			feas = client.GetFeature(thriftImage);
    		}finally{
    			transport.close();
    		}
    		
    		
    		ArrayList<double[]> results = new ArrayList<double[]>();
    		for(int k=0; k<feas.size();k++){
        		double [] vecFea = new double[feas.get(k).getFeatures().size()];
        		for(int i=0; i<feas.get(k).getFeatures().size();i++){
        			vecFea[i] = feas.get(k).getFeatures().get(i);
        		}
        		results.add(vecFea);
    		}
    		return results;
    }
    
    
    
    
    /**
     * Reads the whole file into memory and hands the bytes to the byte-array getLandmark with the
     * same flags and server settings.
     */
    public static double []  getLandmark(String pathToImg, boolean re_detect_face, String server_ip, int server_port, int server_timeout)  throws IOException, TException { 
		InputStream in = new FileInputStream(pathToImg); 
		// The buffer is sized by available() and filled with a single read call before the stream
		// is closed.
		byte [] data = new byte[in.available()];
		in.read(data);
		in.close();
		
		return getLandmark(data,re_detect_face, server_ip, server_port, server_timeout);
    }



    /**
     * File-path form of the single-vector getFeature: it loads the bytes the same way and
     * delegates, so a null result still means no feature was returned.
     */
    public static double []  getFeature(String pathToImg, boolean re_detect_face, String server_ip, int server_port, int server_timeout)  throws IOException, TException { 
		InputStream in = new FileInputStream(pathToImg); 
		byte [] data = new byte[in.available()];
		in.read(data);
		in.close();
		
		return getFeature(data,re_detect_face, server_ip, server_port, server_timeout);
    }

}
