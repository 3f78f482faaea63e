package norrelia.face.analytics;

import org.apache.thrift.TException;

/*
 * This interface defines the functions to analyze face. These functions all takes a faceimage as input. 
 * Transferring that image to the server has latency
 */
public interface FaceAnalyzer {

	//some constants for face shape 
	static final int FACE_TYPE_RECT = 0;
	/**
	 * These values double as row indexes into GaussFaceAnalyzer.faceTypeParams, which returns the
	 * winning row index, so their order must match that table's rows.
	 */
	static final int FACE_TYPE_SQUARE = 1;
	static final int FACE_TYPE_ECLIPSE = 2;
	static final int FACE_TYPE_ROUND = 3;
	
	//some constants for jaw shape
	static final int JAW_TYPE_SHARP=0;
	/**
	 * These values are also row indexes into GaussFaceAnalyzer.jawTypeParams, so their order must
	 * follow that table's rows.
	 */
	static final int JAW_TYPE_ROUND=1;
	static final int JAW_TYPE_BROAD=2;
	
	//return JAW_TYPE_SHARP, JAW_TYPE_ROUND, JAW_TYPE_BROAD 
	int getJawType(byte[] img,boolean reDetectFace) throws NoFaceException, TException;
	
	
	//return FACE_TYPE_RECT, FACE_TYPE_SQUARE, FACE_TYPE_ECLIPSE, FACE_TYPE_ROUND
	int getFaceType(byte[] img,boolean reDetectFace) throws NoFaceException, TException;
	
	//measuring the similarity of the face with celebrities
	float getStarQuality(byte[] img,boolean reDetectFace) throws NoFaceException, TException;
	
	
}
