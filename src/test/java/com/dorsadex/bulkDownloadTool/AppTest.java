/*
 * Starts the whole application and checks the first screen: title, window icon, logo width, labels
 * and buttons in English. Picking Spanish and then Brazilian Portuguese in the language combo
 * relabels the title, the labels and the button it already holds. English is picked again at the
 * end.
 */
package com.dorsadex.bulkDownloadTool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.bulkDownloadTool.data.UserData;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class AppTest {

	/**
	 * Label texts of the whole content pane, used to check that a language's labels are all
	 * present.
	 */
	private static List<String> texts() {
		return Ui.all(App.mainFrame.getContentPane(), JLabel.class).stream().map(JLabel::getText)
				.collect(Collectors.toList());
	}

	@Test
	void startShowsStepOneInEnglishThenRelabelsForEachLanguage() throws Exception {
		// Any frame left by an earlier test is disposed and cleared, so the wait below can only
		// pass once main has built a new one.
		Ui.edt(() -> {
			if (App.mainFrame != null) {
				App.mainFrame.dispose();
				App.mainFrame = null;
			}
		});
		App.main(new String[0]);
		// main returns before the frame shows, so the test waits up to 20000 for it.
		Ui.waitUntil(() -> App.mainFrame != null && App.mainFrame.isShowing(), 20000);
		assertEquals("Package Export & Download Tool", App.mainFrame.getTitle());
		assertNotNull(App.mainFrame.getIconImage());
		JLabel logo = Ui.find(App.mainFrame.getContentPane(), JLabel.class, l -> l.getIcon() instanceof ImageIcon);
		assertEquals(372, logo.getIcon().getIconWidth());
		assertTrue(texts().containsAll(List.of("<html>API key</html>", "<html>Environment</html>", "<html>Language</html>",
				"<html>Logs off</html>", "<html>Proxy address</html>")));
		AbstractButton test = Ui.button(App.mainFrame.getContentPane(), "Test connection");
		Ui.button(App.mainFrame.getContentPane(), "With credentials");
		Ui.button(App.mainFrame.getContentPane(), "Automatic proxy script");

		// Found by its first item, which is one of the three language names, so the lookup still
		// works whatever language the combo is showing.
		@SuppressWarnings("unchecked")
		JComboBox<String> language = Ui.find(App.mainFrame.getContentPane(), JComboBox.class,
				c -> "Spanish".equals(c.getItemAt(0)) || "English".equals(c.getItemAt(0)) || "Brazilian Portuguese".equals(c.getItemAt(0)));
		try {
			Ui.edt(() -> language.setSelectedItem("Spanish"));
			assertEquals("Herramienta de exportación y descarga de paquetes", App.mainFrame.getTitle());
			// The same button object now reads Spanish, so relabelling changes the existing
			// components in place instead of rebuilding them.
			assertEquals("<html>Probar conexión</html>", test.getText());
			assertTrue(texts().containsAll(List.of("<html>Clave API</html>", "<html>Entorno</html>", "<html>Idioma</html>",
					"<html>Dirección del proxy</html>")));

			Ui.edt(() -> language.setSelectedItem("Brazilian Portuguese"));
			assertEquals("Ferramenta de exportação e download de pacotes", App.mainFrame.getTitle());
			assertEquals("<html>Testar conexão</html>", test.getText());
			assertTrue(texts().containsAll(List.of("<html>Chave de API</html>", "<html>Ambiente</html>")));
		} finally {
			// Runs even if an assertion fails, so later tests still see English labels.
			Ui.edt(() -> language.setSelectedItem("English"));
		}
		// The bundle answers in English again, so switching language also changes what UserData
		// hands out.
		assertEquals("Package Export & Download Tool", UserData.getBundleString("app_name"));
	}
}
