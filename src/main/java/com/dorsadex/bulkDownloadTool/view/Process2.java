/*
 * Builds the second screen of the download flow, marked "2/2" on its progress bar. It is a
 * fixed-coordinate Swing panel where the user picks a date range, timezone and folder, loads
 * packages, ticks rows, and then downloads, exports or deletes them. Settings reach the services
 * through static fields of UserData rather than arguments, so each toggle, picker and field must
 * be set before the action that reads it. Each long-running service call runs on a new thread; its
 * button is disabled first and restored when the call ends. The instance is handed to
 * PackageService calls, and its public methods addLabels, setDownloadStatus, clearDownloadStatus
 * and resetSize build, mark and size the package rows kept in packageListMap.
 */
package com.dorsadex.bulkDownloadTool.view;

import com.dorsadex.bulkDownloadTool.App;
import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.service.FieldService;
import com.dorsadex.bulkDownloadTool.service.PackageService;
import com.dorsadex.bulkDownloadTool.service.ReportService;
import com.dorsadex.bulkDownloadTool.service.SenderService;
import com.dorsadex.bulkDownloadTool.utils.DateUtil;
import com.dorsadex.bulkDownloadTool.vo.CheckComboStore;
import com.dorsadex.bulkDownloadTool.vo.PackageListItem;
import com.dorsadex.bulkDownloadTool.vo.PackageVo;
import com.dorsadex.bulkDownloadTool.vo.TimezoneVo;
import com.dorsadex.communitytoolkit.utils.StringUtil;
import com.dorsadex.communitytoolkit.view.ProcessN;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jdatepicker.impl.JDatePanelImpl;
import org.jdatepicker.impl.JDatePickerImpl;
import org.jdatepicker.impl.UtilDateModel;

/**
 * Uses frame, scrollPane, errorMsg and getFrame inherited from ProcessN. initialize assigns frame
 * and scrollPane, so initialize must run before initLabel, addLabels or the status methods touch
 * them.
 */
public class Process2 extends ProcessN {
	/**
	 * Package rows sit in this null-layout panel inside scrollPane. No layout manager computes its
	 * size, so the preferred size set in addLabels and resetSize alone decides how far the scroll
	 * pane can scroll.
	 */
	private JPanel panel;
	/**
	 * Holds each row's widgets, keyed by package id. Insertion order is kept, so loops over it
	 * visit rows top to bottom. initLabel replaces the map rather than clearing it.
	 */
	private Map<String, PackageListItem> packageListMap = new LinkedHashMap<>();
	private JCheckBox chooseAllCheckbox;
	private JCheckBox chooseCompletedCheckbox;
	private JCheckBox chooseArchivedCheckbox;
	private JCheckBox chooseDraftCheckbox;
	/**
	 * These two have default access, unlike the other widgets. Their typed text, not only their
	 * model value, feeds the date range used by load and both exports.
	 */
	JDatePickerImpl from_datepicker;
	JDatePickerImpl to_datepicker;
	/**
	 * Top y of the next package row. 57 places the first row just below the select-by-status
	 * checkboxes, which sit at y 32 and are 20 high; each added row moves it down 30.
	 */
	private int y = 57;

	private JLabel lblFolderPath;
	private JTextField customizeDownloadedPDFTextField;
	private MyLabel lblPackageList;
	private MyLabel lblChooseSaveFolder;
	private MyLabel lblFrom;
	private MyLabel lblTo;
	private MyButton selectFolderButton;
	private MyButton errorButton;
	private MyButton exportReportButton;
	private MyButton exportFieldsButton;
	private MyButton downloadPackageButton;
	private MyButton loadPackageButton;
	private MyButton packageDeleteButton;
	private ToggleSwitch includeAudit;
	private ToggleSwitch exportAllStatus;
	private ToggleSwitch includePackagesAsSigner;
	private ToggleSwitch includeSignedDocument;
	private ToggleSwitch flattenSignedDocument;
	private ToggleSwitch customizeDownloadedPDF;
	private JTextField keywordTextField;
	private JTextField senderTextField;
	private CheckCombo checkCombo;
	
	/**
	 * Empties the row list before a new load: new map, all panel children removed, then the header
	 * label and the four select-by-status checkboxes re-added unticked, with y back to the first
	 * row position. Hiding and re-showing the panel makes Swing lay it out and repaint it without
	 * the old rows.
	 */
	public void initLabel() {
		packageListMap = new LinkedHashMap<>();
		panel.removeAll();

		chooseAllCheckbox.setSelected(false);
		chooseCompletedCheckbox.setSelected(false);
		chooseArchivedCheckbox.setSelected(false);
		chooseDraftCheckbox.setSelected(false);

		panel.add(lblPackageList);
		panel.add(chooseAllCheckbox);
		panel.add(chooseCompletedCheckbox);	
		panel.add(chooseArchivedCheckbox);
		panel.add(chooseDraftCheckbox);	
		panel.setVisible(false);
		panel.setVisible(true);
		y = 57;
	}

	public Process2() {
	}

	/**
	 * Inside the anonymous Runnable and listener classes below, this means the inner object, so
	 * they call this method to hand the Process2 instance to PackageService.
	 */
	private Process2 getInstance() {
		return this;
	}
	
	/**
	 * Lets the user pick a save directory. The dialog is queued on the Swing event thread because
	 * the load worker thread also calls this method.
	 */
	private void openFileChooseDialog() {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fc.setDialogTitle(UserData.getBundleString("where_to_store_export_file"));
				// showOpenDialog blocks until the dialog closes, and only APPROVE_OPTION stores a
				// path; cancelling leaves UserData.folderPath and the three action buttons as they
				// were.
				int returnVal = fc.showOpenDialog(getFrame());
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					UserData.folderPath = fc.getSelectedFile().getAbsolutePath();
					File file = new File(fc.getSelectedFile().getAbsolutePath());
					// A typed name for a folder that does not yet exist is created here, before
					// anything is written into it.
					if (!file.exists()) {
						file.mkdirs();
					}
					UserData.info("folder path: " + UserData.folderPath);
					lblFolderPath.setText("<html>" + UserData.folderPath + "</html>");
					
					// A chosen folder is the last precondition for the download and export
					// buttons, so they are enabled only here or after a load when a folder is
					// already set.
					downloadPackageButton.setEnabled(true);
					exportFieldsButton.setEnabled(true);
					exportReportButton.setEnabled(true);
				} else {
					UserData.info("open canceled");
				}
			}
		});
	}

	@Override
	protected void initialize() {
		try {
			// A failure in sender setup is only printed; the screen is still built.
			SenderService.getInstance().init();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		frame = new JPanel();
		// Grows the main window to 1230 by 780. The resize listener below treats 1230 as the width
		// above which row text is re-rendered.
		App.mainFrame.setBounds(App.mainFrame.getX(), App.mainFrame.getY(), 1230, 780);
		frame.setLayout(null);
		
		JProgressBar progressBar = new JProgressBar();
		progressBar.setValue(100);
		frame.add(progressBar);
		
		JLabel progressBarLabel = new JLabel("2/2");
		// Anchors the bar to the right edge of the window: at width 1230 the bar starts at 1035
		// and its label at 1190. The resize listener repeats these formulas.
		progressBar.setBounds(App.mainFrame.getWidth() - 40 - 155, 11, 144, 14);
		progressBarLabel.setBounds(App.mainFrame.getWidth() - 40, 11, 46, 14);
		frame.add(progressBarLabel);
		
		downloadPackageButton = new MyButton("download_completed_packages");
		downloadPackageButton.setEnabled(false);
		downloadPackageButton.setMargin(new Insets(0, 0, 0, 0));
		downloadPackageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Guard for a click made before any folder is chosen.
				if (StringUtil.isEmpty(UserData.folderPath)) {
					JOptionPane.showMessageDialog(frame,
							UserData.getBundleString("choose_target_folder_first"),
							"Oops...", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// The formula is copied only while the custom-name switch is on. Turning the
				// switch off sets it back to null, so an old formula does not carry over.
				if (customizeDownloadedPDF.isActivated()) {
					UserData.documentNameFormula = customizeDownloadedPDFTextField.getText();
				}
					

				// Wipes the √ and × marks of the previous run before the new one starts filling
				// them in.
				clearDownloadStatus();
				errorButton.setVisible(false);
				downloadPackageButton.setText(UserData.getBundleString("processing"));
				downloadPackageButton.setEnabled(false);
				// Runs the download off the event thread so the window stays responsive. The
				// button is only re-enabled after the service call returns.
				new Thread(new Runnable() {
					public void run() {
						errorMsg = null;
						// Returns one entry per attempted package, with true for success; its size
						// is the total shown to the user.
						Map<String, Boolean> downloadPackages = PackageService.getInstance().downloadCompletedPackages(getInstance());
						downloadPackageButton.setEnabled(true);
						downloadPackageButton.setText();
						
						StringBuilder report = new StringBuilder(200);
						// Counts the true values. For example, results true, false, true give
						// success 2 and total 3, which fill the two placeholders of
						// download_message.
						int total = downloadPackages.size();
						int success = 0;
						for (boolean isSuccess: downloadPackages.values()) {
							if (isSuccess) {
								success++;
							}
						}
				        report.append("<html>")
				        .append(String.format(UserData.getBundleString("download_message"), success, total))
				        .append("</html>");
				        
				        JOptionPane.showMessageDialog(frame, report.toString(),
								UserData.getBundleString("download_packages"),
								JOptionPane.INFORMATION_MESSAGE);
				        
				        // errorMsg was reset to null at the start of the run, so the error button
				        // appears only if it was filled with non-blank text during this download.
				        if (errorMsg != null && !errorMsg.trim().equals("")) {
				        	errorButton.setVisible(true);
				        }
					}
				}).start();
				

			}
		});
		downloadPackageButton.setBounds(25, 547, 163, 53);
		frame.add(downloadPackageButton);

		lblChooseSaveFolder = new MyLabel("choose_your_save_folder");
		lblChooseSaveFolder.setBounds(25, 74, 175, 46);
		frame.add(lblChooseSaveFolder);
		
		
		selectFolderButton = new MyButton("select_your_folder_location");
		selectFolderButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openFileChooseDialog();
			}
		});
		// Stays disabled until a load finishes without an exception.
		selectFolderButton.setEnabled(false);
		selectFolderButton.setBounds(216, 80, 191, 40);
		selectFolderButton.setMargin(new Insets(0, 0, 0, 0));
		frame.add(selectFolderButton);
		
		errorButton = new MyButton("error_message");
		errorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Shows the collected error text read-only in a 20-row by 50-column area,
				// scrollable for long output.
				JTextArea ta = new JTextArea(20, 50);
				ta.setText(errorMsg);
				ta.setEditable(false);
				JOptionPane.showMessageDialog(frame, new JScrollPane(ta), UserData.getBundleString("error_message"), JOptionPane.ERROR_MESSAGE);
			}
		});
		errorButton.setBounds(540, 614, 163, 53);
		errorButton.setVisible(false);
		frame.add(errorButton);
		
		
		lblFrom = new MyLabel("from");
		lblFrom.setBounds(25, 5, 46, 34);
		frame.add(lblFrom);

		lblTo = new MyLabel("to");
		lblTo.setBounds(233, 5, 61, 34);
		frame.add(lblTo);

		loadPackageButton = new MyButton("loading_packages");
		loadPackageButton.setMargin(new Insets(0, 0, 0, 0));
		loadPackageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Disables every control that reads the loaded list or a load setting, so nothing
				// acts on a half-built list while the worker runs.
				loadPackageButton.setEnabled(false);
				loadPackageButton.setText(UserData.getBundleString("processing"));
				downloadPackageButton.setEnabled(false);
				exportReportButton.setEnabled(false);
				exportFieldsButton.setEnabled(false);
				errorButton.setVisible(false);
				includePackagesAsSigner.setEnabled(false);

				new Thread(new Runnable() {
					public void run() {
						try {
							errorMsg = null;

							// Resets the shared data and then the row panel, so rows from an
							// earlier load are gone before new ones are added.
							UserData.initData();
							initLabel();
							// Nulled first so a previous range cannot survive if conversion of the
							// new text fails.
							UserData.fromDate = null;
							UserData.toDate = null;
							String fromText = from_datepicker.getJFormattedTextField().getText();
							String toText = to_datepicker.getJFormattedTextField().getText();
							//根据选择日期的timezone来做判断
							UserData.fromDate = DateUtil.getZonedTime(fromText, UserData.timezoneVo);
							UserData.toDate = DateUtil.getZonedTime(toText, UserData.timezoneVo);
							
							if (StringUtil.isEmpty(UserData.fromDate) || StringUtil.isEmpty(UserData.toDate)) {
								JOptionPane.showMessageDialog(frame, UserData.getBundleString("select_time_range_first"), "Oops...", JOptionPane.ERROR_MESSAGE);
								// Thrown, with no message, only to skip the rest of the load. The
								// catch below just prints it, and the finally block still
								// re-enables the load controls.
								throw new RuntimeException();
							}
							
							// The picker models are read only for logging and the day count. The
							// range passed to the services is the zoned text computed above.
							Date from = (Date) from_datepicker.getModel().getValue();
							Date to = (Date) to_datepicker.getModel().getValue();
							UserData.info("from: " + from + "; " +  from_datepicker.getJFormattedTextField().getText());
							UserData.info("to: " + to + "; " + to_datepicker.getJFormattedTextField().getText());

							// Whole days between the two picks, truncated. For example, 36 hours
							// gives 1, and a "to" earlier than "from" gives a negative number. It
							// is only logged.
							long diffInMillies = to.getTime() - from.getTime();
							long diff = TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);
							UserData.info("diff: " + diff);

							// Mode 1 lists packages in the range, mode 2 loads a transaction
							// summary. Any other value loads nothing but still enables the
							// controls below.
							if (UserData.downloadMode == 1) {
								
								if (UserData.isManager) {
									// Only managers fetch the usage report. The end date goes
									// through addDays4String with an offset of 0 days.
									PackageService.getInstance().getUsageReport(UserData.fromDate, DateUtil.addDays4String(UserData.toDate, 0));
								}
								
								PackageService.getInstance().loadAllPackages(UserData.fromDate, UserData.toDate);
								// Three nulls mean no keyword, sender or status selection, so the
								// freshly loaded list is shown as loaded.
								PackageService.getInstance().filterPackages(getInstance(), null, null, null);

								String senderInfo = SenderService.getInstance().senderCompletionReport();
								JOptionPane.showMessageDialog(frame, senderInfo,
										UserData.getBundleString("loading_success"),
										JOptionPane.INFORMATION_MESSAGE);
							} else if (UserData.downloadMode == 2) {
								PackageService.getInstance().getTransactionSummry(UserData.fromDate,
										UserData.toDate, getInstance());
								PackageService.getInstance().filterPackages(getInstance(), null, null, null);
							}

							// Reached only when no exception was thrown, so a failed load leaves
							// the selection, folder and delete controls as they were.
							chooseAllCheckbox.setEnabled(true);
							chooseCompletedCheckbox.setEnabled(true);
							chooseArchivedCheckbox.setEnabled(true);
							chooseDraftCheckbox.setEnabled(true);
							selectFolderButton.setEnabled(true);
							packageDeleteButton.setEnabled(true);

							// If no folder has been chosen yet, the chooser opens and enables the
							// action buttons when the user approves. Otherwise they are enabled at
							// once.
							String folderPath = UserData.folderPath;
							if (folderPath == null || folderPath.trim().equals("")) {
								openFileChooseDialog();
							} else {
								downloadPackageButton.setEnabled(true);
								exportReportButton.setEnabled(true);
								exportFieldsButton.setEnabled(true);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Any other failure shows its reason.
							if (e.getMessage() != null) {
								JOptionPane.showMessageDialog(frame, e.getMessage(), "Oops...", JOptionPane.ERROR_MESSAGE);
							}
						} finally {
							// Runs on success and on failure alike, so the load button and the
							// signer switch never stay disabled.
							includePackagesAsSigner.setEnabled(true);
							loadPackageButton.setText();
							loadPackageButton.setEnabled(true);
						}
					}
				}).start();
			}
		});
		loadPackageButton.setBounds(417, 82, 194, 37);
		frame.add(loadPackageButton);

		UtilDateModel from_model = new UtilDateModel();
		// Labels for the date panels. The same Properties object is shared by both pickers.
		Properties p = new Properties();
		p.put("text.today", "Today");
		p.put("text.month", "Month");
		p.put("text.year", "Year");
		JDatePanelImpl from_datepanel = new JDatePanelImpl(from_model, p);
		from_datepicker = new JDatePickerImpl(from_datepanel, new DateLabelFormatter());
		// Typing a date is allowed, and the typed text is what the load converts with the selected
		// timezone.
		from_datepicker.setTextEditable(true);
		from_datepicker.setBounds(59, 10, 150, 29);
		frame.add(from_datepicker);

		UtilDateModel to_model = new UtilDateModel();
		JDatePanelImpl to_datepanel = new JDatePanelImpl(to_model, p);
		to_datepicker = new JDatePickerImpl(to_datepanel, new DateLabelFormatter());
		to_datepicker.setTextEditable(true);
		to_datepicker.setBounds(257, 10, 150, 29);
		frame.add(to_datepicker);

		lblFolderPath = new JLabel("");
		lblFolderPath.setBounds(42, 120, 520, 14);
		frame.add(lblFolderPath);

		exportReportButton = new MyButton("export_as_csv");
		exportReportButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same folder precondition as the download button.
				if (StringUtil.isEmpty(UserData.folderPath)) {
					JOptionPane.showMessageDialog(frame,
							UserData.getBundleString("choose_target_folder_first"),
							"Oops...", JOptionPane.ERROR_MESSAGE);
					return;
				}
				errorButton.setVisible(false);
				exportReportButton.setEnabled(false);
				exportReportButton.setText(UserData.getBundleString("processing"));
				new Thread(new Runnable() {
					String filePath;
					public void run() {
						errorMsg = null;
						try {
							// The first argument is the inverse of the export-all-status switch.
							// With the switch on, false is passed; with it off, true is passed,
							// matching the "export only completed" label. The raw picker text
							// supplies the range.
							filePath = ReportService.getInstance().exportReport(!UserData.export_includeAllStatus,
									from_datepicker.getJFormattedTextField().getText(),
									to_datepicker.getJFormattedTextField().getText());
							
							StringBuilder report = new StringBuilder(200);
					        report.append("<html>")
					        .append(String.format(UserData.getBundleString("report_message"), filePath))
					        .append("</html>");
					        
					        JOptionPane.showMessageDialog(frame, report.toString(),
									UserData.getBundleString("export_report_as_csv"),
									JOptionPane.INFORMATION_MESSAGE);
						} catch (IOException e) {
							e.printStackTrace();
							errorMsg = e.getMessage();
							if (!StringUtil.isEmpty(errorMsg)) {
								errorButton.setVisible(true);
							}
						} finally {
							exportReportButton.setEnabled(true);
							exportReportButton.setText();
						}
					}
				}).start();
				
			}
		});
		exportReportButton.setMargin(new Insets(0, 0, 0, 0));
		exportReportButton.setEnabled(false);
		exportReportButton.setBounds(339, 547, 163, 53);
		frame.add(exportReportButton);
		

		exportFieldsButton = new MyButton("export_fields_csv");
		// Built and wired like the report export but created hidden.
		exportFieldsButton.setVisible(false);
		exportFieldsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (StringUtil.isEmpty(UserData.folderPath)) {
					JOptionPane.showMessageDialog(frame,
							UserData.getBundleString("choose_target_folder_first"),
							"Oops...", JOptionPane.ERROR_MESSAGE);
					return;
				}
				errorButton.setVisible(false);
				exportFieldsButton.setEnabled(false);
				exportFieldsButton.setText(UserData.getBundleString("processing"));
				new Thread(new Runnable() {
					String filePath;
					public void run() {
						errorMsg = null;
						try {
							filePath = FieldService.getInstance().exportFieldCSV(!UserData.export_includeAllStatus,
									from_datepicker.getJFormattedTextField().getText(),
									to_datepicker.getJFormattedTextField().getText());
							
							StringBuilder report = new StringBuilder(200);
					        report.append("<html>")
					        .append(String.format(UserData.getBundleString("report_message"), filePath))
					        .append("</html>");
					        
					        JOptionPane.showMessageDialog(frame, report.toString(),
									UserData.getBundleString("export_fields_csv"),
									JOptionPane.INFORMATION_MESSAGE);
						} catch (IOException e) {
							e.printStackTrace();
							errorMsg = e.getMessage();
							if (!StringUtil.isEmpty(errorMsg)) {
								errorButton.setVisible(true);
							}
						} finally {
							exportFieldsButton.setEnabled(true);
							exportFieldsButton.setText();
						}
					}
				}).start();
			}
		});
		exportFieldsButton.setMargin(new Insets(0, 0, 0, 0));
		exportFieldsButton.setEnabled(false);
		exportFieldsButton.setBounds(540, 547, 163, 53);
		frame.add(exportFieldsButton);
		
		packageDeleteButton = new MyButton("package_delete");
		packageDeleteButton.setMargin(new Insets(0, 0, 0, 0));
		packageDeleteButton.setEnabled(false);
		packageDeleteButton.setBounds(738, 547, 163, 53);
		frame.add(packageDeleteButton);
		packageDeleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The custom options replace the OK and Cancel buttons, so the result is the index
				// of the button pressed, or CLOSED_OPTION (-1) when the dialog is closed.
				int response = JOptionPane.showOptionDialog(frame, UserData.getBundleString("package_delete_message"), UserData.getBundleString("package_delete_title"),
				        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null,
				        new Object[]{"Confirm", "Cancel"}, null);

				// Confirm is option index 0, which equals YES_OPTION. Closing the window matches
				// neither branch and deletes nothing.
				if(response == JOptionPane.YES_OPTION)
				{
				    System.out.println("packageDeleteButton Confirmed");
				    clearDownloadStatus();
					errorButton.setVisible(false);
					packageDeleteButton.setText(UserData.getBundleString("processing"));
					packageDeleteButton.setEnabled(false);
					new Thread(new Runnable() {
						public void run() {
							errorMsg = null;
							// Same result shape as the download: one entry per selected package,
							// counted below into success of total.
							Map<String, Boolean> downloadPackages = PackageService.getInstance().deleteSelectedPackages(getInstance());
							packageDeleteButton.setEnabled(true);
							packageDeleteButton.setText();
							
							StringBuilder report = new StringBuilder(200);
							int total = downloadPackages.size();
							int success = 0;
							for (boolean isSuccess: downloadPackages.values()) {
								if (isSuccess) {
									success++;
								}
							}
					        report.append("<html>")
					        .append(String.format(UserData.getBundleString("package_delete_success_message"), success, total))
					        .append("</html>");
					        
					        JOptionPane.showMessageDialog(frame, report.toString(),
									UserData.getBundleString("download_packages"),
									JOptionPane.INFORMATION_MESSAGE);
					        
					        if (errorMsg != null && !errorMsg.trim().equals("")) {
					        	errorButton.setVisible(true);
					        }
						}
					}).start();
				}
				// the second option ("Cancel") is returned as index 1
				else if(response == JOptionPane.NO_OPTION)
				{
				    System.out.println("packageDeleteButton Cancelled");
				}
			}
		});
		
		
		
		
		JLabel includeAuditLabel = new JLabel(UserData.getBundleString("include_audit_trail"));
		includeAuditLabel.setBounds(89, 633, 226, 14);
		frame.add(includeAuditLabel);
		
		
		// Each switch overrides customWhenSwitch to keep its label text and the matching UserData
		// flag in step with its state.
		includeAudit = new ToggleSwitch() {
			public void customWhenSwitch(ToggleSwitch toggleSwitch) {
				if (toggleSwitch.isActivated()) {
					includeAuditLabel.setText(UserData.getBundleString("include_audit_trail"));
					UserData.download_includeAudit = true;
				} else {
					includeAuditLabel.setText(UserData.getBundleString("exclue_audit_trail"));
					UserData.download_includeAudit = false;
				}
			}
		};
		// The audit trail starts included.
		includeAudit.setActivated(true);
		includeAudit.setBounds(25, 633, 54, 14);
		frame.add(includeAudit);
		
		
		
		
		JLabel include_signed_document = new JLabel(UserData.getBundleString("include_signed_document"));
		include_signed_document.setBounds(89, 658, 237, 14);
		frame.add(include_signed_document);
		
		
		includeSignedDocument = new ToggleSwitch() {
			public void customWhenSwitch(ToggleSwitch toggleSwitch) {
				if (toggleSwitch.isActivated()) {
					include_signed_document.setText(UserData.getBundleString("include_signed_document"));
					UserData.download_includeSignedDocument = true;
				} else {
					include_signed_document.setText(UserData.getBundleString("exclude_signed_document"));
					UserData.download_includeSignedDocument = false;
				}
			}
		};
		includeSignedDocument.setActivated(true);
		includeSignedDocument.setBounds(25, 658, 54, 14);
		frame.add(includeSignedDocument);
		
		
		JLabel flattenSignedDocumentLabel = new JLabel(UserData.getBundleString("download_active_documents"));
		flattenSignedDocumentLabel.setBounds(89, 681, 237, 14);
		frame.add(flattenSignedDocumentLabel);
		
		
		flattenSignedDocument = new ToggleSwitch() {
			public void customWhenSwitch(ToggleSwitch toggleSwitch) {
				if (toggleSwitch.isActivated()) {
					flattenSignedDocumentLabel.setText(UserData.getBundleString("download_active_documents"));
					UserData.download_active_document = true;
				} else {
					flattenSignedDocumentLabel.setText(UserData.getBundleString("download_flattened_documents"));
					UserData.download_active_document = false;
				}
			}
		};
		flattenSignedDocument.setActivated(true);
		flattenSignedDocument.setBounds(25, 681, 54, 14);
		frame.add(flattenSignedDocument);
		
		
		
		JLabel customizeDownloadedPDFLabel = new JLabel(UserData.getBundleString("customize_docuemnt_name"));
		customizeDownloadedPDFLabel.setBounds(89, 704, 200, 14);
		frame.add(customizeDownloadedPDFLabel);
		
		customizeDownloadedPDFTextField = new JTextField();
		customizeDownloadedPDFTextField.setBounds(300, 699, 437, 24);
		// Default formula shown when the custom-name switch is turned on; its text is read only at
		// download time.
		customizeDownloadedPDFTextField.setText("{document_name}");
		customizeDownloadedPDFTextField.setVisible(false);
		frame.add(customizeDownloadedPDFTextField);
		
		customizeDownloadedPDF = new ToggleSwitch() {
			public void customWhenSwitch(ToggleSwitch toggleSwitch) {
				if (toggleSwitch.isActivated()) {
					customizeDownloadedPDFTextField.setVisible(true);
				} else {
					customizeDownloadedPDFTextField.setVisible(false);
					// Clearing the formula here is what stops a hidden, stale formula from being
					// used by the next download.
					UserData.documentNameFormula = null;
				}
			}
		};
		customizeDownloadedPDF.setActivated(false);
		customizeDownloadedPDF.setBounds(25, 704, 54, 14);
		frame.add(customizeDownloadedPDF);
		// The switch and its label start hidden, so documentNameFormula stays at whatever value it
		// already had unless they are shown elsewhere.
		customizeDownloadedPDF.setVisible(false);
		customizeDownloadedPDFLabel.setVisible(false);
		
		
		scrollPane = new JScrollPane();
		// The scroll pane spans the window width minus 25 px and starts below the folder path
		// label. The resize listener keeps that width.
		scrollPane.setBounds(5, 139, App.mainFrame.getWidth() - 25, 404);
		frame.add(scrollPane);
		// Repositions the width-dependent widgets on every resize of the main window.
		App.mainFrame.addComponentListener(new ComponentAdapter() {
		    public void componentResized(ComponentEvent e) {
		    	scrollPane.setBounds(5, 139, App.mainFrame.getWidth() - 25, 404);
				progressBar.setBounds(App.mainFrame.getWidth() - 40 - 155, 11, 144, 14);
				progressBarLabel.setBounds(App.mainFrame.getWidth() - 40, 11, 46, 14);
				// Row text is rebuilt only for widths above 1230. Shrinking back to 1230 or less
				// keeps the last rendered text.
				if (App.mainFrame.getWidth() > 1230) {
					for (Map.Entry<String, PackageListItem> entry: packageListMap.entrySet()) {
						String key = entry.getKey();
						PackageListItem value = entry.getValue();
						JLabel packageContent = value.getPackageContent();
						// Assumes every row id in packageListMap is still present in
						// UserData.filteredPackages.
						PackageVo packageVo = UserData.filteredPackages.get(key);
						
						packageContent.setText(packageVo.getContent(App.mainFrame.getWidth()));
					}
				}
		    }
		});
		
		panel = new JPanel();
		panel.setLayout(null);
		// setViewportView is what makes the panel the scrolled content.
		scrollPane.add(panel);
		scrollPane.setViewportView(panel);

		lblPackageList = new MyLabel("completed_packages");
		lblPackageList.setBounds(34, 11, 328, 14);
		panel.add(lblPackageList);
		
		chooseAllCheckbox = new JCheckBox(UserData.getBundleString("choose_all"));
		chooseAllCheckbox.setBounds(6, 32, 200, 20);
		chooseAllCheckbox.setEnabled(false);
		// Applies this box's state to every row and to each row's PackageVo download flag, so
		// ticking then unticking selects all and then deselects all.
		chooseAllCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only the completed and archived boxes are cleared; the draft box keeps its tick.
				chooseCompletedCheckbox.setSelected(false);
				chooseArchivedCheckbox.setSelected(false);
				for (Map.Entry<String, PackageListItem> entry: packageListMap.entrySet()) {
					PackageListItem packageListItem = entry.getValue();
					packageListItem.getIsDownloadCheckbox().setSelected(chooseAllCheckbox.isSelected());
					// The PackageVo flag, not the row checkbox, is what the download and delete
					// services can read from the shared data, so both are set together.
					PackageVo packageVo = UserData.filteredPackages.get(packageListItem.getPackageId());
					packageVo.setDownload(chooseAllCheckbox.isSelected());
				}
				
			}
		});
		panel.add(chooseAllCheckbox);
		
		chooseCompletedCheckbox = new JCheckBox(UserData.getBundleString("choose_completed"));
		chooseCompletedCheckbox.setBounds(256, 32, 200, 20);
		chooseCompletedCheckbox.setEnabled(false);
		chooseCompletedCheckbox.addActionListener(new ActionListener() {
			// Clears the choose-all box because this selection no longer covers every row.
			public void actionPerformed(ActionEvent e) {
				chooseAllCheckbox.setSelected(false);
				for (Map.Entry<String, PackageListItem> entry: packageListMap.entrySet()) {
					PackageListItem packageListItem = entry.getValue();
					PackageVo packageVo = UserData.filteredPackages.get(packageListItem.getPackageId());
					// Case-insensitive status match. Only matching rows change, so ticking
					// completed and then archived selects both groups, and unticking one group
					// leaves the other.
					if (packageVo.getReportVO().getStatus().equalsIgnoreCase("completed")) {
						packageListItem.getIsDownloadCheckbox().setSelected(chooseCompletedCheckbox.isSelected());
						packageVo.setDownload(chooseCompletedCheckbox.isSelected());
					}
				}
			}
		});
		panel.add(chooseCompletedCheckbox);	
		
		chooseArchivedCheckbox = new JCheckBox(UserData.getBundleString("choose_archived"));
		chooseArchivedCheckbox.setBounds(506, 32, 200, 20);
		chooseArchivedCheckbox.setEnabled(false);
		chooseArchivedCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same pattern as the completed box, for status "archived".
				chooseAllCheckbox.setSelected(false);
				for (Map.Entry<String, PackageListItem> entry: packageListMap.entrySet()) {
					PackageListItem packageListItem = entry.getValue();
					PackageVo packageVo = UserData.filteredPackages.get(packageListItem.getPackageId());
					if (packageVo.getReportVO().getStatus().equalsIgnoreCase("archived")) {
						packageListItem.getIsDownloadCheckbox().setSelected(chooseArchivedCheckbox.isSelected());
						packageVo.setDownload(chooseArchivedCheckbox.isSelected());
					}
				}
			}
		});
		panel.add(chooseArchivedCheckbox);
		
		chooseDraftCheckbox = new JCheckBox(UserData.getBundleString("choose_draft"));
		chooseDraftCheckbox.setBounds(756, 32, 200, 20);
		chooseDraftCheckbox.setEnabled(false);
		chooseDraftCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same pattern as the completed box, for status "draft".
				chooseAllCheckbox.setSelected(false);
				for (Map.Entry<String, PackageListItem> entry: packageListMap.entrySet()) {
					PackageListItem packageListItem = entry.getValue();
					PackageVo packageVo = UserData.filteredPackages.get(packageListItem.getPackageId());
					if (packageVo.getReportVO().getStatus().equalsIgnoreCase("draft")) {
						packageListItem.getIsDownloadCheckbox().setSelected(chooseDraftCheckbox.isSelected());
						packageVo.setDownload(chooseDraftCheckbox.isSelected());
					}
				}
			}
		});
		panel.add(chooseDraftCheckbox);	
		
		
		JLabel lblExportAllStatus = new JLabel(UserData.getBundleString("export_all_status"));
		lblExportAllStatus.setBounds(406, 608, 219, 14);
		frame.add(lblExportAllStatus);
		
		
		// Its flag is read, inverted, by both export buttons.
		exportAllStatus = new ToggleSwitch() {
			public void customWhenSwitch(ToggleSwitch toggleSwitch) {
				if (toggleSwitch.isActivated()) {
					lblExportAllStatus.setText(UserData.getBundleString("export_all_status"));
					UserData.export_includeAllStatus = true;
				} else {
					lblExportAllStatus.setText(UserData.getBundleString("export_only_completed"));
					UserData.export_includeAllStatus = false;
				}
			}
		};
		exportAllStatus.setActivated(true);
		exportAllStatus.setBounds(339, 608, 54, 14);
		frame.add(exportAllStatus);
		
		
		
		
		JLabel lblIncludePackagesAs = new JLabel(UserData.getBundleString("include_packages_as_signer"));
		lblIncludePackagesAs.setBounds(90, 47, 275, 29);
		frame.add(lblIncludePackagesAs);
		
		
		// Sets UserData.load_includeSignerOnly. It is disabled while a load runs because the load
		// reads it.
		includePackagesAsSigner = new ToggleSwitch() {
			public void customWhenSwitch(ToggleSwitch toggleSwitch) {
				if (toggleSwitch.isActivated()) {
					lblIncludePackagesAs.setText(UserData.getBundleString("include_packages_as_signer"));
					UserData.load_includeSignerOnly = true;
				} else {
					lblIncludePackagesAs.setText(UserData.getBundleString("exclude_packages_as_signer"));
					UserData.load_includeSignerOnly = false;
				}
			}
		};
		includePackagesAsSigner.setActivated(true);
		includePackagesAsSigner.setBounds(25, 55, 54, 14);
		frame.add(includePackagesAsSigner);
		
		
		JLabel includeAttachmentLabel = new JLabel(UserData.getBundleString("exclude_attachment"));
		includeAttachmentLabel.setBounds(89, 608, 213, 14);
		frame.add(includeAttachmentLabel);
		
		
		
		// Kept local because nothing else refers to it. Attachments start excluded.
		ToggleSwitch includeAttachment = new ToggleSwitch() {
			public void customWhenSwitch(ToggleSwitch toggleSwitch) {
				if (toggleSwitch.isActivated()) {
					includeAttachmentLabel.setText(UserData.getBundleString("include_attachment"));
					UserData.download_includeAttachment = true;
				} else {
					includeAttachmentLabel.setText(UserData.getBundleString("exclude_attachment"));
					UserData.download_includeAttachment = false;
				}
			}
		};
		includeAttachment.setActivated(false);
		includeAttachment.setBounds(25, 608, 54, 14);
		frame.add(includeAttachment);
		
		
		
		
		// In mode 2 the attachment, signer and flatten switches are hidden. Their flags keep the
		// values set just above.
		if (UserData.downloadMode == 2) {
			includeAttachment.setVisible(false);
			includeAttachmentLabel.setVisible(false);
			
			includePackagesAsSigner.setVisible(false);
			lblIncludePackagesAs.setVisible(false);
			
			flattenSignedDocument.setVisible(false);
			flattenSignedDocumentLabel.setVisible(false);
		}
		
		MyLabel lblTimezone = new MyLabel("timezone");
		lblTimezone.setBounds(438, 5, 54, 34);
		frame.add(lblTimezone);
		
		JComboBox timezoneComboBox = new JComboBox();
		// Maps the chosen label back to its TimezoneVo by the first equal label. An unmatched
		// label leaves UserData.timezoneVo unchanged.
		timezoneComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
						String timezoneLabel = (String) timezoneComboBox.getSelectedItem();
						Optional<TimezoneVo> findFirst = UserData.allTimezones.stream().filter(t -> t.getLabel().equals(timezoneLabel)).findFirst();
						findFirst.ifPresent(t -> {
							UserData.timezoneVo = t;
						});
			}
		});
		timezoneComboBox.setBounds(497, 10, 206, 29);
		// The combo lists the labels in the order of UserData.allTimezones.
		timezoneComboBox.setModel(new DefaultComboBoxModel(UserData.allTimezones.stream().map(t -> t.getLabel()).toArray(String[]::new)));
		frame.add(timezoneComboBox);
		
		JLabel lblKeyword = new MyLabel("keyword");
		lblKeyword.setBounds(758, 15, 55, 14);
		frame.add(lblKeyword);
		
		keywordTextField = new JTextField();
		keywordTextField.setBounds(825, 12, 130, 25);
		frame.add(keywordTextField);
		keywordTextField.setColumns(10);
		
		JLabel lblSender = new MyLabel("sender");
		lblSender.setBounds(758, 50, 55, 14);
		frame.add(lblSender);
		
		senderTextField = new JTextField();
		senderTextField.setBounds(825, 47, 130, 25);
		frame.add(senderTextField);
		senderTextField.setColumns(10);
		
		MyButton filterButton = new MyButton("filter");
		filterButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Keyword, sender and status stores are read on the event thread before the worker
				// starts, so the worker only handles these copies.
				String keyword = keywordTextField.getText().trim();
				String sender = senderTextField.getText().trim();
				CheckComboStore[] stores = checkCombo.stores;
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The list is refiltered in the background; this button is not disabled,
						// so repeated clicks can start overlapping filters.
						PackageService.getInstance().filterPackages(getInstance(), keyword, sender, stores);
					}
				}).start();
			}
		});
		filterButton.setBounds(957, 82, 120, 40);
		frame.add(filterButton);
		
		JLabel lblStatus = new MyLabel("status");
		lblStatus.setBounds(758, 90, 55, 14);
		frame.add(lblStatus);
		
		checkCombo = new CheckCombo();
		JPanel content = checkCombo.getContent();
		content.setBounds(820, 80, 130, 40);
		frame.add(content);
		
		
	}

	/**
	 * Appends one row for a package at height y: selection checkbox at x 6, status mark at x 30
	 * and content text at x 60. It then advances y and grows the panel.
	 */
	public void addLabels(PackageVo packageVo) {

		JCheckBox isDownloadCheckbox = new JCheckBox("");
		isDownloadCheckbox.setBounds(6, y, 20, 20);
		isDownloadCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBox source = (JCheckBox) e.getSource();
				// Ticking a row flips only this package's download flag; the select-by-status
				// boxes are not updated.
				packageVo.setDownload(source.isSelected());
			}
		});
		panel.add(isDownloadCheckbox);

		JLabel packageContentLabel = new JLabel(packageVo.getContent(App.mainFrame.getWidth()));
		// 等宽字体，统一中英文标点符号的大小
		Font font = new Font("monospaced", Font.PLAIN, 12);
		packageContentLabel.setFont(font);
		// Width is 12 px per character of the content, sized for the 12-point monospaced font. For
		// example, 80 characters give 960 px.
		packageContentLabel.setBounds(60, y, packageVo.getContent(App.mainFrame.getWidth()).length() * 12, 20);
		panel.add(packageContentLabel);

		JLabel copyStatusLabel = new JLabel("");
		copyStatusLabel.setBounds(30, y, 20, 20);
		panel.add(copyStatusLabel);

		PackageListItem packageListItem = new PackageListItem();
		packageListItem.setIsDownloadCheckbox(isDownloadCheckbox);
		packageListItem.setDownloadStatus(copyStatusLabel);
		packageListItem.setPackageId(packageVo.getId());
		packageListItem.setPackageContent(packageContentLabel);

		// A repeated id replaces the map entry, but the earlier row's widgets stay on the panel.
		packageListMap.put(packageVo.getId(), packageListItem);

		y += 30;
		UserData.info("current panel size: " + y);
		// Height keeps 30 px below the last row. For example, after three rows y is 147 and the
		// preferred height is 177. Width follows the scroll pane, less 30 px.
		panel.setPreferredSize(new Dimension(scrollPane.getWidth() - 30, y + 30));
		panel.setVisible(false);
		panel.setVisible(true);
	}

	/**
	 * Marks one row √ for success or × for failure. packageId must belong to a row added since the
	 * last initLabel, since the map lookup result is used directly.
	 */
	public void setDownloadStatus(String packageId, boolean downloadStatus) {
		scrollPane.setVisible(false);
		String statusText = downloadStatus ? "√" : "×";
		packageListMap.get(packageId).getDownloadStatus().setText(statusText);
		scrollPane.setVisible(true);
	}

	public void clearDownloadStatus() {
		// Hiding and re-showing the scroll pane around the loop makes the cleared marks repaint
		// together.
		scrollPane.setVisible(false);
		for (PackageListItem packageListItem: packageListMap.values()) {
			packageListItem.getDownloadStatus().setText("");
		}
		scrollPane.setVisible(true);
	}
	
	/**
	 * Recomputes the panel's preferred size from the current y with the same formula as addLabels,
	 * so it can be called after the scroll pane has changed width.
	 */
	public void resetSize() {
		panel.setPreferredSize(new Dimension(scrollPane.getWidth() - 30, y + 30));
		panel.setVisible(false);
		panel.setVisible(true);
	}
	
}
