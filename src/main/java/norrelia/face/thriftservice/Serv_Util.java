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
		byte [] data = new byte[in .available()];
		in .read(data);
		thriftImage.setData(data);
		in .close();
		return thriftImage;
	}
	
	/**
	 * Default address and port for the face service; ServiceWrapper takes the address from its
	 * callers instead.
	 */
	final public static String SERVER_IP = "203.0.113.10";
	final public static int SERVER_PORT = 9090;
}
