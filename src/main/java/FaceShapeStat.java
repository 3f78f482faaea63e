/*
 * Loads per-face landmark vectors from text files, normalises their pose and size, and analyses
 * them by clustering, face-type classification or printing. Loaders append Points tagged with a
 * face ID to the shared landmarks list. loadGender fills toKeep, and loadLandmarks uses toKeep
 * only when enableFilter is set, so the gender file must be loaded first. alignShape must run
 * before the type tests and before any output that expects normalised coordinates.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

import norrelia.face.analytics.GaussFaceAnalyzer;
import norrelia.face.analytics.LandmarkException;
import norrelia.ml.cluster.Cluster;
import norrelia.ml.cluster.Point;
import norrelia.util.file.FileHelper;

public class FaceShapeStat {
	ArrayList<Point> landmarks = new ArrayList<Point>();
	/**
	 * Face IDs accepted by loadGender; only consulted when enableFilter is true.
	 */
	HashSet<String> toKeep = new HashSet<String>();
	boolean enableFilter = false;
	/**
	 * Service address, port and timeout passed to each GaussFaceAnalyzer created in faceTypeTest.
	 */
	String ip = "";
	int port = 9090;
	int timeout = 5000;
	
	/**
	 * Coordinates are stored as x0,y0,x1,y1,...; the code reads indices 32 and 33, so each vector
	 * needs at least 17 points. Example: point 0 at (10,20) and point 16 at (13,16) become (3,4)
	 * after translating, 5 is the scale, giving (0.6,0.8), and rotating by -atan(0.8/0.6) moves it
	 * to (1,0).
	 */
	void alignShape(){
		for(Point pt:landmarks){
			double[] landmark = pt.getVector();
			double origX = landmark[0];
			double origY = landmark[1];

			// move the first point to the origin and flip the y axis
			for(int i=0;i<landmark.length;i++){
				if(i%2==0)
					landmark[i] = landmark[i]-origX;
				else
					landmark[i] = origY-landmark[i];
			}

			// scale by the distance to point 16
			double sum = Math.sqrt(landmark[32]*landmark[32]+landmark[33]*landmark[33]);
			for(int i=0;i<landmark.length;i++){
				landmark[i] = landmark[i]/sum;
			}
			// rotate so that point 16 lies on the x axis
			double tan = landmark[33]/landmark[32];
			double ang = Math.atan(tan)*(-1.0);
			
			double m00 = Math.cos(ang), m01 = -Math.sin(ang);
			double m10 = Math.sin(ang), m11 = Math.cos(ang);

			// Starts at point 1 because point 0 is already at the origin and rotation leaves it
			// there.
			for(int i=1;i<landmark.length/2;i++){
				double x = landmark[i*2];
				double y = landmark[i*2+1];
				landmark[i*2] = m00*x+m01*y;
				landmark[i*2+1] = m10*x+m11*y;
			}		
		}	
	}

	/**
	 * Each line is "faceID gender confidence"; an ID is kept only if its gender matches and its
	 * confidence is strictly above t.
	 */
	public void loadGender(String fileName, String genderToKeep, double t)throws IOException{
		File file = new File(fileName);	
		if(!file.exists()){
			System.out.println("Gender file does not exist:"+file);
			return;
		}

		FileInputStream fileInputStream = new FileInputStream(file);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
		String line;
	
		while((line = reader.readLine()) != null){
			if(line.isEmpty())
				break;
			StringTokenizer tokens = new StringTokenizer(line, " ");
			String faceID = tokens.nextToken();
			String gender = tokens.nextToken();
			double confidence = Double.parseDouble(tokens.nextToken());
			if(confidence > t && gender.equals(genderToKeep))
				toKeep.add(faceID);
		}
		reader.close();
	}

	/**
	 * The first file supplies only the IDs and the second supplies dim values per line. They are
	 * paired by order: line k of the feature file goes to the k-th kept ID. A feature file longer
	 * than the kept ID list makes landmarks.get throw.
	 */
	public void loadPCALandmarks(String origFileName, String feaFileName, int dim)throws IOException{
		File file = new File(origFileName);	
		if(!file.exists()){
			System.out.println("Cluster file does not exist:"+file);
			return;
		}

		FileInputStream fileInputStream = new FileInputStream(file);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
		String line;
	
		while((line = reader.readLine()) != null){
			if(line.isEmpty())
				break;
			// Lines shorter than 100 characters are skipped as too short to hold a landmark
			// record.
			if(line.length() < 100)
				continue;
			StringTokenizer tokens = new StringTokenizer(line, " ");
			String faceID = tokens.nextToken();
			Point pt = new Point(dim);
			pt.setAttr(faceID);
			landmarks.add(pt);
		}
		reader.close();
		
		file = new File(feaFileName);	
		if(!file.exists()){
			System.out.println("Cluster file does not exist:"+file);
			return;
		}

		fileInputStream = new FileInputStream(file);
		reader = new BufferedReader(new InputStreamReader(fileInputStream));
	
		int count = 0;
		while((line = reader.readLine()) != null){
			if(line.isEmpty())
				break;
			StringTokenizer tokens = new StringTokenizer(line, " ");
			Point pt = landmarks.get(count++);
			double[] fea = new double[dim];
			for(int i=0;i<dim;i++){
				fea[i] = Double.parseDouble(tokens.nextToken());
			}
			pt.setVector(fea);
		}
		System.out.printf("\ntotal count:%d", count);
		reader.close();		
	}
	
	public void loadLandmarks(String fileName, int landmarkCount)throws IOException{
		File file = new File(fileName);	
		if(!file.exists()){
			System.out.println("Cluster file does not exist:"+file);
			return;
		}

		FileInputStream fileInputStream = new FileInputStream(file);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
		String line;
	
		while((line = reader.readLine()) != null){
			if(line.isEmpty())
				break;
			if(line.length() < 100)
				continue;
			StringTokenizer tokens = new StringTokenizer(line, " ");
			String faceID = tokens.nextToken();
			if(this.enableFilter && !this.toKeep.contains(faceID))
				continue;
			// A record is the ID followed by landmarkCount x,y pairs, so 68 points read 136
			// numbers.
			double[] fea = new double[landmarkCount*2];
			int dim = landmarkCount*2;
			for(int i=0;i<landmarkCount*2;i++){
				fea[i] = Double.parseDouble(tokens.nextToken());
				
			}
			Point pt = new Point(dim, fea);
			pt.setAttr(faceID);
			landmarks.add(pt);
		}
		reader.close();
	}

	/**
	 * The vector size is taken from the first point, so the list must not be empty and every point
	 * must have that length.
	 */
	Cluster clusterShape(int clusters, double convDist){
		Cluster cluster = new Cluster(landmarks.get(0).getVector().length);
		for(Point pt:landmarks){
			cluster.addPoint(pt);
		}
		cluster.splitCluster(clusters, convDist);
		return cluster;
	}
	
	/**
	 * Writes the first num points of each face as space-separated values, without the face ID.
	 */
	void saveAlignedShape(String fileName, int num)throws IOException{
		FileOutputStream os = new FileOutputStream(new File(fileName));
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
		for(Point pt:landmarks){
			String line = "";
			for(int i=0;i<num*2;i++){
				line += String.format("%f ", pt.getVector()[i]);
			}
			line += "\n";
			bw.write(line);
		}

		bw.close();		
	}

	void faceTypeTest(){
		for(int i=0;i<2000;i++){
			// Picks indices uniformly in 0..size-1, with repeats possible, so some faces may be
			// tested more than once.
			int ind = (int)(Math.random()*landmarks.size());
			System.out.printf("\nface type for %s", landmarks.get(ind).getAttr());
			faceTypeTest(ind);
			
		}
	}
	void faceTypeTest(int ind){
		// -1 is the "not found" result of getLandmarkInd; such files are printed without a type.
		if(ind == -1)
			return;
		GaussFaceAnalyzer analyzer = new GaussFaceAnalyzer(ip, port, timeout);
		try {
			System.out.printf(" type:%d", analyzer.getFaceTypeFromAlignedLandmark(landmarks.get(ind).getVector()));
		} catch (LandmarkException e) {
			e.printStackTrace();
		}
	}
	void faceTypeTest(String dirName)throws IOException{
		ArrayList<String> fileNames = new ArrayList<String>();
		FileHelper.listFile(new File(dirName), fileNames);
		for(String name:fileNames){
			int ind = getLandmarkInd(name);
			System.out.printf("\n%s", name);
			faceTypeTest(ind);
		}
	}
	
	/**
	 * Uses the same contains match on the bare file name as getOrigFileName and returns the first
	 * hit; so "12.jpg" can resolve to a face whose ID ends in "112.jpg".
	 */
	int getLandmarkInd(String fileName){
		int pos = fileName.lastIndexOf("/");
		String name = fileName.substring(pos+1, fileName.length());
		for(int i=0;i<landmarks.size();i++){
			String fullName = (String)landmarks.get(i).getAttr();
			if(fullName.contains(name)){
				return i;
			}			
		}
		return -1;
	}
	
	void outputSelectedFea(String dirName){
		ArrayList<String> fileNames = new ArrayList<String>();
		try {
			FileHelper.listFile(new File(dirName), fileNames);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for(String fileName: fileNames){
			int pos = fileName.lastIndexOf("/");
			String name = fileName.substring(pos+1, fileName.length());
			// Unlike getLandmarkInd, every landmark entry whose ID contains the name is printed,
			// so one file can produce several lines.
			for(int i=0;i<landmarks.size();i++){
				String fullName = (String)landmarks.get(i).getAttr();
				double[] landmark = landmarks.get(i).getVector();
				if(fullName.contains(name)){
					System.out.printf("\n%s", fileName);
					for(int j=0;j<landmark.length;j++)
						System.out.printf(" %f", landmark[j]);
				}
			}
		}
	}
	
	/**
	 * Aligns the 68-point landmarks before printing, so the printed values are normalised
	 * coordinates, not pixel positions.
	 */
	public static void main(String[] args) throws IOException{
		FaceShapeStat faceStat = new FaceShapeStat();
		//load landmarks
		faceStat.loadLandmarks("/Users/exampleuser/Documents/images/sysu_photoes/landmark_68pts.txt", 68);
		//align shape
		faceStat.alignShape();

		ArrayList<String> fileNames = new ArrayList<String>();
		FileHelper.listFile(new File("/Users/exampleuser/Documents/images/face_category"), fileNames);

		for(String s:fileNames){
		}
		
		faceStat.outputSelectedFea("/Users/exampleuser/Documents/images/face_category/下巴");
	}
}
