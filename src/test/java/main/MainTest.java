/*
 * Starts the program and checks that the main window carries its title, its six titled groups with
 * the expected buttons and fields, and a disabled start button while no images are loaded.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JTextField;

import org.junit.Test;

public class MainTest {

	@Test
	public void startShowsTheMainWindowWithItsGroups() throws Exception {
		Gui.Start();
		assertTrue(Main.frame.getTitle().startsWith("Registration"));
		assertEquals(3, Gui.All(Gui.Group("Images"), javax.swing.JButton.class).size());
		assertEquals(12, Gui.All(Gui.Group("Transformation properties"), JTextField.class).size());
		assertEquals(12, Gui.All(Gui.Group("Result"), JTextField.class).size());
		Gui.Group("Registration options");
		Gui.Group("Save");
		Gui.Group("3D views");
		assertFalse(Main.btnStartRegistration.isEnabled());
	}
}
