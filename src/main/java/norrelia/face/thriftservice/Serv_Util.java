package norrelia.face.thriftservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Serv_Util {
	/**
	 * Wraps the bytes read from pathToImg in a new ThriftImage. Only the data field is set.
	 */
	static public ThriftImage getThriftImageFromFile(String pathToImg) throws IOException{
		ThriftImage thriftImage = new ThriftImage(); 
		InputStream in = new FileInputStream(pathToImg); 
		byte [] data = new byte[in.available()];
		in.read(data);
		thriftImage.setData(data);
		in.close();
		return thriftImage;
	}
	
	/**
	 * Address and port for the face service, from the system properties face.server.ip and
	 * face.server.port; ServiceWrapper takes the address from its callers instead.
	 */
	final public static String SERVER_IP = System.getProperty("face.server.ip", "203.0.113.10");
	final public static int SERVER_PORT = Integer.getInteger("face.server.port", 9090);
}
