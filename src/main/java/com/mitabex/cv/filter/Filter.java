package com.mitabex.cv.filter;

/**
 * A filter mask with a real and an imaginary part of the same size.
 */
public class Filter {
	public int rows = 0;
	public int cols = 0;
	public double[][] maskReal = null;
	public double[][] maskImage = null;

	public void setMask(double[][] real, double[][] image){
		maskReal = real;
		maskImage = image;
		rows = real.length;
		cols = real[0].length;
	}
}
