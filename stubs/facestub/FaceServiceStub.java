package facestub;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

import norrelia.face.thriftservice.AgeInfo;
import norrelia.face.thriftservice.FaceResult;
import norrelia.face.thriftservice.GenderInfo;
import norrelia.face.thriftservice.LandmarkResult;
import norrelia.face.thriftservice.ReIDFeatures;
import norrelia.face.thriftservice.Serv;
import norrelia.face.thriftservice.ThriftImage;

/**
 * Stand-in for the face service, which is a deep-learning server that cannot be had here. It
 * answers the Serv calls on 127.0.0.1 from an annotation file, one item a line:
 * "IMAGE KIND VALUES...", where KIND is face, landmark68, landmark5, feature, age or gender. The
 * n-th face, landmark68, landmark5 and feature line of an image belong to its n-th face. Answers
 * are keyed by the image's bytes; an image with no annotation gets empty lists. AddFace keeps a
 * gallery in memory for SearchFace.
 */
public class FaceServiceStub implements Serv.Iface {
	HashMap<ByteBuffer, HashMap<String, ArrayList<String[]>>> annotations = new HashMap<ByteBuffer, HashMap<String, ArrayList<String[]>>>();
	ArrayList<ThriftImage> gallery = new ArrayList<ThriftImage>();
	TServer server = null;
	Thread thread = null;
	public int port = 0;

	static byte[] readBytes(File file) throws IOException{
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		byte[] data = new byte[(int)file.length()];
		in.readFully(data);
		in.close();
		return data;
	}

	void loadAnnotations(String fileName) throws IOException{
		File file = new File(fileName);
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		String line;
		while((line = reader.readLine()) != null){
			StringTokenizer tokens = new StringTokenizer(line, " ");
			if(!tokens.hasMoreTokens())
				continue;
			File image = new File(tokens.nextToken());
			if(!image.isAbsolute())
				image = new File(file.getAbsoluteFile().getParentFile(), image.getPath());
			String kind = tokens.nextToken();
			String[] values = new String[tokens.countTokens()];
			for(int i=0;i<values.length;i++)
				values[i] = tokens.nextToken();
			ByteBuffer key = ByteBuffer.wrap(readBytes(image));
			HashMap<String, ArrayList<String[]>> kinds = annotations.get(key);
			if(kinds == null){
				kinds = new HashMap<String, ArrayList<String[]>>();
				annotations.put(key, kinds);
			}
			if(!kinds.containsKey(kind))
				kinds.put(kind, new ArrayList<String[]>());
			kinds.get(kind).add(values);
		}
		reader.close();
	}

	ArrayList<String[]> lines(ThriftImage img, String kind){
		HashMap<String, ArrayList<String[]>> kinds = annotations.get(ByteBuffer.wrap(img.getData()));
		if(kinds == null || !kinds.containsKey(kind))
			return new ArrayList<String[]>();
		return kinds.get(kind);
	}

	static List<Integer> ints(String[] values){
		ArrayList<Integer> list = new ArrayList<Integer>();
		for(String v: values)
			list.add(Integer.parseInt(v));
		return list;
	}

	static List<Double> doubles(String[] values){
		ArrayList<Double> list = new ArrayList<Double>();
		for(String v: values)
			list.add(Double.parseDouble(v));
		return list;
	}

	List<LandmarkResult> landmarks(ThriftImage img, String kind, int count){
		List<LandmarkResult> results = new ArrayList<LandmarkResult>();
		for(String[] values: lines(img, kind))
			results.add(new LandmarkResult(count, ints(values)));
		return results;
	}

	@Override
	public List<FaceResult> GetFaces(ThriftImage img){
		List<FaceResult> faces = new ArrayList<FaceResult>();
		for(String[] values: lines(img, "face"))
			faces.add(new FaceResult(ints(values)));
		return faces;
	}

	@Override
	public List<LandmarkResult> GetLandmark(ThriftImage img){
		return landmarks(img, "landmark5", 5);
	}

	@Override
	public List<LandmarkResult> GetLandmark_68pts(ThriftImage img){
		return landmarks(img, "landmark68", 68);
	}

	/**
	 * Index of the face whose 5-point landmark lies nearest the given points, 0 when none has one.
	 */
	int nearestFace(ThriftImage img, List<Integer> pts){
		ArrayList<String[]> landmark5 = lines(img, "landmark5");
		int best = 0;
		double bestDist = Double.MAX_VALUE;
		for(int i=0;i<landmark5.size();i++){
			List<Integer> face = ints(landmark5.get(i));
			double sum = 0;
			for(int j=0;j<face.size() && j<pts.size();j++)
				sum += (face.get(j)-pts.get(j))*(double)(face.get(j)-pts.get(j));
			if(sum < bestDist){
				bestDist = sum;
				best = i;
			}
		}
		return best;
	}

	@Override
	public List<ReIDFeatures> GetFeature(ThriftImage img){
		ArrayList<String[]> features = lines(img, "feature");
		List<ReIDFeatures> results = new ArrayList<ReIDFeatures>();
		if(img.isSetPts() && !img.isRe_detect_landmark()){
			for(List<Integer> pts: img.getPts()){
				int face = nearestFace(img, pts);
				if(face < features.size())
					results.add(new ReIDFeatures(doubles(features.get(face))));
			}
			return results;
		}
		for(String[] values: features)
			results.add(new ReIDFeatures(doubles(values)));
		return results;
	}

	@Override
	public List<AgeInfo> GetAge(ThriftImage img){
		List<AgeInfo> ages = new ArrayList<AgeInfo>();
		for(String[] values: lines(img, "age"))
			ages.add(new AgeInfo(values[0], Double.parseDouble(values[1])));
		return ages;
	}

	@Override
	public List<GenderInfo> GetGender(ThriftImage img){
		List<GenderInfo> genders = new ArrayList<GenderInfo>();
		for(String[] values: lines(img, "gender"))
			genders.add(new GenderInfo(values[0], Double.parseDouble(values[1])));
		return genders;
	}

	/**
	 * Gallery images with a feature, nearest first by the Euclidean distance between their first
	 * feature and the query's, at most top_n.
	 */
	@Override
	public List<ThriftImage> SearchFace(ThriftImage img, int top_n){
		ArrayList<ThriftImage> found = new ArrayList<ThriftImage>();
		ArrayList<Double> dists = new ArrayList<Double>();
		ArrayList<String[]> query = lines(img, "feature");
		if(query.size() == 0)
			return found;
		List<Double> fea = doubles(query.get(0));
		for(ThriftImage each: gallery){
			ArrayList<String[]> features = lines(each, "feature");
			if(features.size() == 0)
				continue;
			List<Double> other = doubles(features.get(0));
			double sum = 0;
			for(int i=0;i<fea.size();i++)
				sum += (fea.get(i)-other.get(i))*(fea.get(i)-other.get(i));
			int pos = 0;
			while(pos < dists.size() && dists.get(pos) <= sum)
				pos++;
			dists.add(pos, sum);
			found.add(pos, each);
		}
		return new ArrayList<ThriftImage>(found.subList(0, Math.min(top_n, found.size())));
	}

	@Override
	public void AddFace(ThriftImage img){
		gallery.add(img);
	}

	/**
	 * Reads the annotation file and serves it on 127.0.0.1:port (0 picks a free port, read back
	 * from the port field) in a background thread.
	 */
	public static FaceServiceStub start(int port, String annotationFile) throws IOException, TTransportException{
		final FaceServiceStub stub = new FaceServiceStub();
		stub.loadAnnotations(annotationFile);
		TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", port));
		stub.port = socket.getServerSocket().getLocalPort();
		stub.server = new TSimpleServer(new TServer.Args(socket).processor(new Serv.Processor<FaceServiceStub>(stub)).protocolFactory(new TBinaryProtocol.Factory()));
		stub.thread = new Thread(new Runnable(){
			public void run(){
				stub.server.serve();
			}
		});
		stub.thread.start();
		return stub;
	}

	/**
	 * Stops serving and waits for the serving thread to end: a socket closed while a thread
	 * waits in accept keeps its port until that thread wakes.
	 */
	public void stop(){
		server.stop();
		try{
			thread.join();
		}catch(InterruptedException e){
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) throws Exception{
		FaceServiceStub stub = start(Integer.parseInt(args[0]), args[1]);
		System.out.printf("face service stand-in on 127.0.0.1:%d%n", stub.port);
	}
}
