package show2D;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Window showing one z-slice of an image (x fastest, then y, then z), scaled up, with a slider that
 * chooses the slice. The source, observed and result windows are this frame with their own data.
 */
public class ImageFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * size of the image
	 */
	public int x, y, z;
	private JSlider slider;
	private byte[] data;
	private BufferedImage image;
	private JLabel lblSlice = new JLabel();

	public ImageFrame(String title, byte[] data, int x, int y, int z) {
		super(title);
		this.data = data;
		this.x = x;
		this.y = y;
		this.z = z;
		image = new BufferedImage(x, y, BufferedImage.TYPE_INT_RGB);
		// Whole-number zoom so the larger side fills about 400 pixels, at least 1; a 5 x 4 image
		// gets scale 80, a 400 x 320 panel.
		final int scale = Math.max(1, 400 / Math.max(x, y));
		JPanel panel = new JPanel() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.drawImage(image, 0, 0, image.getWidth() * scale, image.getHeight() * scale, null);
			}
		};
		panel.setPreferredSize(new Dimension(x * scale, y * scale));
		// Slices 0 to z - 1, starting at the middle one (z = 3 gives slice 1); z must be at least
		// 1.
		slider = new JSlider(0, z - 1, z / 2);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				ShowSlice(slider.getValue());
			}
		});
		ShowSlice(z / 2);
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(slider, BorderLayout.SOUTH);
		getContentPane().add(lblSlice, BorderLayout.NORTH);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		pack();
		setVisible(true);
	}

	private void ShowSlice(int k) {
		for (int j = 0; j < y; j++)
			for (int i = 0; i < x; i++)
				image.setRGB(i, j, Colour(data[k * x * y + j * x + i]));
		lblSlice.setText("Slice " + (k + 1) + " of " + z);
		repaint();
	}

	/**
	 * The voxel's value as grey, 0 black.
	 */
	protected int Colour(byte value) {
		// Masking reads the byte as unsigned, so -1 is 255, white.
		int grey = value & 0xff;
		return grey << 16 | grey << 8 | grey;
	}
}
