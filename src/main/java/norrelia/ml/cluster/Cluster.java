package norrelia.ml.cluster;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;



public class Cluster {

	final static int MIN_CLUSTER_SIZE = 1000; //minimum cluster size
	final static double MIN_DIST = 0.002; //minimum distance between the initial examplars of the sub clusters



	/**
	 * dimension of the cluster
	 */
	int dim = 0;


	/**
	 * Points in the cluster
	 */
	ArrayList<Point> points = new ArrayList<Point>();
	public void addPoint(Point pt){
		points.add(pt);
	}
	public ArrayList<Point> getPoints(){
		return points;
	}




	public double[] getPoint(){
		// Math.random() is below 1, so the index stays within 0..size-1.
		int index = (int)Math.floor(Math.random()*points.size());
		return points.get(index).getVector();
	}

	public boolean needSplit(){

		//check cluster statistics

		//size of cluster
		if(points.size()<Cluster.MIN_CLUSTER_SIZE)
			return false;



		return true;

	}


	/**
	 * sub clusters of this cluster
	 */
	ArrayList<Cluster> subClusters = new ArrayList<Cluster> ();
	public ArrayList<Cluster> getSubClusters(){
		return subClusters;
	}
	ArrayList<Point> getSubClusterCentroids(){
		ArrayList<Point> centroids = new ArrayList<Point>();
		for(Cluster cluster: subClusters){
			centroids.add(cluster.calCentroid());
		}
		return centroids;
	}



	/**
	 * center of the cluster
	 */
	Point centroid = null;
	public String centroidToString(){
		if(centroid==null)
			return "";
		return centroid.toString();
	}

	@Override
	public String toString(){
		String strOutput = new String();
		strOutput += "The cluster center is:";

		// Needs calCentroid or loadCluster to have run first, since centroid starts as null.
		strOutput += centroid.toString();

		for(int i=0; i<subClusters.size();i++){
			strOutput += "\n";
			strOutput += "sub centroid:"+ subClusters.get(i).centroidToString();
		}
		return strOutput;
	}

	public Point calCentroid(){

		// Takes the mean of each coordinate. For example, (1,2) and (3,6) give (2,4).
		double[] sum = new double[dim];
		//an empty cluster keeps the zero vector as its centroid
		if(points.size()!=0){
			for(Point pt: points){
				for(int i=0; i<dim; i++){
					sum[i] += pt.getVector()[i];
				}
			}
			for(int i=0; i<dim; i++){
				sum[i] /= points.size();
			}
		}
		centroid = new Point(dim, sum);
		return centroid;
	}
	public Point getCentroid(){
		return centroid;
	}

	/**
	 * create a new cluster
	 * @param dim
	 */
	public Cluster(int dim){
		this.dim = dim;
	}


	/**
	 * load a cluster from a file
	 * @throws IOException 
	 */
	public void loadCluster(String fileName) throws IOException {
		File file = new File(fileName);
		if(!file.exists()){
			System.out.println("Cluster file does not exist:"+ file);
			return;
		}

		try{
			FileInputStream inputStream = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			while(true){
				String line = reader.readLine();
				if(line == null)
					break;


				double[] vector = new double[dim];
				Point pt = new Point(dim);
				StringTokenizer st = new StringTokenizer(line,",",false);
				int index = 0;
				while(st.hasMoreElements()){
					String coordinator = (String) st.nextElement();
					// Each comma-separated value fills the next coordinate. A short line leaves
					// zeros in the remaining coordinates.
					vector[index++] = Double.parseDouble(coordinator);
				}
				pt.setVector(vector);
				points.add(pt);
			}
			reader.close();
			calCentroid(); //calculate centroid
		}
		catch(IOException e2){

		}
	}

	/**
	 * randomly select the examplars from the current cluster
	 * the distance between any two examplars is kept no smaller than minDist
	 * @param subClusters number of examplars to select
	 * @param minDist minimum distance among examplars
	 * @return the selected examplars, or null if the cluster is too small or holds too few points
	 * that far apart
	 */
	public ArrayList<Point> selectRandomExamplars(int subClusters, double minDist){
		//check the cluster size
		if(subClusters>points.size()){
			System.out.println("The cluster size cannot support the split operation");
			return null;
		}


		//select subClusteres examplars from points, check the minimum distance
		ArrayList<Point> centroids = new ArrayList<Point>();
		int selected = 1;
		// The first examplar is always points.get(0). Further candidates are drawn at random and
		// kept only if they lie at least minDist from every examplar chosen so far.
		centroids.add(points.get(0));
		int draws = 0;
		while(selected<subClusters){
			// 100 draws per point are far more than enough distinct points need, so running out of
			// them means there are too few.
			if(draws++ == 100*points.size()){
				System.out.println("The cluster has too few distinct points for the split operation");
				return null;
			}
			Point pt = points.get((int)Math.floor(Math.random()*points.size()));

			boolean distSatisfied = true;
			for(int i=0; i<centroids.size();i++){

				if(pt.dist(centroids.get(i))<minDist){
					distSatisfied = false;
					break;
				}
			}
			if(distSatisfied){
				centroids.add(pt);
				selected++;
			}
		}

		return centroids;
	}
	public void splitCluster(int subClusters, double convergeDist, int maxIters){
		int iters = 0; 
		ArrayList<Point> centroids = selectRandomExamplars(subClusters, MIN_DIST);
		if(centroids == null)
			return;



		//create subClusters
		for(int i=0; i<subClusters; i++){
			Cluster cluster = new Cluster(dim);
			this.subClusters.add(cluster);
		}

		while(iters<maxIters){
			System.out.println("begin new round");
			iters++;
			splitCluster(centroids);//big bug here, what if one sub cluster has no points assigned to it


			// Compares the centroids used for this assignment with the ones recomputed from it. On
			// break, also at the round limit, the sub clusters keep the points of the last round.
			if(isConverged(centroids, this.getSubClusterCentroids(),convergeDist )|| iters==maxIters){
				break;
			}
			
			centroids = getSubClusterCentroids();

			// Clearing must come after the new centroids are read. Otherwise every sub cluster
			// would be empty and give a zero vector.
			clearSubClusters();
		}
		
	}
	
	
	/**
	 * 
	 * @param subClusters: number of sub clusters
	 * @param convergeDist: minimum distance for convergence check
	 */
	public void splitCluster(int subClusters, double convergeDist){
		
		
		
		ArrayList<Point> centroids = selectRandomExamplars(subClusters, MIN_DIST);
		if(centroids == null)
			return;

		//create sub clusters
		for(int i=0; i<subClusters; i++){
			Cluster cluster = new Cluster(dim);
			this.subClusters.add(cluster);
		}
		int iters = 0;
		while(true){
			System.out.printf("\nbegin to do %d cluster", ++iters);
			splitCluster(centroids);//big bug here, what if one sub cluster has no points assigned to it


			// A hard cap of 20 rounds ends the loop even if the centroids still move.
			if(isConverged(centroids, this.getSubClusterCentroids(),convergeDist )|| iters==20){
				break;
			}

			//another iteration
			centroids = getSubClusterCentroids();

			clearSubClusters();
		}
	}





	public void clearSubClusters(){
		for(Cluster each: subClusters){
			each.clearCluster();
		}
	}
	public void clearCluster(){
		points.clear();
	}
	/**
	 * Both lists are matched by index. Convergence needs every centroid to have moved no more than
	 * convergeDist.
	 */
	boolean isConverged(ArrayList<Point> lastCentroids, ArrayList<Point> currentCentroids, double convergeDist){
		System.out.printf("\nchecking convergence centroids:%d", lastCentroids.size());
		for(int i=0; i<lastCentroids.size(); i++){
			Point pt1 = lastCentroids.get(i);
			Point pt2 = currentCentroids.get(i);
			System.out.printf(" %f", pt1.dist(pt2));
			if(pt1.dist(pt2)>convergeDist){
				return false;
			}
		}
		return true;
	}

	public void splitCluster(ArrayList<Point> centroids){
		//assign the data

		for(Point pt: points){

			double minDist = Double.MAX_VALUE;
			int index = 0;
			for(int i=0; i<centroids.size();i++){
				double dist = pt.dist(centroids.get(i));
				// Strict comparison sends a point that is equally far from several centroids to
				// the lowest index.
				if(minDist>dist){
					minDist = dist;
					index = i;
				}
			}
			//assign pt to cluster index
			subClusters.get(index).addPoint(pt);
		}



		//update each cluster centroids
		for(Cluster cluster: subClusters){
			cluster.calCentroid();
		}
	}



	public void outputCluster(String fileName){

		File file = new File(fileName);
		if(file.exists()){
			file.delete();
		}

		try{
			FileOutputStream output = new FileOutputStream(file);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
			// Writes one sub cluster centroid per line, not the points, with four decimals
			// separated by commas. Any existing file is deleted first.
			ArrayList<Point> points = getSubClusterCentroids();
			for(int i=0; i<points.size(); i++){

				//output each point
				String line = new String();
				for(int j=0; j<this.dim; j++){
					line += String.format("%.4f", points.get(i).getVector()[j]);
					if(j!=dim-1)
						line += ",";
				}
				writer.write(line);
				writer.newLine();
			}


			writer.close();
		}
		catch(IOException e1){

		}
	}


	public static void main(String[] args) throws IOException{
		ArrayList<Cluster> clusters = new ArrayList<Cluster>();


		Cluster cluster = new Cluster(144);
		cluster.loadCluster("/Users/sampleuser/cluster2.data");
		cluster.splitCluster(2,0.002);
		clusters = cluster.getSubClusters();
		for(Cluster subCluster: clusters){
			System.out.println("new cluster:"+ subCluster.points.size());
			System.out.println(subCluster.calCentroid());
			for(Point point: subCluster.points){

			}


		}
	}

}
