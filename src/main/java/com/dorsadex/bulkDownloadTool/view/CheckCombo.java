/*
 * Builds a panel with a combo box of checkable items, one per UserData.status value and all
 * checked at first, and flips an item's check state each time it is chosen. getContent must run
 * before any selection event, because it fills the stores array that actionPerformed walks.
 */
package com.dorsadex.bulkDownloadTool.view;

import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.vo.CheckComboStore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class CheckCombo implements ActionListener
{
	public CheckComboStore[] stores;
	public JPanel panel;

	public void actionPerformed(ActionEvent e)
	{
		JComboBox cb = (JComboBox) e.getSource();
		CheckComboStore store = (CheckComboStore) cb.getSelectedItem();
		CheckComboRenderer ccr = (CheckComboRenderer) cb.getRenderer();
		// Choosing an item flips its stored state, and the renderer's shared checkbox is updated
		// to match it.
		store.setState(!store.getState());
		ccr.checkBox.setSelected(store.getState());
		for (CheckComboStore checkComboStore : stores)
		{
			// Prints every id with its current state to standard output.
			System.out.println(checkComboStore.getId() + " : "
					+ checkComboStore.getState());
		}
	}

	public JPanel getContent()
	{
		String[] ids = UserData.status;
		stores = new CheckComboStore[ids.length];
		for (int j = 0; j < ids.length; j++){
			stores[j] = new CheckComboStore(ids[j], true);
		}
		JComboBox combo = new JComboBox<>(stores);
		combo.setRenderer(new CheckComboRenderer());
		combo.addActionListener(this);
		panel = new JPanel();
		panel.add(combo);
		return panel;
	}
	
}
