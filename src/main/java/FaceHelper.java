/*
 * Builds face-data text files from image folders by calling a remote face service over Thrift, and
 * copies the matching originals of categorised images. getFileList fills the shared allFileList,
 * and copyOrigFile needs that list, through getOrigFileName, to find each source file. getFeatures
 * sends each image named in a list file to the service and writes one line per detected face: a
 * generated image name and the feature values. getLandmark asks the service for landmarks for
 * every file in a folder and writes one line per image: the path and the coordinates.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import norrelia.face.thriftservice.ReIDFeatures;
import norrelia.face.thriftservice.Serv;
import norrelia.face.thriftservice.Serv_Util;
import norrelia.face.thriftservice.ServiceWrapper;
import norrelia.face.thriftservice.ThriftImage;
import norrelia.util.file.FileHelper;

public class FaceHelper {
	/**
	 * Index of full paths filled by getFileList; getOrigFileName searches it, so until getFileList
	 * has run every lookup fails.
	 */
	ArrayList<String> allFileList = new ArrayList<String>();
	
	public void getFileList(String dirName)throws IOException{
		FileHelper.listFile(new File(dirName), allFileList);
	}
	
	/**
	 * Removes the folder part, then returns the first indexed path that contains the bare name
	 * anywhere. For example "cat/12.jpg" gives "12.jpg", which also matches ".../112.jpg" if that
	 * entry comes first. On no match it prints a message and returns an empty string.
	 */
	String getOrigFileName(String fileName){
		int pos = fileName.lastIndexOf("/");
		String name = fileName.substring(pos+1, fileName.length());
		for(int i=0;i<allFileList.size();i++){
			if(allFileList.get(i).contains(name))
				return allFileList.get(i);
		}
		System.out.printf("\ncannot find the file %s", fileName);
		return "";
	}
	
	/**
	 * For each file found under inputDirName, copies the full-size file of the same name from the
	 * indexed folder into outputDirName.
	 */
	public void copyOrigFile(String inputDirName, String outputDirName)throws IOException{
		ArrayList<String> inputFiles = new ArrayList<String>();
		FileHelper.listFile(new File(inputDirName), inputFiles);
		for(String fileName: inputFiles){
			String origFileName = getOrigFileName(fileName);
			int pos = fileName.lastIndexOf("/");
			String name = fileName.substring(pos, fileName.length());
			
			FileHelper.copySingleFile(origFileName, outputDirName+"/"+name);
		}
	}
	
	
	void getSysuFeatures(String nameList, String feaFile, String outputFile){
		
		
	}

	/**
	 * The output file is created or truncated before the list file is checked, and the finally
	 * block closes it even on the early return.
	 */
	void getFeatures(String inputFileList, String dirName, String outputFile)throws IOException, TTransportException{
		FileOutputStream os = new FileOutputStream(new File(outputFile));
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
		try{
			File file = new File(inputFileList);	
			if(!file.exists()){
				System.out.println("Cluster file does not exist:"+file);
				return;
			}

			FileInputStream fileInputStream = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
			String line;
		
			int count = 0;
			// Reading stops at the first empty line, so names after a blank line are ignored.
			while((line = reader.readLine()) != null){
				if(line.isEmpty())
					break;
				String fullPathName = dirName+"/"+line;
				System.out.printf("\nprocessing %s", fullPathName);
				ThriftImage thriftImage = Serv_Util.getThriftImageFromFile(fullPathName);
				TTransport transport = null;
		        
				// A new socket is opened for each image and closed at the end of its loop pass.
				transport = new TSocket(Serv_Util.SERVER_IP, Serv_Util.SERVER_PORT);
				
		        TProtocol protocol = new TBinaryProtocol(transport);
		        Serv.Client client = new Serv.Client(protocol);
		        
		        try{
					transport.open();
				} catch (TTransportException e) {
					e.printStackTrace();
				}
				
				thriftImage.setRe_detect_face(true);
					        
		        List<Double> fea = null;
		        try{
			        List<ReIDFeatures> feas = client.GetFeature(thriftImage);	
			        // An empty feature list means no face was found; the image is then logged and
			        // no line is written.
			        if(feas.size() < 1){
			        	System.out.printf("detection failed:%s", fullPathName);
			        }
			        else{
				        fea = client.GetFeature(thriftImage).get(0).getFeatures();
			        }
		        }
		        catch(TException e){
		        	e.printStackTrace();
		        }
		        
		        String outputLine = "";
				if(fea != null){

					// count only grows when features were written, so output names run 0, 1, 2
					// over successful images and need not match positions in the list file.
					outputLine = String.format("sysu/%d.jpg",count++);
					
					for(int i=0;i<fea.size();i++){
						outputLine = outputLine+String.format(" %f", fea.get(i));
					}
					bw.write(outputLine+"\n");
				}
				
				transport.close();
				
			}
			reader.close();
		}finally{
			bw.close();
		}
	}
	
	
	
	/**
	 * Each output line is the image path followed by the landmark values; images whose call fails
	 * or returns null are skipped.
	 */
	void getLandmark(String dirName, String outputFile)throws IOException{
		
		ArrayList<String> fileNames = new ArrayList<String>();
		FileHelper.listFile(new File(dirName), fileNames);
		
		FileOutputStream os = new FileOutputStream(new File(outputFile));
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
		
		int count = 0;
		for(String fileName: fileNames){
			String line = fileName;

			System.out.println("begin to getlandmark");
			double[] landmark = null;
			try {

				landmark = ServiceWrapper.getLandmark(fileName, true, Serv_Util.SERVER_IP, Serv_Util.SERVER_PORT, 5000);
			} catch (TException e) {
				e.printStackTrace();
			}
			System.out.println("landmark got");
			if(landmark == null)
				continue;

			for(int j=0;j<landmark.length;j++)
				line += String.format(" %f", landmark[j]);

			System.out.println(line);
			bw.write(line+"\n");
			count++;
			// Stops after 1000 lines have been written, not after 1000 files have been tried.
			if(count == 1000)
				break;
			
			
		}
		bw.close();
	}	
	
	/**
	 * Indexes the originals folder first, because copyOrigFile depends on it, then copies three
	 * category folders and extracts landmarks from the copies.
	 */
	public static void main(String[] args)throws IOException{
		FaceHelper helper = new FaceHelper();
		helper.getFileList("/Users/exampleuser/Documents/images/sysu_photoes");
		helper.copyOrigFile("/Users/exampleuser/Documents/images/face_category/下巴/下巴尖", "/Users/exampleuser/Documents/images/face_category/下巴2/下巴尖");
		helper.copyOrigFile("/Users/exampleuser/Documents/images/face_category/下巴/圆下巴", "/Users/exampleuser/Documents/images/face_category/下巴2/圆下巴");		
		helper.copyOrigFile("/Users/exampleuser/Documents/images/face_category/下巴/宽下巴", "/Users/exampleuser/Documents/images/face_category/下巴2/宽下巴");				
		
		
		helper.getLandmark("/Users/exampleuser/Documents/images/face_category/下巴2/", "/Users/exampleuser/Documents/images/face_category/下巴2/landmark.txt");
	}
	
}
