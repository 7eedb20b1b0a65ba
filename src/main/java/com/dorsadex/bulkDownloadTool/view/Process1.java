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
 * First of two setup screens: it collects the endpoint, the account credentials, proxy settings,
 * the UI language and the log folder, and unlocks the step to Process2 only after a successful
 * connection test.
 */
public class Process1 {

    private JPanel frame;

    private JTextField textField;
    private JTextField textField_2;
    private JTextField textField_3;
    private JTextField url_field;

    private JTextField textField_clientsecret;

    private JTextField textField_clientid;

    private MyButton btnNewButton;
    private MyButton btnNextProcess;

    private MyRadioButton rdbtnWithApiKey;
    private MyRadioButton rdbtnWithCredentials;
    private MyRadioButton rdbtnWithApiToken;


    private MyLabel lblSourceClientID;
    private MyLabel lblSourceClientSecret;

    private MyLabel lblNewLabel;
    private MyLabel lblSourceEnvironment;
    private MyLabel lblSourceUsername;
    private MyLabel lblSourcePassowrd;

    private MyLabel lblNewLabel_1;

    private MyLabel lblNewLabel_2_1;
    private OSSProxyPanel ossProxyPanel;

    private MyButton btnNewButton_1;

    private JLabel lblNewLabel_2;

    /** The selector in force before any PAC script replaced it. */
    private static final ProxySelector systemProxySelector = ProxySelector.getDefault();

    /**
     * Declares IOException because initialize() reads the logo image from the classpath.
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
     * Runs after the language combo box reloads UserData.mybundle, so every localized component
     * here refreshes its text in the new language. The logo label has no text and is left out.
     */
    public void setLocaleText() {
        lblNewLabel.setText();
        lblSourceEnvironment.setText();
        lblSourceUsername.setText();
        lblSourcePassowrd.setText();

        lblNewLabel_1.setText();
        rdbtnWithApiKey.setText();
        rdbtnWithCredentials.setText();

        btnNewButton.setText();
        btnNextProcess.setText();

        lblNewLabel_2_1.setText();

        btnNewButton_1.setText();

        lblSourceClientID.setText();
        lblSourceClientSecret.setText();
        rdbtnWithApiToken.setText();
    }

    private void initialize() throws IOException {

        this.frame = new JPanel();
        this.frame.setVisible(true);
        this.frame.setBounds(100, 100, 800, 700);
        // With a null layout, every component must be placed by its own setBounds call.
        this.frame.setLayout(null);

        lblNewLabel = new MyLabel("api_key");
        lblNewLabel.setBounds(114, 180, 120, 38);
        frame.add(lblNewLabel);

        lblSourceEnvironment = new MyLabel("environment");
        lblSourceEnvironment.setBounds(114, 280, 120, 38);
        frame.add(lblSourceEnvironment);

        textField = new JTextField();
        textField.setBounds(231, 185, 372, 29);
        frame.add(textField);
        textField.setColumns(10);


        lblSourceUsername = new MyLabel("username");
        lblSourceUsername.setBounds(114, 147, 120, 38);
        frame.add(lblSourceUsername);

        textField_2 = new JTextField();
        textField_2.setColumns(10);
        textField_2.setBounds(231, 147, 372, 29);
        frame.add(textField_2);

        lblSourcePassowrd = new MyLabel("password");
        lblSourcePassowrd.setBounds(114, 213, 120, 38);
        frame.add(lblSourcePassowrd);

        textField_3 = new JPasswordField();
        textField_3.setColumns(10);
        textField_3.setBounds(231, 218, 372, 29);
        frame.add(textField_3);


        lblSourceClientID = new MyLabel("client_id");
        // The client ID label and field use the same bounds as the username pair, and the client
        // secret pair below uses the same bounds as the password pair. The radio buttons keep only
        // one set visible at a time.
        lblSourceClientID.setBounds(114, 147, 120, 38);
        frame.add(lblSourceClientID);

        textField_clientid = new JTextField();
        textField_clientid.setColumns(10);
        textField_clientid.setBounds(231, 147, 372, 29);
        frame.add(textField_clientid);

        lblSourceClientSecret = new MyLabel("client_secret");
        lblSourceClientSecret.setBounds(114, 213, 120, 38);
        frame.add(lblSourceClientSecret);

        textField_clientsecret = new JPasswordField();
        textField_clientsecret.setColumns(10);
        textField_clientsecret.setBounds(231, 218, 372, 29);
        frame.add(textField_clientsecret);

        // progress bar
        JProgressBar progressBar = new JProgressBar();
        progressBar.setBounds(589, 11, 144, 14);
        // Half full, with the "1/2" label below, because this is step one of two.
        progressBar.setValue(50);
        frame.add(progressBar);

        JLabel progressBarLabel = new JLabel("1/2");
        progressBarLabel.setBounds(744, 11, 46, 14);
        frame.add(progressBarLabel);

        // A HashMap does not keep insertion order, so the languages may appear in the drop-down in
        // any order.
        Map<String, String> languageMap = new HashMap<String, String>() {
            {
                put("English", "en");
                put("Brazilian Portuguese", "pt");
                put("Spanish", "es");
            }
        };

        // drop-down list of languages
        JComboBox<String> comboBox_1 = new JComboBox<String>(
                languageMap.keySet().toArray(new String[languageMap.size()]));
        comboBox_1.setBounds(570, 36, 134, 20);
        comboBox_1.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                String language = languageMap.get((String) comboBox_1.getSelectedItem());

                // The default locale must change before getBundle runs, because getBundle resolves
                // "locale.locale" against the current default locale.
                Locale.setDefault(new Locale(language));
                UserData.mybundle = ResourceBundle.getBundle("locale.locale");

                App.setTitle();

                ossProxyPanel.setLocaleText();

                setLocaleText();

            }

        });
        frame.add(comboBox_1);

        lblNewLabel_1 = new MyLabel("language");
        lblNewLabel_1.setBounds(714, 27, 76, 38);
        frame.add(lblNewLabel_1);


        JComboBox comboBox = new JComboBox<>();
        comboBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // show the custom URL field only for the on-prem option
                if (((String) comboBox.getSelectedItem())
                        .equals("--Specify your own (for on-prem users)--")) {
                    url_field.setVisible(true);
                } else {
                    url_field.setVisible(false);
                }
            }
        });
        comboBox.setModel(new DefaultComboBoxModel<>(
                InstanceUtil.endPointList.keySet().toArray()));
        comboBox.setBounds(232, 277, 290, 38);
        frame.add(comboBox);

        // button for next process
        btnNextProcess = new MyButton("next_process");
        // Stays disabled until testConnection() returns without throwing.
        btnNextProcess.setEnabled(false);
        btnNextProcess.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                App.setMainFrame(new Process2().getFrame());
            }
        });
        btnNextProcess.setBounds(495, 602, 152, 38);
        frame.add(btnNextProcess);

        url_field = new JTextField();
        url_field.setBounds(532, 285, 232, 29);
        url_field.setVisible(false);
        frame.add(url_field);


        // this button is for test connection
        btnNewButton = new MyButton("test_connection");
        btnNewButton.setMargin(new Insets(0, 0, 0, 0));
        btnNewButton.addActionListener(new ActionListener() {


            @Override
            public void actionPerformed(ActionEvent e) {
                // These controls are locked while the test runs and unlocked in the finally block,
                // whether the test succeeds or fails.
                btnNewButton.setText(UserData.mybundle.getString("processing"));
                btnNewButton.setEnabled(false);
                comboBox.setEnabled(false);
                rdbtnWithApiKey.setEnabled(false);
                rdbtnWithCredentials.setEnabled(false);
                rdbtnWithApiToken.setEnabled(false);
                // using a background process for testing connections
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            String selectedOption = (String) comboBox.getSelectedItem();
                            String url = "";
                            // This sentinel text must match the one in the combo box listener
                            // above exactly, or the custom URL field is never read.
                            if (selectedOption
                                    .equals("--Specify your own (for on-prem users)--")) {
                                url = url_field.getText().trim() + "/";
                            } else {
                                url = InstanceUtil.getUrlByKey(selectedOption);
                            }

                            UserData.setUrl(url);

                            // A field is copied only when it is non-empty, so clearing a field
                            // keeps the value from the previous test. All five values are stored
                            // whichever mode is selected; the radio buttons set only the
                            // credential type.
                            if (!StringUtil.isEmpty(textField.getText())) {
                                UserData.ownerCredential.setApiKey(textField.getText().trim());
                            }

                            if (!StringUtil.isEmpty(textField_2.getText())) {
                                UserData.ownerCredential.setUsername(textField_2.getText().trim());
                            }

                            if (!StringUtil.isEmpty(textField_3.getText())) {
                                UserData.ownerCredential.setPassword(textField_3.getText().trim());
                            }

                            if (!StringUtil.isEmpty(textField_clientid.getText())) {
                                UserData.ownerCredential.setClient_id(textField_clientid.getText().trim());
                            }

                            if (!StringUtil.isEmpty(textField_clientsecret.getText())) {
                                UserData.ownerCredential.setClient_secret(textField_clientsecret.getText().trim());
                            }

                            // The Authenticator and the proxy system properties are process-wide,
                            // so they affect every later HTTP connection in the JVM, not just this
                            // test.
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

                            // An empty value removes the JDK default that disables Basic
                            // authentication for HTTPS tunnels through a proxy.
                            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");

                            if (ossProxyPanel.rdbtnProxyAutomaticScript.isSelected()
                                    && !StringUtil.isEmpty(ossProxyPanel.proxyScript.getText())) {
                                UrlPacScriptSource source = new UrlPacScriptSource(
                                        ossProxyPanel.proxyScript.getText());
                                PacProxySelector proxySelector = new PacProxySelector(source);
                                ProxySelector.setDefault(proxySelector);

                                URI home = URI.create(url);

                                UserData.info("ProxySelector: " + proxySelector);
                                UserData.info("URI: " + home);
                                // Each returned proxy is logged. UserData.proxy ends up as the
                                // last one in the list, and a null or empty list leaves it
                                // unchanged.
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

                            // Failure is signalled by an exception, which skips enabling the next
                            // button and goes to the catch block.
                            EndpointService.getInstance().testConnection();
                            btnNextProcess.setEnabled(true);
                            String returnMsg = UserData.mybundle.getString("key_is_valid");
                            if (UserData.proxy != null) {
                                returnMsg += UserData.mybundle.getString("connect_through_proxy")
                                        + UserData.proxy.toString();
                            }
                            JOptionPane.showMessageDialog(frame, returnMsg,
                                    UserData.mybundle.getString("connect_test_success"),
                                    JOptionPane.INFORMATION_MESSAGE);
                        } catch (Exception exception) {
                            // The full stack trace goes to the log as well as stderr, while the
                            // dialog shows only the exception message.
                            exception.printStackTrace();
                            UserData.info(exception.getMessage());
                            StringWriter sw = new StringWriter();
                            exception.printStackTrace(new PrintWriter(sw));
                            UserData.info(sw.toString());
                            JOptionPane.showMessageDialog(frame, exception.getMessage(),
                                    UserData.mybundle.getString("connect_test_fail"), JOptionPane.ERROR_MESSAGE);
                        } finally {
                            btnNewButton.setText();
                            btnNewButton.setEnabled(true);
                            comboBox.setEnabled(true);
                            rdbtnWithApiKey.setEnabled(true);
                            rdbtnWithCredentials.setEnabled(true);
                            rdbtnWithApiToken.setEnabled(true);
                        }
                    }
                }).start();
            }
        });
        btnNewButton.setBounds(138, 602, 144, 38);
        frame.add(btnNewButton);

        // The three radio buttons share no ButtonGroup. Each listener clears the other two itself,
        // and clicking the selected button again (which unselects it) re-selects it, so exactly
        // one mode stays selected.
        rdbtnWithApiKey = new MyRadioButton("with_api_key");
        rdbtnWithApiKey.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                if (rdbtnWithApiKey.isSelected()) {
                    rdbtnWithCredentials.setSelected(false);
                    rdbtnWithApiToken.setSelected(false);

                    lblNewLabel.setVisible(true);
                    textField.setVisible(true);

                    textField_clientsecret.setVisible(false);
                    textField_clientid.setVisible(false);
                    lblSourceClientID.setVisible(false);
                    lblSourceClientSecret.setVisible(false);

                    lblSourceUsername.setVisible(false);
                    lblSourcePassowrd.setVisible(false);
                    textField_2.setVisible(false);
                    textField_3.setVisible(false);

                    // The credential type is recorded when the mode is chosen, not when the test
                    // runs.
                    UserData.ownerCredential.setCredentialType(AccountVo.CredentialType.API_KEY);
                } else {
                    rdbtnWithApiKey.setSelected(true);
                }
            }
        });
        rdbtnWithApiKey.setBounds(100, 89, 150, 50);
        frame.add(rdbtnWithApiKey);

        rdbtnWithCredentials = new MyRadioButton("with_credentials");
        rdbtnWithCredentials.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (rdbtnWithCredentials.isSelected()) {
                    rdbtnWithApiKey.setSelected(false);
                    rdbtnWithApiToken.setSelected(false);

                    lblNewLabel.setVisible(false);
                    textField.setVisible(false);

                    textField_clientsecret.setVisible(false);
                    textField_clientid.setVisible(false);
                    lblSourceClientID.setVisible(false);
                    lblSourceClientSecret.setVisible(false);

                    lblSourceUsername.setVisible(true);
                    lblSourcePassowrd.setVisible(true);
                    textField_2.setVisible(true);
                    textField_3.setVisible(true);
                    UserData.ownerCredential.setCredentialType(AccountVo.CredentialType.CREDENTIAL);
                } else {
                    rdbtnWithCredentials.setSelected(true);
                }
            }
        });
        rdbtnWithCredentials.setBounds(250, 89, 150, 50);
        frame.add(rdbtnWithCredentials);

        rdbtnWithApiToken = new MyRadioButton("with_api_token");
        rdbtnWithApiToken.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (rdbtnWithApiToken.isSelected()) {
                    rdbtnWithApiKey.setSelected(false);
                    rdbtnWithCredentials.setSelected(false);

                    lblNewLabel.setVisible(false);
                    textField.setVisible(false);

                    textField_clientsecret.setVisible(true);
                    textField_clientid.setVisible(true);
                    lblSourceClientID.setVisible(true);
                    lblSourceClientSecret.setVisible(true);

                    lblSourceUsername.setVisible(false);
                    lblSourcePassowrd.setVisible(false);
                    textField_2.setVisible(false);
                    textField_3.setVisible(false);
                    UserData.ownerCredential.setCredentialType(AccountVo.CredentialType.API_TOKEN);
                } else {
                    rdbtnWithApiToken.setSelected(true);
                }
            }
        });
        rdbtnWithApiToken.setBounds(400, 89, 150, 50);
        frame.add(rdbtnWithApiToken);

        // Sets the starting state to API-key mode, hiding the other fields. This must follow the
        // creation of all three radio buttons, because the listener touches each of them.
        rdbtnWithApiKey.doClick();

        // Created after the listeners that read it. They use it only when fired, and by then this
        // field is set.
        ossProxyPanel = new OSSProxyPanel();
        ossProxyPanel.setBounds(89, 339, ossProxyPanel.getWidth(), ossProxyPanel.getHeight());
        frame.add(ossProxyPanel);

        BufferedImage image;
        try (InputStream is = App.class.getResourceAsStream("/img/dorsadex-logo-on-white-social.png")) {
            // If the logo resource is missing, the stream is null and ImageIO.read throws, which
            // makes the constructor fail.
            image = ImageIO.read(is);
        }

        lblNewLabel_2 = new JLabel(new ImageIcon(image));
        lblNewLabel_2.setBounds(0, 0, 372, 97);
        frame.add(lblNewLabel_2);

        // Turning the switch on opens a new timestamped log file in UserData.logFilePath, but only
        // when a logger exists and a folder has been chosen; otherwise only the label changes.
        // Turning it off closes and detaches that handler, so each on/off cycle writes a separate
        // file. lblNewLabel_2_1 is created below and is used only when the switch is toggled.
        ToggleSwitch includeAudit_1 = new ToggleSwitch() {
            @Override
            public void customWhenSwitch(ToggleSwitch toggleSwitch) {


                if (toggleSwitch.isActivated()) {
                    lblNewLabel_2_1.setText(UserData.mybundle.getString("enable_logs"));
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
                    lblNewLabel_2_1.setText(UserData.mybundle.getString("disable_logs"));
                    if (UserData.logger != null && UserData.fileHandler != null) {
                        UserData.fileHandler.close();
                        UserData.logger.removeHandler(UserData.fileHandler);
                        UserData.fileHandler = null;
                    }
                }
            }
        };
        includeAudit_1.setBounds(570, 67, 54, 14);
        frame.add(includeAudit_1);

        // Starts with the "disable_logs" text, the same text the switch sets when turned off.
        lblNewLabel_2_1 = new MyLabel("disable_logs");
        lblNewLabel_2_1.setBounds(634, 67, 165, 14);
        frame.add(lblNewLabel_2_1);

        btnNewButton_1 = new MyButton("select_folder");
        btnNewButton_1.setMargin(new Insets(0, 0, 0, 0));
        btnNewButton_1.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                openFileChooseDialog();
            }
        });
        btnNewButton_1.setBounds(570, 89, 180, 23);
        frame.add(btnNewButton_1);

    }

    /**
     * Picks the folder for log files. Choosing a new folder while logging is on does not move the
     * open handler; the new path is used at the next switch activation.
     */
    private void openFileChooseDialog() {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle(UserData.mybundle.getString("where_to_store_log_file"));
        btnNewButton_1.canLocalized = true;
        int returnVal = fc.showOpenDialog(getFrame());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            UserData.logFilePath = fc.getSelectedFile().getAbsolutePath();
            File file = new File(fc.getSelectedFile().getAbsolutePath());
            // A folder name typed into the chooser may not exist yet, so it is created here.
            if (!file.exists()) {
                file.mkdirs();
            }
            UserData.info("log file path: " + UserData.logFilePath);
            // canLocalized is turned off just before the button text becomes the chosen path. On
            // cancel it stays true and the button text is left unchanged.
            btnNewButton_1.canLocalized = false;
            btnNewButton_1.setText(UserData.logFilePath);
        } else {
            UserData.info("open canceled");
        }

    }

}
