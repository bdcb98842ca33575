/*
 * Opens a Swing window holding an OpenGL canvas that renders the voxel volume in Main.XorImage in
 * 3D. The volume is drawn as boxes, one per run of equal voxels along a row: voxels valued 5 are
 * red, 10 green and 15 translucent yellow. init compiles each color into its own display list
 * once, and display replays the lists every frame under the camera and the mouse-driven rotation.
 * Mouse drags change the rotation angles, the wheel changes the camera distance, and the window
 * events update counters and controls shared with Main.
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
import javax.swing.JOptionPane;

import main.Main;

public class RenderResult3Dcolored implements GLEventListener, MouseListener, MouseMotionListener, WindowListener,MouseWheelListener

{
	 /**
	  * Static, so a second instance replaces these, and kill and the listeners then act on the
	  * newest window.
	  */
	 private static javax.swing.JFrame frame;
		private static GLCanvas glCanvas;
		private static FPSAnimator animator;
		private GLUT glut = new GLUT();
		/**
		 * Copied from Main when the object is built, so the display lists reflect the volume size
		 * at that moment.
		 */
		int dimX=Main.XorFrame.x;
		int dimY=Main.XorFrame.y;
		int dimZ=Main.XorFrame.z;
		/**
		 * Step between neighbouring voxel centres on each axis, and also the box size along y and
		 * z.
		 */
		float vsX=Main.sVx;
		float vsY=Main.sVy;
		float vsZ=Main.sVz;
		/**
		 * Eye position on the +z axis, read by setCamera each frame and changed by the mouse
		 * wheel.
		 */
		float distance = 400;
		private GLU glu = new GLU();
		/**
		 * Display list names from glGenLists, valid only after init has run on the GL context.
		 */
		private int MyobjectY;
		private int MyobjectG;
		private int MyobjectR;
		/**
		 * Rotation in degrees about x and y, applied in display after the camera transform.
		 */
		float angleX=0f;
		float angleY=0f;
		/**
		 * Last mouse position; mousePressed resets it so a drag compares against the press point.
		 */
		int xPrev=1;
		int yPrev=1;
		int x=1;
		int y=1;
		
	/**
	 * Builds the canvas, registers this object as GL, mouse and wheel listener, and shows the
	 * frame. The animator is created here but only runs after start(), so until then no frames are
	 * pushed.
	 */
	public RenderResult3Dcolored() {
		
		 	   GLProfile profile = GLProfile.get(GLProfile.GL2);
		        GLCapabilities capabilities = new GLCapabilities(profile);
		        glCanvas = new GLCanvas(capabilities);
		        glCanvas.setSize(700, 500);
		        glCanvas.setIgnoreRepaint(true);
		       
		        // Register GL and mouse listeners
		        glCanvas.addGLEventListener(this);
		        glCanvas.addMouseListener(this);
		        glCanvas.addMouseMotionListener(this);
		        glCanvas.addMouseWheelListener(this);
		        
		        frame= new javax.swing.JFrame ("Result image 3D - red: registered, green: source, transparent yellow: overlapping");
		        frame.addWindowListener(this);
		        frame.getContentPane().setLayout(new BorderLayout());
		        frame.getContentPane().add(glCanvas, BorderLayout.CENTER);
		        // Drives display at up to 60 frames per second once started.
		        animator = new FPSAnimator(glCanvas, 60);

		        // Set the size of the frame
		        frame.setSize(800, 600);
		        frame.setVisible(true);

		        
		        
	}
	
	/**
	 * Must follow the constructor; without it the canvas is not redrawn, because repaint is
	 * ignored.
	 */
	public void start(){
		
		animator.start();
	}
	
	   /**
	    * Draws three colored axis lines from -40 to 40 and labels them at 35 on each positive
	    * axis.
	    */
	   public void DrawCooSystem(GL2 gl){
			 
	    	
    		    	 
	    
	    	
			 // With lighting on, glColor3f would be ignored in favour of the material, so it is
			 // switched off for the axes and back on at the end.
			 gl.glDisable(GL2.GL_LIGHTING);
			
								
				gl.glColor3f(1.0f, 0.0f, 0.0f);
	            gl.glRasterPos3f(35.0f,0.0f,0.0f);
	            glut.glutBitmapString(GLUT.BITMAP_HELVETICA_18, "X"); // Axis label
	            
				gl.glColor3f(0.0f, 1.0f, 0.0f);
	            gl.glRasterPos3f(0.0f,35.0f,0.0f);
	            glut.glutBitmapString(GLUT.BITMAP_HELVETICA_18, "Y"); // Axis label
	            
				gl.glColor3f(0.0f, 0.0f, 1.0f);
	            gl.glRasterPos3f(0.0f, 0.0f, 35.0f);
	            glut.glutBitmapString(GLUT.BITMAP_HELVETICA_18, "Z"); // Axis label
	            
	            gl.glBegin(GL2.GL_LINES);
	            
				gl.glColor3f(1.0f, 0.0f, 0.0f);
				gl.glVertex3f(-40.0f, 0.0f, 0.0f);
				gl.glVertex3f(40.0f, 0.0f, 0.0f);
				
				gl.glColor3f(0.0f, 1.0f, 0.0f);
				gl.glVertex3f(0.0f,-40.0f, 0.0f);
				gl.glVertex3f(0.0f,40.0f, 0.0f);
				
				gl.glColor3f(0.0f, 0.0f, 1.0f);
				gl.glVertex3f(0.0f,0.0f, -40.0f);
				gl.glVertex3f(0.0f,0.0f, 40.0f);
				
	            gl.glEnd();
	             
	            gl.glEnable(GL2.GL_LIGHTING);
			
	            
			  }

		/**
		 * Per frame: clear, set the camera, rotate by angleX then angleY, and replay the three
		 * display lists.
		 */
		public void display(GLAutoDrawable gLDrawable) 
		{
			
			GL2 gl = gLDrawable.getGL().getGL2();
	        
	        gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
	        gl.glLoadIdentity();
	        // Rebuilds the projection every frame, so a wheel change to distance or a canvas
	        // resize shows on the next frame.
	        setCamera(gl, glu, distance);
	        gl.glRotatef(angleX, 1.0f, 0.0f, 0.0f);    	// Rotate By X
	            gl.glRotatef(angleY, 0.0f, 1.0f, 0.0f);    	// Rotate By Y
	        
	             	//call the compiled display lists
	             gl.glCallList(MyobjectR);
	             gl.glCallList(MyobjectG);
	             // The translucent yellow list comes last, so it blends over the opaque red and
	             // green boxes already in the depth buffer.
	             gl.glCallList(MyobjectY);
	             
	             
	             gl.glLoadIdentity();
	        	
	        	
	        gl.glFlush();
	        
	       
	   
		}
		
		
		/**
		 * Projection is a 60 degree perspective with near 1 and far 10000, using the current
		 * canvas aspect ratio. The eye is placed at (0,0,distance) looking at the origin, and
		 * modelview is left as identity.
		 */
		private void setCamera(GL2 gl, GLU glu, float distance) {
	        // Change to projection matrix.
	        gl.glMatrixMode(GL2.GL_PROJECTION);
	        gl.glLoadIdentity();

	        float widthHeightRatio = (float) glCanvas.getSize().width/ (float) glCanvas.getSize().height;
	        glu.gluPerspective(60, widthHeightRatio, 1, 10000);
	        glu.gluLookAt(0, 0, distance, 0, 0, 0, 0, 1, 0);

	        gl.glMatrixMode(GL2.GL_MODELVIEW);
	        gl.glLoadIdentity();

	     	        
	    }
		
		/**
		 * Walks the volume slice by slice (z), row by row (y) and along x, tracking each voxel's
		 * world centre. Each horizontal run of voxels equal to 10 becomes one box, which cuts the
		 * number of quads compared with one cube per voxel.
		 */
		public void DrawObjectG(GL2 gl){
		    
		    
		    // Voxels per z slice; x varies fastest in the flat array.
		    int slice=dimY*dimX;
			int count=0;
			float wC=0;
			// Centres the volume on the origin. Example: dimZ=100 and vsZ=2 give initZ = -100 +
			// 1 = -99.
			float initZ=-(dimZ*vsZ/2)+vsZ/2;
			float initY=-(dimY*vsY/2)+vsY/2;
			float initX=-(dimX*vsX/2)+vsX/2;
		    float[] colorZ={0.0f,1.0f,0.0f,1.0f};
		    
		    gl.glMaterialfv(GL2.GL_FRONT_AND_BACK,GL2.GL_DIFFUSE,colorZ,0);
		    gl.glMaterialfv(GL2.GL_FRONT_AND_BACK,GL2.GL_SPECULAR,colorZ,0);
		    gl.glMaterialf(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 60);
		    
			//init actual coordinates
			float z=initZ;
			  
			  for (int k=0;k<dimZ;k++)
			  {
				  float y=initY;
				  for (int j=0;j<dimY;j++)
				  {
					  float x=initX;
					  for (int i=0;i<dimX;i++)
					  { // if a voxel is set
						  // Flat index: dimX=4, dimY=3 gives slice 12, so voxel i=1, j=2, k=1 is
						  // 12+8+1=21.
						  int index=k*slice+j*dimX+i;
						  if (Main.XorImage[index]==10)
						  {  //lookahead and drawing of wide cubes, limited to the current row
							// wC becomes the run length. The while only reads index+wC while
							// i+wC<dimX, so it never crosses into the next row.
							wC+=1;
							while (i+wC<dimX && (Main.XorImage[index+(int)wC]==10)){
							wC+=1;
							}
						    //invoke drawcube method 
								  // counting total number of cubes
						    DrawCube(gl, x+(((wC-1)*vsX)/2), y, z, wC*vsX);
							// The box centre is moved half a run to the right: vsX=2, run of 3 at
							// x=10 gives centre 12 and width 6, spanning 9 to 15.
							count++;
							// After i+=wC the loop's i++ also skips the voxel just past the run.
							// That voxel either ended the run by not being 10 or lies past the
							// row, and x advances by wC+1 steps to match.
							i+=wC;
							}
						  x+=(wC+1)*vsX;
						  // wC is zero for unset voxels, so x then advances by exactly one step.
						  wC=0;
						  // update x coordinate
											  
					  }
					  y+=vsY;
					  //update y coordinate
				  }
				  z+=vsZ;
				  //udpate z coordinate
				  
			  }
		  }
		  
		  /**
		   * Same run-length walk as DrawObjectG, but for voxels equal to 5, with an opaque red
		   * material.
		   */
		  public void DrawObjectR(GL2 gl){

			    
			    int slice=dimY*dimX;
				int count=0;
				float wC=0;
				float initZ=-(dimZ*vsZ/2)+vsZ/2;
				float initY=-(dimY*vsY/2)+vsY/2;
				float initX=-(dimX*vsX/2)+vsX/2;
			    float[] colorZ={1.0f,0.0f,0.0f,1.0f};
			    
			    
			    
			    gl.glMaterialfv(GL2.GL_FRONT_AND_BACK,GL2.GL_DIFFUSE,colorZ,0);
			    gl.glMaterialfv(GL2.GL_FRONT_AND_BACK,GL2.GL_SPECULAR,colorZ,0);
			    gl.glMaterialf(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 60);
			    
				//init actual coordinates
				float z=initZ;
				  
				  for (int k=0;k<dimZ;k++)
				  {
					  float y=initY;
					  for (int j=0;j<dimY;j++)
					  {
						  float x=initX;
						  for (int i=0;i<dimX;i++)
						  { // if a voxel is set
							  int index=k*slice+j*dimX+i;
							  if (Main.XorImage[index]==5)
							  {  //lookahead and drawing of wide cubes, limited to the current row
								wC+=1;
								while (i+wC<dimX && (Main.XorImage[index+(int)wC]==5)){
								wC+=1;
								}
							    //invoke drawcube method 
									  // counting total number of cubes
						    DrawCube(gl, x+(((wC-1)*vsX)/2), y, z, wC*vsX);
								count++;
								i+=wC;
								}
							  x+=(wC+1)*vsX;
							  wC=0;
							  // update x coordinate
												  
						  }
						  y+=vsY;
						  //update y coordinate
					  }
					  z+=vsZ;
					  //udpate z coordinate
					  
				  }
			  }
		  
		  /**
		   * Same walk for voxels equal to 15, drawn with a nearly transparent yellow material.
		   * Because it is compiled into a display list, the blend and depth-mask changes replay on
		   * every call.
		   */
		  public void DrawObjectY(GL2 gl){

			    
			    int slice=dimY*dimX;
				int count=0;
				float wC=0;
				float initZ=-(dimZ*vsZ/2)+vsZ/2;
				float initY=-(dimY*vsY/2)+vsY/2;
				float initX=-(dimX*vsX/2)+vsX/2;
			    // Standard alpha blending: each box adds 2.5 percent yellow over what is already
			    // drawn, so overlap looks denser where many boxes stack.
			    gl.glEnable ( GL2.GL_BLEND );
			    gl.glBlendFunc ( GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA );
			    // Translucent boxes still test depth but do not write it, so one yellow box cannot
			    // hide another one behind it.
			    gl.glDepthMask(false);
			    
			    float[] colorZ={1.0f,1.0f,0.0f,0.025f};
			    
			    gl.glMaterialfv(GL2.GL_FRONT_AND_BACK,GL2.GL_DIFFUSE,colorZ,0);
			    gl.glMaterialfv(GL2.GL_FRONT_AND_BACK,GL2.GL_SPECULAR,colorZ,0);
			    gl.glMaterialf(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 60);
			    
			    
				//init actual coordinates
				float z=initZ;
				  
				  for (int k=0;k<dimZ;k++)
				  {
					  float y=initY;
					  for (int j=0;j<dimY;j++)
					  {
						  float x=initX;
						  for (int i=0;i<dimX;i++)
						  { // if a voxel is set
							  int index=k*slice+j*dimX+i;
							  if (Main.XorImage[index]==15)
							  {  //lookahead and drawing of wide cubes, limited to the current row
								wC+=1;
								while (i+wC<dimX && (Main.XorImage[index+(int)wC]==15)){
								wC+=1;
								}
							    //invoke drawcube method 
									  // counting total number of cubes
						    DrawCube(gl, x+(((wC-1)*vsX)/2), y, z, wC*vsX);
								count++;
								i+=wC;
								}
							  x+=(wC+1)*vsX;
							  wC=0;
							  // update x coordinate
												  
						  }
						  y+=vsY;
						  //update y coordinate
					  }
					  z+=vsZ;
					  //udpate z coordinate
					  
				  }
				  // Restores depth writes and disables blending so the next frame's clear and
				  // opaque lists are unaffected.
				  gl.glDepthMask(true);
				  gl.glDisable ( GL2.GL_BLEND );
			  }
		  
		  /**
		   * Emits one axis-aligned box as six quads centred at (x,y,z): width dX along x, and vsY,
		   * vsZ along y and z. Each face is wound counter-clockwise seen from outside and given an
		   * outward normal, so the back-face culling set in init drops the hidden faces and
		   * lighting shades the visible ones.
		   */
		  public void DrawCube(GL2 gl, float x,float y,float z, float dX){
		     
			  // Half extents; dX arrives as the full run width and is halved below.
			  float dY=vsY/2;
			  float dZ=vsZ/2;
			  dX=dX/2;

			  
		      gl.glBegin(GL2.GL_QUADS);
		       
		      gl.glNormal3f( 0.0f, 1.0f, 0f);
		      gl.glVertex3f(x+dX, y+dY, z-dZ);         // Top-right
		      gl.glVertex3f(x-dX, y+dY, z-dZ);         // Top-left
		      gl.glVertex3f(x-dX, y+dY, z+dZ);         // Bottom-left
		      gl.glVertex3f(x+dX, y+dY, z+dZ);         // Bottom-right
		      
		      gl.glNormal3f( 0.0f, -1.0f, 0f);
		      gl.glVertex3f(x+dX, y-dY, z+dZ);         // Top-right
		      gl.glVertex3f(x-dX, y-dY, z+dZ);         // Top-left
		      gl.glVertex3f(x-dX, y-dY, z-dZ);         // Bottom-left
		      gl.glVertex3f(x+dX, y-dY, z-dZ);         // Bottom-right
		      
		      gl.glNormal3f( 0.0f, 0.0f, 1.0f);
		      gl.glVertex3f(x+dX, y+dY,z+dZ);         // Top-right
		      gl.glVertex3f(x-dX, y+dY,z+dZ);         // Top-left
		      gl.glVertex3f(x-dX, y-dY,z+dZ);         // Bottom-left
		      gl.glVertex3f(x+dX, y-dY,z+dZ);         // Bottom-right
		       
		      gl.glNormal3f( 0.0f, 0.0f, -1.0f);
		      gl.glVertex3f(x+dX, y-dY,z-dZ);         // Top-right
		      gl.glVertex3f(x-dX, y-dY,z-dZ);         // Top-left
		      gl.glVertex3f(x-dX, y+dY,z-dZ);         // Bottom-left
		      gl.glVertex3f(x+dX, y+dY,z-dZ);         // Bottom-right
		       
		      gl.glNormal3f( -1.0f, 0.0f, 0.0f);
		      gl.glVertex3f(x-dX, y+dY,z+dZ);         // Top-right
		      gl.glVertex3f(x-dX, y+dY,z-dZ);         // Top-left
		      gl.glVertex3f(x-dX, y-dY,z-dZ);         // Bottom-left
		      gl.glVertex3f(x-dX, y-dY,z+dZ);         // Bottom-right
		       
		      gl.glNormal3f( 1.0f, 0.0f, 0.0f);
		      gl.glVertex3f(x+dX, y+dY,z-dZ);         // Top-right
		      gl.glVertex3f(x+dX, y+dY,z+dZ);         // Top-left
		      gl.glVertex3f(x+dX, y-dY,z+dZ);         // Bottom-left
		      gl.glVertex3f(x+dX, y-dY,z-dZ);         // Bottom-right
		       
		      gl.glEnd();  // End of drawing color-cube
		      
		  }
		
		/**
		 * Runs once on the GL context before any display. It compiles the three colored display
		 * lists, then sets the clear color, culling, one light and depth testing.
		 */
		public void init(GLAutoDrawable gLDrawable) 
		{
			
			
			GL2 gl = gLDrawable.getGL().getGL2();
			
			//calc and create the ObjectG
			MyobjectG=gl.glGenLists(1);
			// GL_COMPILE only records the calls, so the voxel walk costs time here, not in each
			// frame.
			gl.glNewList(MyobjectG,GL2.GL_COMPILE);
			//here are the different DrawMethods Called
			DrawObjectG(gl);
			gl.glEndList();
			
			//check for oom and end program in case of oom
		    if(gl.glGetError() == 1285 ) {
		    	// An error code equal to 1285 after compiling a list is treated as out of memory:
		    	// a dialog is shown, then the whole JVM exits.
		    	JOptionPane.showMessageDialog(null, "There is not enough memory to generate the 3D image!\nPlease try to allocate more heap space."
		    			+"The program will now exit!", "Error!", JOptionPane.ERROR_MESSAGE);
			 System.exit(0);
		    }

			//calc and create the ObjectR
			MyobjectR=gl.glGenLists(1);
			gl.glNewList(MyobjectR,GL2.GL_COMPILE);
			//here are the different DrawMethods Called
			DrawObjectR(gl);
			gl.glEndList();
			
			//check for oom and end program in case of oom
		    if(gl.glGetError() == 1285 ) {
		    	JOptionPane.showMessageDialog(null, "There is not enough memory to generate the 3D image!\nPlease try to allocate more heap space."
		    			+"The program will now exit!", "Error!", JOptionPane.ERROR_MESSAGE);
			 System.exit(0);
		    }

			
			
			//calc and create the ObjectY
			MyobjectY=gl.glGenLists(1);
			gl.glNewList(MyobjectY,GL2.GL_COMPILE);
			//here are the different DrawMethods Called
			DrawObjectY(gl);
			gl.glEndList();
			
			//check for oom and end program in case of oom
		    if(gl.glGetError() == 1285 ) {
		    	JOptionPane.showMessageDialog(null, "There is not enough memory to generate the 3D image!\nPlease try to allocate more heap space."
		    			+"The program will now exit!", "Error!", JOptionPane.ERROR_MESSAGE);
			 System.exit(0);
		    }

			
			
			
			// Set after the lists are compiled; these are GL state, not part of the lists.
			gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f); 
		    gl.glShadeModel(GL2.GL_SMOOTH);
		    
		    // Relies on the outward counter-clockwise winding in DrawCube.
		    gl.glCullFace(GL2.GL_BACK); 
		    gl.glEnable(GL2.GL_CULL_FACE);
		    
		    // Positional light (w=1), set while modelview is still identity, so it stays fixed
		    // relative to the camera as the volume rotates.
		    float[] lightPos={-300,400,250,1.0f};
		    float[] lightColorDiff={0.9f,0.8f,0.7f,1.0f};
		    float[] lightColorSpecular={0.9f,0.9f,0.9f,1.0f};
		    
		    //enable light1
		    gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_POSITION, lightPos,0);
		    gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_DIFFUSE, lightColorDiff,0);
		    gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_SPECULAR, lightColorSpecular,0);
		    gl.glEnable(GL2.GL_LIGHT1);
		       
		    // Enable lighting in GL
		      gl.glEnable(GL2.GL_LIGHTING);
		      
		// Enable the depth testing
		      gl.glClearDepth(1.0);       // Set clear value
		      // LEQUAL lets fragments at equal depth pass, which matters where box faces meet.
		      gl.glEnable(GL2.GL_DEPTH_TEST);     // Enable Depth test
		      gl.glDepthFunc(GL2.GL_LEQUAL);      // The Type Of Depth Testing To Do

		      // Use perspective correction
		      gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT, GL2.GL_NICEST);

		}
		
		

		/**
		 * Called on resize: sets the viewport to the new size and rebuilds the same projection as
		 * setCamera.
		 */
		public void reshape(GLAutoDrawable gLDrawable, int x, int y, int width, int height) 
		{
			GL2 gl = gLDrawable.getGL().getGL2();
		        
		        // Clamping height to 1 keeps the aspect ratio finite when the canvas is minimised.
		        if (height <= 0) { // avoid a divide by zero error!
		         height = 1;
		        }
		        final float h = (float) width / (float) height;
		        gl.glViewport(0, 0, width, height);
		        gl.glMatrixMode(GL2.GL_PROJECTION);
		        gl.glLoadIdentity();
		        glu.gluPerspective(60.0, h, 1.0, 10000.0);
		        glu.gluLookAt(0,0,distance, 0,0,0, 0,1,0);
		        gl.glMatrixMode(GL2.GL_MODELVIEW);
		        gl.glLoadIdentity();
		}
	
		public void dispose(GLAutoDrawable gLDrawable) 
		{
			
		}

		public void displayChanged(GLAutoDrawable gLDrawable, boolean modeChanged, boolean deviceChanged) 
		{
			
			
		}

		
		/**
		 * Only the direction of movement matters: each drag event turns by 3 degrees whatever the
		 * distance. Dragging 50 pixels right in one event adds 3 to angleY, and vertical motion
		 * drives angleX the same way.
		 */
		public void mouseDragged(MouseEvent e) {
			x=e.getX();
			y=e.getY();
				
		    if (x-xPrev<0){
		    	angleY-=3;
		    	
		    }else if (x-xPrev>0){
		    	angleY+=3;
		    }
		    if (y-yPrev<0){
		    	angleX-=3;
		    	
		    }else if (y-yPrev>0){
		    	angleX+=3;
		    }
		    
		    
		    // Stores this position so the next drag event compares against it.
		    xPrev=x;
		    yPrev=y;
		    
		    
		}
public void mouseMoved(MouseEvent e) {
			
		}
/**
 * Disposes the static frame, which leads Swing to call windowClosed and stop the animator.
 */
public void kill() {
	frame.dispose();
	
}
			
		
		public void mouseClicked(MouseEvent e) {
			
			
		}
		public void mouseEntered(MouseEvent e) {
			
			
		}
		public void mouseExited(MouseEvent e) {
			
			
		}
		/**
		 * Seeds the previous position so the first drag step has a sign relative to the press
		 * point.
		 */
		public void mousePressed(MouseEvent e)
		{
			xPrev=e.getX();
			yPrev=e.getY();
				}
		public void mouseReleased(MouseEvent e) {
			
			
		}
		public void windowActivated(WindowEvent e) {
			
			
		}
		/**
		 * Called after dispose, from either kill or windowClosing. It stops frame pushing before
		 * counters are updated.
		 */
		public void windowClosed(WindowEvent e) {
			animator.stop();
			// Undoes the increment made in windowOpened. Registration stays enabled while both
			// images counted by allReady are there.
			Main.allReady3D--;
			if (Main.allReady!=2)
				Main.btnStartRegistration.setEnabled(false);
			
		}
		/**
		 * Unticks the checkbox in Main, then disposes the frame, which triggers windowClosed.
		 */
		public void windowClosing(WindowEvent e) {
			Main.chckbxShowBothIn.setSelected(false);
			frame.dispose();
			
		}
		public void windowDeactivated(WindowEvent e) {
			
			
		}
		public void windowDeiconified(WindowEvent e) {
			
			
		}
		public void windowIconified(WindowEvent e) {
			
			
		}
		/**
		 * Enables registration once two 3D windows have opened and raised allReady3D to 2.
		 */
		public void windowOpened(WindowEvent e) {
			Main.allReady3D++;
			if (Main.allReady3D==2)
				Main.btnStartRegistration.setEnabled(true);
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {

			// Negative rotation moves the eye 6 units away, and any other value, zero included,
			// moves it 6 closer.
			int notches = e.getWheelRotation();

	       		        
	        // distance has no bound: starting from 400, 67 steps toward the origin give -2,
	        // placing the eye on the -z side.
	        if (notches < 0) {
	        	distance+=6;
	             
	          } else {
	        	  distance-=6;
	          }
		}


}
