package norrelia.face;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.rules.ExternalResource;

import facestub.FaceServiceStub;
import norrelia.face.thriftservice.Serv_Util;

/**
 * Test helper: made-up 68-point face shapes, the capture of what a call prints, and the face
 * service stand-in started on a free port from an annotation of four images: a.jpg with two
 * faces (the first wide, rectangular with a sharp jaw; the second narrow), b.jpg with one round,
 * broad-jawed face, c.jpg with none, and d.jpg whose face call fails on the service. The
 * stand-in listens on one free port of 127.0.0.1, chosen once, that the face.server.ip and
 * face.server.port settings name.
 */
public class TestFaces {
	static{
		try{
			ServerSocket socket = new ServerSocket(0);
			System.setProperty("face.server.ip", "127.0.0.1");
			System.setProperty("face.server.port", String.valueOf(socket.getLocalPort()));
			socket.close();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	public static final double[] FACE_A = landmarks(0.6, 1, 2, 10);
	public static final double[] FACE_B = landmarks(0.5, 0.3, 2, 0);
	public static final int[] LANDMARK5_A0 = {50, 150, 150, 150, 100, 200, 60, 250, 140, 250};
	public static final int[] LANDMARK5_A1 = {320, 130, 380, 130, 350, 160, 330, 180, 370, 180};
	public static File dir = null;

	public interface Body {
		void run() throws Exception;
	}

	/**
	 * Jaw points 0 to 16 on a sine of the given depth, raised to power, below the line from point
	 * 0 to point 16, the other points above it; then scaled by scale and moved by dx.
	 */
	public static double[] landmarks(double depth, double power, double scale, double dx){
		double[] pts = new double[136];
		for(int k=0;k<68;k++){
			double x = k<17 ? k/16.0 : (k-17)/50.0;
			double y = k<17 ? -depth*Math.pow(Math.sin(Math.PI*k/16), power) : 0.3+0.01*(k%9);
			pts[k*2] = dx+100*scale*x;
			pts[k*2+1] = 200-100*scale*y;
		}
		return pts;
	}

	public static String line(String id, int[] pts){
		return line(id, toDoubles(pts));
	}

	static double[] toDoubles(int[] pts){
		double[] values = new double[pts.length];
		for(int i=0;i<pts.length;i++)
			values[i] = pts[i];
		return values;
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

	public static byte[] image(String name) throws Exception{
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	public static FaceServiceStub startStub() throws Exception{
		if(dir == null){
			dir = Files.createTempDirectory("faces").toFile();
			for(String name: new String[]{"a", "b", "c", "d"})
				Files.write(new File(dir, name + ".jpg").toPath(), ("image " + name).getBytes());
			Files.write(new File(dir, "annotations.txt").toPath(), Arrays.asList(
				"a.jpg face 10 100 210 300", "a.jpg face 300 100 400 200",
				line("a.jpg landmark68", FACE_A), line("a.jpg landmark68", landmarks(0.5, 0.5, 1, 300)),
				line("a.jpg landmark5", LANDMARK5_A0), line("a.jpg landmark5", LANDMARK5_A1),
				"a.jpg feature 1 0 0 0", "a.jpg feature 0 1 0 0",
				"a.jpg age 25 0.9", "a.jpg gender male 0.8", "a.jpg gender female 0.7",
				"b.jpg face 0 0 200 200", line("b.jpg landmark68", FACE_B), "b.jpg landmark5 40 60 160 60 100 100 50 150 150 150",
				"b.jpg feature 0.6 0.8 0 0", "b.jpg age 40 0.6", "b.jpg gender female 0.9", "d.jpg face x"));
		}
		return FaceServiceStub.start(Serv_Util.SERVER_PORT, new File(dir, "annotations.txt").getPath());
	}

	/**
	 * Class rule: the stand-in runs while the test class runs.
	 */
	public static class Service extends ExternalResource {
		public int port;
		FaceServiceStub stub;

		@Override
		protected void before() throws Throwable{
			stub = startStub();
			port = stub.port;
		}

		@Override
		protected void after(){
			stub.stop();
		}
	}
}
