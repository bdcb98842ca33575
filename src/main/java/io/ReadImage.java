package io;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import main.Main;

import show2D.ObservedImageFrame;
import show2D.SourceImageFrame;

/**
 * Class to read Medical Analyze .hdr and .img files. <br>
 * It supports files with 8 bit or 16 bit images.
 * 16 bit voxels are reduced to 0 (value 0) or 255 (any other value).
 *
 */
public class ReadImage {

	/**
	 * min value of a pixel or voxel (used for scaling)
	 */
	public int 				minV;
	/**
	 * max value of a pixel or voxel (used for scaling)
	 */
	public int 				maxV;
	/**
	 * width of the image
	 */
	public int 				dimX;
	/**
	 * height of the image
	 */
	public int 				dimY;
	/**
	 * depth of the image
	 */
	public int 				dimZ;
	/**
	 * number of bits per pixel/voxel.<br> Possible values are 8 or 16.
	 */
	public int 				bitpix;
	/**
	 * 0 = opening a source image.<br> any other value = opening an observed image.
	 */
	public int				mode;
	/**
	 * size of the original image
	 */
	public int				size;
	/**
	 * the voxel width in mm or pixel width
	 */
	public float				voxelWidth;
	/**
	 * the voxel height in mm or pixel height
	 */
	public float				voxelHeight;
	/**
	 * the voxel thickness in mm
	 */
	public float				voxelThickness;
	/**
	 * this value is set, when the image is little endian
	 */
	public boolean 				littleEndian;
	/**
	 * the image description, which may contain a stored offset.
	 */
	public String				descrip;
	public	byte[]				header;
	/**
	 * the frame which displays the source image. Only set, when a source image has been opened
	 */
	public SourceImageFrame		frame1;
	/**
	 * the frame which displays the observed image. Only set, when an observed image has been opened.
	 */
	public ObservedImageFrame	frame2;
	
	/**
	 * This method initializes the image reading - reading header and the image data.
	 * @param mode the mode determines what to do after reading the image.<br>Possible values:
	 * <ul>
	 * <li>--> 0 = opening a source image. A loading information is displayed in the upper left part of the main frame.</li>
	 * <li>--> any other value = opening an observed image. A loading information is displayed in the upper left part of the main frame</li>
	 * </ul>
	 */
	public ReadImage (int mode) {
		this.mode = mode;
		if (mode == 1) Main.txtFile = "";
		Read();
	}
	
	/**
	 * Reads the Medical Analyze Image Header
	 * @param hdrfile the header file that has to be read
	 * @throws IOException if a IO error occurs e.g. wrong file name or damaged file or no read permissions.
	 */
	public void readHeader(String hdrfile) throws IOException {
		File f;
		String[] puffer = hdrfile.split("\\.(?=[^.]*$)");
		//Variables for allocation of final pathnames
		String absolutePathHDRExtension = "";
		String absolutePathIMGExtension = "";
		for (int i = 0; i < puffer.length - 1; i++) {
			absolutePathHDRExtension += puffer[i];
			absolutePathIMGExtension += puffer[i];
			Main.txtFile += puffer[i];
		}
		absolutePathHDRExtension += ".hdr";
		absolutePathIMGExtension += ".img";
		Main.txtFile += ".txt";
		f = new File(absolutePathIMGExtension);
		FileInputStream filein = new FileInputStream(absolutePathHDRExtension);
		DataInputStream input = new DataInputStream(filein);
		try {
			int sizeof_hdr;
			byte[]		units = new byte[4];
			int i;
			littleEndian = false;
			sizeof_hdr = input.readInt();
			for (i = 0; i < 10; i++) input.read();
			for (i = 0; i < 18; i++) input.read();
			@SuppressWarnings("unused")
			int extents = input.readInt();
			@SuppressWarnings("unused")
			short session_error = input.readShort();
			@SuppressWarnings("unused")
			byte regular = input.readByte();
			@SuppressWarnings("unused")
			byte hkey_un0 = input.readByte();
			//if dimension > 15, it can't be read because it is not stored correctly -> little endian, read byte by byte
			short dimension = readShort(input);
			//if the image dimension isn't between 0 and 15 -> little endian -> set littleEndian to true
			if (dimension < 0 || dimension > 15) {
				littleEndian = true;
			}
			dimX =readShort(input);
			dimY = readShort(input);
			dimZ = readShort(input);
			short dim_4 = input.readShort();
			//unused data
			for (i = 0; i < 3; i++) dim_4 = input.readShort();
			input.read(units, 0, units.length);
			//unused data
			for(i = 0; i < 8; i++) input.read();
			short unused1 = input.readShort();
			@SuppressWarnings("unused")
			short datatype = readShort(input);
			bitpix = readShort(input);
			short dim_un0 = input.readShort();
			@SuppressWarnings("unused")
			float pixdim0 = input.readFloat();
			voxelWidth = readFloat(input);
			voxelHeight = readFloat(input);
			voxelThickness = readFloat(input);
			for (i = 0; i < 4; i++) pixdim0 = input.readFloat();
			@SuppressWarnings("unused")
			float vox_offset = readFloat(input);
			@SuppressWarnings("unused")
			float funused1 = input.readFloat();
			@SuppressWarnings("unused")
			float funused2 = input.readFloat();
			@SuppressWarnings("unused")
			float funused3 = input.readFloat();
			@SuppressWarnings("unused")
			float cal_max = input.readFloat();
			@SuppressWarnings("unused")
			float cal_min = input.readFloat();
			@SuppressWarnings("unused")
			int compressed = input.readInt();
			@SuppressWarnings("unused")
			int verified = input.readInt();
			maxV = readInt(input);
			minV = readInt(input);
			byte[] b = new byte[80];
		
			for (i = 0; i < b.length; i++) b[i] = input.readByte();
			descrip = new String(b);
			String[] puff = descrip.split(Character.toString('\u0000'));
			try {
				descrip = puff[0];
			} catch (Exception e) {
				descrip = "No_description";
			}
			//offset information correspond to 3 integer values within the image description
			if (mode == 0) {
				try {
					String[] puff2 = puff[0].split(" ");
					Main.SourceOffset[0] = Integer.parseInt(puff2[0]);				
					Main.SourceOffset[1] = Integer.parseInt(puff2[1]);
					Main.SourceOffset[2] = Integer.parseInt(puff2[2]);
				} catch (Exception e) {
					Main.SourceOffset[0] = 0;
					Main.SourceOffset[1] = 0;
					Main.SourceOffset[2] = 0;
				}
			}
			else {
				try {
					String[] puff2 = puff[0].split(" ");
					Main.ObservedOffset[0] = Integer.parseInt(puff2[0]);
					Main.ObservedOffset[1] = Integer.parseInt(puff2[1]);
					Main.ObservedOffset[2] = Integer.parseInt(puff2[2]);
				} catch (Exception e) {
					Main.ObservedOffset[0] = 0;
					Main.ObservedOffset[1] = 0;
					Main.ObservedOffset[2] = 0;
				}
			}
			// unused data
			for (i = 0; i < 24; i++) input.read();
			// orient
			input.read();
			// originator
			for (i = 0; i < 10; i++) input.read();
			// generated
			for (i = 0; i < 10; i++) input.read();
			// scannumber
			for (i = 0; i < 10; i++) input.read();
			// patient_id
			for (i = 0; i < 10; i++) input.read();
			// exp_date
			for (i = 0; i < 10; i++) input.read();
			// exp_time
			for (i = 0; i < 10; i++) input.read();
			// hist_un0
			for (i = 0; i < 3; i++) input.read();
			// views
			float rounused = input.readFloat();
			// vols_added
			rounused = input.readFloat();
			// start_field
			rounused = input.readFloat();
			// field_skip
			rounused = input.readFloat();
			// omax
			rounused = input.readFloat();
			// omin
			rounused = input.readFloat();
			// smax
			rounused = input.readFloat();
			// smin
			rounused = input.readFloat();
		} finally {
			input.close();
			filein.close();
		}
		ReadImageData(f);
		//set values as read before
		if (mode != 0) {
			Main.generatedObservedX = dimX;
			Main.generatedObservedY = dimY;
			Main.generatedObservedZ = dimZ;
		}
		if (mode==0) {
			try {
				Main.sVx = voxelWidth;
				Main.sVy = voxelHeight;
				Main.sVz = voxelThickness; 
			} catch (Exception e) {
				Main.sVx = 1.0f;
				Main.sVy = 1.0f;
				Main.sVz = 1.0f;
			}
		} else {
			try {
				Main.oVx = voxelWidth;
				Main.oVy = voxelHeight;
				Main.oVz = voxelThickness;
			} catch (Exception e) {
				Main.oVx = 1.0f;
				Main.oVy = 1.0f;
				Main.oVz = 1.0f;
			}
		}
		//create a image frame
		if (mode==0) {
				frame1 = new SourceImageFrame(dimX, dimY, dimZ, bitpix, (dimX * dimY * dimZ));
		}
		else {
				frame2 = new ObservedImageFrame(dimX, dimY, dimZ, bitpix, (dimX * dimY * dimZ));
				Main.isGen = false;
		}
	}
	
	/**
	 * Reads an Int value correctly from file when the image is little endian. If not, readInt is used from DataInputStream.
	 * @param input
	 * @return the read int
	 * @throws IOException
	 */
	public int readInt(DataInputStream input) throws IOException {
		int orig;
		if (!littleEndian) orig = input.readInt();
		else {
			byte b1 = input.readByte();
			byte b2 = input.readByte();
			byte b3 = input.readByte();
			byte b4 = input.readByte();
			int i1 = (b4 & 0xff) << 24;
			int i2 = (b3 & 0xff) << 16;
			int i3 = (b2 & 0xff) << 8;
			int i4 = (b1 & 0xff);
			orig = ((i1 | i2) | i3) | i4;
		}
		return orig;
	}
	
	/**
	 * Reads a short value correctly from file when the image is little endian. If not, readShort is used from DataInputStream.
	 * @param input
	 * @return the read short 
	 * @throws IOException
	 */
	public short readShort(DataInputStream input) throws IOException {
		short orig;
		if (!littleEndian) orig = input.readShort();
		else {
			byte b1 = input.readByte();
			byte b2 = input.readByte();
			int i1 = (b2 & 0xff) << 8;
			int i2 = (b1 & 0xff);
			orig = (short) (i1 | i2);
		}
		return orig;
	}
	
	/**
	 * Reads a float value correctly from file when the image is little endian. If not, readFloat is used from DataInputStream.
	 * @param input
	 * @return the read float
	 * @throws IOException
	 */
	public float readFloat(DataInputStream input) throws IOException {
		float orig;
		if (!littleEndian) orig = input.readFloat();
		else orig = Float.intBitsToFloat(readInt(input));
		return orig;
	}
	
	/**
	 * Reads the stream until the array is full or the end of the stream is reached.
	 */
	private void readFully(FileInputStream fis, byte[] data) throws IOException {
		int off = 0;
		int n;
		while (off < data.length && (n = fis.read(data, off, data.length - off)) != -1) off += n;
	}
	
	/**
	 * Writes the image data to main arrays, while reading it.
	 * 8 bit values are read direct, 16 bit values are read in smaller portions of 1 megabyte.
	 * Possible values (voxel values):
	 * <ul>
	 * <li>	--> (bitpix == 8 = 8 bit)(little or big endian)
	 * <li> --> (bitpix == 16 = 16 bit)( values != 0 = 255, values = 0 = 0)(little endian)
	 * <li>	--> (bitpix == 16 = 16 bit)( values != 0 = 255, values = 0 = 0)(big endian)
	 * </ul> 
	 * @param file the .img file which has to be read
	 * @throws IOException when an IO error occurs e.g. the file to read has been deleted or damaged.
	 */
	public void ReadImageData (File file) throws IOException {
			if (bitpix == 8) {
				FileInputStream fis = new FileInputStream(file.getAbsolutePath());
				try {
					if (mode == 0) {
						Main.imageData = new byte[(int) file.length()];
						readFully(fis, Main.imageData);
					}
					else {
						Main.ObservedImageData = new byte[(int) file.length()];
						readFully(fis, Main.ObservedImageData);
					}
				} finally {
					fis.close();
				}
			}
			else if (bitpix == 16 && littleEndian == true) {
				if (mode == 0) Main.imageData = new byte[(int) file.length() / 2];
				else Main.ObservedImageData = new byte[(int) file.length() / 2];
				FileInputStream fis = new FileInputStream(file.getAbsolutePath());
				try {
					byte[] buf = new byte[1024 * 1024];
					int sum = 0;
					int retVal = 0;
					int k = 0;
					while ((retVal = fis.read(buf)) != -1) {
						sum += retVal;
						for(int i=0; i<retVal; i+=2){
							if (mode == 0) {
								if (((buf[i] << 8) | buf[i + 1]) != 0)
									Main.imageData[k] = (byte) 255;
								else
									Main.imageData[k] = 0;
							}
							else {
								if (((buf[i] << 8) | buf[i + 1]) != 0)
									Main.ObservedImageData[k] = (byte) 255;
								else
									Main.ObservedImageData[k] = 0;
							}
							k++;
						}
					}
					if (sum != file.length()) System.out.println("Read error!!!");
				} finally {
					fis.close();
				}
			}
			else if (bitpix == 16 && littleEndian == false) {
				if (mode == 0) Main.imageData = new byte[(int) file.length() / 2];
				else Main.ObservedImageData = new byte[(int) file.length() / 2];
				FileInputStream fis = new FileInputStream(file.getAbsolutePath());
				try {
					byte[] buf = new byte[1024 * 1024];
					int sum = 0;
					int retVal = 0;
					int k = 0;
					while ((retVal = fis.read(buf)) != -1) {
						sum += retVal;
						for(int i=0; i<retVal; i+=2){
							if (mode == 0) {
								if (((buf[i + 1] << 8) | buf[i]) != 0)
									Main.imageData[k] = (byte) 255;
								else
									Main.imageData[k] = 0;
							}
							else {
								if (((buf[i + 1] << 8) | buf[i]) != 0)
									Main.ObservedImageData[k] = (byte) 255;
								else
									Main.ObservedImageData[k] = 0;
							}
							k++;
						}		
					}
					if (sum != file.length()) System.out.println("Read error!!!");
				} finally {
					fis.close();
				}
			}
	}

	/**
	 * Handles the reading of a file. Opens a dialog.
	 * If the reading (and displaying of the title) has been finished, the mode is checked.
	 * According to the mode, reading information is displayed in the main frame.
	 */
	public void Read() {
			JFileChooser fc = new JFileChooser(".//");
			File file;
			int returnVal = fc.showOpenDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
					file = fc.getSelectedFile();
					String[] p = file.getAbsolutePath().split("\\.");
					if (p[p.length - 1].compareTo("img") == 0 || p[p.length - 1].compareTo("hdr") == 0) {
						try {
							long start, end;
							if (mode==0) Main.frame.SetMainTitile(" - Reading source image...");
							else Main.frame.SetMainTitile(" - Reading observed image...");
							start = System.currentTimeMillis();
							readHeader(file.getAbsolutePath());
							end = System.currentTimeMillis();
							if (mode == 0) {
								Main.frame.SetMainTitile(" - Reading source image... finished! ("+ ((end - start) / 1000.0) + " sec)");
								Main.sourceReadTime = (end - start) / 1000.0f;
							}
							else {
								Main.frame.SetMainTitile(" - Reading observed image... finished! ("+ ((end - start) / 1000.0) + " sec)");
								Main.observedGenReadTime = (end - start) / 1000.0f;
							}
						} catch (IOException e) {
							JOptionPane.showMessageDialog(null, "An IO exception occurred!", "Error!", JOptionPane.ERROR_MESSAGE);
						}
					} else
					JOptionPane.showMessageDialog(null, "Please select a hdr or img file!", "Error!", JOptionPane.ERROR_MESSAGE);
				
			}
	}
}
