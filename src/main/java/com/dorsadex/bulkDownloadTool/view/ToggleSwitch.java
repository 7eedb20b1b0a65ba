/*
 * Paints a rounded track with a circular knob whose side and color follow the activated flag and
 * the enabled state, and flips that flag on mouse release.
 */
package com.dorsadex.bulkDownloadTool.view;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * A small on/off switch. A click on an enabled switch flips it and then calls customWhenSwitch;
 * setActivated only changes the state shown.
 */
@SuppressWarnings("serial")
public class ToggleSwitch extends JPanel {

	private boolean activated = false;

	public ToggleSwitch() {
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (isEnabled()) {
					// The state flips before the hook runs, so customWhenSwitch sees the new value
					// through isActivated().
					setActivated(!activated);
					customWhenSwitch(ToggleSwitch.this);
				}
			}
		});
	}

	public void customWhenSwitch(ToggleSwitch toggleSwitch) {
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The parent's background, or white with no parent, fills the corners left outside the
		// rounded track.
		g2.setColor(getParent() == null ? Color.WHITE : getParent().getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setColor(activated ? new Color(0, 120, 215) : Color.LIGHT_GRAY);
		g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, getHeight(), getHeight());
		// The knob leaves a 2-pixel margin: at 54 by 14 it is 10 wide, drawn at x = 54 - 10 - 3 =
		// 41 when on and at x = 2 when off.
		int knob = getHeight() - 4;
		g2.setColor(isEnabled() ? Color.WHITE : Color.GRAY);
		g2.fillOval(activated ? getWidth() - knob - 3 : 2, 2, knob, knob);
		g2.dispose();
	}
}
