/*
 * Starts the Swing application. It sets the default locale and system-proxy use, then builds a
 * single shared JFrame on the event thread, titles it from the bundle and shows the first view's
 * panel. Later views swap in their panels through setMainFrame.
 */
package com.dorsadex.bulkDownloadTool;

import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.view.Process1;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class App {

	public static JFrame mainFrame;

	/**
	 * mainFrame must already exist, since the App constructor creates it. The frame is hidden
	 * while its content pane is replaced and then shown again.
	 */
	public static void setMainFrame(JPanel frame) {
		mainFrame.setVisible(false);
		mainFrame.setContentPane(frame);
		mainFrame.setVisible(true);
	}

    public static void main( String[] args ) {
    	// Runs before any UserData access, so the bundle that UserData loads statically is
    	// resolved against the US default locale.
    	Locale.setDefault(Locale.US);
        System.setProperty("java.net.useSystemProxies", "true");
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					new App();
					mainFrame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
    }

	public App() throws IOException {
		mainFrame = new JFrame();
		mainFrame.setBounds(100, 100, 800, 700);
		mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		mainFrame.getContentPane().setLayout(null);
		// try-with-resources closes the icon stream once the image is read.
		try (InputStream is = App.class.getResourceAsStream("/img/favicon.775850b.ico")) {
			BufferedImage image = ImageIO.read(is);
			mainFrame.setIconImage(image);
		}

		setTitle();
		
		setMainFrame(new Process1().getFrame());

	}
	public static void setTitle() {
		mainFrame.setTitle(UserData.mybundle.getString("app_name"));
	}
}
