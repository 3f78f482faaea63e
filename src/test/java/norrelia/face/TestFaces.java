package norrelia.face;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Test helper: made-up 68-point face shapes and the capture of what a call prints.
 */
public class TestFaces {

	public interface Body {
		void run() throws Exception;
	}

	/**
	 * Jaw points 0 to 16 on a half ellipse of the given depth below the line from point 0 to
	 * point 16, the other points above it; then scaled by scale and moved by dx.
	 */
	public static double[] landmarks(double depth, double scale, double dx){
		double[] pts = new double[136];
		for(int k=0;k<68;k++){
			double x = k<17 ? k/16.0 : (k-17)/50.0;
			double y = k<17 ? -depth*Math.sin(Math.PI*k/16) : 0.3+0.01*(k%9);
			pts[k*2] = dx+100*scale*x;
			pts[k*2+1] = 200-100*scale*y;
		}
		return pts;
	}

	public static String line(String id, double[] pts){
		StringBuilder line = new StringBuilder(id);
		for(double v: pts)
			line.append(' ').append((int)Math.round(v));
		return line.toString();
	}

	public static String out(Body body) throws Exception{
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try{
			body.run();
		}finally{
			System.setOut(old);
		}
		return buf.toString();
	}
}
