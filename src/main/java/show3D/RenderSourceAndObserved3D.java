package show3D;

import com.jogamp.opengl.util.FPSAnimator;
import com.jogamp.opengl.util.gl2.GLUT;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLProfile;
import javax.media.opengl.awt.GLCanvas;
import javax.media.opengl.glu.GLU;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import main.Main;

/**
 * Shows source (transparent red) and observed (white) image in 3D space.
 *
 */
public class RenderSourceAndObserved3D implements GLEventListener, MouseListener, MouseMotionListener, WindowListener, MouseWheelListener {

	private static JFrame frame;
	private static GLCanvas glCanvas;
	private static FPSAnimator animator;

	// various instances
	private GLUT glut = new GLUT();

	// original dimensions of the source image (might differ from the generated observed image!)
	int dimX1 = Main.sourceImage.dimX;
	/**
	 * These are read from Main when the object is created, so later changes in Main are not seen
	 * by this view.
	 */
	int dimY1 = Main.sourceImage.dimY;
	int dimZ1 = Main.sourceImage.dimZ;
	
	// size of observed image
	int dimX2 = Main.generatedObservedX;
	int dimY2 = Main.generatedObservedY;
	int dimZ2 = Main.generatedObservedZ;
	
	// voxel sizes (from source and observed image)
	// blocks shown will be scaled according to their size.
	float vsX = Main.sVx;
	float vsY = Main.sVy;
	float vsZ = Main.sVz;
	float vsX2 = Main.oVx;
	float vsY2 = Main.oVy;
	float vsZ2 = Main.oVz;

	// camera distance from origin
	float distance = 1000f;

	// GLU instance
	private GLU glu = new GLU();

	// opengl display list numbers for the source and observed object
	private int Myobject;
	private int Myobject2;

	// rotation around Y and X axis
	float angleX = 0;
	float angleY = 0;

	// previous mouse position
	int xPrev = 1;
	int yPrev = 1;

	// current mouse position
	int x = 1;
	int y = 1;

	// various vars
	float sox, soy, soz, oox, ooy, ooz;
	int index;
	

	public RenderSourceAndObserved3D(){

		GLProfile glp = GLProfile.get (GLProfile.GL2);
		GLCapabilities caps = new GLCapabilities (glp);

		// create swing frame with GL canvas
		glCanvas = new GLCanvas(caps);
		glCanvas.setSize (700, 500);
		glCanvas.setIgnoreRepaint(true);

		// configure glCanvas.
		glCanvas.addGLEventListener (this);
		glCanvas.addMouseListener(this);
		glCanvas.addMouseMotionListener (this);
		glCanvas.addMouseWheelListener(this);
		
		// set frame parameter
		frame = new JFrame ("Source and Observed image 3D - white: observed, transparent red: source");
		frame.addWindowListener(this);
		frame.getContentPane().setLayout (new BorderLayout());
		frame.getContentPane().add (glCanvas, BorderLayout.CENTER);
		animator = new FPSAnimator(glCanvas, 60); 
		frame.setSize(800, 600);
		frame.setVisible(true);

	}

	
	/**
	 * Start the 3D view.
	 */
	public void start(){
		
		// Offsets are in voxels and are turned into world units with each image's own voxel size.
		// This must run before the animator starts, because display lists are compiled with these
		// values.
		sox = Main.SourceOffset[0]*vsX;
		soy = Main.SourceOffset[1]*vsY;
		soz = Main.SourceOffset[2]*vsZ;
		
		oox = Main.ObservedOffset[0]*vsX2;
		ooy = Main.ObservedOffset[1]*vsY2;
		ooz = Main.ObservedOffset[2]*vsZ2;
		
		animator.start();
	}


	/**
	 * Called to render the image.
	 */
	public void display(GLAutoDrawable gLDrawable) {
		//get the gl
		final GL2 gl = gLDrawable.getGL().getGL2();		

		// clear canvas
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);

		// reset the view (identity matrix)
		gl.glLoadIdentity();

		// put camera at distance position on z axis
		setCamera(gl, glu, distance);
		// Rotation comes after the camera setup, so the model turns about the origin while the
		// camera stays fixed on the z axis.
		gl.glRotatef( angleX, 1f, 0f, 0f);
		gl.glRotatef( angleY, 0f, 1f, 0f);

		// draw only 3 axis (without array data)
		DrawCooSystem(gl);

		// draw display lists
		gl.glCallList(Myobject2);
		// The opaque observed list is drawn first so the transparent source cubes blend over it.
		// The source list also switches off depth writes while drawing, so it does not hide the
		// observed cubes behind it.
		gl.glCallList(Myobject);

		// reset model view matrix
		gl.glLoadIdentity();

		// flush everything
		gl.glFlush();
	}


	/**
	 * Sets the camera at position z looking at 0,0,0 with up axis y (0,1,0) 
	 * 
	 * @param gl			the opengl utility
	 * @param glu			the glu utility
	 * @param distance		distance to center point
	 */
	private void setCamera(GL2 gl, GLU glu, float distance) {
		// change the projection matrix
		gl.glMatrixMode(GL2.GL_PROJECTION);
		// reset projection matrix
		gl.glLoadIdentity();

		// get aspect ratio.
		float widthHeightRatio = (float) glCanvas.getSize().width / (float) glCanvas.getSize().height;
		
		// sets perspective
		glu.gluPerspective(60, widthHeightRatio, 1, 10000);
		
		// sets the position of the camera.
		glu.gluLookAt(
				0, 0, distance,
				0, 0, 0,
				0, 1, 0);
		
		// changes to the model view matrix.
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		// The projection is rebuilt on every frame, so mouse wheel changes to distance take effect
		// on the next frame.
		gl.glLoadIdentity();
	}


	/**
	 * Compile the cube geometry for the source image. Called only once.
	 * 
	 * @param gl		the opengl utility
	 */
	public void DrawObject(GL2 gl){
		// Voxels are stored x fastest, then y, then z: index = k*dimX*dimY + j*dimX + i.
		int slice = dimY1 * dimX1;
		int count = 0;
		float wC = 0;
		float x1;
		
		// init alpha blending
		gl.glEnable(GL2.GL_BLEND);
		gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
		// These state changes are compiled into the display list, so blending and read-only depth
		// apply every time the list is called, not just once.
		gl.glDepthMask(false);

		// init rgba arrays
		float rgba[]  = {1f, 0f, 0f, 0.05f};
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, rgba, 0);
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, rgba, 0);	
		gl.glMaterialf(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 60f);

		// z pos
		float z = soz;

		// iterate through z layers (slices)
		for(int k = 0; k < dimZ1; k++){
			// y pos
			float y = soy;
			// iterate through slice rows
			for(int j = 0; j < dimY1; j++){
				// x pos
				float x = sox;
				// iterate through row
				for(int i = 0; i < dimX1 ;i++){
					// data array index
					index = k*slice + j*dimX1 + i;
					// draw a cube if block not empty
					if(Main.imageData[index] != 0){
						// merge consecutive non-empty blocks in the row to reduce #quads
						wC = wC + 1f;
						// stop at end of row
						while(i + wC < dimX1 && Main.imageData[index + (int)wC] != 0){
							// The i + wC < dimX1 guard keeps the run inside the current row, so it
							// never reads the first voxel of the next row.
							wC = wC + 1f;
						}
						// calculate center point of cube between combined elements
						x1 = x + (wC - 1f)*vsX/2f;
						// draw cube at position with size of combined elements
						DrawCube(gl, x1, y, z, wC*vsX, vsY, vsZ);
						// Example with vsX = 1, x = 2 and voxels 2..4 set: wC = 3, x1 = 2 + 2/2 =
						// 3, and the cube is 3 wide.
						count++;
						// skip element in row
						i += wC;
					}
					// x pos
					x += (wC + 1f)*vsX;
					// For an empty voxel wC is 0, so x moves one voxel. After a run, i skips wC
					// voxels and the loop's i++ steps past the zero that ended the run. For
					// example, a run at 2..4 leaves i at 5, then 6, while x moves 4 voxels. wC is
					// reset here so the next voxel starts a new run.
					wC = 0f;
				}
				// y pos
				y += vsY;
			}
			// z pos
			z += vsZ;
		}
		
		gl.glDepthMask(true);
		// This restores depth writes and turns blending off, so anything drawn after the source
		// list is opaque again.
		gl.glDisable(GL2.GL_BLEND);
	}
	
	
	/**
	 * Compile the cube geometry for the observed image. Called only once.
	 * 
	 * @param gl		the opengl utility
	 */
	public void DrawObject2(GL2 gl){
		int slice = dimY2 * dimX2;
		int count = 0;
		float wC = 0;
		float x1;
		
		// init rgba arrays
		float rgba[]  = {1f, 1f, 1f, 1f};
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, rgba, 0);
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, rgba, 0);	
		gl.glMaterialf(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 60f);

		// z pos
		float z = ooz;
		
		// iterate through z layers (slices)
		for(int k = 0; k < dimZ2; k++){
			// y pos
			float y = ooy;
			// iterate through slice rows
			for(int j = 0; j < dimY2; j++){
				// x pos
				float x = oox;
				// iterate through row
				for(int i = 0; i < dimX2 ;i++){
					// data array index
					index = k*slice + j*dimX2 + i;
					// draw a cube if block not empty
					if(Main.ObservedImageData[index] != 0){
						// merge consecutive non-empty blocks in the row to reduce #quads
						wC = wC + 1f;
						// stop at end of row
						while(i + wC < dimX2 && Main.ObservedImageData[index + (int)wC] != 0){
							// Same row-bounded run merging as for the source image, but using the
							// observed dimensions and voxel size.
							wC = wC + 1f;
						}
						// calculate center point of cube between combined elements
						x1 = x + (wC - 1f)*vsX2/2f;
						// draw cube at position with size of combined elements
						DrawCube(gl, x1, y, z, wC*vsX2, vsY2, vsZ2);
						count++;
						// skip element in row
						i += wC;
					}
					// x pos
					x += (wC + 1f)*vsX2;
					// x advances by the run plus the empty voxel that ended it, matching i += wC
					// followed by i++.
					wC = 0f;
				}
				// y pos
				y += vsY2;
			}
			// z pos
			z += vsZ2;
		}
	}

	
	/**
	 * Paint the coordinate system.
	 * 
	 * @param gl		the opengl utility
	 */
	public void DrawCooSystem(GL2 gl){

		// disable lighting
		gl.glDisable(GL2.GL_LIGHTING);

		// draw labels
		gl.glColor3f (1f, 0f, 0f);
        // Labels sit at 500 units on each axis, just inside the 550-unit axis lines. Lighting is
        // off so glColor sets their colour directly.
        gl.glRasterPos3f(500f, 0f, 0f);
        glut.glutBitmapString(GLUT.BITMAP_HELVETICA_18, "X");
        
        gl.glColor3f (0f, 1f, 0f);
        gl.glRasterPos3f(0f, 500f, 0f);
        glut.glutBitmapString(GLUT.BITMAP_HELVETICA_18, "Y");
        
        gl.glColor3f (0f, 0f, 1f);
        gl.glRasterPos3f(0f, 0f, 500f);
        glut.glutBitmapString(GLUT.BITMAP_HELVETICA_18, "Z");
        
		// draw coordinate system
		gl.glBegin(GL2.GL_LINES);
			gl.glColor3f(1f, 0f, 0f);
			gl.glVertex3f (-550f, 0f, 0f);
			gl.glVertex3f (550f, 0f, 0f);
			gl.glColor3f(0f, 1f, 0f);
			gl.glVertex3f (0f, -550f, 0f);
			gl.glVertex3f (0f, 550f, 0f);
			gl.glColor3f(0f, 0f, 1f);
			gl.glVertex3f (0f, 0f, -550f);
			gl.glVertex3f (0f, 0f, 550f);
		gl.glEnd();
		
		// enable lighting again!
		gl.glEnable(GL2.GL_LIGHTING);
	}


	/**
	 * Draw a single cube.
	 * 
	 * @param gl		the opengl utility
	 * @param x			x center position
	 * @param y			y center position
	 * @param z			z center position
	 * @param dX		size in x direction
	 * @param dY		size in y direction (the voxel size of the image drawn)
	 * @param dZ		size in z direction (the voxel size of the image drawn)
	 */
	public void DrawCube(GL2 gl, float x, float y, float z, float dX, float dY, float dZ){
		// y and z extents come from the voxel size
		dY = dY/2f;
		dZ = dZ/2f;
		dX = dX/2f;

		gl.glBegin(GL2.GL_QUADS);
			// top
			gl.glNormal3f(0f, 1f, 0f);
			gl.glVertex3f(x + dX, y + dY, z - dZ);
			gl.glVertex3f(x - dX, y + dY, z - dZ);
			gl.glVertex3f(x - dX, y + dY, z + dZ);
			gl.glVertex3f(x + dX, y + dY, z + dZ);
			// bottom
			gl.glNormal3f(0f, -1f, 0f);
			gl.glVertex3f(x + dX, y - dY, z + dZ);
			gl.glVertex3f(x - dX, y - dY, z + dZ);
			gl.glVertex3f(x - dX, y - dY, z - dZ);
			gl.glVertex3f(x + dX, y - dY, z - dZ);
			// front
			gl.glNormal3f(0f, 0f, 1f);
			gl.glVertex3f(x + dX, y + dY, z + dZ);
			gl.glVertex3f(x - dX, y + dY, z + dZ);
			gl.glVertex3f(x - dX, y - dY, z + dZ);
			gl.glVertex3f(x + dX, y - dY, z + dZ);
			// back
			gl.glNormal3f(0f, 0f, -1f);
			gl.glVertex3f(x + dX, y - dY, z - dZ);
			gl.glVertex3f(x - dX, y - dY, z - dZ);
			gl.glVertex3f(x - dX, y + dY, z - dZ);
			gl.glVertex3f(x + dX, y + dY, z - dZ);
			// left
			gl.glNormal3f(-1f, 0f, 0f);
			gl.glVertex3f(x - dX, y + dY, z + dZ);
			gl.glVertex3f(x - dX, y + dY, z - dZ);
			gl.glVertex3f(x - dX, y - dY, z - dZ);
			gl.glVertex3f(x - dX, y - dY, z + dZ);
			// right
			gl.glNormal3f(1f, 0f, 0f);
			gl.glVertex3f(x + dX, y + dY, z - dZ);
			gl.glVertex3f(x + dX, y + dY, z + dZ);
			gl.glVertex3f(x + dX, y - dY, z + dZ);
			gl.glVertex3f(x + dX, y - dY, z - dZ);
		gl.glEnd();
	}

	
	/**
	 * Called back before the OpenGL context is destroyed
	 */
	public void dispose(GLAutoDrawable arg0) {
		
	}

	public void init(GLAutoDrawable gLDrawable) {
		// get the gl
		final GL2 gl = gLDrawable.getGL().getGL2();
		
		// create display list for source image
		Myobject=gl.glGenLists(1);

		// start the display-list.
		gl.glNewList(Myobject,GL2.GL_COMPILE);

		// draw source image
		DrawObject(gl);

		// end the display-list.
		gl.glEndList();

		// show error message if program ran out of memory.
		if(gl.glGetError() == GL2.GL_OUT_OF_MEMORY){
			// GL_OUT_OF_MEMORY checked here means the list could not be compiled. The program
			// shows a message and then ends the whole process.
			JOptionPane.showMessageDialog(null, "There is not enough memory to generate the 3D image!" +
					"\nPlease try to allocate more heap space.The program will now exit!", "Error!", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		
		// create display list for observed image
		Myobject2=gl.glGenLists(1);

		// start the display-list.
		gl.glNewList(Myobject2,GL2.GL_COMPILE);

		// draw observed image.
		DrawObject2(gl);

		// end the display-list.
		gl.glEndList();

		// show error message if program ran out of memory.
		if(gl.glGetError() == GL2.GL_OUT_OF_MEMORY){
			JOptionPane.showMessageDialog(null, "There is not enough memory to generate the 3D image!" +
					"\nPlease try to allocate more heap space.The program will now exit!", "Error!", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		
		// black background
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

		// shades smooth (interpolates differently colored quads on a surface)
		gl.glShadeModel(GL2.GL_SMOOTH);

		// do not show back side of faces!
		gl.glCullFace(GL2.GL_BACK); 
		// Back faces are culled, so each cube face shows only from outside. This relies on the
		// vertex order in DrawCube.
		gl.glEnable(GL2.GL_CULL_FACE);

		// init light position and colors
		float pos[] ={-300f, 400f, 250f, 1};
		float spc[] ={0.9f, 0.8f, 0.7f, 1};
		float spc2[] ={0.9f, 0.9f, 0.9f, 1};
		// The light position is transformed by the modelview matrix current at this call, which is
		// reset each frame. The rotations applied in display do not move the light.
		gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_POSITION, pos, 0);
		gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_DIFFUSE, spc , 0);
		gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_SPECULAR, spc2 , 0);
		gl.glEnable(GL2.GL_LIGHT1); gl.glEnable(GL2.GL_LIGHTING);

		// clear depth buffer to max
		gl.glClearDepth (1.0);		
		gl.glEnable(GL2.GL_DEPTH_TEST);
		// LEQUAL lets geometry at equal depth, such as touching cube faces, still be drawn.
		gl.glDepthFunc(GL2.GL_LEQUAL);

		// quality higher in expense of performance
		gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT, GL2.GL_NICEST);
	}

	
	/**
	 * Called on reshape.
	 */
	public void reshape(GLAutoDrawable gLDrawable, int x, int y, int width, int height) {
		// get gl from drawable.
		final GL2 gl = gLDrawable.getGL().getGL2();

		// check for valid height
		if (height <= 0) {
			// Clamping to 1 avoids dividing by zero in the aspect ratio when the window is
			// minimised.
			height = 1;
		}

		// calculate new ratio
		final float h = (float) width / (float) height;
		gl.glViewport(0, 0, width, height);

		// change to projection matrix mode.
		gl.glMatrixMode(GL2.GL_PROJECTION);
		// reset projection matrix.
		gl.glLoadIdentity();

		// set new perspective projection view
		glu.gluPerspective(60, h, 1f, 10000f);
		// look along z axis
		glu.gluLookAt(0, 0, distance, 0, 0, 0, 0, 1, 0);

		// switch back to model view matrix.
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		// reset model view matrix.
		gl.glLoadIdentity();
	}
	
	
	/**
	 * Close window.
	 */
	public void kill(){
		// kill only disposes of the frame. It does not untick the checkbox the way closing the
		// window does.
		frame.dispose();
	}

	public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged) {
		
	}

	
	@Override
	public void mouseDragged(MouseEvent e) {
		x = e.getX();
		y = e.getY();

		// Each drag event turns the view by a fixed 3 degrees, whatever the distance moved. A zero
		// delta leaves the angle unchanged.
		if (x - xPrev < 0){
			angleY -= 3.;
		} else if ( x - xPrev > 0) {
			angleY += 3.;
		}

		if ( y - yPrev < 0){
			angleX -= 3.;
		} else if ( y - yPrev > 0) {
			angleX += 3.;
		}

		xPrev = x;
		yPrev = y;
	}

	
	@Override
	public void mousePressed(MouseEvent e) {
		// This resets the reference point so a new drag does not jump relative to where the last
		// one ended.
		xPrev = e.getX();
		yPrev = e.getY();
	}

	
	@Override
	public void windowClosed(WindowEvent arg0) {
		animator.stop();
	}

	
	@Override
	public void windowClosing(WindowEvent e) {	
		// This unticks the matching checkbox in the main window so it reflects that the view has
		// closed.
		Main.chckbxShowSourceAnd.setSelected(false);
		frame.dispose();
	}

	
	@Override
	public void windowOpened(WindowEvent arg0) {
		
	}

	
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		int notches = e.getWheelRotation();

		// Scrolling up moves the camera away by 6 units. Any other value, including zero, moves it
		// closer. There is no limit on the distance.
		if(notches < 0){
			distance += 6f;
		} else{
			distance -= 6f;
		}
	}

	
	@Override
	public void mouseMoved(MouseEvent arg0) {
		
	}

	
	@Override
	public void mouseClicked(MouseEvent e) {
		
	}

	
	@Override
	public void mouseEntered(MouseEvent e) {
		
	}

	
	@Override
	public void mouseExited(MouseEvent e) {
		
	}

	
	@Override
	public void mouseReleased(MouseEvent e) {
		
	}

	
	@Override
	public void windowActivated(WindowEvent e) {
		
	}

	
	@Override
	public void windowDeactivated(WindowEvent e) {
		
	}

	
	@Override
	public void windowDeiconified(WindowEvent e) {
		
	}


	@Override
	public void windowIconified(WindowEvent e) {
		
	}

}
