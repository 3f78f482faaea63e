/*
 * Loads face feature vectors from text files and runs nearest-neighbour and clustering experiments
 * on them. loadData fills the shared Cluster with labelled points, and loadCelebData fills the
 * separate celeb_feas list. Both pair line n of a feature file with line n of a name file, and the
 * derived name becomes the point's attribute. searchByCeleb and nearest scan the cluster's points
 * for the two closest to a query, and the matching tests use those indices to copy the query and
 * match images into a search directory. cluster() splits the loaded points into sub-clusters and
 * copies each group's images into its own directory.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import norrelia.ml.cluster.Cluster;
import norrelia.ml.cluster.Point;
import norrelia.util.file.FileHelper;

public class ClusterFace {
	
	/**
	 * Holds the points from loadData; searchByCeleb, nearest, distDistr, the matching tests and
	 * cluster() all read its point list, so loadData has to run first.
	 */
	Cluster cluster = null;
	/**
	 * Query points from loadCelebData, kept apart from the cluster; searchByCeleb compares one of
	 * them against every cluster point.
	 */
	ArrayList<Point> celeb_feas = new ArrayList<Point>();
	
	ClusterFace(int dim){
		cluster = new Cluster(dim);
	}
	
	
	/**
	 * Reads until end of file or the first empty line. Each feature line needs at least dim
	 * space-separated numbers and a matching name line. Only the feature file is checked for
	 * existence, so a missing name file raises FileNotFoundException.
	 */
	public void loadCelebData(String feaFileName, int dim, String faceNameList) throws IOException{
		File file = new File(feaFileName);
		File faceFile = new File(faceNameList);
		if(!file.exists()){
			System.out.println("Cluster file does not exist:"+file);
			return;
		}
		FileInputStream is = new FileInputStream(file);
		BufferedReader br = new BufferedReader(  
				new InputStreamReader(is));	
		FileInputStream isFaceList = new FileInputStream(faceFile);
		BufferedReader brFaceList = new BufferedReader(  
				new InputStreamReader(isFaceList));	
		while (true) {
			String line = br.readLine();
			if (line == null || line.isEmpty()) {
				break;
			}
			String faceName = brFaceList.readLine();
			// The name is cut at its last underscore and given a .jpg suffix, e.g. "face_a_03"
			// becomes "face_a.jpg"; a name with no underscore makes substring throw.
			int pos = faceName.lastIndexOf("_");
			faceName = faceName.substring(0, pos);
			faceName += ".jpg";
			StringTokenizer tokenizer = new StringTokenizer(line, " ");
			double[] fea = new double[dim];
			for (int i = 0; i < dim; ++i) {
				fea[i] = Double.parseDouble(tokenizer.nextToken());
			}
			Point pt = new Point(dim, fea);
			pt.setAttr(faceName);
			celeb_feas.add(pt);
		}
		br.close();
		brFaceList.close();
	}
	
	/**
	 * Same pairing of lines as loadCelebData. An IOException is printed, and whatever points were
	 * read before it stay in the cluster.
	 */
	public void loadData(String feaFileName, int dim, String faceNameList) throws ParseException{
		File file = new File(feaFileName);
		File faceFile = new File(faceNameList);
		if(!file.exists()){
			System.out.println("Cluster file does not exist:"+file);
			return;
		}
		
		try {
			FileInputStream is = new FileInputStream(file);
			BufferedReader br = new BufferedReader(  
					new InputStreamReader(is));	
			FileInputStream isFaceList = new FileInputStream(faceFile);
			BufferedReader brFaceList = new BufferedReader(  
					new InputStreamReader(isFaceList));	
			
			while (true) {
				String line = br.readLine();
				if (line == null || line.isEmpty()) {
					break;
				}
				String faceName = brFaceList.readLine();
				// Unlike loadCelebData, the name is cut at its first underscore with no suffix
				// added, e.g. "face_a_03" becomes "face"; a name without an underscore is kept
				// whole.
				int pos = faceName.indexOf("_");
				if(pos != -1){
					faceName = faceName.substring(0, faceName.indexOf("_"));
				}
				double[] vector = new double[dim];
				Point pt = new Point(dim);
				// Tokens beyond dim are ignored; fewer than dim throws NoSuchElementException,
				// which the IOException handler does not catch.
				StringTokenizer st = new StringTokenizer(line," ",false);
				int index = 0;
				for (int i = 0; i < dim; ++i) {
					String cor = st.nextToken();
					vector[index++] = Double.parseDouble(cor); 
				}
				pt.setVector(vector);
				pt.setAttr(faceName);
				cluster.addPoint(pt);
			}
			br.close();
			brFaceList.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * aim to show the distances distribution 
	 */
	void distDistr(int id, String saveFileName){
		// Prints the distance from point id to every other point, one per line, skipping the point
		// itself; id has to be a valid cluster index.
		Point pt = cluster.getPoints().get(id); 
		ArrayList<Point> pts = cluster.getPoints();
		
		for(int i=0; i< pts.size(); ++i){
			if(i == id){
				continue;
			}
			Point pt2 = pts.get(i);
			System.out.printf("\n%f", pt.dist(pt2));
		}
	}
	
	void matchingTestByCeleb(){
		for(int i=0; i< 100; ++i){
			// The query is a random celeb index, but the two returned indices point into the
			// cluster's points, so both loaders need to have run.
			int queryInd = (int)(Math.random()* celeb_feas.size());
			ArrayList<Integer> rets = searchByCeleb(queryInd);
			int nearestInd = rets.get(0);
			int nearestInd2 = rets.get(1);
			System.out.printf("\nquery: %s", celeb_feas.get(queryInd).getAttr());

			System.out.printf("\n\tnearest:%s", cluster.getPoints().get(nearestInd).getAttr());
			
			String srcDir1 = "/Users/devuser/Documents/images/crop_faces";
			String srcFileName1 = String.format("%s/%s", srcDir1, celeb_feas.get(queryInd).getAttr());

			String srcDir2 = "/Users/devuser/Documents/images/sysu_photoes";
			String srcFileName2 = String.format("%s/%s", srcDir2, cluster.getPoints().get(nearestInd).getAttr());

			String srcDir3 = "/Users/devuser/Documents/images/sysu_photoes";
			String srcFileName3 = String.format("%s/%s", srcDir3, cluster.getPoints().get(nearestInd2).getAttr());
			
			String dstFileName1 = String.format("/Users/devuser/Documents/images/sysu_photoes/search/%d_query.jpg", i);
			String dstFileName2 = String.format("/Users/devuser/Documents/images/sysu_photoes/search/%d_nearest.jpg", i);
			String dstFileName3 = String.format("/Users/devuser/Documents/images/sysu_photoes/search/%d_nearest2.jpg", i);
			
			// Each of the 100 iterations writes three files numbered by i: the query, its nearest
			// match and the second nearest.
			FileHelper.copySingleFile(srcFileName1, dstFileName1);
			FileHelper.copySingleFile(srcFileName2, dstFileName2);
			FileHelper.copySingleFile(srcFileName3, dstFileName3);
		}
	}
	
	
	ArrayList<Integer> searchByCeleb(int celebInd){
		ArrayList<Integer> neibors = new ArrayList<Integer>();
		Point pt = celeb_feas.get(celebInd);
		ArrayList<Point> pts = cluster.getPoints();
		
		// 65535 is the starting distance, so if no point is closer than that, both returned
		// indices stay 0.
		double minDist = 65535;
		double minDist2 = 65535;
		int nearestInd = 0, nearestInd2 = 0;
		for(int i=0; i< pts.size(); ++i){
			Point pt2 = pts.get(i);
			double dist = pt2.dist(pt);
			// A new minimum pushes the old best into second place. For example, distances 5, 3, 4
			// give: 5 makes index 0 best; 3 makes index 1 best and 0 second; 4 replaces the second
			// with 2, returning [1, 2]. A distance equal to the current best never becomes second.
			if(dist < minDist){
				minDist2 = minDist;
				nearestInd2 = nearestInd;
				minDist = dist;
				nearestInd = i;
			}else if(dist < minDist2&& dist > minDist){
				minDist2 = dist;
				nearestInd2 = i;
			}
		}
		neibors.add(nearestInd);
		neibors.add(nearestInd2);
		return neibors;
	}
	
	/**
	 * Same two-best scan as searchByCeleb, but the query is cluster point id, which is skipped so
	 * it cannot match itself; the list always holds exactly two indices.
	 */
	ArrayList<Integer> nearest(int id, int k){
		ArrayList<Integer> neibors = new ArrayList<Integer>();
		Point pt = cluster.getPoints().get(id); 
		ArrayList<Point> pts = cluster.getPoints();
		
		double minDist = 65535;
		double minDist2 = 65535;
		int nearestInd = 0, nearestInd2 = 0;
		for(int i=0; i< pts.size(); ++i){
			if(i == id){
				continue;
			}
			Point pt2 = pts.get(i);
			double dist = pt2.dist(pt);
			if(dist < minDist){
				minDist2 = minDist;
				nearestInd2 = nearestInd;
				minDist = dist;
				nearestInd = i;
			}else if(dist < minDist2&& dist > minDist){
				minDist2 = dist;
				nearestInd2 = i;
			}
		}
		neibors.add(nearestInd);
		neibors.add(nearestInd2);
		return neibors;
	}
	
	public void matchingTest(){
		for(int i=0; i< 100; ++i){
			// Same copy layout as matchingTestByCeleb, but the query, nearest and second nearest
			// all come from the loaded cluster and its image directory.
			int queryInd = (int)(Math.random()*cluster.getPoints().size());
			ArrayList<Integer> rets = nearest(queryInd, 1);
			int nearestInd = rets.get(0);
			int nearestInd2 = rets.get(1);
			System.out.printf("\nquery: %s", cluster.getPoints().get(queryInd).getAttr());

			System.out.printf("\n\tnearest:%s", cluster.getPoints().get(nearestInd).getAttr());
			
			String srcDir1 = "/Users/devuser/Documents/images/sysu_photoes";
			String srcFileName1 = String.format("%s/%s", srcDir1, cluster.getPoints().get(queryInd).getAttr());

			String srcDir2 = "/Users/devuser/Documents/images/sysu_photoes";
			String srcFileName2 = String.format("%s/%s", srcDir2, cluster.getPoints().get(nearestInd).getAttr());

			String srcDir3 = "/Users/devuser/Documents/images/sysu_photoes";
			String srcFileName3 = String.format("%s/%s", srcDir3, cluster.getPoints().get(nearestInd2).getAttr());
			
			String dstFileName1 = String.format("/Users/devuser/Documents/images/sysu_photoes/search/%d_query.jpg", i);
			String dstFileName2 = String.format("/Users/devuser/Documents/images/sysu_photoes/search/%d_nearest.jpg", i);
			String dstFileName3 = String.format("/Users/devuser/Documents/images/sysu_photoes/search/%d_nearest2.jpg", i);
			
			FileHelper.copySingleFile(srcFileName1, dstFileName1);
			FileHelper.copySingleFile(srcFileName2, dstFileName2);
			FileHelper.copySingleFile(srcFileName3, dstFileName3);
		}
	}
	
	
	public void cluster() throws IOException{
		final int height = 40, width = 80;
		cluster.splitCluster(500, 0.01);
		ArrayList<Cluster> clusters = cluster.getSubClusters();
		int clusterID = 0;
		for(Cluster subCluster: clusters){
			System.out.println("new cluster:"+subCluster.getPoints().size());
			// Each group's directory is named "<cluster id>_<point count>", e.g. "3_57" for the
			// fourth group holding 57 points.
			String subDir = String.format("%d_%d",clusterID++,subCluster.getPoints().size() );
			int count = 0; 
			short[][][] avgFace = new short[3][height][width];
			String dstDir = "";
			for(Point pt: subCluster.getPoints()){
				String srcDir = "/Users/devuser/Documents/images/sysu_photoes";
				String srcFileName = String.format("%s/%s", srcDir, pt.getAttr());

				dstDir = String.format("/Users/devuser/Documents/images/sysu_photoes/clusters/holistic/%s", subDir);
				FileHelper.createDirectory(dstDir);
				String dstFileName = String.format("%s/%d.jpg", dstDir, count);
				// The copy is attempted before the existence check below. A missing source skips
				// the rest without raising count, so the next point's copy reuses that file
				// number.
				FileHelper.copySingleFile(srcFileName,dstFileName);
				MyImage image = new MyImage();
				System.out.printf("\n%s", srcFileName);
				if(!FileHelper.isFileExist(srcFileName)){
					continue;
				}
				image.loadFromFile(new File(srcFileName));
				short[][][] rgb = image.getColorLattice();
				
				for(int i=0; i< rgb.length; ++i){
					for(int j=0; j< rgb[i].length; ++ j){
						for(int k=0; k< rgb[i][j].length; ++k){
						}
					}
				}
				
				
				// count is compared before it is incremented, so a group stops after 102 loaded
				// images (counts 0 to 101).
				if(count++ > 100)
					break;
			}
		}
	}
	
	
	/**
	 * Cluster data is loaded before the celeb queries because matchingTestByCeleb looks up the
	 * returned indices in the cluster; both loads use dimension 256, matching the constructor.
	 */
	public static void main(String[] args) throws ParseException, IOException{
		ClusterFace cluster = new ClusterFace(256);
		cluster.loadData("/Users/devuser/Documents/features/sysu_faces/no_glass/feas_val_pca.txt", 256, "/Users/devuser/Documents/features/sysu_faces/no_glass/names.txt");
		cluster.loadCelebData("/Users/devuser/Documents/features/asian_celeb_faces/feas_val_pca.txt", 256, "/Users/devuser/Documents/features/asian_celeb_faces/names.txt");
		cluster.matchingTestByCeleb();
	}
}
