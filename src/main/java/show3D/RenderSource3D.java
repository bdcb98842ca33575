/*
 * Shows the source volume from Main as a 3D model that can be rotated and zoomed, in its own
 * window. The constructor builds a frame with a GL canvas and a 60 fps animator. init compiles the
 * volume once into a display list: DrawObject merges each row run of nonzero voxels into one box
 * drawn by DrawCube. On every frame, display sets the camera from distance, applies angleX and
 * angleY and replays the list; the mouse and wheel handlers only change those fields. The window
 * open and close events adjust Main.allReady3D and the registration button.
 */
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

public class RenderSource3D implements GLEventListener, MouseListener, MouseMotionListener,WindowListener, MouseWheelListener {
	
	/**
	 * Static, so each new instance replaces the frame, canvas and animator that kill and the
	 * window handlers act on.
	 */
	private static javax.swing.JFrame frame;
	private static javax.media.opengl.awt.GLCanvas glCanvas;  	
	private static FPSAnimator animator;
	private GLUT glut = new GLUT();
	/**
	 * Sizes and voxel spacings are copied from Main when the object is built, so DrawObject works
	 * on those values.
	 */
	int dimX = Main.sourceImage.dimX;
	int dimY = Main.sourceImage.dimY;
	int dimZ = Main.sourceImage.dimZ;
	float vsX = Main.sVx;
	float vsY = Main.sVy;	
	float vsZ = Main.sVz;	
	/**
	 * Camera position on the +Z axis; each wheel notch moves it by 6.
	 */
	float distance=400.0F;
	private GLU glu =  new GLU();
	/**
	 * Display list id from glGenLists in init, replayed by every display call.
	 */
	private int Myobject;  
	float angleX = 0, angleY = 0;
	/**
	 * Last mouse position, compared with the current one in mouseDragged to get the drag
	 * direction.
	 */
	int xPrev = 1, yPrev = 1, x = 1, y = 1;
	
    /**
     * Constructs the frame holding the GL canvas
     */
    public RenderSource3D() {
	  GLProfile profile = GLProfile.get(GLProfile.GL2);
	  GLCapabilities capabilities = new GLCapabilities(profile);

	  // create a GLCanvas
	  glCanvas = new GLCanvas(capabilities);

	  // sets the size of the canvas
	  glCanvas.setSize(700, 500);
	  
	  // No need for the GLCanvas to perform Repaint calls when it's resized, etc. because FPSAnimator is used!
	  glCanvas.setIgnoreRepaint(true); 

	  glCanvas.addGLEventListener(this);
	  glCanvas.addMouseListener(this);
	  glCanvas.addMouseMotionListener(this);
	  glCanvas.addMouseWheelListener(this);
	  
	  frame = new JFrame ("Source Image 3D");
	  frame.addWindowListener(this);
	  frame.getContentPane().setLayout(new BorderLayout());	  
	  frame.getContentPane().add(glCanvas, BorderLayout.CENTER);
	  
	  animator = new FPSAnimator(glCanvas, 60);
	  frame.setSize(800, 600);				  
	  frame.setVisible(true);
    }  

    /**
     * The canvas ignores repaint requests, so continuous redraws start only once the animator
     * runs.
     */
    public void start(){
    	 animator.start();
    }

    /**
     * Lighting is off while drawing, so the plain glColor values show as they are; it is switched
     * back on at the end. Axes run from -40 to 40, with labels at 35.
     */
    public void DrawCooSystem(GL2 gl){
    	gl.glDisable(GL2.GL_LIGHTING);
		gl.glColor3f(1.0f,0.0f,0.0f);
		gl.glRasterPos3f(35.0f,0.0f,0.0f);
		glut.glutBitmapString(GLUT.BITMAP_HELVETICA_18,"X");

		gl.glColor3f(0.0f,1.0f,0.0f);
		gl.glRasterPos3f(0.0f,35.0f,0.0f);
		glut.glutBitmapString(GLUT.BITMAP_HELVETICA_18,"Y");		

		gl.glColor3f(0.0f,0.0f,1.0f);
		gl.glRasterPos3f(0.0f,0.0f,35.0f);
		glut.glutBitmapString(GLUT.BITMAP_HELVETICA_18,"Z");		

		gl.glBegin(GL2.GL_LINES);
		gl.glColor3f(1.0f,0.0f,0.0f);
		gl.glVertex3f(-40.0f,0.0f,0.0f);
		gl.glVertex3f(40.0f,0.0f,0.0f);

		gl.glColor3f(0.0f,1.0f,0.0f);
		gl.glVertex3f(0.0f,-40.0f,0.0f);
		gl.glVertex3f(0.0f,40.0f,0.0f);

		gl.glColor3f(0.0f,0.0f,1.0f);
		gl.glVertex3f(0.0f,0.0f,-40.0f);
		gl.glVertex3f(0.0f,0.0f,40.0f);
		gl.glEnd();
		gl.glEnable(GL2.GL_LIGHTING);
    }

  /**
   * Rebuilds the camera on every frame, so changes to distance from the wheel show on the next
   * tick. The X and Y rotations are applied to the modelview before the list is replayed, so the
   * volume turns about the origin.
   */
  public void display(GLAutoDrawable gLDrawable) {
	    GL2 gl = gLDrawable.getGL().getGL2();
	    
	    gl.glClear(GL2.GL_COLOR_BUFFER_BIT| GL2.GL_DEPTH_BUFFER_BIT);
		
        gl.glLoadIdentity(); 
        
        setCamera(gl, glu, distance);
              
        gl.glRotatef(angleX, 1.0f, 0.0f, 0.0f);
        gl.glRotatef(angleY, 0.0f, 1.0f, 0.0f);
     
        gl.glCallList(Myobject);
        
	    gl.glLoadIdentity();
	    gl.glFlush();
	  } 
  
	  /**
	   * gluLookAt is multiplied into the projection matrix and the modelview is then reset,
	   * leaving the modelview free for display's rotations. For example, a 700x500 canvas gives an
	   * aspect of 1.4.
	   */
	  private void setCamera(GL2 gl, GLU glu, float distance) {
		
		// Projection
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		
		float widthHeightRatio = (float) glCanvas.getSize().width / glCanvas.getSize().height;
		
        glu.gluPerspective(60, widthHeightRatio, 1, 10000);
		
		glu.gluLookAt(0, 0, distance, 0, 0, 0, 0, 1, 0);		   
		
		gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();

  }  
  
  /**
   * Walks the voxels with x varying fastest (index = k*slice + j*dimX + i), and x, y, z track the
   * centre of the current voxel. The material is set before the loop, so it is recorded in the
   * display list.
   */
  public void DrawObject(GL2 gl){	
	  int slice = dimY*dimX;
	  int index;
	  int k,j,i;
	  float x,y = 0; 
	  float z = 0.0f;
	  float wC =0.0f;	
	  int count = 0;
	  	  
	  // Start coordinates center the volume on the origin. For example, dimX=100 and vsX=2 give x
	  // = -100 + 1.
	  z = -(dimZ*vsZ/2) + vsZ/2;
	  y = -(dimY*vsY/2) + vsY/2;	 
	  x = -(dimX*vsX/2) + vsX/2;
	  
	  float[] mat_diff0 = { 0.8f, 0.8f, 0.8f, 1.0f };
	  gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, mat_diff0, 0);
      gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, mat_diff0, 0);
      gl.glMaterialf(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 60.0f);

	  for(k=0; k<dimZ; k++){		
		  y = -(dimY*vsY/2) + vsY/2;
	      for(j=0; j<dimY; j++){
	    	    x = -(dimX*vsX/2) + vsX/2;
	        	for(i=0; i<dimX; i++){
          		
          		index = k*slice + j*dimX + i;

          		// Any nonzero voxel counts as foreground.
          		if(Main.imageData[index] !=0){

          			// wC counts the run length; the loop stops at the first zero or at the row
          			// end.
          			wC++;
              		   while(i + wC < dimX && Main.imageData[index + (int)wC]!=0){wC++;  //go through the line until background
              			 					if(i + wC >= dimX){break;}
              		   }                			 
                          
               	           DrawCube(gl,x + (wC-1)*vsX/2 , y , z , wC*vsX); // every line will be displayed with a single cube		
               	           // Skipping the run plus the loop's own i++ also passes over the voxel
               	           // after the run, which is background or past the row. For example, a
               	           // run at i=3..5 gives wC=3, and the next i is 7.
               	           i += wC;
               	           count++;
          		}
          		// Advances x by the same wC+1 voxels that i skipped; for a background voxel wC is
          		// 0, so x moves by one vsX.
          		x += (wC+1)*vsX;
          		wC = 0.0f; 			
          	}
          	y += vsY;          	
          }
          z += vsZ;
      }  
  }
  
  /**
   * Draws an axis-aligned box centred at (x,y,z) with full width dX along X and one voxel along Y
   * and Z. Each of the six quads is wound counter-clockwise seen from outside, matching its
   * normal, so the back-face culling set in init keeps the outer faces.
   */
  public void DrawCube(GL2 gl, float x, float y, float z, float dX){
	  
	  float dY = vsY/2;
	  float dZ = vsZ/2;
      // Turns the full widths into half-extents around the centre.
      dX = dX/2;
	  
	    gl.glBegin(GL2.GL_QUADS);
		gl.glNormal3f(0.0f, 1.0f, 0.0f);
		gl.glVertex3f(x + dX, y + dY, z - dZ);
		gl.glVertex3f(x - dX, y + dY, z - dZ);
		gl.glVertex3f(x - dX, y + dY, z + dZ);
		gl.glVertex3f(x+dX,y+dY,z+dZ);

		gl.glNormal3f(0.0f, -1.0f, 0.0f);
		gl.glVertex3f(x+dX,y - dY,z+dZ);
		gl.glVertex3f(x-dX,y - dY,z+dZ);
		gl.glVertex3f(x-dX,y - dY,z-dZ);
		gl.glVertex3f(x+dX,y - dY,z-dZ);

		gl.glNormal3f(0.0f, 0.0f, 1.0f);
		gl.glVertex3f(x+dX,y+dY,z+dZ);
		gl.glVertex3f(x-dX,y+dY,z+dZ);
		gl.glVertex3f(x-dX,y-dY,z+dZ);
		gl.glVertex3f(x+dX,y - dY,z+dZ);

		gl.glNormal3f(0.0f, 0.0f, -1.0f);
		gl.glVertex3f(x+dX,y - dY,z-dZ);
		gl.glVertex3f(x-dX,y - dY,z-dZ);
		gl.glVertex3f(x-dX,y+dY,z-dZ);
		gl.glVertex3f(x+dX,y+dY,z-dZ);

		gl.glNormal3f(-1.0f, 0.0f, 0.0f);
		gl.glVertex3f(x-dX,y+dY,z+dZ);
		gl.glVertex3f(x-dX,y+dY,z-dZ);
		gl.glVertex3f(x-dX,y - dY,z-dZ);
		gl.glVertex3f(x-dX,y - dY,z+dZ);

		gl.glNormal3f(1.0f, 0.0f, 0.0f);
		gl.glVertex3f(x+dX,y+dY,z-dZ);
		gl.glVertex3f(x+dX,y+dY,z+dZ);
		gl.glVertex3f(x+dX,y - dY,z+dZ);
		gl.glVertex3f(x+dX,y - dY,z-dZ);
		gl.glEnd();
  
  }     
  
  /**
   * Records the whole volume into a display list once. The error check catches a list too large
   * for GL memory, and the program then shows a dialog and exits.
   */
  public void init(GLAutoDrawable gLDrawable) {
	  
	  GL2 gl = gLDrawable.getGL().getGL2();	
	  
	  Myobject = gl.glGenLists(1);     
      gl.glNewList (Myobject, GL2.GL_COMPILE);    
      DrawObject(gl);
      gl.glEndList();
	  
	  int error = gl.glGetError();
	  if (error == GL2.GL_OUT_OF_MEMORY){
			JOptionPane.showMessageDialog(null,"There is not enough memory to generate the 3D image!\n" +
					"Please try to allocate more heap space.The program will now exit!","Error!",JOptionPane.ERROR_MESSAGE);      			
		  	System.exit(0);
	 }	  
      
      gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
      gl.glShadeModel(GL2.GL_SMOOTH); 

      // Relies on the outward winding in DrawCube; hidden inner faces are skipped.
      gl.glCullFace(GL2.GL_BACK);
      gl.glEnable(GL2.GL_CULL_FACE); 

      final float[] lightPos = { -300.0f, 400.0f, 250.0f, 1.0f };
      final float[] lightColorDiff  = { 0.9f, 0.8f, 0.7f, 1.0f };
      final float[] lightColorSpecular  = { 0.9f, 0.9f, 0.9f, 1.0f };
      gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_POSITION, lightPos, 0);
      gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_DIFFUSE, lightColorDiff, 0);
      gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_SPECULAR, lightColorSpecular, 0);	
      gl.glEnable(GL2.GL_LIGHT1);
      gl.glEnable(GL2.GL_LIGHTING); 	  
      
      gl.glClearDepth(1.0f);
      gl.glEnable(GL2.GL_DEPTH_TEST);
      gl.glDepthFunc(GL2.GL_LEQUAL);      
      
      gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT, GL2.GL_NICEST);  // request the highest quality perspective correction
	  
  }


  /**
   * A height of zero is raised to 1 so that the aspect ratio never divides by zero.
   */
  public void reshape(GLAutoDrawable gLDrawable, int x, int y, int width, int height) {
	  
        GL2 gl = gLDrawable.getGL().getGL2();
        if (height <= 0) {
            height = 1;
        }
        float h = ((float) width / (float) height);
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        glu.gluPerspective(60.0, h, 1.0, 10000.0);
        glu.gluLookAt(0, 0, distance, 0, 0, 0, 0, 1, 0);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
  }

public void displayChanged(GLAutoDrawable gLDrawable, boolean arg1, boolean arg2) {
  }
  
  /**
   * Disposing the frame fires windowClosed, which stops the animator.
   */
  public void kill(){
	  frame.dispose();
  }

/**
 * Only the direction of each drag event matters: each one turns the model 3 degrees, whatever the
 * distance moved. Horizontal motion turns it about Y, vertical motion about X.
 */
public void mouseDragged(MouseEvent e) {
	
    x = e.getX();
    y = e.getY();

    if ((x-xPrev)<0) {
      angleY -= 3.0;
    }    
    else if ((x-xPrev)>0){
      angleY += 3.0;
    } 
    
    if ((y-yPrev)<0) {
  	  angleX -= 3.0;
  	} 
  	else if ((y-yPrev)>0) {
  	  angleX += 3.0;
  	} 
    
    xPrev = x;
    yPrev = y;
}

public void mouseMoved(MouseEvent e) {

}

/**
 * Resets the reference point so that the first drag event compares against the press position.
 */
public void mousePressed(MouseEvent e) {
    xPrev = e.getX();
    yPrev = e.getY();
}

public void mouseClicked(MouseEvent e) {
	
}

public void mouseEntered(MouseEvent e) {
	
}

public void mouseExited(MouseEvent e) {
	
}

public void mouseReleased(MouseEvent e) {
	
}

public void windowActivated(WindowEvent e) {
	
}

/**
 * The button stays enabled only when Main.allReady is 2.
 */
public void windowClosed(WindowEvent e) {
	animator.stop();
	Main.allReady3D--;
	if(Main.allReady != 2){
	Main.btnStartRegistration.setEnabled(false);
	}
}

/**
 * Unticks the checkbox in Main, then disposes the frame, which leads to windowClosed.
 */
public void windowClosing(WindowEvent e) {
	Main.chckbxNewCheckBox.setSelected(false);
	frame.dispose();
}

public void windowDeactivated(WindowEvent e) {
	
}

public void windowDeiconified(WindowEvent e) {
	
}

public void windowIconified(WindowEvent e) {
	
}

public void windowOpened(WindowEvent e) {
	// The registration button is enabled once this counter reaches 2.
	Main.allReady3D++;
	if(Main.allReady3D==2){Main.btnStartRegistration.setEnabled(true);}
	
}

public void mouseWheelMoved(MouseWheelEvent e) {
	int notches = e.getWheelRotation();
	// A negative rotation moves the camera away by 6; any other value, including 0, moves it
	// closer by 6.
	if (notches < 0) {
		distance+=6;
	} else {
		distance-=6;
	}
}

public void dispose(GLAutoDrawable drawable) {
	
}

}
