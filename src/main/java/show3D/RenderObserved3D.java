/*
 * Shows the observed voxel volume held in Main as shaded 3D boxes in a Swing window using JOGL.
 * The constructor builds the canvas, frame and a stopped 60 fps animator, and start() must be
 * called before frames are drawn continuously. init compiles the volume once into a display list,
 * merging each run of set voxels along x into one box. display replays that list each frame under
 * a camera whose distance comes from the mouse wheel and whose rotation comes from mouse drags.
 * Opening and closing the window change the Main.allReady3D counter and the enabled state of the
 * registration button.
 */
package show3D;

import static javax.media.opengl.GL2.*;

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

public  class RenderObserved3D
   implements GLEventListener, MouseListener, MouseMotionListener, WindowListener, MouseWheelListener {

   /**
    * Static, so every instance shares one frame, canvas and animator; constructing another viewer
    * replaces them, and kill and the window handlers then act on the newest one.
    */
   private static   JFrame frame;
   private static   GLCanvas       glCanvas;
   private static   FPSAnimator    animator;
   private          GLUT           glut = new GLUT();
   /**
    * Volume size in voxels and voxel spacing, copied from Main once when the viewer is
    * constructed; later changes in Main do not reach this viewer.
    */
   int           dimX = Main.generatedObservedX;
   int           dimY = Main.generatedObservedY;
   int           dimZ = Main.generatedObservedZ;
   float         vsX = Main.oVx;
   float         vsY = Main.oVy;
   float         vsZ = Main.oVz;
   /**
    * Camera distance along +z from the origin, read by setCamera each frame and changed in steps
    * of 6 by the mouse wheel.
    */
   float         distance = 400.0f;
   private          GLU            glu = new GLU();
   /**
    * Display list id set in init; it holds all the voxel geometry and is replayed by display.
    */
   private          int            Myobject;
   
   /**
    * Rotation angles in degrees, changed in 3 degree steps by mouseDragged; xPrev and yPrev hold
    * the last pointer position so a drag can tell its direction.
    */
   float            angleX = 0.0f;
   float            angleY = 0.0f;
   int              xPrev  = 1;
   int              yPrev  = 1;
   int              x      = 1;
   int              y      = 1;
   
   public RenderObserved3D() 
   {

	   GLProfile profile = GLProfile.get(GLProfile.GL2);
       GLCapabilities capabilities = new GLCapabilities(profile);
     
       glCanvas = new GLCanvas(capabilities);
       glCanvas.setSize(700, 500);
       // Frames come from the animator, not from AWT repaint requests.
       glCanvas.setIgnoreRepaint(true);
       glCanvas.addGLEventListener(this);
       glCanvas.addMouseListener(this);
       glCanvas.addMouseMotionListener(this);
       glCanvas.addMouseWheelListener(this);

       frame = new JFrame ("Observed image 3D");
       frame.addWindowListener(this);
       frame.getContentPane().setLayout(new BorderLayout());
       frame.getContentPane().add(glCanvas, BorderLayout.CENTER);
       
       // Created stopped; nothing is redrawn continuously until start() is called.
       animator = new FPSAnimator(glCanvas, 60);
       frame.setSize(800, 600);
       frame.setVisible(true);
    }

    public void start() 
    {
	    animator.start();
    }

    /**
     * Draws red, green and blue axes from -40 to 40 with labels at 35; lighting is switched off so
     * the plain colours show, then switched back on.
     */
    public void DrawCooSystem(GL2 gl)
    {
    	gl.glDisable(GL_LIGHTING);
    	gl.glColor3f(1.0f, 0.0f, 0.0f);
        gl.glRasterPos3f(35.0f, 0.0f, 0.0f);
        glut.glutBitmapString(GLUT.BITMAP_HELVETICA_18,"X");
        gl.glColor3f(0.0f, 1.0f, 0.0f);
        gl.glRasterPos3f(0.0f, 35.0f, 0.0f);
        glut.glutBitmapString(GLUT.BITMAP_HELVETICA_18,"Y");
        gl.glColor3f(0.0f, 0.0f, 1.0f);
        gl.glRasterPos3f(0.0f, 0.0f, 35.0f);
        glut.glutBitmapString(GLUT.BITMAP_HELVETICA_18,"Z");
        
        gl.glBegin(GL_LINES);
        	gl.glColor3f(1.0f, 0.0f, 0.0f);
            gl.glVertex3f(-40.0f,  0.0f, 0.0f);
            gl.glVertex3f( 40.0f,  0.0f, 0.0f);
            gl.glColor3f(0.0f, 1.0f, 0.0f);
            gl.glVertex3f( 0.0f, -40.0f, 0.0f);
            gl.glVertex3f( 0.0f,  40.0f, 0.0f);
            gl.glColor3f(0.0f, 0.0f, 1.0f);
            gl.glVertex3f( 0.0f, 0.0f, -40.0f);
            gl.glVertex3f( 0.0f, 0.0f,  40.0f);
        gl.glEnd();
        gl.glEnable( GL_LIGHTING );
    } 

    public void display(GLAutoDrawable gLDrawable) 
    {
    	
        GL2 gl = gLDrawable.getGL().getGL2();
        // The depth buffer must be cleared each frame because depth testing is enabled in init.
        gl.glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT );
        gl.glLoadIdentity(); 
        // Set the camera
        setCamera(gl, glu, distance);
        
        // setCamera leaves an identity modelview, so these rotations apply only to the list: first
        // about x, then about y.
        gl.glRotatef(angleX, 1.0f, 0.0f, 0.0f);
        gl.glRotatef(angleY, 0.0f, 1.0f, 0.0f);
        
        // Replays the geometry compiled in init; the voxel data is not reread from Main per frame.
        gl.glCallList(Myobject);
        gl.glLoadIdentity(); 
        gl.glFlush();
    }

    /**
     * Rebuilds the projection each frame from the canvas's current size, so a resize or a new
     * distance shows on the next frame; the look-at goes onto the projection matrix and the
     * modelview is reset.
     */
    private void setCamera(GL2 gl, GLU glu, float distance) 
    {
      gl.glMatrixMode(GL_PROJECTION);
      gl.glLoadIdentity();

      // For example, a 700 by 500 canvas gives a ratio of 1.4.
      float widthHeightRatio = (float) glCanvas.getSize().width / (float) glCanvas.getSize().height;
      glu.gluPerspective(60, widthHeightRatio, 1, 10000);
      glu.gluLookAt(0, 0, distance, 0, 0, 0, 0, 1, 0);

      gl.glMatrixMode(GL_MODELVIEW);
      gl.glLoadIdentity();
    }
    
    /**
     * Emits one box per run of consecutive nonzero voxels along x, so a fully set row costs one
     * box instead of dimX cubes; it is called only while the display list is being compiled in
     * init.
     */
    public void DrawObject(GL2 gl)
    {
 	  int slice = dimY*dimX;
 	  int count = 0;
 	  float  wC = 0;
 	  
 	  // These start values centre the volume on the origin: with dimX 4 and vsX 1, x0 is -1.5 and
 	  // voxel centres fall at -1.5, -0.5, 0.5 and 1.5.
 	  float z0 = -(dimZ * vsZ /2)+vsZ/2;
 	  float y0 = -(dimY * vsY /2)+vsY/2;
 	  float x0 = -(dimX * vsX /2)+vsX/2;
 	  
 	  //Material
 	  float[] rgba = {0.8f, 0.8f, 0.8f, 1f};
 	  gl.glMaterialfv(GL_FRONT_AND_BACK, GL_DIFFUSE, rgba, 0);
      gl.glMaterialfv(GL_FRONT_AND_BACK, GL_SPECULAR, rgba, 0);
      gl.glMaterialf(GL_FRONT_AND_BACK, GL_SHININESS, 60);

 	  float z = z0;
        for (int k = 0; k < dimZ; k++)
        {                
            float y = y0;
           for (int j = 0; j < dimY; j++)
           {
               float x = x0;
               for (int i = 0; i < dimX; i++)
               {       
                   // Data is laid out x fastest, then y, then z; slice is the size of one xy
                   // plane.
                   int index = k * slice + j * dimX + i;  
                   if(Main.ObservedImageData[index ]!=0)
                   { 
                	   // Merge the run of set voxels in this row into one box
                	   wC = wC + 1;
                	   // The i+wC < dimX test keeps a run inside the current row, so it never
                	   // reads into the next row.
                	   while( i+wC < dimX && Main.ObservedImageData[ index + (int) wC ] != 0 )
                	   {
                		   wC = wC+1;
                	   }
                	   // Box centre along x; with a run of 3 voxels at spacing 1, centre = x + 1,
                	   // width = 3.
                	   float x1 = x+(wC-1)*vsX/2; 
                	   DrawCube(gl,x1,y,z,wC*vsX);
                	   count++;
                	   // Moves i to the voxel that ended the run (a zero, or past the row end);
                	   // the loop's i++ then skips it, which is why x advances by wC+1 spacings
                	   // below.
                	   i=(int) (i+wC);
                   }
                   
                   // With no voxel set, wC is 0 and x moves one spacing; after a run of 3 it moves
                   // 4 spacings, keeping x in step with i.
                   x = x+(wC+1)*vsX;
                   wC=0;
               }
               y = y+vsY;
           }
           z=z+vsZ;
        }	
   }
    
    /**
     * Draws an axis-aligned box centred on (x, y, z) with full x width dX and one voxel spacing in
     * y and z. Each face is wound counter-clockwise as seen from the side its normal points to,
     * which keeps the outer faces visible under the back-face culling enabled in init.
     */
    public void DrawCube(GL2 gl, float x, float y, float z,float dX)
    {
    	float dY=vsY/2;
    	float dZ=vsZ/2;
    	dX = dX/2;
    	gl.glBegin(GL_QUADS);
	    	gl.glNormal3f(0.0f, 1.0f, 0.0f);
	    	gl.glVertex3f(x + dX, y + dY, z - dZ);
	        gl.glVertex3f(x - dX, y + dY, z - dZ);
	        gl.glVertex3f(x - dX, y + dY, z + dZ);
	        gl.glVertex3f(x + dX, y + dY, z + dZ);

    	gl.glNormal3f(0.0f, -1.0f, 0.0f);
	        gl.glVertex3f(x + dX, y - dY, z + dZ);
	        gl.glVertex3f(x - dX, y - dY, z + dZ);
	        gl.glVertex3f(x - dX, y - dY, z - dZ);
	        gl.glVertex3f(x + dX, y - dY, z - dZ);

    	gl.glNormal3f(0.0f, 0.0f, 1.0f);
	        gl.glVertex3f(x + dX, y + dY, z + dZ);
	        gl.glVertex3f(x - dX, y + dY, z + dZ);
	        gl.glVertex3f(x - dX, y - dY, z + dZ);
	        gl.glVertex3f(x + dX, y - dY, z + dZ);
	
    	gl.glNormal3f(0.0f, 0.0f, -1.0f);
	        gl.glVertex3f(x + dX, y - dY, z - dZ);
	        gl.glVertex3f(x - dX, y - dY, z - dZ);
	        gl.glVertex3f(x - dX, y + dY, z - dZ);
	        gl.glVertex3f(x + dX, y + dY, z - dZ);

    	gl.glNormal3f(-1.0f, 0.0f, 0.0f);
	        gl.glVertex3f(x - dX, y + dY, z + dZ);
	        gl.glVertex3f(x - dX, y + dY, z - dZ);
	        gl.glVertex3f(x - dX, y - dY, z - dZ);
	        gl.glVertex3f(x - dX, y - dY, z + dZ);
	
    	gl.glNormal3f(1.0f, 0.0f, 0.0f);
	        gl.glVertex3f(x + dX, y + dY, z - dZ);
	        gl.glVertex3f(x + dX, y + dY, z + dZ);
	        gl.glVertex3f(x + dX, y - dY, z + dZ);
	        gl.glVertex3f(x + dX, y - dY, z - dZ);
        gl.glEnd();
    }
  
   public void init(GLAutoDrawable gLDrawable) 
   {
    	GL2 gl = gLDrawable.getGL().getGL2();
    	
    	// The geometry is compiled once here, before any display call replays Myobject.
    	Myobject = gl.glGenLists(1);
    	gl.glNewList(Myobject, GL_COMPILE);
        DrawObject(gl);
        gl.glEndList();
        
        // Checks if the program fails to allocate memory to draw the 3D image.
        if (gl.glGetError()==GL_OUT_OF_MEMORY)
        {
	      // Only GL_OUT_OF_MEMORY is acted on; the dialog blocks, then the whole application
	      // exits.
	      JOptionPane.showMessageDialog(null,"There is not enough memory to generate the 3D image!\nPlease try to allocate more heap space.The program will now exit!", "Error!", JOptionPane.ERROR_MESSAGE);
	      System.exit(0);
	    }
	    gl.glClearColor(0.0f,0.0f,0.0f, 0.0f);	    
	    gl.glShadeModel(GL_SMOOTH);
	    // Culling back faces depends on the face winding in DrawCube.
	    gl.glCullFace(GL_BACK);
	    gl.glEnable(GL_CULL_FACE);
	    
	    //light
	    float[] lightPos = {-300f, 400f, 250f, 1f};
	    float[] lightColorDiff = {0.9f, 0.8f, 0.7f, 1.0f};
	    float[] lightColorSpecular = {0.9f, 0.9f, 0.9f, 1.0f};
	    
	    // The w of 1 makes this a positional light at (-300, 400, 250).
	    gl.glLightfv(GL_LIGHT1, GL_POSITION, lightPos,0);
	    gl.glLightfv(GL_LIGHT1, GL_DIFFUSE, lightColorDiff,0);
	    gl.glLightfv(GL_LIGHT1, GL_SPECULAR, lightColorSpecular,0);
	    gl.glEnable(GL_LIGHT1);
	    
	    gl.glEnable(GL_LIGHTING);
	    
	    gl.glClearDepth(1.0f);
	    gl.glEnable(GL_DEPTH_TEST);
	    // LEQUAL lets a surface at equal depth replace what is already drawn.
	    gl.glDepthFunc(GL_LEQUAL);
	    gl.glHint(GL_PERSPECTIVE_CORRECTION_HINT, GL_NICEST);  
    }

    /**
     * Height is clamped to 1 before the division; the projection set here is replaced by setCamera
     * on the next display.
     */
    public void reshape(GLAutoDrawable gLDrawable, int x, int y, int width, int height) 
    {
  
    	GL2 gl = gLDrawable.getGL().getGL2();
   
        if (height <= 0) 
            height = 1;
        float h = (float) width / (float) height;
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL_PROJECTION);
        gl.glLoadIdentity();
        glu.gluPerspective(60.0, h, 1, 10000);
        glu.gluLookAt(0, 0, distance, 0, 0, 0, 0, 1, 0);
        gl.glMatrixMode(GL_MODELVIEW);
        gl.glLoadIdentity();
    }


    public void displayChanged(GLAutoDrawable gLDrawable, boolean modeChanged, boolean deviceChanged) 
    {
    }

	public void  dispose(GLAutoDrawable arg0)
	{
	}

    public void kill() 
    {
    	// Disposing the frame fires windowClosed, which stops the animator and lowers
    	// Main.allReady3D.
    	frame.dispose();
    }

    @Override
	public void mouseDragged(MouseEvent e) 
    {
    	// Any movement left or up turns by -3 degrees and right or down by +3, however far the
    	// pointer moved, so rotation speed follows the event rate.
    	x=e.getX();
    	y=e.getY();

    	if ((x-xPrev)<0) angleY = (float) (angleY - 3.0);
    	else if ((x-xPrev)>0) angleY = (float) (angleY + 3.0);
    	
    	if ((y-yPrev)<0) angleX = (float) (angleX - 3.0);
    	else if ((y-yPrev)>0) angleX = (float) (angleX + 3.0);

    	xPrev = x;
    	yPrev = y;
	}

	@Override
	public void mouseMoved(MouseEvent e) {}
	
	@Override
	public void mouseClicked(MouseEvent e){}

	@Override
	public void mouseEntered(MouseEvent e){}

	@Override
	public void mouseExited(MouseEvent e)  {}

	@Override
	public void mousePressed(MouseEvent e) 
	{
		// Seeds the previous position so the first drag event compares against the press point
		// rather than an old drag.
		xPrev=e.getX();
    	yPrev=e.getY();
	}

	@Override
	public void mouseReleased(MouseEvent e) {}
	
	@Override
	public void windowActivated(WindowEvent e) {}

	@Override
	public void windowClosed(WindowEvent e){
		// Stops display calls for the canvas of the closed window.
		animator.stop();
		// Undoes the increment from windowOpened. Registration stays enabled while both images
		// counted by allReady are there.
		Main.allReady3D--;
		if (Main.allReady!=2)
			Main.btnStartRegistration.setEnabled(false);
	}

	@Override
	public void windowClosing(WindowEvent e) 
	{
		// Clears the checkbox in Main tied to this window, then disposes the frame, which leads to
		// windowClosed.
		Main.chckbxNewCheckBox_1.setSelected(false);
		frame.dispose();
	}

	@Override
	public void windowDeactivated(WindowEvent e){}

	@Override
	public void windowDeiconified(WindowEvent e){}

	@Override
	public void windowIconified(WindowEvent e){}

	@Override
	public void windowOpened(WindowEvent e) 
	{
		// Counts open 3D windows in Main; the registration button is enabled once the count
		// reaches 2.
		Main.allReady3D++;
		if  (Main.allReady3D==2)
			Main.btnStartRegistration.setEnabled(true);
		
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) 
	{
		// A negative rotation moves the camera 6 units farther away, any other value 6 units
		// closer; the change shows on the next frame through setCamera.
		int notches = e.getWheelRotation();
	    if (notches < 0)
	    	distance = distance + 6;
	    else 
	    	distance =distance - 6;
	}

}
