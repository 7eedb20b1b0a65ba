/*
 * Renders each list cell with one shared JCheckBox, filled from a CheckComboStore's id and state
 * and given the list's selection or normal colors.
 */
package com.dorsadex.bulkDownloadTool.view;

import com.dorsadex.bulkDownloadTool.vo.CheckComboStore;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Draws each status of the check combo as a check box showing whether it is chosen.
 */
public class CheckComboRenderer implements ListCellRenderer<Object> {

	/**
	 * The same box serves every cell, so each call must reset its text, check state and colors.
	 */
	public JCheckBox checkBox = new JCheckBox();

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// Every list value must be a CheckComboStore, or this cast throws.
		CheckComboStore store = (CheckComboStore) value;
		checkBox.setText(store.getId());
		checkBox.setSelected(store.getState());
		checkBox.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		checkBox.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		return checkBox;
	}
}
