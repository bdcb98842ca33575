package io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import main.Main;

/**
 * Class for saving the result matrix, which is a simple .txt file
 * The matrix has to look like this:<br><br>
 * f11 f12 f13 f14<br>
 * f21 f22 f23 f24<br>
 * f31 f32 f33 f34<br>
 * 0.0 0.0 0.0 1.0<br>
 * <br>
 * with f* = floating point values as double
 */
public class SaveResultMatrix {
	
	/**
	 * Displays a dialog, where the user can choose a directory and file name.
	 * While writing, the file is written for every double value
	 */
	public void Write () {
		JFileChooser fc = new JFileChooser(".//");
		File file;
		int returnVal = fc.showSaveDialog(null);
		//OK button was pressed
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			file = fc.getSelectedFile();
			// ".txt" is always appended to the chosen name, even if the name already has that
			// extension.
			File file2 = new File (file.getAbsolutePath() + ".txt");
			try {
				long start, end;
				Main.frame.SetMainTitile(" - Saving matrix...");
				start = System.currentTimeMillis();
				FileWriter writer = new FileWriter(file2.getAbsolutePath());
				try {
					// Double.toString may use exponent notation such as 1.0E-5, so any reader of this
					// file must parse Java double syntax.
					writer.write(Double.toString(Main.resultMatrix[0][0]) + " ");
					writer.write(Double.toString(Main.resultMatrix[0][1]) + " ");
					writer.write(Double.toString(Main.resultMatrix[0][2]) + " ");
					// (char)10 ends each row with a single LF on every platform, not the system line
					// separator.
					writer.write(Double.toString(Main.resultMatrix[0][3]) + (char)10);
					writer.write(Double.toString(Main.resultMatrix[1][0]) + " ");
					writer.write(Double.toString(Main.resultMatrix[1][1]) + " ");
					writer.write(Double.toString(Main.resultMatrix[1][2]) + " ");
					writer.write(Double.toString(Main.resultMatrix[1][3]) + (char)10);
					writer.write(Double.toString(Main.resultMatrix[2][0]) + " ");
					writer.write(Double.toString(Main.resultMatrix[2][1]) + " ");
					writer.write(Double.toString(Main.resultMatrix[2][2]) + " ");
					writer.write(Double.toString(Main.resultMatrix[2][3]) + (char)10);
					// The bottom row is always written as the constant 0 0 0 1; only the upper three
					// rows of resultMatrix are read.
					writer.write("0.0" + " ");
					writer.write("0.0" + " ");
					writer.write("0.0" + " ");
					writer.write("1.0" + (char)10);
				} finally {
					// Closed also when a write throws; the error dialog then shows with the file possibly
					// left partly written.
					writer.close();
				}
				end = System.currentTimeMillis();
				Main.frame.SetMainTitile(" - Saving matrix... finished! ("+ ((end - start) / 1000.0) + " sec)");
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null, "Error saving matrix!", "Error!", JOptionPane.ERROR_MESSAGE);
			}
		}

	}
}
