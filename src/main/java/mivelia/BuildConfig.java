package mivelia;

public final class BuildConfig {

	public static final String source = ">3.4:m33:=RELEASE-3.4.11:^1:@d6f12dcf5b03:0-0bb319dbceb4";

	public static final boolean isDevel = false;
	public static final boolean expectFIPS = false;
	public static final boolean enforceStrictFIPS = false;

	public static final boolean keyPasswordsCiphering = true;
	public static final boolean keyPasswordsEnforce = false;
	public static final boolean keyPasswordsDecipherDetect = false;
	public static final boolean keyPasswordsEnforceHardMinimums = false;

	public static final boolean debugVariant = false;
	public static final boolean keyCAC = true;
	public static final boolean keyGDS = false;
	public static final boolean keyCertFiles = true;
	public static final boolean keyKeychains = true;
	public static final boolean showDeleteFiles = true;
	public static final boolean showMetadata = true;

	public static final String contact = null;
	public static final String urlPrimary = "https://www.vendor.example/";
	public static final String urlLocal = null;

	public static final class Mins {
		public static final int passLength = 12;
		public static final int capLetters = 1;
		public static final int lowerLetters = 1;
		public static final int specialChars = 1;
		public static final int numbers = 1;
	}

	public static final Object[] escrowKeyInfo = null;

	private BuildConfig() {	}

}
