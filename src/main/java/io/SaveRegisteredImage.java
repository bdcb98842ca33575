/*
 * Write asks for a file name with a save dialog, writes the registered image as name plus ".img",
 * then has writeHeader write the matching Analyze header as name plus ".hdr". Each voxel of
 * Main.XorImage becomes one byte, 255 for values 5 or 15 and 0 otherwise, written in 10000-byte
 * chunks. The header takes its dimensions from Main.RegSize, its voxel sizes from the source
 * image's Main.sVx, sVy and sVz, and its description from Main.RegOffset. An IOException at any
 * step shows an error dialog.
 */
package io;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import main.Main;

/**
 * Class for saving (Medical Analyze 7.5) .hdr(Header) and .img(Images) files.
 *
 */
public class SaveRegisteredImage {
	
	/**
	 * Writes the Analyze header for the saved image.
	 */
	private void writeHeader(File hdrfile) throws IOException {
		int i;
		// ReadImage strips the extension of whichever file is picked and rebuilds both the .hdr
		// and .img paths, so the saved pair can be reopened from either file.
		FileOutputStream fileout = new FileOutputStream(hdrfile.getAbsolutePath() + ".hdr");
		DataOutputStream output = new DataOutputStream(fileout);
		try {
			writeInt(output, 348);
			for (i = 0; i < 10; i++) output.write(0);
			for (i = 0; i < 18; i++) output.write(0);
			//extents
			writeInt(output, 16384);
			output.writeShort(0);
			//regular = 'r'
			output.writeByte(114);
			output.writeByte(0);
			// All helpers write big-endian, so this dimension count of 4 falls within 0..15 and
			// ReadImage keeps reading the header as big-endian.
			writeShort(output, (short) 4);
			// Sizes are cast to short, so values above 32767 do not survive the round trip.
			writeShort(output, (short)Main.RegSize[0]);
			writeShort(output, (short)Main.RegSize[1]);
			writeShort(output, (short)Main.RegSize[2]);
			short dim_4 = 1;
			writeShort(output, dim_4);
			for (i = 0; i < 3; i++) output.writeShort(0);
			output.writeBytes("mm" + (char)0 +  (char)0);
			for(i = 0; i < 8; i++) output.write(0);
			output.writeShort(0);
			//datatype = 2 for 8 bit images
			writeShort(output, (short) 2);
			//8 bits per voxel
			writeShort(output, (short) 8);
			output.writeShort(0);
			float pixdim0 = 0;
			output.writeFloat(pixdim0);
			// The registered image takes over the voxel spacing of the source image, which
			// ReadImage stored in mode 0.
			writeFloat(output, Main.sVx);
			writeFloat(output, Main.sVy);
			writeFloat(output, Main.sVz);
			for (i = 0; i < 4; i++) output.writeFloat(0);
			float offset = 0.0f;
			output.writeFloat(offset);
			float scale = 1.0f;
			output.writeFloat(scale);
			float funused2 = 0.0f;
			output.writeFloat(funused2);
			float funused3 = 0.0f;
			output.writeFloat(funused3);
			float cal_max = 0.0f;
			output.writeFloat(cal_max);
			float cal_min = 0.0f;
			output.writeFloat(cal_min);
			output.writeInt(0);
			output.writeInt(0);
			// Max 255 and min 0 match the only two voxel values Write produces.
			writeInt(output, 255);
			writeInt(output, 0);
			//store image description (offset information correspond to 3 integer values within the image description
			String desc = Integer.toString(Main.RegOffset[0]) + " " + Integer.toString(Main.RegOffset[1]) + " " 
					+ Integer.toString(Main.RegOffset[2]);
			byte[] descBytes = desc.getBytes();
			byte[] descPadded = new byte[80];
			// The unused tail of the 80 bytes stays zero, so the reader's split on NUL returns
			// just the offset text.
			for (int j = 0; j < descBytes.length; j++) descPadded[j] = descBytes[j];
			output.write(descPadded);
			for (i = 0; i < 24; i++) output.write(0);
			//orient
			output.write(0);
			for (i = 0; i < 10; i++) output.write(0);
			for (i = 0; i < 10; i++) output.write(0);
			for (i = 0; i < 10; i++) output.write(0);
			for (i = 0; i < 10; i++) output.write(0);
			for (i = 0; i < 10; i++) output.write(0);
			for (i = 0; i < 10; i++) output.write(0);
			for (i = 0; i < 3; i++) output.write(0);
			// These eight zero ints fill the eight float fields the reader skips, since all-zero
			// bits read as 0.0f.
			output.writeInt(0);
			output.writeInt(0);
			output.writeInt(0);
			output.writeInt(0);
			output.writeInt(0);
			output.writeInt(0);
			output.writeInt(0);
			output.writeInt(0);
		} finally {
			output.close();
			fileout.close();
		}
	}
	
	private void writeInt(DataOutputStream output, int value) throws IOException {
		output.writeInt(value);
	}
	
	private void writeShort(DataOutputStream output, short value) throws IOException {
		output.writeShort(value);
	}
	
	/**
	 * Sending the raw float bits through writeInt produces the same big-endian bytes as
	 * writeFloat.
	 */
	private void writeFloat(DataOutputStream output, float value) throws IOException {
		writeInt(output, Float.floatToIntBits(value));
	}

	
	/**
	 * Displays a dialog, where the user can choose a directory and file name.
	 * While writing, operations take place considering the XorImage array
	 * Possible voxel values:
	 * <ul>
	 * <li> --> (bitpix == 8 = 8 bit)( values 5 or 15 = 255, other values = 0)</li>
	 * </ul>
	 */
	public void Write () {
			JFileChooser fc = new JFileChooser(".//");
			File file;
			int returnVal = fc.showSaveDialog(null);
			//OK button was pressed
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				file = fc.getSelectedFile();
				File file2 = new File (file.getAbsolutePath() + ".img");
				try {
					long start, end;
					Main.frame.SetMainTitile(" - Saving image...");
					start = System.currentTimeMillis();
					FileOutputStream fos = new FileOutputStream(file2.getAbsolutePath());
					try {
						// For example, with 25000 voxels, piece is 2 and remainder is 5000, giving
						// two 10000-byte writes followed by one 5000-byte write.
						int puffSize = 10000;
						byte[] puff = new byte[puffSize];
						int size = Main.XorImage.length;
						int piece = size / puffSize;
						int remainder = size % puffSize;
						int index = 0;
							for (int i = 0; i < piece; i++) {
								for (int j = index, k = 0; j < (index + puffSize); j++, k++) {
									if (Main.XorImage[j] == 5 || Main.XorImage[j] == 15) puff[k] = (byte) (255);
									else puff[k] = 0;
								}
								fos.write(puff);
								index += puffSize;
							}
							puff = new byte[remainder];
							for (int j = index, k = 0; j < (index + remainder); j++, k++) {
								if (Main.XorImage[j] == 5 || Main.XorImage[j] == 15) puff[k] = (byte) (255);
								else puff[k] = 0;
							}
							fos.write(puff);
					} finally {
						fos.close();
					}
					//write the header
					writeHeader(file);
					end = System.currentTimeMillis();
					Main.frame.SetMainTitile(" - Saving image... finished! ("+ ((end - start) / 1000.0) + " sec)");
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, "Error saving image!", "Error!", JOptionPane.ERROR_MESSAGE);
				}
			}

	}
}
