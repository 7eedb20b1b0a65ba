/*
 * Builds the first of two screens, where the user picks a server environment, an authentication
 * method and proxy settings, then tests the connection before moving on. The constructor calls
 * initialize, which places every widget on one absolutely positioned panel exposed by getFrame.
 * The four authentication radio buttons share the same screen area, and the setVisibility helpers
 * show one field group at a time while recording the credential type in UserData. The test button
 * copies typed values and the proxy choice into shared UserData state on a background thread and
 * calls EndpointService; only a successful test enables the button that creates App.Process2Class
 * and swaps its panel in.
 */
package com.dorsadex.communitytoolkit.view;

import com.btr.proxy.selector.pac.PacProxySelector;
import com.btr.proxy.selector.pac.UrlPacScriptSource;
import com.dorsadex.communitytoolkit.App;
import com.dorsadex.communitytoolkit.data.UserData;
import com.dorsadex.communitytoolkit.service.EndpointService;
import com.dorsadex.communitytoolkit.utils.InstanceUtil;
import com.dorsadex.communitytoolkit.utils.StringUtil;
import com.dorsadex.communitytoolkit.vo.AccountVo;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class Process1 {

	/**
	 * Root panel with a null layout, so each child below is positioned only by its setBounds call.
	 */
	private JPanel frame;
	private JTextField textfieldApiKey;
	private JTextField textfieldUsername;
	private JTextField textfieldPassword;
	private JTextField textfieldUrl;

	private JTextField textFieldClientId;
	private JTextField textfieldClientSecret;
	private JTextField textFieldOAuth2ClientId;
	private JTextField textFieldOAuth2ClientSecret;

	private MyButton btnTestConnection;
	private MyButton btnNextProcess;
	private MyRadioButton rdbtnWithApiKey;
	private MyRadioButton rdbtnWithCredentials;
	private MyRadioButton rdbtnWithClientApp;
	private MyRadioButton rdbtnWithOAuth2;

	private MyLabel lblSourceClientId;
	private MyLabel lblSourceClientSecret;
	private MyLabel lblSourceOAuth2ClientId;
	private MyLabel lblSourceOAuth2ClientSecret;

	private MyLabel lblApiKey;
	private MyLabel lblSourceEnvironment;
	private MyLabel lblSourceUsername;
	private MyLabel lblSourcePassword;

	private MyLabel lblLanguage;

	private MyLabel lblLogsToggle;

	private OSSProxyPanel ossProxyPanel;

	private MyButton btnSelectFolder;

	private JLabel lblLogo;
	public JPanel getFrame() {
		return frame;
	}

	/**
	 * Runs from the language listener right after UserData.reloadResourceBundle, so each widget's
	 * no-argument setText is invoked once the new locale's bundle is loaded.
	 */
	public void setLocaleText() {
		lblApiKey.setText();
		lblSourceEnvironment.setText();
		lblSourceUsername.setText();
		lblSourcePassword.setText();
		lblLanguage.setText();
		rdbtnWithApiKey.setText();
		rdbtnWithCredentials.setText();
		btnTestConnection.setText();
		btnNextProcess.setText();
		lblLogsToggle.setText();
		btnSelectFolder.setText();
		lblSourceClientId.setText();
		lblSourceClientSecret.setText();
		rdbtnWithClientApp.setText();
		lblSourceOAuth2ClientId.setText();
		lblSourceOAuth2ClientSecret.setText();
		rdbtnWithOAuth2.setText();

	}

	private void initialize() throws IOException {
		frame = new JPanel();
		frame.setVisible(true);
		frame.setBounds(100, 100, 800, 700);
		frame.setLayout(null);

		// The API key, username/password, client app and OAuth2 groups reuse the rows near y=200
		// and y=235; this works only because the setVisibility helpers keep just one group
		// visible.
		lblApiKey = new MyLabel("api_key");
		lblApiKey.setBounds(114, 210, 120, 38);
		frame.add(lblApiKey);

		textfieldApiKey = new JPasswordField();
		textfieldApiKey.setBounds(231, 210, 372, 29);
		frame.add(textfieldApiKey);
		textfieldApiKey.setColumns(10);

		lblSourceUsername = new MyLabel("username");
		lblSourceUsername.setBounds(114, 200, 120, 38);
		frame.add(lblSourceUsername);

		textfieldUsername = new JTextField();
		textfieldUsername.setColumns(10);
		textfieldUsername.setBounds(231, 200, 372, 29);
		frame.add(textfieldUsername);

		lblSourcePassword = new MyLabel("password");
		lblSourcePassword.setBounds(114, 235, 120, 38);
		frame.add(lblSourcePassword);

		textfieldPassword = new JPasswordField();
		textfieldPassword.setColumns(10);
		textfieldPassword.setBounds(231, 235, 372, 29);
		frame.add(textfieldPassword);

		lblSourceClientId = new MyLabel("client_id");
		lblSourceClientId.setBounds(114, 200, 120, 38);
		frame.add(lblSourceClientId);

		textFieldClientId = new JTextField();
		textFieldClientId.setColumns(10);
		textFieldClientId.setBounds(231, 200, 372, 29);
		frame.add(textFieldClientId);

		lblSourceClientSecret = new MyLabel("client_secret");
		lblSourceClientSecret.setBounds(114, 235, 120, 38);
		frame.add(lblSourceClientSecret);

		textfieldClientSecret = new JPasswordField();
		textfieldClientSecret.setColumns(10);
		textfieldClientSecret.setBounds(231, 235, 372, 29);
		frame.add(textfieldClientSecret);

		lblSourceOAuth2ClientId = new MyLabel("oauth2_client_id");
		lblSourceOAuth2ClientId.setBounds(114, 200, 144, 38);
		frame.add(lblSourceOAuth2ClientId);

		// Both OAuth2 values are entered in password fields, so the client id is masked as well.
		textFieldOAuth2ClientId = new JPasswordField();
		textFieldOAuth2ClientId.setColumns(10);
		textFieldOAuth2ClientId.setBounds(231, 200, 372, 29);
		frame.add(textFieldOAuth2ClientId);

		lblSourceOAuth2ClientSecret = new MyLabel("oauth2_client_secret");
		lblSourceOAuth2ClientSecret.setBounds(114, 235, 144, 38);
		frame.add(lblSourceOAuth2ClientSecret);

		textFieldOAuth2ClientSecret = new JPasswordField();
		textFieldOAuth2ClientSecret.setColumns(10);
		textFieldOAuth2ClientSecret.setBounds(231, 235, 372, 29);
		frame.add(textFieldOAuth2ClientSecret);




		JProgressBar progressBar = new JProgressBar();
		progressBar.setBounds(589, 11, 144, 14);
		progressBar.setValue(50);
		frame.add(progressBar);

		JLabel progressBarLabel = new JLabel("1/2");
		progressBarLabel.setBounds(744, 11, 46, 14);
		frame.add(progressBarLabel);

		// Maps the display names in the combo box to locale codes; because it is a HashMap, the
		// combo lists the names in hash order, not in the order they are put here.
		Map<String, String> languageMap = new HashMap<String, String>() {
			{
				put("English", "en");
				put("Brazilian Portuguese", "pt");
				put("Spanish", "es");
		}
		};

		JComboBox languageComboBox = new JComboBox(languageMap.keySet().toArray(new String[languageMap.size()]));
		languageComboBox.setBounds(570, 36, 134, 20);
		languageComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Picking "Spanish", for example, sets the default locale to "es", reloads the
				// bundle, then refreshes the window title, the proxy panel and this panel's texts
				// in that order.
				String language = languageMap.get( languageComboBox.getSelectedItem() );
				Locale.setDefault(new Locale(language));
				UserData.reloadResourceBundle();
				App.setTitle();
				ossProxyPanel.setLocaleText();
				Process1.this.setLocaleText();
			}
		});
		frame.add(languageComboBox);

		lblLanguage = new MyLabel("language");
		lblLanguage.setBounds(714, 27, 76, 38);
		frame.add(lblLanguage);

		lblSourceEnvironment = new MyLabel("environment");
		lblSourceEnvironment.setBounds(114, 277, 120, 38);
		frame.add(lblSourceEnvironment);

		JComboBox environmentComboBox = new JComboBox();

		// The custom URL field is only shown when the user chooses to specify the environment
		environmentComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Only this exact entry shows the free-text URL field; any other entry hides it
				// and the URL is looked up by key when testing.
				if( ( (String)environmentComboBox.getSelectedItem() ).equals( "---- Specify the Environment ----" ) ) {
					textfieldUrl.setVisible(true);
				} else {
					textfieldUrl.setVisible(false);
				}
			}
		});

		// The combo lists the keys of InstanceUtil.endPointList, and the test looks the selected
		// key up with InstanceUtil.getUrlByKey.
		environmentComboBox.setModel(new DefaultComboBoxModel<>(InstanceUtil.endPointList.keySet().toArray()));
		environmentComboBox.setBounds(232, 277, 290, 38);
		frame.add(environmentComboBox);

		btnNextProcess = new MyButton("next_process");
		// Disabled until a connection test succeeds.
		btnNextProcess.setEnabled(false);
		btnNextProcess.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Creates the next screen reflectively from App.Process2Class through its
					// no-argument constructor; on failure the stack trace is printed and the
					// current screen stays.
					Class<?> c = Class.forName(App.Process2Class.getName());
					App.Process2 = (ProcessN)c.newInstance();
					App.setMainFrame(App.Process2.getFrame());
				} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e1) {
					e1.printStackTrace();
				}
			}
		});
		btnNextProcess.setBounds(495, 602, 152, 38);
		frame.add(btnNextProcess);

		textfieldUrl = new JTextField();
		textfieldUrl.setBounds(532, 285, 232, 29);
		textfieldUrl.setVisible(false);
		frame.add(textfieldUrl);

		btnTestConnection = new MyButton("test_connection");
		btnTestConnection.setMargin( new Insets(0, 0, 0, 0) );
		btnTestConnection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Controls that change the target or the credential type are locked while the test
				// runs and are unlocked in the finally block, on success or failure.
				btnTestConnection.setText(UserData.getBundleString("processing"));
				btnTestConnection.setEnabled(false);
				environmentComboBox.setEnabled(false);
				rdbtnWithApiKey.setEnabled(false);
				rdbtnWithCredentials.setEnabled(false);
				rdbtnWithClientApp.setEnabled(false);
				rdbtnWithOAuth2.setEnabled(false);
				
				// The network test runs on its own thread so the button handler returns at once.
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							final String selectedOption = (String) environmentComboBox.getSelectedItem();
							String url = "";
							if( selectedOption.equals( "---- Specify the Environment ----" ) ) {
								url = textfieldUrl.getText().trim() + "/";
							} else {
								url = InstanceUtil.getUrlByKey(selectedOption);
							}
							UserData.setUrl(url);


							// Every non-blank field is copied trimmed, whichever credential type
							// is selected; a blank field leaves any value stored by an earlier
							// test in place.
							if( StringUtil.isEmpty(textfieldApiKey.getText()) == false )
								UserData.ownerCredential.setApiKey(textfieldApiKey.getText().trim());

							if( StringUtil.isEmpty(textfieldUsername.getText()) == false )
								UserData.ownerCredential.setUsername(textfieldUsername.getText().trim());

							if( StringUtil.isEmpty(textfieldPassword.getText()) == false )
								UserData.ownerCredential.setPassword(textfieldPassword.getText().trim());

							if( StringUtil.isEmpty(textFieldClientId.getText()) == false )
								UserData.ownerCredential.setClientAppClientId(textFieldClientId.getText().trim());

							if( StringUtil.isEmpty(textfieldClientSecret.getText()) == false )
								UserData.ownerCredential.setClientAppClientSecret(textfieldClientSecret.getText().trim());

							if( StringUtil.isEmpty(textFieldOAuth2ClientId.getText()) == false )
								UserData.ownerCredential.setOAuth2ClientId(textFieldOAuth2ClientId.getText().trim());

							if( StringUtil.isEmpty(textFieldOAuth2ClientSecret.getText()) == false )
								UserData.ownerCredential.setOAuth2ClientSecret(textFieldOAuth2ClientSecret.getText().trim());

							final String authUser = ossProxyPanel.proxy_username.getText().trim();
							final String authPassword =  ossProxyPanel.proxy_pwd.getText().trim();

							// The proxy user and password from the proxy panel become the
							// process-wide default Authenticator and http.proxy system properties,
							// even when no proxy is chosen.
							Authenticator.setDefault(new Authenticator()
							{
								public PasswordAuthentication getPasswordAuthentication()
								{
									return new PasswordAuthentication(authUser, authPassword.toCharArray());
								}
							});

							System.setProperty("http.proxyUser", authUser);
							System.setProperty("http.proxyPassword", authPassword);
							// An empty list of disabled schemes lets the JDK use Basic
							// authentication when tunnelling HTTPS through a proxy.
							System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
							
							// PAC mode is used only when the script option is selected and a
							// script URL is given; the selector is also installed as the JVM
							// default.
							if(ossProxyPanel.rdbtnProxyAutomaticScript.isSelected() && StringUtil.isEmpty(ossProxyPanel.proxyScript.getText()) == false ) {
								
								UrlPacScriptSource source = new UrlPacScriptSource(ossProxyPanel.proxyScript.getText());
			
								PacProxySelector proxySelector = new PacProxySelector(source);
								ProxySelector.setDefault(proxySelector);
								// The lookup address is the server's, typed or from the list.
								URI home = URI.create( url );
								UserData.info( ("ProxySelector: " + proxySelector) );
								UserData.info( ("URI: " + home) );
			
								// Each returned proxy is logged and assigned in turn, so the last
								// entry in the list is kept; an empty or null list leaves
								// UserData.proxy as it was.
								List<Proxy> proxyList = proxySelector.select(home);
								if( proxyList != null && !proxyList.isEmpty() ) {
									for( final Proxy proxy: proxyList ) {
										UserData.info( proxy.toString() );
			
										UserData.proxy = proxy;
									}
								}
			
							} else if (ossProxyPanel.rdbtnProxyHost.isSelected() && !StringUtil.isEmpty(ossProxyPanel.proxyAddress.getText()) && !StringUtil.isEmpty(ossProxyPanel.proxyPort.getText())) {
								// Host mode needs both an address and a port; the result is always
								// an HTTP-type proxy.
								try{
									// A non-numeric port makes parseInt throw, and the test fails
									// with that reason.
									UserData.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ossProxyPanel.proxyAddress.getText(), Integer.parseInt(ossProxyPanel.proxyPort.getText())));
								}catch(Exception exception){throw exception;};
							}else {UserData.proxy = null;}
							
							// Throws on failure, which skips enabling the next button and jumps to
							// the error dialog.
							EndpointService.getInstance().testConnection();
							btnNextProcess.setEnabled(true);
							String returnMsg = UserData.getBundleString("key_is_valid");
							if( UserData.proxy != null )
								returnMsg += UserData.getBundleString("connect_through_proxy") + UserData.proxy.toString();
							JOptionPane.showMessageDialog(frame,
									returnMsg,
									UserData.getBundleString("connect_test_success"),
									JOptionPane.INFORMATION_MESSAGE);
						} catch (Exception exception) {
							exception.printStackTrace();

							// The message and the full stack trace go to the UserData log, and the
							// message alone is shown to the user.
							UserData.info(exception.getMessage());

							StringWriter sw = new StringWriter();
							exception.printStackTrace(new PrintWriter(sw));
							UserData.info(sw.toString());

							JOptionPane.showMessageDialog(frame,
									exception.getMessage(),
									UserData.getBundleString("connect_test_fail"),
									JOptionPane.ERROR_MESSAGE);
						}finally{
							btnTestConnection.setText();
							btnTestConnection.setEnabled(true);
							environmentComboBox.setEnabled(true);
							rdbtnWithApiKey.setEnabled(true);
							rdbtnWithCredentials.setEnabled(true);
							rdbtnWithClientApp.setEnabled(true);
							rdbtnWithOAuth2.setEnabled(true);
						}
					}
				});
				thread.start();

				



			}
		});

		btnTestConnection.setBounds(138, 602, 144, 38);
		frame.add(btnTestConnection);

		// Each of the four radio handlers runs the same steps: show its own field group, hide the
		// other three, set the matching credential type.
		rdbtnWithApiKey = new MyRadioButton("with_api_key");
		rdbtnWithApiKey.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if(rdbtnWithApiKey.isSelected()) {
					setVisibilityWithApiKey(true);
					setVisibilityWithCredentials(false);
					setVisibilityWithClientApp(false);
					setVisibilityWithOAuth2(false);

					UserData.ownerCredential.setCredentialType(AccountVo.CredentialType.API_KEY);

				} else {
					// If the click left this button unselected, it is selected again, so clicking
					// the current choice can't clear it.
					rdbtnWithApiKey.setSelected(true);
				}
			}
		});
		rdbtnWithApiKey.setBounds(100, 140, 150, 50);
		frame.add(rdbtnWithApiKey);

		rdbtnWithCredentials = new MyRadioButton("with_credentials");
		rdbtnWithCredentials.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(rdbtnWithCredentials.isSelected()) {
					setVisibilityWithApiKey(false);
					setVisibilityWithCredentials(true);
					setVisibilityWithClientApp(false);
					setVisibilityWithOAuth2(false);

					UserData.ownerCredential.setCredentialType(AccountVo.CredentialType.CREDENTIAL);

				} else {
					rdbtnWithCredentials.setSelected(true);
				}
			}
		});
		rdbtnWithCredentials.setBounds(250, 140, 150, 50);
		frame.add(rdbtnWithCredentials);

		rdbtnWithClientApp = new MyRadioButton("with_client_apps");
		rdbtnWithClientApp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(rdbtnWithClientApp.isSelected()) {
					setVisibilityWithApiKey(false);
					setVisibilityWithCredentials(false);
					setVisibilityWithClientApp(true);
					setVisibilityWithOAuth2(false);

					UserData.ownerCredential.setCredentialType(AccountVo.CredentialType.CLIENT_APP);

				} else {
					rdbtnWithClientApp.setSelected(true);
				}
			}
		});
		rdbtnWithClientApp.setBounds(400, 140, 150, 50);
		frame.add(rdbtnWithClientApp);

		rdbtnWithOAuth2 = new MyRadioButton("with_oauth2");
		rdbtnWithOAuth2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(rdbtnWithOAuth2.isSelected()) {
					setVisibilityWithApiKey(false);
					setVisibilityWithCredentials(false);
					setVisibilityWithClientApp(false);
					setVisibilityWithOAuth2(true);

					UserData.ownerCredential.setCredentialType(AccountVo.CredentialType.OAUTH2);

				} else {
					rdbtnWithOAuth2.setSelected(true);
				}
			}
		});
		rdbtnWithOAuth2.setBounds(550, 140, 150, 50);
		frame.add(rdbtnWithOAuth2);


		// Must come after all four radio buttons exist, since the handler calls every
		// setVisibility helper; it starts the screen in API key mode and sets that credential
		// type.
		rdbtnWithApiKey.doClick();

		ossProxyPanel = new OSSProxyPanel();
		// Keeps the proxy panel's own size and only moves it below the environment row.
		ossProxyPanel.setBounds(89, 339, ossProxyPanel.getWidth(), ossProxyPanel.getHeight());
		frame.add(ossProxyPanel);

		BufferedImage image;
		// The image is read from the classpath and the stream is closed by the try block; a read
		// failure escapes as IOException from the constructor.
		try (InputStream is = App.class.getResourceAsStream("/img/dorsadex-logo-on-white-social.png")) {
			image = ImageIO.read(is);
		}

		lblLogo = new JLabel( new ImageIcon(image) );
		lblLogo.setBounds(0, 0, 372, 97);
		frame.add(lblLogo);
		
		ToggleSwitch logsToggle = new ToggleSwitch() {
			@Override
			public void customWhenSwitch(ToggleSwitch toggleSwitch) {
				// Turning logging on attaches a new timestamped .log file in the chosen folder; if
				// no folder was chosen or there is no logger, only the label text changes.
				if( toggleSwitch.isActivated() ) {
					lblLogsToggle.setText( UserData.getBundleString("enable_logs") );

					if( UserData.logger != null 
							&& StringUtil.isEmpty(UserData.logFilePath) == false ) {
						try {
							UserData.fileHandler = new FileHandler(UserData.logFilePath + "/" + 
									"OSS Transaction Export and Download Log - " + StringUtil.getCurrentTime() + ".log" );
							UserData.fileHandler.setFormatter(new SimpleFormatter());
							UserData.logger.addHandler( UserData.fileHandler );
						} catch (SecurityException | IOException e) {
							UserData.info( e.getMessage() );
						}
					}

				} else {
					lblLogsToggle.setText( UserData.getBundleString("disable_logs") );
					if( UserData.logger != null 
							&& UserData.fileHandler != null ) {
						
						// The handler is closed, detached and cleared so the next activation opens
						// a fresh file instead of reusing this one.
						UserData.fileHandler.close();
						UserData.logger.removeHandler( UserData.fileHandler );
						UserData.fileHandler = null;
					}
				}
			}
		};
		logsToggle.setBounds(570, 67, 54, 14);
		frame.add(logsToggle);
		
		lblLogsToggle = new MyLabel("disable_logs");
		lblLogsToggle.setBounds(634, 67, 165, 14);
		frame.add(lblLogsToggle);
		
		btnSelectFolder = new MyButton("select_folder");
		btnSelectFolder.setMargin( new Insets(0, 0, 0, 0) );
		btnSelectFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openFileChooseDialog();
			}
		});
		btnSelectFolder.setBounds(570, 89, 180, 23);
		frame.add(btnSelectFolder);
	}

	/**
	 * Lets the user choose a folder for log files; the path is stored in UserData.logFilePath and
	 * used the next time logging is switched on.
	 */
	private void openFileChooseDialog() {
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle( UserData.getBundleString("where_to_store_log_file") );
		// canLocalized is set true before the dialog and is cleared only after a folder is
		// approved, just before the button text becomes that path.
		btnSelectFolder.canLocalized = true;
		int returnVal = fc.showOpenDialog(getFrame());

		if (returnVal == JFileChooser.APPROVE_OPTION) {

			UserData.logFilePath = fc.getSelectedFile().getAbsolutePath();

			File file = new File( fc.getSelectedFile().getAbsolutePath() );

			// The chosen folder is created, with any parents, if it does not exist yet.
			if( file.exists() == false )
				file.mkdirs();

			UserData.info("log file path: " + UserData.logFilePath);
			btnSelectFolder.canLocalized = false;
			btnSelectFolder.setText( UserData.logFilePath );

		} else {
			UserData.info("open canceled");
		}
	}

	public Process1() throws IOException {
		initialize();
	}

	/**
	 * Each setVisibility helper also sets its radio button's selection, which makes the four
	 * buttons act as one exclusive group.
	 */
	private void setVisibilityWithApiKey(boolean visibility) {
		rdbtnWithApiKey.setSelected(visibility);
		lblApiKey.setVisible(visibility);
		textfieldApiKey.setVisible(visibility);
	}

	private void setVisibilityWithCredentials(boolean visibility) {
		rdbtnWithCredentials.setSelected(visibility);
		lblSourceUsername.setVisible(visibility);
		lblSourcePassword.setVisible(visibility);
		textfieldUsername.setVisible(visibility);
		textfieldPassword.setVisible(visibility);
	}

	private void setVisibilityWithClientApp(boolean visibility) {
		rdbtnWithClientApp.setSelected(visibility);
		lblSourceClientId.setVisible(visibility);
		lblSourceClientSecret.setVisible(visibility);
		textFieldClientId.setVisible(visibility);
		textfieldClientSecret.setVisible(visibility);
	}

	private void setVisibilityWithOAuth2(boolean visibility) {
		rdbtnWithOAuth2.setSelected(visibility);
		lblSourceOAuth2ClientId.setVisible(visibility);
		lblSourceOAuth2ClientSecret.setVisible(visibility);
		textFieldOAuth2ClientId.setVisible(visibility);
		textFieldOAuth2ClientSecret.setVisible(visibility);
	}
}
