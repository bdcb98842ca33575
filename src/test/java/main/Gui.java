package main;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Drives the program as a user does: starts it through Main.main, presses the main window's
 * buttons and answers its file choosers and message dialogs. Also writes Analyze 7.5 test images.
 */
public class Gui {

	public static File folder;
	/**
	 * Volatile because the event thread clears it while the test thread polls it in Done.
	 */
	private static volatile boolean busy;

	public static void Start() throws Exception {
		// Only the first call launches the program and makes the folder; later tests share that
		// window and Main's static state.
		if (Main.frame == null) {
			Main.main(new String[0]);
			folder = Files.createTempDirectory("registration").toFile();
		}
		while (Main.frame == null || !Main.frame.isShowing()) Thread.sleep(20);
		Idle();
	}

	public static void Idle() throws Exception {
		// An empty task; invokeAndWait returns only after every event queued before it has run.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * All components of the type below c, in the order they were added.
	 */
	public static <T extends Component> List<T> All(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(All((Container) child, type));
		}
		return found;
	}

	/**
	 * The panel of the main window with this titled border.
	 */
	public static JComponent Group(String title) {
		for (JComponent c : All(Main.frame, JComponent.class))
			if (c.getBorder() instanceof TitledBorder && ((TitledBorder) c.getBorder()).getTitle().equals(title)) return c;
		throw new AssertionError("no group " + title);
	}

	public static AbstractButton Button(String text) {
		for (AbstractButton b : All(Main.frame, AbstractButton.class))
			if (text.equals(b.getText())) return b;
		throw new AssertionError("no button " + text);
	}

	/**
	 * Presses the button on the event thread and returns at once; Done waits for its action.
	 */
	public static void Click(String text) throws Exception {
		final AbstractButton button = Button(text);
		// Set before queuing so Done cannot see false before the click has run.
		busy = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// doClick blocks the event thread while a modal chooser or dialog is open; the
					// test thread answers it through Choose or Message.
					button.doClick();
				} finally {
					busy = false;
				}
			}
		});
	}

	public static void Done() throws Exception {
		// Gives up after 6000 x 20 ms, two minutes, and reports any message dialog left open.
		for (int wait = 0; busy; wait++) {
			if (wait == 6000) throw new AssertionError("the action did not end: " + Message());
			Thread.sleep(20);
		}
		Idle();
	}

	private static <T extends Component> T Showing(Class<T> type) throws Exception {
		// Polls up to 1000 x 20 ms, 20 seconds, and returns the first matching component in any
		// showing window.
		for (int wait = 0; wait < 1000; wait++) {
			for (Window w : Window.getWindows())
				if (w.isShowing()) for (T c : All(w, type)) return c;
			Thread.sleep(20);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/**
	 * Chooses the file in the file chooser that the last click opened; null cancels it.
	 */
	public static void Choose(final File file) throws Exception {
		final JFileChooser chooser = Showing(JFileChooser.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (file == null) chooser.cancelSelection();
				else {
					chooser.setSelectedFile(file);
					chooser.approveSelection();
				}
			}
		});
	}

	/**
	 * Presses the button, chooses the file and waits until the action is done.
	 */
	public static void ClickAndChoose(String text, File file) throws Exception {
		Click(text);
		Choose(file);
		Done();
	}

	/**
	 * Closes the message dialog shown and returns its message.
	 */
	public static String Message() throws Exception {
		final JOptionPane pane = Showing(JOptionPane.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				pane.setValue(JOptionPane.OK_OPTION);
			}
		});
		return pane.getMessage().toString();
	}

	public static void SetText(final javax.swing.text.JTextComponent field, final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				field.setText(text);
			}
		});
	}

	/**
	 * Writes name.hdr and name.img in the folder: bitpix 8 or 16, in the byte order given, with the
	 * description that may hold an offset.
	 */
	public static File WriteImage(String name, ByteOrder order, int bitpix, int[] dim, float[] voxel, String descrip, int[] voxels)
			throws IOException {
		// Analyze 7.5 header, 348 bytes: size at 0, dim at 40 (4 dimensions, x y z at 42 to 46,
		// one time point at 48), datatype at 70, bitpix at 72, voxel sizes at 80 to 88,
		// description at 148.
		ByteBuffer header = ByteBuffer.allocate(348).order(order);
		header.putInt(0, 348);
		header.putShort(40, (short) 4);
		for (int i = 0; i < 3; i++) {
			header.putShort(42 + 2 * i, (short) dim[i]);
			header.putFloat(80 + 4 * i, voxel[i]);
		}
		header.putShort(48, (short) 1);
		// Datatype 2 is unsigned char, 4 is signed short.
		header.putShort(70, (short) (bitpix == 8 ? 2 : 4));
		header.putShort(72, (short) bitpix);
		header.put(148, descrip.getBytes());
		File hdr = new File(folder, name + ".hdr");
		Files.write(hdr.toPath(), header.array());
		// Voxel count times bytes per voxel; 60 voxels at 16 bits make 120 bytes.
		ByteBuffer data = ByteBuffer.allocate(voxels.length * bitpix / 8).order(order);
		for (int v : voxels)
			if (bitpix == 8) data.put((byte) v);
			else data.putShort((short) v);
		Files.write(new File(folder, name + ".img").toPath(), data.array());
		return hdr;
	}
}
