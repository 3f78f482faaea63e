/*
 * Builds complex Gabor kernels as real and imaginary masks wrapped in a Filter. createGaborFilter
 * applies a Gaussian envelope over a rotated frame with cos and sin carriers, while
 * generateGaborFilter builds a circular, scale-driven kernel whose real part is made zero-sum and
 * whose two parts are each scaled to unit L2 norm.
 */
package com.mitabex.cv.filter;

public class FilterGenerator {
	public static Filter createGaborFilter(double sigma, double theta, double lamda, double psi, double gamma){
		double PI2=2*Math.PI;
		double nstds = 3;
		double sigma_x = sigma;  
		double sigma_y = sigma_x/gamma;  
		Filter filter = new Filter();
		

		// The half-size covers three standard deviations along each rotated axis; e.g. sigma=2,
		// gamma=1, theta=0 gives max_x=max_y=6 and a 13x13 mask.
		double max_x = Math.max(Math.abs(nstds* sigma_x* Math.cos(theta)), Math.abs(nstds* sigma_y* Math.sin(theta)));  
		double max_y = Math.max(Math.abs(nstds* sigma_x* Math.sin(theta)), Math.abs(nstds* sigma_y* Math.cos(theta)));  
		int upbound_x = (int)Math.floor(max_x);  
		int upbound_y = (int)Math.floor(max_y);  
		int lowbound_x = -1 * upbound_x;  
		int lowbound_y = -1 * upbound_y; 
		
		double maskReal[][] = new double[upbound_y * 2 + 1][upbound_x * 2 + 1];
		double maskImage[][] = new double[upbound_y * 2 + 1][upbound_x * 2 + 1];
		for (int i = lowbound_x; i <= upbound_x; i++) 
		{  
		    for (int j = lowbound_y; j <= upbound_y; j++) 
		    {  
		    	double x_theta = i * Math.cos(theta) + j * Math.sin(theta);  
		        double y_theta = -1 * i * Math.sin(theta) + j * Math.cos(theta);  
		        // The row is -j+upbound_y so positive j lands higher in the mask; both masks share
		        // the envelope and differ only in cos versus sin of the phase.
		        maskReal[-1 * j + upbound_y][i + upbound_x] = 1.0 / (PI2 * sigma_x * sigma_y) * Math.exp(-0.5 * (x_theta * x_theta) / (sigma_x * sigma_x) + -0.5 * (y_theta * y_theta) / (sigma_y * sigma_y)) * Math.cos(PI2 / lamda * x_theta + psi);  
		        maskImage[-1 * j + upbound_y][i + upbound_x] = 1.0 / (PI2 * sigma_x * sigma_y) * Math.exp(-0.5 * (x_theta * x_theta) / (sigma_x * sigma_x) + -0.5 * (y_theta * y_theta) / (sigma_y * sigma_y)) * Math.sin(PI2 / lamda * x_theta + psi);  
		    }  
		}  
		 
		filter.setMask(maskReal, maskImage);
		return filter;
	}
public static Filter generateGaborFilter(double scale,int orientation){  
	double expand=12; 
	  
	int b = (int)Math.floor(scale*expand+0.5);   // b=12*scale, filter size is 2b+1  
	double theta = Math.PI*orientation/180.0;    //  the offset of orientation, counter clock wise  
	// Example: scale 0.7 gives b=floor(8.9)=8, so 17x17 arrays.
	double gauss[][]=new double[b+b+1][b+b+1];  
	double cos[][]=new double[b+b+1][b+b+1];
	double sin[][]=new double[b+b+1][b+b+1];  
	double fac=0.;  
	int x0, y0;   
	double x,y;  
	double g;  
	for(x0=-b;x0<=b;x0++){  
		for(y0=-b;y0<=b;y0++){  
			if(x0*x0+y0*y0 > b*b) {// mask  
				fac=0.;  
			}else{  
				fac=1.;  
			}  
	  
			// x runs along the orientation and is divided by scale; the exponent weights x four
			// times more than y, so the envelope is narrower along x.
			x= (x0*Math.cos(theta) + y0*Math.sin(theta))/scale;  
			y= (y0*Math.cos(theta) - x0*Math.sin(theta))/scale;  
			g= Math.exp(-(4*x*x+y*y)/100)/50/Math.PI/(scale*scale);     // Gaussian fuction  
			// The first index follows x0 and the second y0.
			gauss[b+x0][b+y0]=g*fac;   
			cos[b+x0][b+y0]=g*Math.cos(x)*fac;  
			sin[b+x0][b+y0]=g*Math.sin(x)*fac;  
		}  
	}  
	double s=0.,sc=0.,r=0.;  
	int i;   
	int j;  
	for(i=0;i<b+b+1;i++){  
		for(j=0;j<b+b+1;j++){  
			s+=gauss[i][j];   // summation of gauss fuctioin  
			sc+=cos[i][j];    // summation of cos fuction  
		}  
	}  
		r=sc/s;                   // average of cos fuction  
		double cossum = 0;  
	double sinsum = 0;  
	for(i=0;i<b+b+1;i++){  
		for(j=0;j<b+b+1;j++){  
			// Subtracting r times the Gaussian makes the cos mask sum to zero, since sc-s*r=0, so
			// a flat region gives no real response.
			cos[i][j]=cos[i][j]-gauss[i][j]*r; // mask of 2D cos fuction  
			cossum += cos[i][j]*cos[i][j];   // for norm 1  
			sinsum += sin[i][j]*sin[i][j];  
		}  
	}  
	cossum = Math.sqrt(cossum);  
	sinsum = Math.sqrt(sinsum);  
	for(i=0;i<b+b+1;i++){  
		for(j=0;j<b+b+1;j++){  
			cos[i][j] /= cossum;    // normalize 1  
			sin[i][j] /= sinsum;  
		}  
	}  
	Filter filter=new Filter();
	filter.setMask(cos,sin);
	return  filter;  
}  

	public static void main(String args[]){
		Filter filter=null;
		filter=generateGaborFilter(0.7,6);
		double sum=0;
		for(int i=0;i<filter.rows;i++){
			System.out.println();
			for(int j=0;j<filter.cols;j++){
				// sum collects the squared real mask, which the normalization brings to 1.
				sum+=filter.maskReal[i][j]*filter.maskReal[i][j];
				System.out.printf("F1(%d,%d)=%.4f;",(i+1),(j+1),filter.maskImage[i][j]);
			}
		}
		
	}
}
