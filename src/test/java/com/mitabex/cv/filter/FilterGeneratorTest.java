/*
 * Checks FilterGenerator's Gabor masks: the size of createGaborFilter's mask, and that
 * generateGaborFilter's real part sums to zero while each part's squares sum to one.
 */
package com.mitabex.cv.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FilterGeneratorTest {

	@Test
	public void gaborFilterSpansThreeDeviations(){
		Filter filter = FilterGenerator.createGaborFilter(2, 0, 4, 0, 0.5);
		// 25 rows against 13 columns: the mask need not be square, and its imaginary part has the
		// real part's row count.
		assertEquals(25, filter.rows);
		assertEquals(13, filter.cols);
		assertEquals(25, filter.maskImage.length);
	}

	@Test
	public void generatedMasksHaveZeroMeanAndUnitNorm(){
		Filter filter = FilterGenerator.generateGaborFilter(0.7, 6);
		assertEquals(17, filter.rows);
		assertEquals(17, filter.cols);
		double sum = 0, cosNorm = 0, sinNorm = 0;
		for(int i=0;i<filter.rows;i++){
			for(int j=0;j<filter.cols;j++){
				sum += filter.maskReal[i][j];
				cosNorm += filter.maskReal[i][j]*filter.maskReal[i][j];
				sinNorm += filter.maskImage[i][j]*filter.maskImage[i][j];
			}
		}
		assertEquals(0, sum, 1e-9);
		assertEquals(1, cosNorm, 1e-9);
		assertEquals(1, sinNorm, 1e-9);
	}
}
