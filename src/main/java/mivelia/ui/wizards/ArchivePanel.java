/*
 * Shows a text field for an archive's file name, a Choose File button, a Compress check box, and
 * Cancel and Next buttons, handing them to OptionPanel.initialize. Next stays disabled until the
 * field has text, and pressing Enter in the field clicks it. The name is kept as typed; getFile
 * later adds the extension if needed and resolves a relative name against the path given to
 * setBasePath.
 */
package mivelia.ui.wizards;

import mivelia.ui.OptionPanel;
import mivelia.util.FileUtils;
import mivelia.util.GuiUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A panel for choosing the location to write an archive file.
 * 
 */

public class ArchivePanel extends OptionPanel {
	private JTextField _fileName = null;
	private JFileChooser _chooser = null;
	private JCheckBox _compress = null;
	private String _extension = null;
	private String _basePath = null;

	/**
	 * Constructor which creates this panel.
	 * 
	 * @param name
	 *            the panel's title
	 * @param ext
	 *            the archive file extension, with or without a leading dot
	 */
	public ArchivePanel(String name, String ext) {
		// make sure the extension starts with a dot
		if (!ext.startsWith(".")) {
			// For example "zip" becomes ".zip", so later checks and appends always work with a
			// dotted extension.
			_extension = "." + ext;
		} else {
			_extension = ext;
		}

		JButton next = new JButton("Next >>");
		next.setEnabled(false);
		next.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Result codes 2 and 4 tell the caller which button closed the panel.
				setResult(2); // next
				hidePanel();
			}

		});

		JButton b = new JButton("Cancel");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setResult(4); // cancel
				hidePanel();
			}
		});

		// Cancel goes into the list before Next, and b is reused below for Choose File only after
		// Cancel has been added.
		LinkedList<JButton> buttons = new LinkedList<JButton>();
		buttons.add(b);
		buttons.add(next);


		Box vb = Box.createVerticalBox();
		JPanel jp = new JPanel(new BorderLayout(8, 0));
		jp.setOpaque(false);
		_fileName = new JTextField(20);
		_fileName.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
			}

			// Any insertion enables Next, but a removal disables it only when it leaves the field
			// empty; attribute changes in changedUpdate are ignored.
			public void insertUpdate(DocumentEvent e) {
				next.setEnabled(true);
			}

			public void removeUpdate(DocumentEvent e) {
				if (e.getDocument().getLength() == 0) {
					next.setEnabled(false);
				}
			}
		});
		_fileName.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// doClick has no effect while Next is disabled, so Enter on an empty field does
				// nothing.
				next.doClick();
			}
		});
		jp.add(_fileName, BorderLayout.CENTER);
		b = new JButton("Choose File");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Created on first use and kept, so later openings start in the last directory
				// browsed.
				if (_chooser == null) {
					_chooser = new JFileChooser();
				}
				if (JFileChooser.APPROVE_OPTION == _chooser
						.showSaveDialog(ArchivePanel.this)) {
					try {
						String s = _chooser.getSelectedFile().getPath();
						// The path and the extension are compared in lower case.
						if (!s.toLowerCase().endsWith(_extension.toLowerCase())) {
							s = s + _extension;
						}
						_fileName.setText(s);
						next.requestFocus();
					} catch (NullPointerException npde) {
						// the getSelectedFile call may return null - if so, avoid
						// blowing up.
					}

				}
			}
		});
		jp.add(b, BorderLayout.EAST);

		GuiUtils
				.constrainMaxHeight(jp);
		vb.add(jp);

		vb.add(Box.createVerticalStrut(16));

		Box b2 = Box.createHorizontalBox();
		b2.add(Box.createHorizontalGlue());
		_compress = new JCheckBox("Compress");
		_compress.setContentAreaFilled(false);
		b2.add(_compress);
		b2.add(Box.createHorizontalGlue());

		vb.add(b2);

		initialize(vb, name, buttons, null);
	}

	public int showPanel() {
		return super.showPanel(_fileName);
	}

	public String getBasePath() {
		return _basePath;
	}

	/**
	 * Stored in absolute form, so a relative path given here is resolved once against the current
	 * directory.
	 */
	public void setBasePath(String path) {
		_basePath = new File(path).getAbsolutePath();
	}

	public void setFile(String fn) {
		_fileName.setText(fn);
	}

	/**
	 * For example with ".zip", base "/home/u" and text "backup", the result is
	 * "/home/u/backup.zip"; an absolute name keeps its own directory. If no base path was set,
	 * File treats the null parent as absent and the name resolves against the current directory.
	 */
	public String getFile() {
		String out = _fileName.getText();
		if (!FileUtils.hasExtension(out, _extension)) {
			out += _extension;
		}
		File f = new File(out);
		if (!f.isAbsolute()) {
			f = new File(_basePath, out);
		}
		return f.getAbsolutePath();
	}

	public void setCompressEnabled(boolean x) {
		_compress.setSelected(x);
	}

	public boolean isCompressSelected() {
		return _compress.isSelected();
	}
	
	public void reset() {
		// Clearing the text fires removeUpdate with an empty document, which disables Next again.
		_fileName.setText(null);
		_compress.setSelected(false);
	}
}
