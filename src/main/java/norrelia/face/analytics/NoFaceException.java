/*
 * Thrown when the service finds no face in the image.
 */
package norrelia.face.analytics;

public class NoFaceException extends Exception{

	private static final long serialVersionUID = 1L;

	public NoFaceException(String msg) {
		super(msg);
	}

}
