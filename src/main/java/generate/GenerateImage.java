package generate;

import Jama.Matrix;

import main.Main;

import show2D.ObservedImageFrame;

/**
 * Class to generate observed image data regarding to the specified transformation and voxel size
 */
public class GenerateImage {

	// source image
	private int x,y,z;
	// voxel size
	double vx,vy,vz;
	//target image
	double maxOfX,maxOfY,maxOfZ,minOfX,minOfY,minOfZ;
	// static parameters for data storage
	public static int obsX,obsY,obsZ,obsXr,obsYr,obsZr,offsX,offsY,offsZ,maxOfXr,maxOfYr,maxOfZr,minOfXr,minOfYr,minOfZr;
	
	// transform-matrix
	Matrix transfmMatrix;
	Matrix invTransfmMatrix;
	// buffer storing raw transformed data 
	byte[] ObservedImageDataPuffer;
	
	/**
	 * Constructor
	 * @param x int :original image's x dimension
	 * @param y int :original image's y dimension
	 * @param z int :original image's z dimension 
	 * @param M trnaform-matrix
	 */
	public GenerateImage(int x, int y, int z, Matrix M) {
		
		// set original image's dimension
		super();
		this.x = x;this.y = y;this.z = z;
		
		offsX=Main.SourceOffset[0];
		offsY=Main.SourceOffset[1];
		offsZ=Main.SourceOffset[2];
		
		// set vs
		vx=Main.sVx;
		vy=Main.sVy;
		vz=Main.sVz;
		
		// set initial vx
		Main.oVx = (float) vx;
		Main.oVy = (float) vy;
		Main.oVz = (float) vz;
	
		// Copied so that changing the caller's matrix later does not affect this generator.
		transfmMatrix=M.copy();
		// generating transform-matrices
		invTransfmMatrix = transfmMatrix.inverse();
		// matrix for tranformation, according to vx,vy,vz
		Matrix T1=Matrix.identity(4,4);
		T1.set(0,0,vx);T1.set(1,1,vy);T1.set(2,2,vz);
		Matrix T2=Matrix.identity(4,4);
		// Any voxel size of zero gives an infinite scale here and makes the matrices
		// unusable.
		T2.set(0,0,1/vx);T2.set(1,1,1/vy);T2.set(2,2,1/vz);
		Matrix T22=Matrix.identity(4,4);
		T22.set(0,3,-offsX);T22.set(1,3,-offsY);T22.set(2,3,-offsZ);
			Matrix T11=Matrix.identity(4,4);
			T11.set(0,3,offsX);T11.set(1,3,offsY);T11.set(2,3,offsZ);
		// Forward map: add the source offset, scale by voxel size, apply M, divide by voxel size
		// again; the inverse runs the same steps in reverse order so the two stay mutual inverses.
		transfmMatrix=T2.times(transfmMatrix).times(T1).times(T11);
		invTransfmMatrix=T22.times(T2).times(invTransfmMatrix).times(T1);		
	}
	
	/**
	 * method to create observed image with assigned transformation and voxel size
	 */
	public void GenerateObservedImage() {
		
		Main.frame.SetMainTitile(" - Generating observed image...");
		
		long start,end;
		start=System.currentTimeMillis();
		
		// 1, get its new dimensions according to observer's view
		getDimensionsOfGenImage();
		
		// 2, generate a new image
		GenImage();
		
		// 3, transform data
		Transform();
		
		// 4, resize according to the real size
		Resize();
		
		end=System.currentTimeMillis();
		
		// Marks that generation finished before the viewer frame is built from the cropped sizes.
		Main.isGen=true;
		Main.frame.SetMainTitile(" - Generating observed image... finished! ("+(end-start)/1000.0+" sec)");
		Main.observedGenReadTime=(end-start)/1000.0f;
		
		// make a frame to show 2D original image
		Main.Observedframe = new ObservedImageFrame(obsXr, obsYr, obsZr, 8, obsXr*obsYr*obsZr);
	}
	
	/**
	 * Method to get Dimensions of the observed image according to observer's view (only calculate new dimensions)
	 */
	private void getDimensionsOfGenImage() {
		
		// initialize maxs and mins
		maxOfZ=Double.NEGATIVE_INFINITY;maxOfY=Double.NEGATIVE_INFINITY;maxOfX=Double.NEGATIVE_INFINITY;
		minOfZ=Double.MAX_VALUE;minOfY=Double.MAX_VALUE;minOfX=Double.MAX_VALUE;
		
		// 8 point of the origin image
		double[] point1={0,0,0,1};double[] point2={0,0,z-1,1};
		double[] point3={x-1,0,z-1,1};double[] point4={x-1,0,0,1};
		double[] point5={0,y-1,0,1};double[] point6={0,y-1,z-1,1};
		double[] point7={x-1,y-1,z-1,1};double[] point8={x-1,y-1,0,1};
		
		// build a column vector for each point
		Matrix[] points = new Matrix[8];
		points[0] = new Matrix(point1, 4);points[1] = new Matrix(point2, 4);
		points[2] = new Matrix(point3, 4);points[3] = new Matrix(point4, 4);
		points[4] = new Matrix(point5, 4);points[5] = new Matrix(point6, 4);
		points[6] = new Matrix(point7, 4);points[7] = new Matrix(point8, 4);
		
		// transform each point
		points[0]=transfmMatrix.times(points[0]);points[1]=transfmMatrix.times(points[1]);
		points[2]=transfmMatrix.times(points[2]);points[3]=transfmMatrix.times(points[3]);
		points[4]=transfmMatrix.times(points[4]);points[5]=transfmMatrix.times(points[5]);
		points[6]=transfmMatrix.times(points[6]);points[7]=transfmMatrix.times(points[7]);
		
		for(int i=0;i<points.length;i++) {
			
			if(points[i].get(0, 0)>maxOfX)maxOfX=points[i].get(0, 0);
			if(points[i].get(1, 0)>maxOfY)maxOfY=points[i].get(1, 0);
			if(points[i].get(2, 0)>maxOfZ)maxOfZ=points[i].get(2, 0);
			if(points[i].get(0, 0)<minOfX)minOfX=points[i].get(0, 0);
			if(points[i].get(1, 0)<minOfY)minOfY=points[i].get(1, 0);
			if(points[i].get(2, 0)<minOfZ)minOfZ=points[i].get(2, 0);
		}
	}
	
	public void GenImage() {
		
		// get the dimension to build the observedImage
		obsX=(int) Math.abs(maxOfX-minOfX)+1;
		obsY=(int) Math.abs(maxOfY-minOfY)+1;
		obsZ=(int) Math.abs(maxOfZ-minOfZ)+1;
		// create data storage according to its dimensions
		ObservedImageDataPuffer = new byte[obsX*obsY*obsZ];
		
		// Rounded only after the sizes are taken, so the grid start lies on whole numbers that
		// Transform and the offset rely on.
		minOfX=Math.round(minOfX);
		minOfY=Math.round(minOfY);
		minOfZ=Math.round(minOfZ);		
	}
	
	/**
	 * Method to transform acquired data into real image data
	 */
	public void Transform() {
		
		// read matrix's values to variables
		double[][] invMatrix=invTransfmMatrix.getArray();
		
		// incremental values, instead of recalc. (int) Math.round() comp.=lots of time
		 double initT12y=minOfY*invMatrix[0][1];
		 double initT22y=minOfY*invMatrix[1][1];
	     double initT32y=minOfY*invMatrix[2][1];
		 double initT11x=minOfX*invMatrix[0][0];
	     double initT21x=minOfX*invMatrix[1][0];
	     double initT31x=minOfX*invMatrix[2][0];
		 // The translation column is folded into the z term once, so each voxel only needs three
		 // sums.
		 double t13z=invMatrix[0][3]+minOfZ*invMatrix[0][2];
	     double t23z=invMatrix[1][3]+minOfZ*invMatrix[1][2];
	     double t33z=invMatrix[2][3]+minOfZ*invMatrix[2][2];
		
		// initial bad values
		maxOfXr=Integer.MIN_VALUE;maxOfYr=Integer.MIN_VALUE;maxOfZr=Integer.MIN_VALUE;
		minOfXr=Integer.MAX_VALUE;minOfYr=Integer.MAX_VALUE;minOfZr=Integer.MAX_VALUE;
		
		// help variables
		int ij=0;
		int SourceSliceArea;
		double t12y,t22y,t32y,t11x,t21x,t31x;
		SourceSliceArea=x*y;
				
		// 2, calculate data and save in buffer
		
		byte value;
		// Walks every target voxel in x-fastest order so ij matches the buffer layout (i + j*obsX
		// + k*obsX*obsY); the per-axis terms are advanced by adding the inverse-matrix column
		// instead of multiplying each time.
		for (int k = 0; k < obsZ; k++,t13z+=invMatrix[0][2],t23z+=invMatrix[1][2],t33z+=invMatrix[2][2]){//slices
		
			t12y=initT12y;t22y=initT22y;t32y=initT32y;
			for (int j = 0; j < obsY; j++,t12y+=invMatrix[0][1],t22y+=invMatrix[1][1],t32y+=invMatrix[2][1]){// rows
				
				t11x=initT11x;t21x=initT21x;t31x=initT31x;
				for (int i = 0; i < obsX; i++){// columns

					// transform coordinate of the target point into coordinates of the source image
					int srcX = (int) Math.round(t11x + t12y + t13z);
					int srcY = (int) Math.round(t21x + t22y + t23z);
					int srcZ = (int) Math.round(t31x + t32y + t33z);
					t11x+=invMatrix[0][0];t21x+=invMatrix[1][0];t31x+=invMatrix[2][0];
					
					// write the new value into new image
					if(srcZ>=z||srcY>=y||srcX>=x||srcZ<0||srcY<0||srcX<0) ObservedImageDataPuffer[ij] = 0;
					else  ObservedImageDataPuffer[ij] = Main.imageData[(srcZ)*SourceSliceArea+(srcY)*x+(srcX)];

					value=ObservedImageDataPuffer[ij];
					// make r dimensions	
					if(value!=0) {
						// calculate max values
						if(i>maxOfXr)maxOfXr=i;
						if(j>maxOfYr)maxOfYr=j;
						if(k>maxOfZr)maxOfZr=k;
						// calculate min values
						if(i<minOfXr)minOfXr=i;
						if(j<minOfYr)minOfYr=j;
						if(k<minOfZr)minOfZr=k;
					} 
					ij++;
				}
			}
		}
	
		// Cropped size covers only the non-zero voxels found, inclusive at both ends.
		obsXr=maxOfXr-minOfXr+1;
		obsYr=maxOfYr-minOfYr+1;
		obsZr=maxOfZr-minOfZr+1;	
	}
	
	/**
	 * Method resize buffer data from xor to xr dimension
	 */
	public void Resize() {
		
		// set dimensions of the image
		Main.ObservedImageData=new byte[obsXr*obsYr*obsZr];
		
		int i,j,k,s;s=0;
		int observedSliceArea=obsX*obsY;
		int fromIndexStartOfRow,fromIndexStartOfSlice,fromIndexStartOfF1;
		
		for(k=0;k<obsZr;k++){
		    fromIndexStartOfSlice = (k + minOfZr)*observedSliceArea;
		    for(j=0;j<obsYr;j++) {		        	
		        fromIndexStartOfRow=fromIndexStartOfSlice+(j + minOfYr)*obsX;
		        	for(i=0;i<obsXr;i++) {		        		
							try {
								// Copies the r box row by row out of the full buffer; indices past
								// the buffer are skipped but s still advances, leaving 0 there.
								fromIndexStartOfF1=fromIndexStartOfRow+i+minOfXr;
								Main.ObservedImageData[s]=ObservedImageDataPuffer[fromIndexStartOfF1];s++;
							} catch (Exception e) {
								s++;
							}
		        	}
		    }
		}
		
		// setting generated images dimensions
		Main.generatedObservedX=obsXr;
		Main.generatedObservedY=obsYr;
		Main.generatedObservedZ=obsZr;

		// setting observed offset
		Main.ObservedOffset[0]=(int) Math.round(minOfX+minOfXr);
		Main.ObservedOffset[1]=(int) Math.round(minOfY+minOfYr);
		Main.ObservedOffset[2]=(int) Math.round(minOfZ+minOfZr);		
	}
}
