/*
 * Exercises a remote face service over Thrift: it opens a socket to the address in Serv_Util,
 * wraps it in a binary protocol and a generated client, sends one image file, and prints landmark,
 * feature and face-box results. The transport is closed in finally whether or not a call fails.
 */
import java.io.IOException;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

import norrelia.face.thriftservice.FaceResult;
import norrelia.face.thriftservice.LandmarkResult;
import norrelia.face.thriftservice.ReIDFeatures;
import norrelia.face.thriftservice.Serv;
import norrelia.face.thriftservice.Serv_Util;
import norrelia.face.thriftservice.ThriftImage;

public class ThriftTester {
	public void test() {

		TTransport transport = null;
		try {
			transport = new TSocket(Serv_Util.SERVER_IP, Serv_Util.SERVER_PORT);

			TProtocol protocol = new TBinaryProtocol(transport);
			Serv.Client client = new Serv.Client(protocol);
			transport.open();

			ThriftImage thriftImage = Serv_Util.getThriftImageFromFile("/Users/jdoe/Documents/images/sysu_photoes/result05/D/05110002.jpg");
			{
				// The measured time spans ten landmark calls plus their printing, in milliseconds.
				long t1=System.currentTimeMillis();
				for(int j=0;j<10;j++){
				List<LandmarkResult> result=client.GetLandmark_68pts(thriftImage);
				// Only the first result is read, so the image must yield at least one; an empty
				// list throws IndexOutOfBoundsException.
				LandmarkResult mark=result.get(0);
				
				System.out.printf("landmark count:%d pts size:%d",mark.getLandmark_count(),mark.getPts().size());
				for(int i=0;i<mark.getPts().size();i++){
					System.out.printf(" %d",mark.getPts().get(i));
				}
				}
				System.out.printf("\ntime used:%d", System.currentTimeMillis()-t1);
			}
			{
				List<ReIDFeatures> fea = client.GetFeature(thriftImage);
				ReIDFeatures rF=fea.get(0);
				rF.getFeatures();
				
			}
			for(int i=0;i<10;i++){
				List<FaceResult> faces = client.GetFaces(thriftImage);
				System.out.printf("\nsize:%d",faces.size());
				for(int j = 0;j<faces.size();j++){
					// Only the first four bbox values of each face are printed.
					System.out.printf("\n%d %d %d %d",faces.get(j).bbox.get(0),faces.get(j).bbox.get(1),faces.get(j).bbox.get(2),faces.get(j).bbox.get(3));
				}
			}
		} catch (TException x) {
			x.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (transport != null)
				transport.close();
		}

	}

	public static void main(String[] args) {
		ThriftTester test = new ThriftTester();
		test.test();
	}
}
