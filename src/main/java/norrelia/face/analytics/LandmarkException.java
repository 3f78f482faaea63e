/*
 * Thrown when a landmark array cannot be aligned or classified.
 */
package norrelia.face.analytics;

public class LandmarkException extends Exception{

	private static final long serialVersionUID = 1L;
	public LandmarkException(String msg) {
		super(msg);
	}

}
