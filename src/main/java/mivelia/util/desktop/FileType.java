package mivelia.util.desktop;

/** Maintains a collection of static <code>FileTypes</code>. */
public class FileType
{
  public static final FileType SINGLE =
        new FileType(".wzd", "application/wizard.wzd", "AFRL Encryption Wizard File", "EncryptionWizard");
  public static final FileType ARCHIVE =
        new FileType(".wza", "application/wizard.wza", "AFRL Encryption Wizard Archive", "EncryptionWizard");
  public static final FileType KEYCHAIN =
        new FileType(".wzk", "application/wizard.wzk", "AFRL Encryption Wizard Keychain", "EncryptionWizard");

  public static final FileType[] ALL = { SINGLE, ARCHIVE, KEYCHAIN };

  private String _extension, _mimeType, _description, _creator;

  /**
   * Constructor.
   *
   * @param ext
   *            File extension, with or without a dot.
   * @param mimeType
   *            Value for associating MIME type (Unix)
   * @param desc
   *            Description (Windows)
   * @param creator
   *            Value for associating main app creator (MacOs)
   *
   * @throws NullPointerException
   *            If any argument is <code>null</code>.
   * @throws IllegalArgumentException
   *            If <code>ext</code> is invalid.
   */
  public FileType(String ext, String mimeType, String desc, String creator) {
    if (null == ext || null == mimeType || null == desc || null == creator) {
      throw new NullPointerException();
    }

    _mimeType = mimeType;
    _description = desc;
    _creator = creator;

    // The extension is stored without its leading dot, so ".wzd" and "wzd" are equivalent.
    ext = ext.trim();
    if (ext.startsWith(".")) {
      // A bare "." or an empty string after trimming is rejected, so the stored extension is never
      // empty.
      if (1 == ext.length()) {
        throw new IllegalArgumentException("Invalid extension");
      } else {
        _extension = ext.substring(1);
      }
    } else {
      if (0 == ext.length()) {
        throw new IllegalArgumentException("Empty extension");
      } else {
        _extension = ext;
      }
    }
  }

  public String getExtension() {
    return _extension;
  }
  public String getMimeType() {
    return _mimeType;
  }
  public String getDescription() {
    return _description;
  }
  public String getCreator() {
    return _creator;
  }

  public String toString() {
    return "FileType[" + "ext=" + _extension + ", " + "mime=" + _mimeType
           + ", " + "desc=\"" + _description + "\", " + "creator=\""
           + _creator + "\"]";
  }
}
