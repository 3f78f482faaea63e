import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * An image read from a file, kept as its R, G and B values.
 */
public class MyImage {
	BufferedImage image = null;

	public void loadFromFile(File file) throws IOException{
		image = ImageIO.read(file);
		if(image == null){
			throw new IOException("Unsupported image file:"+file);
		}
	}

	/**
	 * Returns short[3][height][width]: the R, G and B value of every pixel.
	 */
	public short[][][] getColorLattice(){
		int height = image.getHeight(), width = image.getWidth();
		short[][][] rgb = new short[3][height][width];
		for(int i=0;i<height;i++){
			for(int j=0;j<width;j++){
				int pixel = image.getRGB(j, i);
				rgb[0][i][j] = (short)((pixel>>16)&0xff);
				rgb[1][i][j] = (short)((pixel>>8)&0xff);
				rgb[2][i][j] = (short)(pixel&0xff);
			}
		}
		return rgb;
	}
}
