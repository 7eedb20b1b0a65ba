/*
 * Builds the first of two setup screens as an absolutely positioned Swing panel, where the user
 * picks an environment, an authentication mode and proxy settings, then tests the connection
 * before moving on. Three radio buttons swap which credential fields are visible and record the
 * credential type in UserData. The test button runs on a background thread: it copies the URL, the
 * filled-in credentials and the proxy choice into UserData's static state, then calls
 * EndpointService.testConnection. Proxy handling also changes JVM-wide state: the default
 * Authenticator, proxy system properties and, in PAC or no-proxy mode, the default ProxySelector.
 * A successful test enables the button that swaps in the Process2 panel, and a toggle plus a
 * folder chooser decide whether a log file handler is attached to UserData.logger.
 */
package com.dorsadex.bulkDownloadTool.view;

import com.btr.proxy.selector.pac.PacProxySelector;
import com.btr.proxy.selector.pac.UrlPacScriptSource;
import com.dorsadex.bulkDownloadTool.App;
import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.service.EndpointService;
import com.dorsadex.bulkDownloadTool.utils.InstanceUtil;
import com.dorsadex.communitytoolkit.utils.StringUtil;
import com.dorsadex.bulkDownloadTool.vo.AccountVo;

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
import java.util.ResourceBundle;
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

/**
 * Every control is created once in initialize, which the constructor runs; fields hold only the
 * controls that listeners or setLocaleText reach after construction.
 */
public class Process1 {

    /**
     * Root container handed to App through getFrame; it is a JPanel despite its name and uses a
     * null layout, so every child is placed by setBounds.
     */
    private JPanel frame;

    private JTextField textfieldApiKey;
    private JTextField textfieldUsername;
    /**
     * Declared as JTextField but built as a JPasswordField in initialize, so typing is masked; the
     * connection test reads it with getText.
     */
    private JTextField textfieldPassword;
    /**
     * Custom base URL, made visible only while the on-prem entry of the environment list is
     * selected.
     */
    private JTextField textfieldUrl;

    /**
     * Also built as a JPasswordField, like the password field, and read the same way.
     */
    private JTextField textfieldClientSecret;

    private JTextField textFieldClientId;

    private MyButton btnTestConnection;
    private MyButton btnNextProcess;

    /**
     * These three act as one exclusive group by hand: each listener clears the other two, since no
     * ButtonGroup is used.
     */
    private MyRadioButton rdbtnWithApiKey;
    private MyRadioButton rdbtnWithCredentials;
    private MyRadioButton rdbtnWithApiToken;


    private MyLabel lblSourceClientId;
    private MyLabel lblSourceClientSecret;

    private MyLabel lblApiKey;
    private MyLabel lblSourceEnvironment;
    private MyLabel lblSourceUsername;
    private MyLabel lblSourcePassword;

    private MyLabel lblLanguage;

    private MyLabel lblLogsToggle;
    /**
     * Supplies the proxy mode buttons, address, port, PAC script URL and proxy login that the
     * connection test reads.
     */
    private OSSProxyPanel ossProxyPanel;

    /**
     * Its caption is replaced by the chosen log folder path once one is approved in
     * openFileChooseDialog.
     */
    private MyButton btnSelectFolder;

    private JLabel lblLogo;

    /** The selector in force before any PAC script replaced it. */
    private static final ProxySelector systemProxySelector = ProxySelector.getDefault();

    /**
     * Throws IOException when the logo resource cannot be read, because initialize loads it.
     */
    public Process1() throws IOException {
        initialize();
    }

    /**
     * @return the frame
     */
    public JPanel getFrame() {
        return frame;
    }


    /**
     * Re-captions each stored label and button by calling its no-argument setText; the language
     * listener calls this after swapping UserData.mybundle, and controls kept only as locals, such
     * as the 1/2 label, are not covered.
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
        rdbtnWithApiToken.setText();
    }

    /**
     * Listeners created here refer to fields assigned further down, which works because they run
     * only on user events after this method returns, except for the doClick near the end, placed
     * after all three radio buttons exist.
     */
    private void initialize() throws IOException {

        this.frame = new JPanel();
        this.frame.setVisible(true);
        this.frame.setBounds(100, 100, 800, 700);
        this.frame.setLayout(null);

        lblApiKey = new MyLabel("api_key");
        lblApiKey.setBounds(114, 180, 120, 38);
        frame.add(lblApiKey);

        lblSourceEnvironment = new MyLabel("environment");
        lblSourceEnvironment.setBounds(114, 280, 120, 38);
        frame.add(lblSourceEnvironment);

        textfieldApiKey = new JTextField();
        textfieldApiKey.setBounds(231, 185, 372, 29);
        frame.add(textfieldApiKey);
        textfieldApiKey.setColumns(10);


        lblSourceUsername = new MyLabel("username");
        lblSourceUsername.setBounds(114, 147, 120, 38);
        frame.add(lblSourceUsername);

        textfieldUsername = new JTextField();
        textfieldUsername.setColumns(10);
        textfieldUsername.setBounds(231, 147, 372, 29);
        frame.add(textfieldUsername);

        lblSourcePassword = new MyLabel("password");
        lblSourcePassword.setBounds(114, 213, 120, 38);
        frame.add(lblSourcePassword);

        textfieldPassword = new JPasswordField();
        textfieldPassword.setColumns(10);
        textfieldPassword.setBounds(231, 218, 372, 29);
        frame.add(textfieldPassword);


        // Client id and secret share the exact bounds of username and password; the radio
        // listeners keep only one of these pairs visible at a time.
        lblSourceClientId = new MyLabel("client_id");
        lblSourceClientId.setBounds(114, 147, 120, 38);
        frame.add(lblSourceClientId);

        textFieldClientId = new JTextField();
        textFieldClientId.setColumns(10);
        textFieldClientId.setBounds(231, 147, 372, 29);
        frame.add(textFieldClientId);

        lblSourceClientSecret = new MyLabel("client_secret");
        lblSourceClientSecret.setBounds(114, 213, 120, 38);
        frame.add(lblSourceClientSecret);

        textfieldClientSecret = new JPasswordField();
        textfieldClientSecret.setColumns(10);
        textfieldClientSecret.setBounds(231, 218, 372, 29);
        frame.add(textfieldClientSecret);

        // progress bar
        JProgressBar progressBar = new JProgressBar();
        progressBar.setBounds(589, 11, 144, 14);
        // Fixed at half, with the 1/2 label beside it, marking this as the first of the two
        // screens.
        progressBar.setValue(50);
        frame.add(progressBar);

        JLabel progressBarLabel = new JLabel("1/2");
        progressBarLabel.setBounds(744, 11, 46, 14);
        frame.add(progressBarLabel);

        // Maps display name to language code through an anonymous HashMap subclass; HashMap keeps
        // no insertion order, so the combo box lists the names in hash order and starts on
        // whichever comes first, before any listener is attached, so no language switch happens at
        // startup.
        Map<String, String> languageMap = new HashMap<String, String>() {
            {
                put("English", "en");
                put("Brazilian Portuguese", "pt");
                put("Spanish", "es");
            }
        };

        // drop-down list of languages
        JComboBox<String> languageComboBox = new JComboBox<String>(
                languageMap.keySet().toArray(new String[languageMap.size()]));
        languageComboBox.setBounds(570, 36, 134, 20);
        languageComboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // The lookup gives, for example, "pt" for Brazilian Portuguese; new Locale("pt")
                // becomes the JVM default, so the following getBundle call resolves the
                // locale.locale bundle for that language.
                String language = languageMap.get((String) languageComboBox.getSelectedItem());

                Locale.setDefault(new Locale(language));
                UserData.mybundle = ResourceBundle.getBundle("locale.locale");

                // The window title, the proxy panel and this panel are then re-captioned in turn
                // from the new bundle.
                App.setTitle();

                ossProxyPanel.setLocaleText();

                setLocaleText();

            }

        });
        frame.add(languageComboBox);

        lblLanguage = new MyLabel("language");
        lblLanguage.setBounds(714, 27, 76, 38);
        frame.add(lblLanguage);


        // Lists the keys of InstanceUtil.endPointList; during the test the chosen key is turned
        // into a base URL by InstanceUtil.getUrlByKey, unless it is the on-prem entry.
        JComboBox environmentComboBox = new JComboBox<>();
        environmentComboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // show the custom URL field only for the on-prem option
                if (((String) environmentComboBox.getSelectedItem())
                        .equals("--Specify your own (for on-prem users)--")) {
                    textfieldUrl.setVisible(true);
                } else {
                    textfieldUrl.setVisible(false);
                }
            }
        });
        environmentComboBox.setModel(new DefaultComboBoxModel<>(
                InstanceUtil.endPointList.keySet().toArray()));
        environmentComboBox.setBounds(232, 277, 290, 38);
        frame.add(environmentComboBox);

        // button for next process
        btnNextProcess = new MyButton("next_process");
        // Stays disabled until a connection test succeeds; nothing in this class disables it again
        // after that.
        btnNextProcess.setEnabled(false);
        btnNextProcess.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Builds a new Process2 screen on each click and hands its panel to App to show in
                // place of this one; by then UserData holds the URL and credentials stored by the
                // successful test.
                App.setMainFrame(new Process2().getFrame());
            }
        });
        btnNextProcess.setBounds(495, 602, 152, 38);
        frame.add(btnNextProcess);

        textfieldUrl = new JTextField();
        textfieldUrl.setBounds(532, 285, 232, 29);
        textfieldUrl.setVisible(false);
        frame.add(textfieldUrl);


        // this button is for test connection
        btnTestConnection = new MyButton("test_connection");
        btnTestConnection.setMargin(new Insets(0, 0, 0, 0));
        btnTestConnection.addActionListener(new ActionListener() {


            @Override
            public void actionPerformed(ActionEvent e) {
                // Disabling the test button and the mode controls before the thread starts keeps a
                // second test from starting, and the mode from changing, while this one runs; the
                // finally block re-enables them.
                btnTestConnection.setText(UserData.mybundle.getString("processing"));
                btnTestConnection.setEnabled(false);
                environmentComboBox.setEnabled(false);
                rdbtnWithApiKey.setEnabled(false);
                rdbtnWithCredentials.setEnabled(false);
                rdbtnWithApiToken.setEnabled(false);
                // using a background process for testing connections
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            String selectedOption = (String) environmentComboBox.getSelectedItem();
                            String url = "";
                            if (selectedOption
                                    .equals("--Specify your own (for on-prem users)--")) {
                                url = textfieldUrl.getText().trim() + "/";
                            } else {
                                url = InstanceUtil.getUrlByKey(selectedOption);
                            }

                            UserData.setUrl(url);

                            // Each credential field is copied only when not empty, and whether or
                            // not it is visible; an empty field leaves whatever an earlier test
                            // stored in UserData.ownerCredential.
                            if (!StringUtil.isEmpty(textfieldApiKey.getText())) {
                                UserData.ownerCredential.setApiKey(textfieldApiKey.getText().trim());
                            }

                            if (!StringUtil.isEmpty(textfieldUsername.getText())) {
                                UserData.ownerCredential.setUsername(textfieldUsername.getText().trim());
                            }

                            if (!StringUtil.isEmpty(textfieldPassword.getText())) {
                                UserData.ownerCredential.setPassword(textfieldPassword.getText().trim());
                            }

                            if (!StringUtil.isEmpty(textFieldClientId.getText())) {
                                UserData.ownerCredential.setClient_id(textFieldClientId.getText().trim());
                            }

                            if (!StringUtil.isEmpty(textfieldClientSecret.getText())) {
                                UserData.ownerCredential.setClient_secret(textfieldClientSecret.getText().trim());
                            }

                            // The proxy login is installed both as the JVM-wide default
                            // Authenticator, which answers every password request with it, and as
                            // the http.proxyUser and http.proxyPassword system properties; each
                            // test replaces both, even with empty values.
                            String authUser = ossProxyPanel.proxy_username.getText().trim();
                            String authPassword = ossProxyPanel.proxy_pwd.getText().trim();
                            Authenticator.setDefault(new Authenticator() {
                                @Override
                                public PasswordAuthentication getPasswordAuthentication() {
                                    return new PasswordAuthentication(authUser,
                                            authPassword.toCharArray());
                                }
                            });

                            System.setProperty("http.proxyUser", authUser);
                            System.setProperty("http.proxyPassword", authPassword);

                            // An empty disabledSchemes list lets Basic authentication be used when
                            // tunnelling HTTPS through a proxy, which the JDK otherwise refuses.
                            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");

                            // PAC mode: the script found at the given URL becomes the JVM default
                            // selector, and the proxies it returns for the target URL are logged
                            // and stored.
                            if (ossProxyPanel.rdbtnProxyAutomaticScript.isSelected()
                                    && !StringUtil.isEmpty(ossProxyPanel.proxyScript.getText())) {
                                UrlPacScriptSource source = new UrlPacScriptSource(
                                        ossProxyPanel.proxyScript.getText());
                                PacProxySelector proxySelector = new PacProxySelector(source);
                                ProxySelector.setDefault(proxySelector);

                                // A malformed URL makes URI.create throw, which lands in the catch
                                // below after the PAC selector is already installed.
                                URI home = URI.create(url);

                                UserData.info("ProxySelector: " + proxySelector);
                                UserData.info("URI: " + home);
                                // Each proxy in the list is assigned in turn, so UserData.proxy
                                // ends up as the last one; a null or empty list leaves
                                // UserData.proxy as an earlier test set it.
                                List<Proxy> proxyList = proxySelector.select(home);
                                if (proxyList != null && !proxyList.isEmpty()) {
                                    for (Proxy proxy : proxyList) {
                                        UserData.info(proxy.toString());
                                        UserData.proxy = proxy;
                                    }
                                }
                            } else if (ossProxyPanel.rdbtnProxyHost.isSelected()
                                    && !StringUtil.isEmpty(ossProxyPanel.proxyAddress.getText())
                                    && !StringUtil.isEmpty(ossProxyPanel.proxyPort.getText())) {
                                // A non-numeric port, or one outside 0–65535, throws here, and
                                // the test fails with that reason.
                                try {
                                    // Host mode builds an HTTP proxy from the address and port;
                                    // this branch leaves the JVM default ProxySelector as it is.
                                    UserData.proxy = new Proxy(Proxy.Type.HTTP,
                                            new InetSocketAddress(ossProxyPanel.proxyAddress.getText(),
                                                    Integer.parseInt(ossProxyPanel.proxyPort.getText())));
                                } catch (Exception e1) {
                                    throw e1;
                                }
                            } else {
                                // With no proxy mode filled in, any proxy from an earlier test is
                                // cleared, and an earlier PAC selector gives way to the system's.
                                UserData.proxy = null;
                                ProxySelector.setDefault(systemProxySelector);
                            }

                            // Any exception from the proxy setup or from testConnection skips the
                            // lines below, so the next button is enabled only after testConnection
                            // returns normally.
                            EndpointService.getInstance().testConnection();
                            btnNextProcess.setEnabled(true);
                            // The proxy description is appended to the success text only when a
                            // proxy is set, whichever branch set it.
                            String returnMsg = UserData.mybundle.getString("key_is_valid");
                            if (UserData.proxy != null) {
                                returnMsg += UserData.mybundle.getString("connect_through_proxy")
                                        + UserData.proxy.toString();
                            }
                            JOptionPane.showMessageDialog(frame, returnMsg,
                                    UserData.mybundle.getString("connect_test_success"),
                                    JOptionPane.INFORMATION_MESSAGE);
                        } catch (Exception exception) {
                            // The dialog shows only the exception message, while the full stack
                            // trace is captured as text through a StringWriter and passed to
                            // UserData.info.
                            exception.printStackTrace();
                            UserData.info(exception.getMessage());
                            StringWriter sw = new StringWriter();
                            exception.printStackTrace(new PrintWriter(sw));
                            UserData.info(sw.toString());
                            JOptionPane.showMessageDialog(frame, exception.getMessage(),
                                    UserData.mybundle.getString("connect_test_fail"), JOptionPane.ERROR_MESSAGE);
                        } finally {
                            // Runs after success or failure; the no-argument setText replaces the
                            // processing caption set before the thread started.
                            btnTestConnection.setText();
                            btnTestConnection.setEnabled(true);
                            environmentComboBox.setEnabled(true);
                            rdbtnWithApiKey.setEnabled(true);
                            rdbtnWithCredentials.setEnabled(true);
                            rdbtnWithApiToken.setEnabled(true);
                        }
                    }
                }).start();
            }
        });
        btnTestConnection.setBounds(138, 602, 144, 38);
        frame.add(btnTestConnection);

        rdbtnWithApiKey = new MyRadioButton("with_api_key");
        // Clicking the already selected button unselects it, and the else branch selects it again,
        // so a mode stays selected; the other two listeners follow the same pattern.
        rdbtnWithApiKey.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                if (rdbtnWithApiKey.isSelected()) {
                    rdbtnWithCredentials.setSelected(false);
                    rdbtnWithApiToken.setSelected(false);

                    lblApiKey.setVisible(true);
                    textfieldApiKey.setVisible(true);

                    textfieldClientSecret.setVisible(false);
                    textFieldClientId.setVisible(false);
                    lblSourceClientId.setVisible(false);
                    lblSourceClientSecret.setVisible(false);

                    lblSourceUsername.setVisible(false);
                    lblSourcePassword.setVisible(false);
                    textfieldUsername.setVisible(false);
                    textfieldPassword.setVisible(false);

                    // Only the API key row stays visible and API_KEY is recorded; hidden fields
                    // keep their text.
                    UserData.ownerCredential.setCredentialType(AccountVo.CredentialType.API_KEY);
                } else {
                    rdbtnWithApiKey.setSelected(true);
                }
            }
        });
        rdbtnWithApiKey.setBounds(100, 89, 150, 50);
        frame.add(rdbtnWithApiKey);

        rdbtnWithCredentials = new MyRadioButton("with_credentials");
        // Same exclusive pattern as the API key button, for username and password login.
        rdbtnWithCredentials.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (rdbtnWithCredentials.isSelected()) {
                    rdbtnWithApiKey.setSelected(false);
                    rdbtnWithApiToken.setSelected(false);

                    lblApiKey.setVisible(false);
                    textfieldApiKey.setVisible(false);

                    textfieldClientSecret.setVisible(false);
                    textFieldClientId.setVisible(false);
                    lblSourceClientId.setVisible(false);
                    lblSourceClientSecret.setVisible(false);

                    lblSourceUsername.setVisible(true);
                    lblSourcePassword.setVisible(true);
                    textfieldUsername.setVisible(true);
                    textfieldPassword.setVisible(true);
                    // Only username and password stay visible and CREDENTIAL is recorded.
                    UserData.ownerCredential.setCredentialType(AccountVo.CredentialType.CREDENTIAL);
                } else {
                    rdbtnWithCredentials.setSelected(true);
                }
            }
        });
        rdbtnWithCredentials.setBounds(250, 89, 150, 50);
        frame.add(rdbtnWithCredentials);

        rdbtnWithApiToken = new MyRadioButton("with_api_token");
        // Same exclusive pattern, for client id and secret.
        rdbtnWithApiToken.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (rdbtnWithApiToken.isSelected()) {
                    rdbtnWithApiKey.setSelected(false);
                    rdbtnWithCredentials.setSelected(false);

                    lblApiKey.setVisible(false);
                    textfieldApiKey.setVisible(false);

                    textfieldClientSecret.setVisible(true);
                    textFieldClientId.setVisible(true);
                    lblSourceClientId.setVisible(true);
                    lblSourceClientSecret.setVisible(true);

                    lblSourceUsername.setVisible(false);
                    lblSourcePassword.setVisible(false);
                    textfieldUsername.setVisible(false);
                    textfieldPassword.setVisible(false);
                    // Only client id and secret stay visible and API_TOKEN is recorded.
                    UserData.ownerCredential.setCredentialType(AccountVo.CredentialType.API_TOKEN);
                } else {
                    rdbtnWithApiToken.setSelected(true);
                }
            }
        });
        rdbtnWithApiToken.setBounds(400, 89, 150, 50);
        frame.add(rdbtnWithApiToken);

        // Runs the API key listener once so the screen starts with only the API key row shown and
        // API_KEY recorded; it has to follow the creation of all three buttons because that
        // listener touches the other two.
        rdbtnWithApiKey.doClick();

        ossProxyPanel = new OSSProxyPanel();
        // Keeps the size the panel already has and only moves it to (89, 339).
        ossProxyPanel.setBounds(89, 339, ossProxyPanel.getWidth(), ossProxyPanel.getHeight());
        frame.add(ossProxyPanel);

        BufferedImage image;
        // A missing resource gives a null stream, which ImageIO.read rejects with an exception
        // that escapes the constructor; try-with-resources closes the stream otherwise.
        try (InputStream is = App.class.getResourceAsStream("/img/dorsadex-logo-on-white-social.png")) {
            image = ImageIO.read(is);
        }

        lblLogo = new JLabel(new ImageIcon(image));
        lblLogo.setBounds(0, 0, 372, 97);
        frame.add(lblLogo);

        // Turning the switch on opens a new timestamped log file in UserData.logFilePath, but only
        // when a logger exists and a folder has been chosen; otherwise only the label changes.
        // Turning it off closes and detaches that handler, so each on/off cycle writes a separate
        // file. lblLogsToggle is created below and is used only when the switch is toggled.
        ToggleSwitch logsToggle = new ToggleSwitch() {
            @Override
            public void customWhenSwitch(ToggleSwitch toggleSwitch) {


                if (toggleSwitch.isActivated()) {
                    lblLogsToggle.setText(UserData.mybundle.getString("enable_logs"));
                    // For example, with logFilePath "/tmp/logs" the handler writes to
                    // "/tmp/logs/OSS Transaction Export and Download Log - " followed by
                    // StringUtil.getCurrentTime() and ".log".
                    if (UserData.logger != null && !StringUtil.isEmpty(UserData.logFilePath)) {
                        try {
                            // This block configure the logger with handler and formatter
                            UserData.fileHandler = new FileHandler(UserData.logFilePath
                                    + "/OSS Transaction Export and Download Log - "
                                    + StringUtil.getCurrentTime() + ".log");
                            UserData.fileHandler.setFormatter(new SimpleFormatter());
                            UserData.logger.addHandler(UserData.fileHandler);
                        } catch (SecurityException | IOException e) {
                            UserData.info(e.getMessage());
                        }
                    }
                } else {
                    lblLogsToggle.setText(UserData.mybundle.getString("disable_logs"));
                    if (UserData.logger != null && UserData.fileHandler != null) {
                        // Closing before detaching flushes and releases the file, and clearing the
                        // field lets the next activation open a fresh one.
                        UserData.fileHandler.close();
                        UserData.logger.removeHandler(UserData.fileHandler);
                        UserData.fileHandler = null;
                    }
                }
            }
        };
        logsToggle.setBounds(570, 67, 54, 14);
        frame.add(logsToggle);

        // Starts with the disable_logs caption; the toggle listener swaps it on each switch.
        lblLogsToggle = new MyLabel("disable_logs");
        lblLogsToggle.setBounds(634, 67, 165, 14);
        frame.add(lblLogsToggle);

        btnSelectFolder = new MyButton("select_folder");
        btnSelectFolder.setMargin(new Insets(0, 0, 0, 0));
        btnSelectFolder.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                openFileChooseDialog();
            }
        });
        btnSelectFolder.setBounds(570, 89, 180, 23);
        frame.add(btnSelectFolder);

    }

    /**
     * Asks for a directory only; on approval the absolute path becomes UserData.logFilePath, the
     * folder is created if missing and the button shows the path, while cancelling only writes a
     * log line.
     */
    private void openFileChooseDialog() {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle(UserData.mybundle.getString("where_to_store_log_file"));
        btnSelectFolder.canLocalized = true;
        int returnVal = fc.showOpenDialog(getFrame());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // A folder chosen while logging is already on is used only when the switch is next
            // turned on, because the file handler is created only at that moment.
            UserData.logFilePath = fc.getSelectedFile().getAbsolutePath();
            File file = new File(fc.getSelectedFile().getAbsolutePath());
            if (!file.exists()) {
                file.mkdirs();
            }
            UserData.info("log file path: " + UserData.logFilePath);
            btnSelectFolder.canLocalized = false;
            btnSelectFolder.setText(UserData.logFilePath);
        } else {
            UserData.info("open canceled");
        }

    }

}
