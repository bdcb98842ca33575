/*
 * Main window of an image registration program that holds all shared state in public static
 * fields, which other classes read and write. Its buttons run the steps in order: open a source
 * image, then open or generate an observed image, then register, then save or view the result.
 * SetReady recounts the loaded images after each open or generate and enables only the steps whose
 * inputs exist. Registration options are copied from the widgets into static fields just before a
 * Registration is constructed. Main only creates the result fields and labels and never sets their
 * text.
 */
package main;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import Jama.Matrix;

import generate.GenerateImage;

import io.ReadImage;
import io.SaveRegisteredImage;
import io.SaveResultMatrix;

import registration.Registration;

import show2D.ObservedImageFrame;
import show2D.ResultImageFrame;

import show3D.RenderObserved3D;
import show3D.RenderResult3Dcolored;
import show3D.RenderSource3D;
import show3D.RenderSourceAndObserved3D;

/**
 * The main window: opens or generates the images, starts the registration, shows its result, saves
 * it and opens the 3D views.
 */
public class Main extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned on the event thread by main; code on other threads has to wait until it is
	 * non-null.
	 */
	public static Main frame;

	// source and observed image
	public static ReadImage sourceImage;
	/**
	 * One byte per voxel, x fastest, then y, then z, which is how ImageFrame indexes it: voxel (i,
	 * j, k) is at k*x*y + j*x + i.
	 */
	public static byte[] imageData;
	public static byte[] ObservedImageData;
	/**
	 * Voxel sizes of the source and observed image along x, y and z.
	 */
	public static float sVx, sVy, sVz;
	public static float oVx, oVy, oVz;
	/**
	 * Three integer offsets, one per axis; the tests write them as the header description, for
	 * example "3 -2 5".
	 */
	public static int[] SourceOffset = new int[3];
	public static int[] ObservedOffset = new int[3];
	/**
	 * Dimensions of the observed image, whether it was opened from a file or generated.
	 */
	public static int generatedObservedX, generatedObservedY, generatedObservedZ;
	public static boolean isGen;
	/**
	 * Path of the text file read for the observed image's known transformation; it starts out
	 * empty.
	 */
	public static String txtFile = "";
	public static ObservedImageFrame Observedframe;
	// number of loaded images and of open 3D windows
	public static int allReady, allReady3D;

	// known transformation and registration options
	public static Matrix TransformationFromProperties;
	/**
	 * True only while TransformationFromProperties is the matrix the observed image is known to
	 * come from.
	 */
	public static boolean isTransformationKnown;
	public static boolean isRigid, isJacobian;
	/**
	 * choiceIndex is the combo box index, not the number shown: the default "3" is stored as 2.
	 */
	public static int choiceIndex, IterationLimit;
	public static double fvalLimit;

	// result
	public static double[][] resultMatrix;
	/**
	 * Voxel codes 5, 10, 15 and 0, which ResultImageFrame colours red, green, yellow and black.
	 */
	public static byte[] XorImage;
	/**
	 * Size and offset of the registered image; a saved registered image reopens with these as its
	 * dimensions and offset.
	 */
	public static int[] RegSize = new int[3];
	public static int[] RegOffset = new int[3];
	public static ResultImageFrame XorFrame;
	public static float sourceReadTime, observedGenReadTime, resultGenTime, optimizerTime, equtationsTime, epsilonErrorTime;

	public static JButton btnStartRegistration;
	public static JCheckBox chckbxNewCheckBox, chckbxNewCheckBox_1, chckbxShowSourceAnd, chckbxShowBothIn;
	public static JTextField textField_R11, textField_R12, textField_R13, textField_R14;
	public static JTextField textField_R21, textField_R22, textField_R23, textField_R24;
	public static JTextField textField_R31, textField_R32, textField_R33, textField_R34;
	public static JLabel lblJacobian, lblNumberOfScanned, lblNewLabel_3, lblNewLabel_4, lblEpsilonError, lblGeometricError,
			lblConsumedCpuTime, lblSourceImageRead, lblNewLabel_5, lblResultImageGeneration, lblLmaOptimzerTime,
			lblTotalRegistrationTime, lblConstructionTimeOf, lblEpsilonErrorCalculation;

	private JPanel contentPane;
	private JButton btnGenerateObservedImage, btnSaveResultMatrix, btnSaveRegisteredImage;
	/**
	 * Twelve fields, read in row order as the top three rows of a 4x4 matrix: field i goes to row
	 * i / 4, column i % 4.
	 */
	private JTextField[] textFieldProperties = new JTextField[12];
	private JCheckBox chckbxRigid, chckbxJacobian;
	private JComboBox<String> comboBoxOrientations;
	private JTextField textFieldIterationLimit, textFieldFvalLimit;
	/**
	 * Each holds the renderer its check box started most recently, so unticking stops that one.
	 */
	private RenderSource3D source3D;
	private RenderObserved3D observed3D;
	private RenderSourceAndObserved3D sourceAndObserved3D;
	private RenderResult3Dcolored result3D;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The frame is built and shown on the event thread, as Swing components need.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				frame = new Main();
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public Main() {
		SetMainTitile("");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		contentPane = new JPanel(new BorderLayout());
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		JPanel panelLeft = new JPanel();
		panelLeft.setLayout(new BoxLayout(panelLeft, BoxLayout.Y_AXIS));
		contentPane.add(panelLeft, BorderLayout.WEST);

		JPanel panelImages = Group(panelLeft, "Images", 3, 1);
		JButton btnOpenSourceImage = new JButton("Open source image");
		btnOpenSourceImage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OpenSourceImage();
			}
		});
		panelImages.add(btnOpenSourceImage);
		JButton btnOpenObservedImage = new JButton("Open observed image");
		btnOpenObservedImage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OpenObservedImage();
			}
		});
		panelImages.add(btnOpenObservedImage);
		btnGenerateObservedImage = new JButton("Generate observed image");
		btnGenerateObservedImage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				GenerateObservedImage();
			}
		});
		panelImages.add(btnGenerateObservedImage);

		JPanel panelProperties = Group(panelLeft, "Transformation properties", 3, 4);
		for (int i = 0; i < textFieldProperties.length; i++) {
			// i % 5 == 0 holds for i = 0, 5 and 10, which are entries (0,0), (1,1) and (2,2), so
			// the fields start as the identity with no translation.
			textFieldProperties[i] = new JTextField(i % 5 == 0 ? "1.0" : "0.0", 6);
			panelProperties.add(textFieldProperties[i]);
		}

		JPanel panelOptions = Group(panelLeft, "Registration options", 4, 2);
		chckbxRigid = new JCheckBox("Rigid");
		panelOptions.add(chckbxRigid);
		chckbxJacobian = new JCheckBox("Jacobian");
		panelOptions.add(chckbxJacobian);
		panelOptions.add(new JLabel("Orientations per axis"));
		comboBoxOrientations = new JComboBox<String>(new String[] { "1", "2", "3", "4", "5" });
		// Index 2 is "3" orientations per axis.
		comboBoxOrientations.setSelectedIndex(2);
		panelOptions.add(comboBoxOrientations);
		panelOptions.add(new JLabel("Iteration limit"));
		textFieldIterationLimit = new JTextField("100");
		panelOptions.add(textFieldIterationLimit);
		panelOptions.add(new JLabel("Fval limit"));
		textFieldFvalLimit = new JTextField("1.0E-4");
		panelOptions.add(textFieldFvalLimit);
		btnStartRegistration = new JButton("Start registration");
		btnStartRegistration.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				StartRegistration();
			}
		});
		panelLeft.add(btnStartRegistration);

		JPanel panelSave = Group(panelLeft, "Save", 1, 2);
		btnSaveResultMatrix = new JButton("Save result matrix");
		btnSaveResultMatrix.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A new writer is made for each press, so no state is kept between saves.
				new SaveResultMatrix().Write();
			}
		});
		panelSave.add(btnSaveResultMatrix);
		btnSaveRegisteredImage = new JButton("Save registered image");
		btnSaveRegisteredImage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new SaveRegisteredImage().Write();
			}
		});
		panelSave.add(btnSaveRegisteredImage);

		JPanel panel3D = Group(panelLeft, "3D views", 2, 2);
		chckbxNewCheckBox = new JCheckBox("Source image 3D");
		chckbxNewCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The box starts unticked, so an untick always follows a tick that created the
				// renderer; each tick starts a new one.
				if (chckbxNewCheckBox.isSelected()) {
					source3D = new RenderSource3D();
					source3D.start();
				} else source3D.kill();
			}
		});
		panel3D.add(chckbxNewCheckBox);
		chckbxNewCheckBox_1 = new JCheckBox("Observed image 3D");
		chckbxNewCheckBox_1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (chckbxNewCheckBox_1.isSelected()) {
					observed3D = new RenderObserved3D();
					observed3D.start();
				} else observed3D.kill();
			}
		});
		panel3D.add(chckbxNewCheckBox_1);
		chckbxShowSourceAnd = new JCheckBox("Source and observed image 3D");
		chckbxShowSourceAnd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (chckbxShowSourceAnd.isSelected()) {
					sourceAndObserved3D = new RenderSourceAndObserved3D();
					sourceAndObserved3D.start();
				} else sourceAndObserved3D.kill();
			}
		});
		panel3D.add(chckbxShowSourceAnd);
		chckbxShowBothIn = new JCheckBox("Result image 3D");
		chckbxShowBothIn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (chckbxShowBothIn.isSelected()) {
					result3D = new RenderResult3Dcolored();
					result3D.start();
				} else result3D.kill();
			}
		});
		panel3D.add(chckbxShowBothIn);

		// The result panel fills the centre, so the text set into its labels widens the window on
		// the next pack.
		JPanel panelResult = new JPanel(new BorderLayout());
		panelResult.setBorder(new TitledBorder("Result"));
		contentPane.add(panelResult, BorderLayout.CENTER);
		JPanel panelMatrix = new JPanel(new GridLayout(3, 4));
		panelResult.add(panelMatrix, BorderLayout.NORTH);
		textField_R11 = ResultField(panelMatrix);
		textField_R12 = ResultField(panelMatrix);
		textField_R13 = ResultField(panelMatrix);
		textField_R14 = ResultField(panelMatrix);
		textField_R21 = ResultField(panelMatrix);
		textField_R22 = ResultField(panelMatrix);
		textField_R23 = ResultField(panelMatrix);
		textField_R24 = ResultField(panelMatrix);
		textField_R31 = ResultField(panelMatrix);
		textField_R32 = ResultField(panelMatrix);
		textField_R33 = ResultField(panelMatrix);
		textField_R34 = ResultField(panelMatrix);
		// Fourteen rows, one per label below.
		JPanel panelLabels = new JPanel(new GridLayout(14, 1));
		panelResult.add(panelLabels, BorderLayout.CENTER);
		lblJacobian = ResultLabel(panelLabels, "Jacobian:");
		lblNumberOfScanned = ResultLabel(panelLabels, "Number of scanned orientations:");
		lblNewLabel_3 = ResultLabel(panelLabels, "Number of iterations:");
		lblNewLabel_4 = ResultLabel(panelLabels, "Algebraic error:");
		lblEpsilonError = ResultLabel(panelLabels, "Epsilon error:");
		lblGeometricError = ResultLabel(panelLabels, "Delta error:");
		lblConsumedCpuTime = ResultLabel(panelLabels, "Consumed CPU time:");
		lblSourceImageRead = ResultLabel(panelLabels, "Source image read time:");
		lblNewLabel_5 = ResultLabel(panelLabels, "Observed image read/generation time:");
		lblResultImageGeneration = ResultLabel(panelLabels, "Result image generation time:");
		lblLmaOptimzerTime = ResultLabel(panelLabels, "Levenberg \u2013 Marquardt optimzer time:");
		lblTotalRegistrationTime = ResultLabel(panelLabels, "Total registration time:");
		lblConstructionTimeOf = ResultLabel(panelLabels, "Construction time of the equations:");
		lblEpsilonErrorCalculation = ResultLabel(panelLabels, "Epsilon error calculation time:");

		// No image is loaded yet, so this disables generation, registration and the image 3D
		// views.
		SetReady();
		// Saving and the result 3D view stay disabled until StartRegistration has run once.
		btnSaveResultMatrix.setEnabled(false);
		btnSaveRegisteredImage.setEnabled(false);
		chckbxShowBothIn.setEnabled(false);
		pack();
	}

	/**
	 * Adds a titled grid panel to parent and returns it so the caller can fill it.
	 */
	private static JPanel Group(JPanel parent, String title, int rows, int cols) {
		JPanel panel = new JPanel(new GridLayout(rows, cols));
		panel.setBorder(new TitledBorder(title));
		parent.add(panel);
		return panel;
	}

	/**
	 * Read-only field for one entry of the result matrix.
	 */
	private static JTextField ResultField(JPanel panel) {
		JTextField textField = new JTextField(6);
		textField.setEditable(false);
		panel.add(textField);
		return textField;
	}

	private static JLabel ResultLabel(JPanel panel, String text) {
		JLabel label = new JLabel(text);
		panel.add(label);
		return label;
	}

	/**
	 * Sets the title to the program's name followed by s.
	 */
	public void SetMainTitile(String s) {
		setTitle("Registration" + s);
	}

	/**
	 * Counts the loaded images and enables what needs them.
	 */
	private void SetReady() {
		// 0, 1 or 2. With only a source image open it is 1, so registration stays disabled while
		// generation is enabled.
		allReady = (sourceImage == null ? 0 : 1) + (ObservedImageData == null ? 0 : 1);
		btnStartRegistration.setEnabled(allReady == 2);
		btnGenerateObservedImage.setEnabled(sourceImage != null);
		chckbxNewCheckBox.setEnabled(sourceImage != null);
		chckbxNewCheckBox_1.setEnabled(ObservedImageData != null);
		chckbxShowSourceAnd.setEnabled(allReady == 2);
	}

	private void OpenSourceImage() {
		ReadImage image = new ReadImage(0);
		// Any previous source image stays loaded when the read yields no window, as after a
		// cancelled chooser.
		if (image.frame1 != null) sourceImage = image;
		SetReady();
	}

	/**
	 * Opens an observed image; the .txt file of the same name, where there is one, holds its known
	 * transformation.
	 */
	private void OpenObservedImage() {
		// A read that yields no observed window leaves the known transformation and the buttons as
		// they were.
		if (new ReadImage(1).frame2 == null) return;
		// Jama's Matrix.read takes whitespace-separated numbers, one matrix row per line, until an
		// empty line or the end of the file.
		try (BufferedReader reader = new BufferedReader(new FileReader(txtFile))) {
			TransformationFromProperties = Matrix.read(reader);
			isTransformationKnown = true;
		} catch (IOException | NumberFormatException e) {
			// A missing, unreadable or malformed text file means the transformation is unknown,
			// not an error.
			isTransformationKnown = false;
		}
		SetReady();
	}

	private void GenerateObservedImage() {
		// Starting from the identity keeps the bottom row at 0 0 0 1, since the fields fill only
		// rows 0 to 2.
		Matrix M = Matrix.identity(4, 4);
		for (int i = 0; i < textFieldProperties.length; i++) {
			try {
				// Example: field 7 goes to row 1, column 3, the y translation.
				M.set(i / 4, i % 4, Double.parseDouble(textFieldProperties[i].getText().trim()));
			} catch (NumberFormatException e) {
				// The first field that is not a number stops the generation before any shared
				// state changes.
				JOptionPane.showMessageDialog(null, "Transformation properties: \"" + textFieldProperties[i].getText()
						+ "\" is not a number!", "Error!", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		TransformationFromProperties = M;
		// Reached only through the button, which SetReady enables only while a source image is
		// loaded, so sourceImage is non-null here.
		new GenerateImage(sourceImage.dimX, sourceImage.dimY, sourceImage.dimZ, TransformationFromProperties).GenerateObservedImage();
		// The observed image was made with this matrix, so the registration result can be compared
		// with it.
		isTransformationKnown = true;
		SetReady();
	}

	private void StartRegistration() {
		try {
			// Both limits are parsed before any option is stored, so bad input leaves the options
			// and the earlier result as they were.
			IterationLimit = Integer.parseInt(textFieldIterationLimit.getText().trim());
			fvalLimit = Double.parseDouble(textFieldFvalLimit.getText().trim());
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(null, "The iteration limit and the fval limit must be numbers!", "Error!",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		isRigid = chckbxRigid.isSelected();
		isJacobian = chckbxJacobian.isSelected();
		choiceIndex = comboBoxOrientations.getSelectedIndex();
		// The registration reads its options from the static fields set just above, so they must
		// be set first.
		new Registration();
		// Resizes the window to fit the result text.
		pack();
		btnSaveResultMatrix.setEnabled(true);
		btnSaveRegisteredImage.setEnabled(true);
		chckbxShowBothIn.setEnabled(true);
	}
}
