/**
 * Declares one operation that compresses a source file to a destination file, takes an int ratio
 * and returns a boolean.
 */
public interface Compressor {
	boolean compress(String srcFileName, String dstFileName, int redRatio);
}
