/*
 * Resamples the observed volume into the source image's voxel grid through a 4x4 matrix and
 * compares it voxel by voxel with the source image, producing a labelled difference volume. The
 * constructor folds voxel sizes and the observed offset into a forward and an inverse matrix.
 * GenerateImage then runs getDimensionsOfGenImage, GenImage, Transform and Resize in that order,
 * and each step reads fields the previous one filled. Transform fills XorImagePuffer by
 * nearest-neighbour lookup and finds the box that encloses the nonzero voxels of both images.
 * Resize copies that box into Main.XorImage while counting differing voxels, and the results reach
 * the rest of the program through static fields of Main and of this class.
 */
package generate;

import Jama.Matrix;

import main.Main;

import show2D.ResultImageFrame;

public class GenerateResultImage {
    /**
     * Dimensions of the observed image; Transform indexes Main.ObservedImageData as z*x*y + y*x +
     * x and bounds-checks against these.
     */
    private int x, y,z;
    /**
     * Maps observed-image voxel indices, after adding the observed offset, into source-grid voxel
     * coordinates; used only to find the bounding box of the observed volume's corners.
     */
    Matrix transfmMatrix;
    /**
     * Maps source-grid voxel coordinates back to observed-image voxel indices; Transform uses it
     * to pull each output voxel from the observed data.
     */
    Matrix invTransfmMatrix;
    /**
     * Bounding box, in source-grid coordinates, of the eight transformed observed corners;
     * GenImage later rounds the minima, which then serve as the origin of XorImagePuffer.
     */
    double maxOfX, maxOfY, maxOfZ, minOfX, minOfY, minOfZ;
    double oVx, oVy, oVz, sVy, sVz, sVx; // observed and source voxel sizes
    /**
     * Min/max buffer indices of the nonzero voxels copied into XorImagePuffer.
     */
    int maxOfXr, maxOfYr, maxOfZr, minOfXr, minOfYr, minOfZr;
    /**
     * Min/max indices of the nonzero voxels in Main.imageData, in that image's own voxel indices.
     */
    int maxOfXrr, maxOfYrr, maxOfZrr, minOfXrr, minOfYrr, minOfZrr;

  
    /**
     * Union box of both nonzero regions in the common frame; Resize derives the result size and
     * Main.RegOffset from it.
     */
    int min1 = 0, min2 = 0, min3 = 0, max1 = 0, max2 = 0, max3 = 0;
    /**
     * Observed-image offset copied from Main.ObservedOffset and folded into both matrices.
     */
    int offsX, offsY, offsZ;

    public static int obsX, obsY, obsZ;  // Size of result image
    public int obsXr, obsYr, obsZr; // Size of resized result image
    public int offResX, offResY,offResZ; // offset of result image
     
    
    /**
     * Counters filled by Resize and read by GenerateImage for the delta error: badVoxel counts
     * differing voxels, xorWhiteVoxel nonzero registered ones and sorceWhiteVoxel nonzero source
     * ones.
     */
    public static int whiteVoxel,badVoxel,sorceWhiteVoxel,xorWhiteVoxel;

    /**
     * Resampled observed volume indexed [x][y][z], with index 0 on each axis at the rounded
     * minOfX/Y/Z.
     */
    byte[][][] XorImagePuffer;

    public GenerateResultImage(int x, int y, int z, Matrix M) {
        this.x = x;
        this.y = y;
        this.z = z;

        offsX = Main.ObservedOffset[0];
        offsY = Main.ObservedOffset[1];
        offsZ = Main.ObservedOffset[2];
        oVx = Main.oVx;
        oVy = Main.oVy;
        oVz = Main.oVz;

        sVx = Main.sVx;
        sVy = Main.sVy;
        sVz = Main.sVz;

        // The given matrix M is used as the inverse direction, and its inverse becomes the forward
        // map.
        invTransfmMatrix = M.copy();
        transfmMatrix = invTransfmMatrix.inverse();

        //Voxelsize Matrix
        Matrix T1 = Matrix.identity(4, 4);
        // T1 and T4 convert between observed voxel indices and physical units; T3 and T2 do the
        // same for the source voxel size.
        T1.set(0, 0, oVx);
        T1.set(1, 1, oVy);
        T1.set(2, 2, oVz);

        Matrix T3 = Matrix.identity(4, 4);
        T3.set(0, 0, sVx);
        T3.set(1, 1, sVy);
        T3.set(2, 2, sVz);

        Matrix T2 = Matrix.identity(4, 4);
        T2.set(0, 0, 1.0 / sVx);
        T2.set(1, 1, 1.0 / sVy);
        T2.set(2, 2, 1.0 / sVz);

        Matrix T4 = Matrix.identity(4, 4);
        T4.set(0, 0, 1.0 / oVx);
        T4.set(1, 1, 1.0 / oVy);
        T4.set(2, 2, 1.0 / oVz);

        //Offset Matrix
        Matrix T22 = Matrix.identity(4, 4);
        // T22 subtracts the observed offset and T11 adds it back, so the two chains below stay
        // inverses of each other.
        T22.set(0, 3, -offsX);
        T22.set(1, 3, -offsY);
        T22.set(2, 3, -offsZ);

        Matrix T11 = Matrix.identity(4, 4);
        T11.set(0, 3, offsX);
        T11.set(1, 3, offsY);
        T11.set(2, 3, offsZ);

        // Reading right to left: add the offset, scale by the observed voxel size, apply M
        // inverse, then divide by the source voxel size. With oVx 2, sVx 1, identity M and offset
        // 0, observed index 10 lands on source-grid x 20.
        transfmMatrix = T2.times(this.transfmMatrix).times(T1).times(T11);
        // The exact reverse chain: scale by the source voxel size, apply M, divide by the observed
        // voxel size, then subtract the offset, so source-grid x 20 from the example above maps
        // back to observed index 10.
        invTransfmMatrix = T22.times(T4).times(invTransfmMatrix).times(T3);

    }

//-----------------------------------------------------------------------------------------------------------------
    /**
     *
     * Generate the XorImage
     */
    public void GenerateImage() {
        Main.frame.SetMainTitile(" - Generating Result image...");
        long start = System.currentTimeMillis();
        // The four steps must run in this order, each depending on fields written by the one
        // before.
        getDimensionsOfGenImage();
        GenImage();
        Transform();
        Resize();
        long end = System.currentTimeMillis();
        Main.frame.SetMainTitile(" - Generating Result image... finished! (" + ((double) (end - start)) / 1000 + " sec)");
        Main.resultGenTime=(float)(end- start)/1000;
        // badVoxel divided by the number of nonzero voxels in both images, shown as a percentage
        // with six decimals. For 50 bad voxels against 900 registered and 1000 source nonzero
        // voxels, 50/1900*1e8 = 2631578.9, which rounds to 2631579 and divided by 1e6 gives
        // 2.631579%. When both images are empty, 0/0 is NaN and Math.round turns it into 0.
        Main.lblGeometricError.setText("Delta error: " + ((double) Math.round(((double) badVoxel / ((double) xorWhiteVoxel+sorceWhiteVoxel)) * 100000000) / 1000000) + "%  (" +badVoxel + " voxel difference)");

       


        
        // The display frame gets the size of the resized comparison volume, not of XorImagePuffer.
        Main.XorFrame = new ResultImageFrame(obsXr, obsYr, obsZr);
    }

    /**
     *
     * get the size of the image
     */
    private void getDimensionsOfGenImage() {
        maxOfZ = Double.MIN_VALUE;
        maxOfY = Double.MIN_VALUE;
        maxOfX = Double.MIN_VALUE;

        minOfZ = Double.MAX_VALUE;
        minOfY = Double.MAX_VALUE;
        minOfX = Double.MAX_VALUE;

        // The eight corners of the observed volume in homogeneous coordinates with w = 1, built as
        // 4x1 column vectors.
        double[] point1 = {0, 0, 0, 1};
        double[] point2 = {0, 0, z - 1, 1};
        double[] point3 = {x - 1, 0, z - 1, 1};
        double[] point4 = {x - 1, 0, 0, 1};
        double[] point5 = {0, y - 1, 0, 1};
        double[] point6 = {0, y - 1, z - 1, 1};
        double[] point7 = {x - 1, y - 1, z - 1, 1};
        double[] point8 = {x - 1, y - 1, 0, 1};

        Matrix[] points = new Matrix[8];

        points[0] = new Matrix(point1, 4);
        points[1] = new Matrix(point2, 4);
        points[2] = new Matrix(point3, 4);
        points[3] = new Matrix(point4, 4);
        points[4] = new Matrix(point5, 4);
        points[5] = new Matrix(point6, 4);
        points[6] = new Matrix(point7, 4);
        points[7] = new Matrix(point8, 4);

        // A linear map with translation sends the box to a parallelepiped whose extremes lie at
        // its corners, so transforming these eight points is enough for the bounding box.
        points[0] = transfmMatrix.times(points[0]);
        points[1] = transfmMatrix.times(points[1]);
        points[2] = transfmMatrix.times(points[2]);
        points[3] = transfmMatrix.times(points[3]);
        points[4] = transfmMatrix.times(points[4]);
        points[5] = transfmMatrix.times(points[5]);
        points[6] = transfmMatrix.times(points[6]);
        points[7] = transfmMatrix.times(points[7]);

        // Per-axis min/max over the transformed corners; row 3 of each vector is not looked at.
        for (int i = 0; i < points.length; i++) {
            if (points[i].get(0, 0) > maxOfX) {
                maxOfX = points[i].get(0, 0);
            }
            if (points[i].get(1, 0) > maxOfY) {
                maxOfY = points[i].get(1, 0);
            }
            if (points[i].get(2, 0) > maxOfZ) {
                maxOfZ = points[i].get(2, 0);
            }

            if (points[i].get(0, 0) < minOfX) {
                minOfX = points[i].get(0, 0);
            }
            if (points[i].get(1, 0) < minOfY) {
                minOfY = points[i].get(1, 0);
            }
            if (points[i].get(2, 0) < minOfZ) {
                minOfZ = points[i].get(2, 0);
            }
        }
    }

    /**
     *
     * initilizes result image
     */
    public void GenImage() {
        // The size comes from the unrounded span, truncated, plus one: a span from -2.4 to 7.9 is
        // 10.3, giving 11 voxels.
        obsX = (int) Math.abs(maxOfX - minOfX) + 1;
        obsY = (int) Math.abs(maxOfY - minOfY) + 1;
        obsZ = (int) Math.abs(maxOfZ - minOfZ) + 1;
       
        XorImagePuffer = new byte[obsX][obsY][obsZ];
        // The minima are rounded after the size is taken; from here on they give the source-grid
        // coordinate of buffer index 0.
        minOfX = Math.round(minOfX);
        minOfY = Math.round(minOfY);
        minOfZ = Math.round(minOfZ);
    }

    /**
     *
     * use inverse matrix to transform registered Image
     */
    public void Transform() {
        int i, j, k;
        int srcX, srcY, srcZ;
        byte value;
        // Each buffer voxel (i,j,k) stands for the source-grid point (minOfX+i, minOfY+j,
        // minOfZ+k), and invMatrix maps it to an observed-image voxel.
        double[][] invMatrix = invTransfmMatrix.getArray();
        int SourceSliceArea = x * y;
        
        // initilize coordinates and transformations
        double t11x, t12y, t13z, t21x, t22y, t23z, t31x, t32y, t33z;
        // The products for the box origin are computed once, and each loop step then adds one
        // matrix column instead of multiplying. The x terms restart per row, the y terms restart
        // per slice, and the z terms, which carry the translation column, accumulate over slices.
        double initT12y = minOfY * invMatrix[0][1];
        double initT22y = minOfY * invMatrix[1][1];
        double initT32y = minOfY * invMatrix[2][1];

        double initT11x = minOfX * invMatrix[0][0];
        double initT21x = minOfX * invMatrix[1][0];
        double initT31x = minOfX * invMatrix[2][0];

        t13z = invMatrix[0][3] + minOfZ * invMatrix[0][2];
        t23z = invMatrix[1][3] + minOfZ * invMatrix[1][2];
        t33z = invMatrix[2][3] + minOfZ * invMatrix[2][2];
        
        maxOfZr = Integer.MIN_VALUE;
        maxOfYr = Integer.MIN_VALUE;
        maxOfXr = Integer.MIN_VALUE;
        minOfZr = Integer.MAX_VALUE;
        minOfYr = Integer.MAX_VALUE;
        minOfXr = Integer.MAX_VALUE;

        for ( k = 0; k < obsZ; k++) { // z axis = slices
            t12y = initT12y;
            t22y = initT22y;
            t32y = initT32y;

            for ( j = 0; j < obsY; j++) { // yaxis = rows
                t11x = initT11x;
                t21x = initT21x;
                t31x = initT31x;

                for ( i = 0; i < obsX; i++) { // x axis = columns

                    // Nearest-neighbour sampling: the observed coordinate is rounded to the
                    // closest voxel.
                    srcX = (int)Math.round(t11x + t12y + t13z);
                    srcY = (int)Math.round(t21x + t22y + t23z);
                    srcZ = (int)Math.round(t31x + t32y + t33z);
                    
                    t11x += invMatrix[0][0];
                    t21x += invMatrix[1][0];
                    t31x += invMatrix[2][0];
                    // Points outside the observed volume are skipped, leaving the buffer voxel at
                    // 0.
                    if (srcZ < z && srcY < y && srcX < x && !(srcZ < 0) && !(srcY < 0) && !(srcX < 0)) {
                        value = Main.ObservedImageData[srcZ * SourceSliceArea + srcY * x + srcX];
                        XorImagePuffer[i][j][k] = value;
                        // Only nonzero voxels widen the registered box, which is kept in buffer
                        // indices.
                        if (value != 0) {
                            if (i > maxOfXr) {
                                maxOfXr = i;
                            }
                            if (j > maxOfYr) {
                                maxOfYr = j;
                            }
                            if (k > maxOfZr) {
                                maxOfZr = k;
                            }
                            if (i < minOfXr) {
                                minOfXr = i;
                            }
                            if (j < minOfYr) {
                                minOfYr = j;
                            }
                            if (k < minOfZr) {
                                minOfZr = k;
                            }
                        }
                    }
                }
                t12y += invMatrix[0][1];
                t22y += invMatrix[1][1];
                t32y += invMatrix[2][1];
            }
            t13z += invMatrix[0][2];
            t23z += invMatrix[1][2];
            t33z += invMatrix[2][2];
        }
maxOfZrr = Integer.MIN_VALUE;
        maxOfYrr = Integer.MIN_VALUE;
        maxOfXrr = Integer.MIN_VALUE;

        minOfZrr = Integer.MAX_VALUE;
        minOfYrr = Integer.MAX_VALUE;
        minOfXrr = Integer.MAX_VALUE;

        // Main.imageData is read as a flat x-fastest array with the source image's dimensions, so
        // index follows i, j, k.
        int index = 0;
        for ( k = 0; k < Main.sourceImage.dimZ; k++) {
            for ( j = 0; j < Main.sourceImage.dimY; j++) {
                for ( i = 0; i < Main.sourceImage.dimX; i++) {
                    if (Main.imageData[index] != 0) {
                        if (i > maxOfXrr) {
                            maxOfXrr = i;
                        }
                        if (j > maxOfYrr) {
                            maxOfYrr = j;
                        }
                        if (k > maxOfZrr) {
                            maxOfZrr = k;
                        }
                        if (i < minOfXrr) {
                            minOfXrr = i;
                        }
                        if (j < minOfYrr) {
                            minOfYrr = j;
                        }
                        if (k < minOfZrr) {
                            minOfZrr = k;
                        }
                    }
                    index++;
                }
            }
        }


  // Adding the rounded buffer origin moves the registered box into the common frame, and adding
  // Main.SourceOffset does the same for the source box; Resize indexes both images from this same
  // frame.
  int minXreg = minOfXr +(int)Math.round(minOfX);
        int minYreg = minOfYr + (int)Math.round(minOfY);
        int minZreg = minOfZr + (int)Math.round(minOfZ);
        int maxXreg = maxOfXr + (int)Math.round(minOfX);
        int maxYreg = maxOfYr + (int)Math.round(minOfY);
        int maxZreg = maxOfZr + (int)Math.round(minOfZ);

        int minXo = minOfXrr + Main.SourceOffset[0];
        int minYo = minOfYrr + Main.SourceOffset[1];
        int minZo = minOfZrr + Main.SourceOffset[2];
        int maxXo = maxOfXrr + Main.SourceOffset[0];
        int maxYo = maxOfYrr + Main.SourceOffset[1];
        int maxZo = maxOfZrr + Main.SourceOffset[2];



        // Union of the two boxes, taking the smaller minimum and the larger maximum on each axis:
        // registered x 3..40 and source x 5..50 give 3..50.
        if (minXreg > minXo) {
            min1 = minXo;
        } else {
            min1 = minXreg;
        }

        if (minYreg> minYo) {
            min2 = minYo;
        } else {
            min2 = minYreg;
        }

        if (minZreg> minZo) {
            min3 = minZo;
        } else {
            min3 = minZreg;
        }

        if (maxXreg < maxXo) {
            max1 = maxXo;
        } else {
            max1 = maxXreg;
        }

        if (maxYreg < maxYo) {
            max2 = maxYo;
        } else {
            max2 = maxYreg;
        }

        if (maxZreg < maxZo) {
            max3 = maxZo;
        } else {
            max3 = maxZreg;
        }
    }

    /**
     *
     * Resize the result image, calculate its offset and size and count differing voxels
     *
     */
    public void Resize() {
        // Size of the union box including both ends: min1 3 and max1 50 give 48 columns.
        obsXr = max1 - min1 + 1;
        obsYr = max2 - min2 + 1;
        obsZr = max3 - min3 + 1;
        int i, j, k;
       
        

        // Flat result array with x fastest; index in the loops below advances in the same order.
        Main.XorImage = new byte[obsXr * obsYr * obsZr];

        // Size and offset are published so other code can place the result in the common frame.
        Main.RegSize[0] = obsXr;
        Main.RegSize[1] = obsYr;
        Main.RegSize[2] = obsZr;
        Main.RegOffset[0] = min1;
        Main.RegOffset[1] = min2;
        Main.RegOffset[2] = min3;

        int srcX = Main.sourceImage.dimX;
        int srcY = Main.sourceImage.dimY;
        int srcZ = Main.sourceImage.dimZ;
        int plainArea = srcX * srcY;

      
        int regOffX, regOffY, regOffZ;
        int resizeOffX, resizeOffY, resizeOffZ;
        int sourceOffX, sourceOffY, sourceOffZ;
        int cz, cy, cx;
        int source, registered;
        int slice, row;

        xorWhiteVoxel = 0;
        sorceWhiteVoxel = 0;
        badVoxel = 0;

        int index = 0;
        resizeOffX=min1;
        resizeOffY=min2;
        resizeOffZ=min3;
       
        regOffX = (int)Math.round(minOfX);
        regOffY = (int)Math.round(minOfY);
        regOffZ = (int)Math.round(minOfZ);
       
        sourceOffX= Main.SourceOffset[0];
        sourceOffY= Main.SourceOffset[1];
        sourceOffZ= Main.SourceOffset[2];

        // cx, cy and cz are common-frame coordinates; subtracting regOff gives the buffer index,
        // and subtracting sourceOff gives the source image index.
        for ( k = 0; k < obsZr; k++) {
            cz=k+resizeOffZ;
            slice=(cz-sourceOffZ)*plainArea  ;
            for ( j = 0; j < obsYr; j++) {
                cy=j+resizeOffY;
                row=(cy- sourceOffY) *srcX  ;
                for ( i = 0; i < obsXr; i++) {
                    cx=i+resizeOffX;
                    // Coordinates outside XorImagePuffer throw an index exception, which is
                    // treated as an empty voxel. The array index is evaluated before the store, so
                    // Main.XorImage keeps its default 0 there.
                    try {
                        Main.XorImage[index] = XorImagePuffer[(cx - regOffX)][(cy - regOffY)][(cz - regOffZ)];
                        registered = Main.XorImage[index];
                    } catch (Exception e) {
                        registered = 0;
                    }
                    // The explicit bounds check stops an out-of-range coordinate from wrapping
                    // into a neighbouring row or slice of the flat array, which the catch alone
                    // would not detect.
                    if((cx-sourceOffX)>=0 && (cx-sourceOffX)<srcX && (cy-sourceOffY)>=0 && (cy-sourceOffY)<srcY &&(cz-sourceOffZ)>=0 && (cz-sourceOffZ)<srcZ){
                        try{
                    source= Main.imageData[slice+row+cx-sourceOffX];
                    }catch(Exception e){
                        source=0;
                    }}
                     else{
                        source=0;
                    }

                    if (registered != 0) {
                        xorWhiteVoxel++;
                    }
                    if (source != 0) {
                        sorceWhiteVoxel++;
                    }

                    // Values are compared directly, so two different nonzero values also count as
                    // a differing voxel.
                    if (source != registered) {
                        badVoxel++;
                    }

                    // Labels replace the copied value: 5 for registered only, 10 for source only
                    // and 15 for both; voxels empty in both stay 0.
                    if (registered !=0 && source ==0) {
                        Main.XorImage[index] = 5;  // registered and not source
                    }else if ( registered ==0 && source!=0) {
                        Main.XorImage[index] = 10;  // source and not registered
                    } else if (registered!=0 && source!=0){
                         Main.XorImage[index] = 15;// source and registered
                    }


                    index++;
                }

            }
        }

    }
}
