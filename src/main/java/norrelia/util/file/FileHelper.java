package norrelia.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class FileHelper {

	/**
	 * Adds the absolute path of every file under dir, going into sub folders, in name order.
	 */
	public static void listFile(File dir, ArrayList<String> fileNames) throws IOException{
		File[] files = dir.listFiles();
		if(files == null){
			throw new IOException("Cannot list directory:"+dir);
		}
		Arrays.sort(files);
		for(File file: files){
			if(file.isDirectory())
				listFile(file, fileNames);
			else
				fileNames.add(file.getAbsolutePath());
		}
	}

	/**
	 * Copies the bytes of src to dst and makes dst's missing parent folders. A missing src, or a
	 * failed copy, prints one line and copies nothing.
	 */
	public static void copySingleFile(String src, String dst){
		File srcFile = new File(src);
		if(!srcFile.isFile()){
			System.out.println("File does not exist:"+src);
			return;
		}
		File parent = new File(dst).getAbsoluteFile().getParentFile();
		parent.mkdirs();
		try{
			InputStream in = new FileInputStream(srcFile);
			OutputStream out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int len;
			while((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}catch(IOException e){
			System.out.println("Cannot copy "+src+" to "+dst);
		}
	}

	public static void createDirectory(String dir){
		new File(dir).mkdirs();
	}

	public static boolean isFileExist(String path){
		return new File(path).exists();
	}
}
