/*
 * Copies every image under a directory into one subdirectory per identifier and prints a list line
 * for each copy, with main running it on fixed input and output paths.
 */
package com.mitabex.cv.test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import norrelia.util.file.FileHelper;

public class FashionDB {
	
	//copy images into per-id sub directories and print a list line for each one
	void RerganizeData(String dirName,String outDir) throws IOException
	{
		ArrayList<String> fileNames = new ArrayList<String>();
		
		FileHelper.listFile(new File(dirName), fileNames);
	
		for(String fileName:fileNames){
			// The identifier is the file name up to its last underscore: "/d/abc_3.jpg" gives name
			// "abc_3.jpg" and id "abc", and because the name keeps its extension it is copied to
			// outDir/abc/abc_3.jpg.jpg. A name without an underscore makes substring(0, -1) throw.
			int pos = fileName.lastIndexOf("/");
			String name = fileName.substring(pos+1);
			pos = name.lastIndexOf("_");
			
			String id = name.substring(0, pos);
		
			String outputFileName = String.format("%s/%s/%s.jpg", outDir,id,name);
			FileHelper.copySingleFile(fileName, outputFileName);
			System.out.printf("\n%s/%s.jpg 0 0 249 0 125 125 249 0 249 249",id,name);
		}
		
	}
	public static void main(String[] args) throws IOException{
		
		FashionDB db = new FashionDB();
		db.RerganizeData("/Users/researcher/Documents/images/dupDB/dupTrain", 
				"/Users/researcher/Documents/images/dupDB/dupTrainForReid");
	}
}
