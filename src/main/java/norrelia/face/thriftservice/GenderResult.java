package norrelia.face.thriftservice;

/**
 * Label and score of one gender answer of the face service.
 */
public class GenderResult {
	public String gender;
	public double score;
}
