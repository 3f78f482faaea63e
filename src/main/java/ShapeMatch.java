/*
 * Finds, for each query landmark shape, the closest shape in a second set. loadLandmarks fills two
 * pairs of index-matched lists (IDs and flat x,y arrays), alignShape rewrites every array in place
 * into a shared frame, and searchCeleb scans the whole second set by Euclidean distance. Calls
 * must run in that order, or matching compares raw positions.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ShapeMatch {
	/**
	 * sysuIDs.get(k) names sysuLandmarks.get(k), and the celeb pair follows the same rule, so each
	 * pair of lists must grow together.
	 */
	ArrayList<String> sysuIDs = new ArrayList<String>();
	ArrayList<double[]> sysuLandmarks = new ArrayList<double[]>();
	ArrayList<String> celebIDs = new ArrayList<String>();
	ArrayList<double[]> celebLandmarks = new ArrayList<double[]>();

	/**
	 * The loop runs over val1's length, so val2 must be at least as long.
	 */
	double dist(double[] val1, double[] val2) {
		double sum = 0;
		for (int i = 0; i < val1.length; i++) {
			sum += (val1[i] - val2[i]) * (val1[i] - val2[i]);
		}
		return Math.sqrt(sum);
	}

	void searchCeleb(int queryInd) {
		double landmarkQuery[] = this.sysuLandmarks.get(queryInd);
		// bestMatch starts at 0, so if no distance falls below 65535 the first celeb shape is
		// reported; strict < keeps the earliest index on ties.
		double minDist = 65535;
		int bestMatch = 0;
		for (int i = 0; i < this.celebLandmarks.size(); i++) {
			double landmark[] = this.celebLandmarks.get(i);
			double d = dist(landmark, landmarkQuery);
			if (d < minDist) {
				minDist = d;
				bestMatch = i;
			}
		}
		System.out.printf("\nquery:%s match:%s %f", this.sysuIDs.get(queryInd),
				this.celebIDs.get(bestMatch), minDist);
	}
	
	/**
	 * Point 0 becomes the origin, point 16 (indices 32,33) is scaled to distance 1 and rotated
	 * onto the x axis, removing position, size and in-plane angle; shapes need at least 17 points.
	 */
	void alignShape() {
		//align sysuLandmarks
		for(double landmark[]:this.sysuLandmarks){
			//move center to (0,0)
			{
				double origX=landmark[0];
				double origY=landmark[1];
				for(int i=0;i<landmark.length;i++){
					if((i%2)==0){
						landmark[i]-=origX;
					}else{
						// y is negated as well as shifted, so it grows upward; a second call would
						// flip it back, so alignShape runs once.
						landmark[i]=origY-landmark[i];
					}
				}
			}
			//scale to the same size
			{
				// Example: point 16 at (3,4) after the shift gives sum 5 and becomes (0.6,0.8).
				double sum=Math.sqrt(landmark[32]*landmark[32]+landmark[33]*landmark[33]);
				for(int i=0;i<landmark.length;i++){
					landmark[i]/=sum;
				}
			}
			//rotate
			{
				double tan=landmark[33]/landmark[32];
				// Continuing the example, tan=4/3 gives ang≈-0.927, so cos=0.6 and sin=-0.8 map
				// (0.6,0.8) to (1,0).
				double ang=Math.atan(tan)*-1;
				double m00=Math.cos(ang);
				double m01=-Math.sin(ang);
				double m10=Math.sin(ang);
				double m11=Math.cos(ang);
				//rotate from 2nd to last point
				for(int i=1;i<landmark.length/2;i++){
					double x=landmark[i*2];
					double y=landmark[i*2+1];
					landmark[i*2]=m00*x+m01*y;
					landmark[i*2+1]=m10*x+m11*y;
				}
			}
		}
		
		//align celeb Landmarks
		for(double landmark[]:this.celebLandmarks){
			//move center to (0,0)
			{
				double origX=landmark[0];
				double origY=landmark[1];
				for(int i=0;i<landmark.length;i++){
					if((i%2)==0){
						landmark[i]-=origX;
					}else{
						landmark[i]=origY-landmark[i];
					}
				}
			}
			//scale to the same size
			{
				double sum=Math.sqrt(landmark[32]*landmark[32]+landmark[33]*landmark[33]);
				for(int i=0;i<landmark.length;i++){
					landmark[i]/=sum;
				}
			}
			//rotate
			{
				double tan=landmark[33]/landmark[32];
				double ang=Math.atan(tan)*-1;
				double m00=Math.cos(ang);
				double m01=-Math.sin(ang);
				double m10=Math.sin(ang);
				double m11=Math.cos(ang);
				//rotate from 2nd to last point
				for(int i=1;i<landmark.length/2;i++){
					double x=landmark[i*2];
					double y=landmark[i*2+1];
					landmark[i*2]=m00*x+m01*y;
					landmark[i*2+1]=m10*x+m11*y;
				}
			}
		}

	}

	/**
	 * Each line holds an ID then landmarkCount*2 space-separated numbers read as x,y pairs.
	 * Reading stops at end of file or the first empty line, lines under 100 characters are
	 * skipped, extra tokens are ignored, and too few tokens throws NoSuchElementException.
	 */
	public void loadLandmarks(String sysuFileName, String celebFileName,int landmarkCount)
			throws IOException {
		File file = new File(sysuFileName);
		// A missing first file returns before the second is read, leaving both sets empty.
		if (file.exists() == false) {
			System.out.println("Cluster file does not exist:" + file);
			return;
		}
		FileInputStream inputStream = new FileInputStream(file);
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		while (true) {
			String line = reader.readLine();
			if ((line == null) || line.isEmpty()) {
				break;
			}
			if (line.length() < 100) {
				continue;
			}

			StringTokenizer tokenizer = new StringTokenizer(line, " ");
			String faceID = tokenizer.nextToken();
			double fea[] = new double[landmarkCount * 2];
			for (int i = 0; i < landmarkCount * 2; i++) {
				fea[i] = Double.parseDouble(tokenizer.nextToken());
			}
			this.sysuLandmarks.add(fea);
			this.sysuIDs.add(faceID);
		}
		reader.close();
		
		//celeb landmarks
		file = new File(celebFileName);
		if (file.exists() == false) {
			System.out.println("Cluster file does not exist:" + file);
			return;
		}
		inputStream = new FileInputStream(file);
		reader = new BufferedReader(new InputStreamReader(
				inputStream));
		while (true) {
			String line = reader.readLine();
			if ((line == null) || line.isEmpty()) {
				break;
			}
			if (line.length() < 100) {
				continue;
			}

			StringTokenizer tokenizer = new StringTokenizer(line, " ");
			String faceID = tokenizer.nextToken();
			double fea[] = new double[landmarkCount * 2];
			for (int i = 0; i < landmarkCount * 2; i++) {
				fea[i] = Double.parseDouble(tokenizer.nextToken());
			}
			this.celebLandmarks.add(fea);
			this.celebIDs.add(faceID);
		}
		reader.close();
	}

	public static void main(String[] args) throws IOException {
		ShapeMatch match = new ShapeMatch();
		match.loadLandmarks(
				"/Users/jdoe/Documents/images/sysu_photoes/landmark_68pts.txt",
				"/Users/jdoe/Documents/images/asian_celeb/front_landmark68pts.txt",68);
		match.alignShape();
		//100 random queries
		for(int j=0;j<100;j++){
			// Indices lie in [0, size) and may repeat.
			int i= (int) (Math.random()*match.sysuIDs.size());
			match.searchCeleb(i);
		}
		System.out.printf("\n%f", match.dist(match.celebLandmarks.get(0), match.sysuLandmarks.get(0)));
	}
}
