/*
 * Static helpers that turn a 68-point landmark array of x,y pairs into feature vectors for the
 * classifiers. transform is the one MLFaceAnalyzer calls, after alignLandmark has put point 0 at
 * the origin and point 16 at unit distance on the x-axis. It resamples the contour of points 0 to
 * 16 at fixed x steps and pads the result with zeros. ratioFea and transform2 derive height and
 * area ratios and segment angles from the same contour.
 */
package norrelia.face.analytics;

public class FeaTransformer {
	
				/**
				 * Returns the slope angle, in radians within (-pi/2, pi/2), of each segment
				 * between consecutive points 0 to 8; a vertical segment is nudged so the slope
				 * stays finite, giving an angle near plus or minus pi/2.
				 */
				static double[] transform2(double[] landmark){
					double[]	angFea = new double[8];
					for(int i=0;i<=7;i++){
						double x1 = landmark[i*2];
						double y1 = landmark[i*2+1];
						double x2 = landmark[i*2+2];
						double y2 = landmark[i*2+3];
						
						if(x2==x1)
							x2 = x1+0.00000000000001;
						
						double tang = (y2-y1)/(x2-x1);
						
						double angle = Math.atan(tang);
						
						angFea[i] = angle;
					}
					
					return angFea;
				}
				
				/**
				 * Trapezoid area between a segment and the horizontal line y=bottom, e.g.
				 * (0,-0.2),(0.1,-0.4) with bottom -0.5 gives (0.3+0.1)*0.1/2 = 0.02.
				 */
				static double getTheArea(double x1,double y1,double x2,double y2,double bottom ){
					double height1 = Math.abs((bottom-y1));
					double height2 = Math.abs(bottom-y2);
					double width = Math.abs(x1-x2);
					
					return (height1+height2)*width/2;
				}
				static double[] ratioFea(double[] landmark){
					double[] ratioFea = new double[2];
					
					double jawY = landmark[17];
					double normalizedWidth = 1;
					
					double maxVal = -65535.0;
					for(int i=0;i<68;i++){
						if(maxVal<landmark[i*2+1])
							maxVal = landmark[i*2+1];
					}
					double rate = (maxVal-jawY)/normalizedWidth;
					//calculate the non-face area
					double totalArea = Math.abs(jawY)*normalizedWidth;
					
					double sumArea = 0;
					for(int i=0;i<16;i++){
						double x1 = landmark[i*2], y1 = landmark[i*2+1];
						double x2 = landmark[i*2+2],y2 = landmark[i*2+3];
					
						double area = getTheArea(x1,y1,x2,y2,jawY);
						
						sumArea+=area;
					}
					double areaRatio = sumArea/totalArea;
					System.out.printf(" %f %f",rate,areaRatio);
			
					ratioFea[0] = rate;
					ratioFea[1] = areaRatio;
					return ratioFea;
				}
				/**
				 * Example: at x=0.1 inside the segment (0.08,-0.2) to (0.12,-0.3), y interpolates
				 * to -0.25 and the stored value is -0.25*3+1.3 = 0.55.
				 */
				static double[] transform(double[] landmark){
					int intervals = 50;
					double step = 1.0/intervals;
					// For a 136-value landmark this gives 152: 50 interpolated samples, then 102
					// zeros.
					int newDim = landmark.length-34+intervals;
					double[] newFea = new double[newDim];
					//do the interpolation for the first 16 landmarks 
					for(int i=0;i<intervals;i++){
						double x = i*step;
						double y = -1;
						double x1 = 0,x2=0,y1=0,y2= 0;
						int j=0;
						// Takes the first of the 16 contour segments whose x range brackets the
						// sample point.
						for(j=0;j<16;j++){
							x1 = landmark[j*2];
							y1 = landmark[j*2+1];
							
							x2 = landmark[j*2+2];
							y2 = landmark[j*2+3];
							
							if(x>=x1 && x< x2){
								if(x2==x1)//use the mean 
									y = (y1+y2)/2.0;
								else{
								//linear interpolation
								y = (y2-y1)/(x2-x1)*(x-x1)+y1;
								}
								break;
							}
								
						}
						// When no segment brackets x, y stays -1 and the stored value becomes
						// -1.7.
						if(y==-1)
							System.out.printf("\nexception");
						
						
						newFea[i] = y*3+1.3;//scaling
					}
					
					//pad the remaining dimensions with zeros
					for(int i=intervals;i<newDim;i++)
						newFea[i] = 0;
					return newFea;
				}
}
