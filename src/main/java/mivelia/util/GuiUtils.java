package mivelia.util;

import mivelia.Constants;
import mivelia.Log;
import mivelia.ui.SafeIconWrapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.ColorUIResource;

import net.sf.image4j.codec.ico.ICODecoder;

import org.slf4j.Logger;

public final class GuiUtils {
	
	private static final Logger LOGGER = Log.getFor(GuiUtils.class);
	
	/** Flag to the constrainSizeToPreferred() method. */
	public static final int S_NEITHER = 0x0;
	/** Flag to the constrainSizeToPreferred() method. */
	public static final int S_MIN_ONLY = 0x1;
	/** Flag to the constrainSizeToPreferred() method. */
	public static final int S_MAX_ONLY = 0x2;
	/** Flag to the constrainSizeToPreferred() method. */
	public static final int S_MIN_AND_MAX = 0x3;
	
	// should contain one coherent entry per requested image
	private static final HashMap<URL,Image> IMAGE_CACHE = new HashMap<>();
	private static final HashMap<String,ImageIcon> II_CACHE = new HashMap<>();
	
	private static List<BufferedImage> ICON_IMAGES = null;
	
	/**
	 * Initialize GUI-specific constants and do whatever other initialization is
	 * necessary to make GUI-based functionality work.
	 * 
	 * <ul>
	 * <li>This call can set the look-and-feel</li>
	 * <li>This call can set OS-specific UI settings</li>
	 * </ul>
	 * 
	 * @param prefman the EW preference manager
	 * @throws ClassNotFoundException if the requested look-and-feel is
	 *             unavailable
	 * @throws InstantiationException should also be a CNFE, this representing a
	 *             failure to find the requested look-and-feel
	 * @throws IllegalAccessException should never occur
	 */
	public static void initSwingUI(PreferenceManager prefman) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException {
		
		// Makes the macOS look-and-feel put menu bars in the screen menu bar; it must be set
		// before any frame is built to take effect.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		
		// set the look-and-feel
		String laf = null;
		String nimbuslaf = null;
		// Scans the installed look-and-feels by display name, so Nimbus is used only when this JVM
		// actually provides it.
		for (UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
			if ("Nimbus".equals(info.getName())) {
				nimbuslaf = info.getClassName();
			}
		}
		// Any preference value other than "nimbus", in any letter case, falls through to the
		// system look-and-feel.
		switch (prefman.get("guilaf").toLowerCase()) {
		case "nimbus":
			if (nimbuslaf != null) {
				laf = nimbuslaf;
			} else {
				// fall back to the system look-and-feel
				LOGGER.warn("The Nimbus L&F is not installed.");
				laf = javax.swing.UIManager.getSystemLookAndFeelClassName();
			}
			break;
		case "system":
		default:
			laf = javax.swing.UIManager.getSystemLookAndFeelClassName();
			break;
		}
		try {
			javax.swing.UIManager.setLookAndFeel(laf);
		} catch (UnsupportedLookAndFeelException e) {
			LOGGER.warn("The L&F '{}' is not supported.", laf);
			// An unsupported look-and-feel is reported to the caller as a missing class, matching
			// the declared exceptions.
			throw new ClassNotFoundException("Unsupported look-and-feel", e);
		}
		
		// These overrides must follow setLookAndFeel, because installing a look-and-feel replaces
		// the defaults table.
		UIDefaults defaults = javax.swing.UIManager.getDefaults();
		if (laf.equals("javax.swing.plaf.metal.MetalLookAndFeel")) {
			// turn off bold text in Metal
			defaults.put("swing.boldMetal", false);
		}
		
		// text panes and areas take the label background and a slightly larger label font
		Color c = defaults.getColor("Label.background", Locale.ENGLISH);
		if (c != null) {
			// Wrapping in ColorUIResource marks the colour as a look-and-feel default, so a later
			// look-and-feel change can still replace it.
			defaults.put("TextPane.background", new ColorUIResource(c));
			defaults.put("TextPane.inactiveBackground", new ColorUIResource(c));
			defaults.put("TextArea.background", new ColorUIResource(c));
			defaults.put("TextArea.inactiveBackground", new ColorUIResource(c));
		}
		Font f = defaults.getFont("Label.font", Locale.ENGLISH);
		if (f != null) {
			// Adds one point to the label size, e.g. a 12pt label font gives 13pt text panes and
			// areas.
			Font globalFont = f.deriveFont(f.getSize2D() + 1);
			defaults.put("TextPane.font", globalFont);
			defaults.put("TextArea.font", globalFont);
		}
		
		// in the background, produce a 24x24 version of the warning icon
		Job.work("guiutils tinybangs", new Callable<Icon>() {
			
			@Override
			public Icon call() throws Exception {
				// Runs at the lowest priority so the icon rescaling never competes with startup
				// work.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				Icon currentIcon = (Icon) UIManager.get("OptionPane.warningIcon",
						Locale.ENGLISH);
				// With no warning icon in the defaults, the job returns null and nothing is
				// rescaled.
				if (currentIcon == null) {
					return currentIcon;
				} else if (!(currentIcon instanceof ImageIcon)) {
					// wrap non-image icons before painting them
					currentIcon = new SafeIconWrapper(currentIcon);
				} 
				Graphics2D g2d = null;
				try {
					// this may throw a CCE
					int w = 24, h = 24;
					// The buffer takes the icon's own size; the 24x24 size applies only at the
					// scaling step below.
					BufferedImage biImage = new BufferedImage(
							currentIcon.getIconWidth(),
							currentIcon.getIconHeight(),
							// alpha is fine
							BufferedImage.TYPE_INT_ARGB
							);
					g2d = biImage.createGraphics();
					// A null component is passed to paintIcon; non-image icons go through
					// SafeIconWrapper first.
					currentIcon.paintIcon(null, g2d, 0, 0);
					Image image = biImage.getScaledInstance(
							w, h,
							java.awt.Image.SCALE_SMOOTH);
					return new ImageIcon(image);
				} catch (ClassCastException e) {
					LOGGER.warn("Could not resize the warning icons.  The display may "
							+ "look a little weird.");
				} finally {
					if (g2d != null) {
						g2d.dispose();
					}
				}
				// When painting fails, the unscaled icon is returned as the job result.
				return currentIcon;
			}
			
		}, null);
	}
	
	public static int getHTMLWidth(String labelText, Font font) {
		// Wrapping the text in html tags makes the label measure it the way it would render as
		// HTML.
		JLabel label = new JLabel("<html><body>" + labelText + "</body></html>");
		if (null!= font) {
			label.setFont(font);
		}
		label.validate();
		// The width comes from the preferred size; the label is never added to a visible
		// container.
		label.setSize(label.getPreferredSize());
		return label.getSize().width;
	}
	
	public static void constrainMaxHeight(Component comp) {
		Dimension mDim = comp.getPreferredSize();
		// Only the height is held at the preferred value; 32767 is the largest short and acts as
		// an unbounded width.
		mDim.width = Short.MAX_VALUE;
		comp.setMaximumSize(mDim);
	}
	
	public static void constrainSizeToPreferred(Component comp, int flags) {
		
		// Copies the preferred size so that setting it as both minimum and maximum never shares
		// one Dimension object.
		Dimension dim = new Dimension(comp.getPreferredSize());
		// S_MIN_AND_MAX has both bits set, so it passes both tests; S_NEITHER passes neither and
		// changes nothing.
		if ((flags & S_MIN_ONLY) == S_MIN_ONLY) {
			comp.setMinimumSize(dim);
		}
		if ((flags & S_MAX_ONLY) == S_MAX_ONLY) {
			comp.setMaximumSize(dim);
		}
		
	}
	
	public static void expandWidthToMax(Component comp) {
		Dimension dim = comp.getPreferredSize();
		// The maximum width is used as is; with constrainMaxHeight applied first, that is 32767.
		dim.width = comp.getMaximumSize().width;
		comp.setPreferredSize(dim);
	}
	
	public static void fixMinimumFrameSize(Window window, final Dimension minSize) {
		
		window.addComponentListener(new ComponentAdapter() {
			
			// Copies minSize, so later changes by the caller to its Dimension do not affect the
			// limit.
			private final Dimension min = new Dimension(minSize);
			
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension curDim = window.getSize();
				Dimension newDim = new Dimension(curDim);
				if (newDim.width < min.width) {
					newDim.width = min.width;
				}
				if (newDim.height < min.height) {
					newDim.height = min.height;
				}
				// Resizes only when a dimension was raised, so the setSize call does not trigger
				// another change after a compliant resize.
				if (!newDim.equals(curDim)) {
					window.setSize(newDim);
					window.repaint();
				}
			}
			
		});
		
	}
	
	public static Font boldface(Font inFont) {
		return inFont.deriveFont(Font.BOLD);
	}
	
	public static JComponent garishBorder(JComponent customComp, Color... border) {
		return customComp;
	}
	
	public static class Colors {
		public static final Color ENCRYPTED_FILE = new Color(0, 0, 220);
		public static final Color DIRECTORY = Color.DARK_GRAY;
	}
	
	/**
	 * Find the nearest enclosing {@link Frame} or {@link Dialog} of a
	 * component, falling back to the option pane's root frame for
	 * <code>null</code>.
	 * 
	 * @param comp a comp
	 * @return the enclosing window, or the root frame
	 */
	public static Window getWindowForComponent(Component comp) {
		// Reaching null means no enclosing Frame or Dialog was found, or null was passed in
		// directly.
		if (comp == null) {
			Frame f = null;
			try {
				f = JOptionPane.getRootFrame();
			} catch (HeadlessException e) {
				// In a headless environment this logs the error and returns null.
				LOGGER.error("how did gWFC get called in this context?", e);
			}
			return f;
		}
		// Frames and Dialogs are returned at once; any other Window type keeps climbing through
		// its parents.
		if (comp instanceof Frame || comp instanceof Dialog) {
			return (Window) comp;
		}
		return getWindowForComponent(comp.getParent());
	}
	
	/**
	 * Puts a right-aligned Close button at the foot of a dialog whose content pane has a
	 * BorderLayout. The button and the window's own close box both do the given close operation
	 * (hide or dispose).
	 */
	public static void addCloseButton(final JDialog dialog, final int closeOperation) {
		dialog.setDefaultCloseOperation(closeOperation);
		final JButton close = new JButton("Close");
		close.addActionListener(e -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		final Box buttons = Box.createHorizontalBox();
		buttons.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		buttons.add(Box.createHorizontalGlue());
		buttons.add(close);
		dialog.add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Creates an {@code ImageIcon} for the image at the specified resource.
	 * 
	 * @param path the path to the file, with '/' as a separator
	 * @return the image icon, or null if the resource could not be found
	 * @see SysUtils#getEWResource(String)
	 */
	public static ImageIcon loadImageIcon(String path) {
		URL imgURL = SysUtils.getEWResource(path);
		LOGGER.trace("loadImageIcon on {} found {}", path, imgURL);
		if (imgURL != null) {
			// Keyed by resolved URL, so different paths that resolve to one resource share a
			// single Image. The map is not synchronized.
			Image img = IMAGE_CACHE.get(imgURL);
			if (null == img) {
				// createImage loads asynchronously, so the width and height logged below can still
				// be -1.
				img = Toolkit.getDefaultToolkit().createImage(imgURL);
				IMAGE_CACHE.put(imgURL, img);
			}
			ImageIcon il = new ImageIcon(img);
			LOGGER.trace("image has width {} height {}", il.getIconWidth(), il.getIconHeight());
			return il;
		} else {
			return null;
		}
	}
	
	public static ImageIcon iiByName(String name) {
		// A missing resource caches null as well, so a repeated lookup of that name returns null
		// without checking the name again.
		ImageIcon ii = II_CACHE.get(name);
		if (null == ii) {
			// The name is checked before it is joined to the directory prefix; a name taken from
			// the cache skips this check.
			if (!FileUtils.isSafeName(name)) {
				throw new IllegalArgumentException(String.format("unsafe image name <<%s>>", name));
			}
			// TODO only the images/ directory is searched
			ii = loadImageIcon("images/" + name);
			II_CACHE.put(name, ii);
		}
		return ii;
	}
	
	/**
	 * Sets the passed-in window's icons to those read from the multi-image
	 * icon {@code res/images/icon}, using {@link Window#setIconImages(List)}.
	 * 
	 * @param w The {@link Window} to decorate.
	 */
	public static void setEWIcons(Window w) {
		final String IMG_BASE = "res/images/icon";
		// The icons are read once and reused; after any failure they stay an empty list and are
		// never read again.
		if (ICON_IMAGES == null) {
			try {
				
				InputStream ico = null;
				try {
					ico = Objects.requireNonNull(
							SysUtils.getEWStream(IMG_BASE), "multi-image icon"
							+ " not found in the JAR file");
					LOGGER.trace("multi-image icon stream loading");
				} catch (Throwable t) {
					LOGGER.error("Failed to find EW multi-image icon, {}", Log.d(t));
					LOGGER.error("error continues", t);
				}
				if (ico != null) {
					try (InputStream in = ico) {
						Path jar = Constants.JAR_FILE_PATH;
						// When a JAR path is known, the decoder is loaded again from that JAR
						// alone, in a loader with no parent, and called through reflection.
						if (jar != null) {
							// load the decoder through an isolated classloader
							try (URLClassLoader ucl = new URLClassLoader(
									new URL[] {
											jar.toUri().toURL()
									},
									// null parent: classes come only from the JAR
									null)) {
								LOGGER.trace("sEI classloader active");
								Class<?> clazz = ucl.loadClass(
										"net.sf.image4j.codec.ico.ICODecoder");
								LOGGER.trace("sEI class properly loaded");
								Method meth = clazz.getDeclaredMethod("read",
										InputStream.class);
								LOGGER.trace("sEI found replacement parsing method");
								@SuppressWarnings("unchecked")
								List<BufferedImage> list = (List<BufferedImage>)
										// "ICODecoder.read(in);"
										meth.invoke(null, in);
								// The images are stored while the loader is still open; closing it
								// after this does not discard objects already created.
								ICON_IMAGES = list;
								LOGGER.trace("sEI finished reading {} images", list.size());
							} finally {
								LOGGER.trace("sEI classloader post-close");
							}
						} else {
							// Without a known JAR path, the decoder on the normal classpath is
							// used.
							ICON_IMAGES = ICODecoder.read(in);
						}
					} catch (Throwable t) {
						LOGGER.error("Failed to read EW multi-image icon, {}", Log.d(t));
						LOGGER.error("error continues", t);
					}
				}
			} finally {
				// Runs even if an Error escapes, so ICON_IMAGES is never left null.
				if (ICON_IMAGES == null) {
					ICON_IMAGES = Collections.emptyList();
				}
			}
			if (LOGGER.isTraceEnabled()) {
				for (BufferedImage bimg : ICON_IMAGES) {
					LOGGER.trace("{} bits-per-pixel color, {} width, {} height", bimg.getColorModel().getPixelSize(), bimg.getWidth(), bimg.getHeight());
				}
			}
		}
		w.setIconImages(ICON_IMAGES);
	}
	
	/**
	 * Pop a modal dialog to ask the user for a password.
	 * 
	 * @param parent the component the dialog is placed relative to
	 * @return the entered password, or null if the dialog was not confirmed
	 *         with OK
	 */
	public static char[] showPasswordDialog(Component parent) {
		
		// The field holds 20 columns, which only sets its displayed width.
		final JPasswordField jpf = new JPasswordField(20);
		Object value = null;
		JOptionPane optionPane = new JOptionPane(
				jpf,
				JOptionPane.QUESTION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = optionPane.createDialog(
				parent,
				"Enter password or PIN");
		dialog.setName("dialog.password");
		dialog.addComponentListener(new ComponentAdapter() {
			// put the focus in the password field once the dialog is shown
			@Override
			public void componentShown(ComponentEvent e) {
				// Requesting focus before the dialog is shown would not take effect, so it is done
				// on the shown event.
				jpf.requestFocusInWindow();
			}
		});
		dialog.setLocationRelativeTo(parent);
		// The dialog is modal, so this call blocks until the dialog is closed.
		dialog.setVisible(true);
		value = optionPane.getValue();
		// Closing the window leaves a value that is not an Integer, so the method returns null;
		// only OK (0) returns the password.
		if (value instanceof Integer) {
			if (JOptionPane.OK_OPTION == ((Integer) value).intValue()) {
				return jpf.getPassword();
			}
		}
		return null;
		
	}
	
	public static EventQueue getSystemEventQueue() {
		return AccessController.doPrivileged(
				new PrivilegedAction<EventQueue>() {
					
					public EventQueue run() {
						return Toolkit.getDefaultToolkit()
								.getSystemEventQueue();
					}
					
				});
	}
	
}
