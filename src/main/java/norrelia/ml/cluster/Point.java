/*
 * Holds a feature vector of fixed dimension plus an optional caller-supplied attribute, and
 * measures Euclidean distance between points, which the clustering code uses to assign points and
 * compare centroids.
 */
package norrelia.ml.cluster;

public class Point {
	
	
	/**
	 * user defined attributes attached to a point
	 */
	Object attr = null;
	public Object getAttr() {
		return attr;
	}
	public void setAttr(Object attr) {
		this.attr = attr;
	}


	/**
	 * feature vector dimension
	 */
	int dim = 0;
	
	
	
	/**
	 * feature vector of the point 
	 */
	double[] vector = null;
	public Point(int dim, double[] vector){
		this.dim = dim;
		this.vector = vector;
	}
	public Point(int dim){
		this.dim = dim;
	}
	public double[] getVector(){
		return vector;
	}
	static double L2Dist(double[] point1, double[] point2){
		double sum = 0;
		for(int i=0; i<point1.length;i++){
			sum += (point1[i]-point2[i])*(point1[i]-point2[i]);
		}
		return Math.sqrt(sum);
	}
	/**
	 * Loops over this point's dim, so only the first dim entries of the other vector are read; for
	 * example (0,0) to (3,4) gives sqrt(9+16)=5.
	 */
	public double dist(Point pt){
		double sum = 0;
		double[] vector2 = pt.getVector();
		for(int i=0; i<dim; i++){
			sum += (vector[i]-vector2[i])*(vector[i]-vector2[i]);
		}
		return Math.sqrt(sum);
	}
	@Override
	public String toString(){
		String strOutput = new String();
		if(vector!=null){
			// Every coordinate, including the last, is followed by a comma.
			for(int i=0; i<dim; i++){
				strOutput += String.format("%.2f", vector[i]);
				strOutput += ",";
			}
			return strOutput;
		}
		return strOutput;
	}
	
	public static Point genRandomPoint(int dim){
		Point pt = new Point(dim);
		double[] vector = new double[dim];
		for(int i=0; i<dim; i++){
			// Coordinates are uniform in [0,255).
			vector[i] = 255*Math.random();
		}
		pt.setVector(vector);
		return pt;
	}
	public void setVector(double[] vector){
		if(vector==null){
			throw new RuntimeException("vector cannot be null");
		}
		// Unlike the two-argument constructor, this rejects arrays whose length differs from dim.
		if(vector.length!=dim){
			System.out.println("the vector dimension does not match");
			throw new RuntimeException("vector dimension does not match");
		}
		this.vector = vector;
		
	}
}
