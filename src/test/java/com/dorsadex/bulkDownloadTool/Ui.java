package com.dorsadex.bulkDownloadTool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Finds and drives the program's Swing components the way a user would reach them. */
final class Ui {

	private Ui() {
	}

	static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		return all(root, type).stream().filter(test).findFirst()
				.orElseThrow(() -> new AssertionError("no " + type.getSimpleName() + " found"));
	}

	/** A visible button whose text holds the given words. */
	static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> b.isShowing() && b.getText() != null && b.getText().contains(text));
	}

	static <T extends Component> T at(Container root, Class<T> type, int x, int y) {
		return find(root, type, c -> c.isVisible() && c.getX() == x && c.getY() == y);
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static <T> T edt(Callable<T> c) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	static JDialog dialog(String title) throws InterruptedException {
		AtomicReference<JDialog> found = new AtomicReference<>();
		waitUntil(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					found.set((JDialog) w);
					return true;
				}
			}
			return false;
		}, 60000);
		return found.get();
	}

	/** Waits for the option dialog with that title, closes it with the given option and returns its message. */
	static Object answer(String title, Object option) throws Exception {
		JDialog d = dialog(title);
		JOptionPane pane = all(d.getContentPane(), JOptionPane.class).get(0);
		Object message = pane.getMessage();
		edt(() -> {
			pane.setValue(option);
			d.setVisible(false);
		});
		// A dialog that a worker thread shows can be hidden before that thread enters its modal
		// loop, which then waits for good: disposing it again lets the thread go on.
		for (int i = 0; i < 3; i++) {
			Thread.sleep(100);
			edt(d::dispose);
		}
		return message;
	}

	static String close(String title) throws Exception {
		return answer(title, JOptionPane.OK_OPTION).toString();
	}
}
