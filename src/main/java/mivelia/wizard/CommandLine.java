/*
 * Parses command-line arguments against a set of registered options: Builder collects Option
 * objects, rejects duplicate names, sorts them and builds the Getopt short-option string, the
 * long-option table and two help texts for a CommandLine. parse() first rewrites the argument list
 * in preprocess(), expanding @file arguments and turning single-dash "=" forms into long forms. It
 * then runs Getopt over the result, checks each option's argument and exclusivity, records what
 * was seen and calls each option's callback. What was recorded is read through the Results object
 * from getSeenOptions(), and the non-option arguments are handed back to the caller. The version,
 * dump-version, help-explain and 'h' options print and then call EncryptionWizard.ewexit.
 */
package mivelia.wizard;

import mivelia.Constants;
import mivelia.util.FileUtils;
import mivelia.util.StringUtils;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Command line parsing. */
public final class CommandLine {

	/** Debugging channel */
	private static final PrintStream errd =
			Constants.isDebug("cli") ? System.err
			                         : new PrintStream(FileUtils.nullsink());


	/**
	 * Built by Builder.prepare(): it starts with "-:", then has each short letter followed by ":"
	 * for a required argument or "::" for an optional one.
	 */
	private String _optstring;
	/**
	 * Same order as built in prepare(); parse() indexes it with Getopt.getLongind() to name a
	 * long-only option.
	 */
	private List<LongOpt> _longopts;
	private String _help;
	private String _help_verbose;
	private String _jarname;
	/**
	 * Filled in the constructor, keyed by short letter and by long name; preprocess() uses them to
	 * rewrite "=" forms and parse() uses them to find the Option for each Getopt result.
	 */
	private Map<Character,Option> _known_short;
	private Map<String,Option> _known_long;
	private ExplanationHelp _print_help_explain;

	/**
	 * Set only at the end of a parse() that has at least one argument; an empty argv returns early
	 * and leaves this unchanged (null if nothing was parsed before).
	 */
	private Results _results;

	/**
	 * Tried before the word pattern, so "-o=x" always takes the single-letter path, even when 'o'
	 * is unknown and "o" is a long name.
	 */
	private final Pattern _pp_oneDashCharEqualsPat = Pattern.compile("\\-(\\w)\\=(.*)");
	private final Pattern _pp_oneDashWordEqualsPat = Pattern.compile("\\-(\\w+)\\=(.*)");

	/**
	 * Private; only Builder.prepare() calls it. An option is left out of the short map when it has
	 * no short form and out of the long map when it has no long name.
	 */
	private CommandLine(String optstring,
	                    List<LongOpt> longopts,
	                    List<Option> options,
	                    String help,
	                    String help_verbose) {
		errd.format(">> CommandLine will parse with '%s'\n", optstring);

		_optstring = optstring;
		_longopts = longopts;
		_help = help;
		_help_verbose = help_verbose;

		_known_short = new HashMap<Character,Option>(options.size());
		_known_long = new HashMap<String,Option>(options.size());
		for (Option o : options) {
			if (o.has_short_form()) {
				_known_short.put(o.shortopt, o);
			}
			if (o.has_long_form()) {
				_known_long.put(o.longopt, o);
			}
		}
	}

	/* Stores the executable name used by the places that print help. */
	void setJarName(String jarname) {
		_jarname = jarname;
	}

	CommandLine setExplainHelp(ExplanationHelp help) {
		_print_help_explain = help;
		return this;
	}

	/** Preprocessor: expands @file arguments and rewrites single-dash
	 *  options written with an equals sign. */
	private List<String> preprocess(List<String> argv) {
		Matcher m;  // general pattern matcher, mutated by if's below
		ListIterator<String> i = argv.listIterator();

		// Scanning stops at "--", at the end of the list, or at an "=" form that names no known
		// option.
		while (i.hasNext()) {
			int index = i.nextIndex();
			String arg = i.next();

			errd.format(">p>  token %d is <<%s>>\n", index, arg);

			if (arg.equals("--")) {    // stop at --
				break;
			} else if (arg.startsWith("@")) {
				// The @name token is removed and the file's tokens are inserted where it was. For
				// example, ["-v","@a","x"] with file a holding "-q y" becomes ["-v","-q","y","x"];
				// a file with no tokens makes the @name simply disappear.
				i.remove();
				int oldindex = i.nextIndex();

				String filename = arg.substring(1);

				Path path;
				try{
					errd.format(">p>  @file looking for filename <<%s>>\n", filename);
					path = Paths.get(filename);
				}catch(InvalidPathException badpath){
					throw new IllegalArgumentException("Bad filename given to @file!");
				}

				List<String> moreargs;
				try{
					moreargs = Files.readAllLines(path, StandardCharsets.UTF_8);
					errd.format(">p>      @file read %d lines\n", moreargs.size());
				}catch(IOException fail){
					throw new IllegalArgumentException(fail);
				}

				for (String line : moreargs) {
					for (String token : StringUtils.tokenize(line)) {
						errd.format(">p>      @file adding <<%s>>\n", token);
						i.add(token);
					}
				}

				// the adds above leave the iterator past the new tokens;
				// restart at the first added token so it is processed too
				i = argv.listIterator(oldindex);
				// Because the new tokens are scanned again, an @name or "--" inside a file is
				// handled like one typed on the command line.
				continue;

			}else if(arg.startsWith("-")){
				// Any case of "-help" or "-version" becomes the long form so Getopt does not read
				// it as a bundle of short letters.
				if (arg.equalsIgnoreCase("-help")){
					i.set("--help");
					continue;
				}
				else if (arg.equalsIgnoreCase("-version")) {
					i.set("--version");
					continue;
				}
				else if ( (m = _pp_oneDashCharEqualsPat.matcher(arg)).matches()){
					// e.g., "-o=fileoption... which we will resolve in favor of "-o fileoption"
					String cs = m.group(1);
					Character c = cs.charAt(0);

					String the_rest = m.group(2);
					if (the_rest != null) {
						Option o = _known_short.get(c);
						if (o != null) {
							// For example, "-o=out.txt" where 'o' has long name "output" becomes
							// "--output=out.txt", and the notice names both readings.
							String newarg = "--" + o.longopt + '=' + the_rest;
							System.out.format(
									"Option '%1$s' is ambiguous; assuming you meant either '-%2$c %3$s' or '%4$s'.\n",
									arg,c,the_rest,newarg);
							i.set(newarg);
							continue;
						}
					}
				}
				else if( (m = _pp_oneDashWordEqualsPat.matcher(arg)).matches()){
					// e.g., "-foo=bar" which we will resolve in favor of "--foo=bar"
					String cs = m.group(1);
					String the_rest = m.group(2);
					if (the_rest != null) {
						Option o = _known_long.get(cs);
						if (o != null) {
							String newarg = "--" + o.longopt + '=' + the_rest;
							// For "-foo=bar" this splits into "-f" and "oo=bar", so the notice
							// names the bundled short-letter reading "-f oo=bar" as the one
							// rejected.
							String verboseK = arg.substring(0, 2);
							String verboseV = arg.substring(2);
							System.out.format(
									"Option '%1$s' is ambiguous; assuming you meant '%2$s' and not '%3$s'.\n",
									arg,newarg,verboseK+' '+verboseV);
							i.set(newarg);
							continue;
						}
					}
				}
				else {
					// Arguments with one or two dashes that match neither pattern (such as
					// "--foo=bar" or "-abc") pass through unchanged for Getopt.
					continue;
				}
			}else{
				/* not an option; keep scanning */
				continue;
			}
			/* an "=" form naming no known option ends preprocessing */
			break;
		}

		/* the list is modified in place */
		return argv;
	}

	/** @return argv adjusted to have only the non-parsed arguments */
	public String[] parse(String[] argv) throws IllegalArgumentException {
		// A null argv throws NullPointerException with this message; an empty one is returned as
		// is, with no results recorded.
		if (Objects.requireNonNull(argv, "CommandLine.parse called with a null argv!").length == 0) {
			return argv;
		}

		// A linked copy lets preprocess() insert and remove tokens without touching the caller's
		// array.
		LinkedList<String> arraylist = new LinkedList<String>();
		Collections.addAll(arraylist, argv);
		// A fresh array of the preprocessed list's own length, as @file expansion can make it
		// longer or shorter.
		argv = preprocess(arraylist).toArray(new String[0]);

		errd.format(">>  option parse on %s\n", Arrays.deepToString(argv));
		// seen_shortonly counts uses of options that have no long name; seen_withlong keeps, per
		// long name, the list of arguments given (null entries for options without one).
		Map<Character,Integer> seen_shortonly = new HashMap<Character,Integer>();
		Map<String,List<String>> seen_withlong = new HashMap<String,List<String>>();
		ArrayList<String> leftover = new ArrayList<String>(argv.length);

		// Holds the first exclusive option seen; it is used only for the one-action check and for
		// seenExclusiveActions().
		Option optionForCallback = null;
		Getopt g = new Getopt(_jarname, argv, _optstring, _longopts.toArray(new LongOpt[0]));

		String longoptSeen = null;
		int c;
		while ((c = g.getopt()) != -1) {
			boolean known_short = false;
			String arg = null;

			outer_switch: switch (c) {
			// Long-only options are registered with a flag buffer, so Getopt returns 0 for them;
			// known_short here means "record this option", not that it has a short form.
			case 0: /* long option only */
				known_short = true;
				arg = g.getOptarg();
				longoptSeen = _longopts.get(g.getLongind()).getName();

				/* ewexit() ends the process */
				switch (longoptSeen) {
				case "version":
					print_version(System.out, false);
					EncryptionWizard.ewexit(EncryptionWizard.EXIT.SUCCESS);
				case "dump-version":
					print_version(System.out, true);
					EncryptionWizard.ewexit(EncryptionWizard.EXIT.SUCCESS);
				case "help-explain":
					print_help_explain(System.out);
					EncryptionWizard.ewexit(EncryptionWizard.EXIT.SUCCESS);
				// After reading, the value is recorded and checked as if "pass" had been given
				// with it, so an option with the long name "pass" must be registered for the
				// lookup below to find one.
				case "pass-file": {
					/* The passphrase is the trimmed first line of the file. */
					String spf = null;
					Path path;
					try{
						errd.format(">> parse() pass-file looking for filename <<%s>>\n", arg);
						path = Paths.get(arg);
					}catch(InvalidPathException badpath){
						throw new IllegalArgumentException("Bad filename given to --pass-file!");
					}

					try(BufferedReader br = Files.newBufferedReader(path, StandardCharsets.UTF_8)){
						spf = br.readLine();
						// A file with no lines is rejected, but a first line of only spaces yields
						// an empty passphrase.
						if (spf == null) {
							throw new IllegalArgumentException("File given to --pass-file is empty!");
						}
						spf = spf.trim();
						errd.format(">> parse() pulled in passphrase\n");
					}catch(IOException fail){
						throw new IllegalArgumentException(fail);
					}
					longoptSeen = "pass";
					arg = spf;
					break outer_switch;
				}
				default:
					break outer_switch;
				}
			// The leading '-' in the option string makes Getopt return non-options one at a time,
			// in order, so they reach leftover in their original order.
			case 1: /* non-option encountered (optstring starts with '-') */
				arg = g.getOptarg();
				errd.format(">> parse() skipping non-option <%s>\n", arg);
				leftover.add(arg);
				continue;
			case ':': /* missing option argument */
				throw new IllegalArgumentException();
			case '?':  /* invalid flag */
				throw new IllegalArgumentException();
			case 'h': /* help flag */
				// Verbose help depends only on options already processed: "--verbose -h" prints
				// the verbose text, but "-h --verbose" does not.
				print_help(System.out, false, seen_withlong.containsKey("verbose"));
				EncryptionWizard.ewexit(EncryptionWizard.EXIT.SUCCESS);    // process exit
				break;
			// This also covers long options that have a short form, since Getopt returns their
			// short letter.
			default:
				known_short = true;
				arg = g.getOptarg();
			}

			if (known_short == false) {
				continue;
			}

			/* Rediscover the option that was parsed. */
			Option o = (c == 0) ? _known_long.get(longoptSeen)
					        : _known_short.get((char)c);
			assert(o != null) : "option parsed but not 'known'?";

			errd.format(">> parse() processing option <%c/%s>\n",
					o.shortopt, o.longopt);

			// Giving the same exclusive option more than once is allowed; a second, different
			// exclusive option throws.
			if (o.exclusive_p) {
				if (optionForCallback != null && !optionForCallback.equals(o)) {
					throw new IllegalArgumentException("Only one primary action may be specified.");
				}
				optionForCallback = o;
			}

			/* Resolve arguments, if any */
			switch (o.argflag) {
			case NONE:
				assert(arg == null) : "getOptarg violates contract";
				// (value is not appended to anything)
				break;
			case OPTIONAL:
				// With no explicit argument, the option's getDefault() (null in the base class) is
				// used and the sanity check is skipped.
				if (arg == null) {
					arg = o.getDefault();
					errd.format("\t-- argument defaults to <%s>\n", arg);
					break;
				}
				// an explicit argument falls through to the sanity check
			case REQUIRED:
				errd.format("\t-- arg sanity check on <%s>\n", arg);
				// A subclass may return a changed value; a null return rejects the argument.
				arg = o.argSanityCheck(arg);
				if (arg == null) {
					throw new IllegalArgumentException("argument sanity check failure");
				}
				errd.format("\t-- argument receives <%s>\n", arg);
			}
			/* end argument checking */

			/* Over-eager equals signs such as "-o=FILE" are dealt with in
			 * preprocess(). */

			/* save option invocation */
			if (o.has_long_form()) {
				List<String> l = null;

				// A non-repeatable option gets a fresh list each time, so "--out=a --out=b"
				// records only ["b"] with a count of 1, while a repeatable one records ["a","b"]
				// with a count of 2.
				if (o.multiple_p) {
					l = seen_withlong.get(o.longopt);
				}
				if (l == null) {
					l = new LinkedList<String>();
				}

				l.add(arg);
				seen_withlong.put(o.longopt, l);

			} else {
				/* short-only option! */
				assert(arg == null) : "a short-only option with an argument?";
				// A non-repeatable short-only option always counts 1; a repeatable one goes up by
				// one on each use.
				int x = 1;
				if (o.multiple_p) {
					Integer i = seen_shortonly.get(o.shortopt);
					if(i != null) x = i.intValue() + 1;
				}
				seen_shortonly.put(o.shortopt, x);
			}

			// The callback gets the processed argument and the whole preprocessed argv; a false
			// return aborts parsing.
			if (!o.doOnSeen(arg, argv)) {
				throw new IllegalArgumentException();
			}
		}

		final boolean finalCopyFoundAction = (optionForCallback != null);
		// The anonymous Results reads the same maps that were filled above.
		_results = new Results() {
			private Map<Character,Integer> shortonly = seen_shortonly;
			private Map<String,List<String>> longs = seen_withlong;



			@Override
			public boolean seen(Character shortopt) {
				return shortonly.containsKey(shortopt);
			}

			@Override
			public boolean seen(String longopt) {
				return longs.containsKey(longopt);
			}



			@Override
			public int times_seen(Character shortopt) {
				Integer i = shortonly.get(shortopt);
				return i != null ? i : 0;
			}

			@Override
			public int times_seen(String longopt) {
				List l = longs.get(longopt);
				return l != null ? l.size() : 0;
			}



			@Override
			public String argFor(String longopt) {
				List<String> l = longs.get(longopt);
				// Returns the last argument recorded, which is null for an option that takes no
				// argument even when it was seen.
				return l != null ? l.get(l.size() - 1) : null;
			}

			@Override
			public List<String> argsFor(String longopt) {
				// Returns the recorded list itself, or null if the option was never seen.
				return longs.get(longopt);
			}



			@Override
			public boolean seenExclusiveActions() {
				return finalCopyFoundAction;
			}
		};

		// Arguments from getOptind() onward were not consumed by Getopt and are added after the
		// in-order non-options.
		for (int i = g.getOptind(); i < argv.length; ++i) {
			errd.format("Copying additional arg #%d/%d '%s'\n", i, argv.length, argv[i]);
			leftover.add(argv[i]);
		}

		return leftover.toArray(new String[0]);
	}

	/**
	 * With usageOnly only the usage line is printed; otherwise verbose chooses between the two
	 * help texts built by prepare().
	 */
	public void print_help(PrintStream stream, boolean usageOnly, boolean verbose) {
		stream.format("\nUsage: java -jar %s [OPTION]... [INPUT]...\n", _jarname);
		if (usageOnly) {
			return;
		}

		stream.println(
			StringUtils.wrap(
				"Each INPUT may be a regular file or a directory.  " +
				"Regular files are used directly, directories are recursively expanded."));

		stream.println(
			(verbose) ? _help_verbose : _help);

		stream.println("[+] option can be specified multiple times");
		stream.println("[1] option can be specified only once");
		stream.println(" *  option is a primary action");
		stream.println();

		stream.println(
			StringUtils.wrap(
				"Only one primary action may be specified at a time. " +
				"If no primary action is specified, starts the GUI (and adds any INPUTs). " +
				"Use '--help-explain' for more info about command line options."));
	}

	private void print_help_explain(PrintStream stream) {
		if (_print_help_explain != null) {
			_print_help_explain.print(stream);
		} else {
			stream.println("No detailed help has been configured.  This is a bug.");
		}
		stream.println("Complete information is provided in the Encryption Wizard User Manual.\n");
	}

	/**
	 * With dump only the bare version string is printed, one line; otherwise the full name and a
	 * "Version" line.
	 */
	public void print_version(PrintStream stream, boolean dump) {
		String version = Constants.VERSION;
		String fullName = Constants.EWFULL;

		if (dump) {
			stream.println(version);
		} else {
			stream.println(fullName);
			stream.print("Version "); stream.println(version);
		}
	}

	public Results getSeenOptions() {
		return _results;
	}

	public interface ExplanationHelp {
		public abstract void print(PrintStream s);
	}


	public interface Callback {
		public abstract boolean call(String value, String[] argv);
	}

	public static class Option implements Comparable<Option> {
		/**
		 * A space marks an option with no short form; has_short_form() and Builder both test
		 * against it.
		 */
		public static final char NOSHORT = ' ';

		public enum ARG {
			NONE,
			OPTIONAL,
			REQUIRED,
			;
		}

		public final Character         shortopt;
		public final String            description;
		public final String            vdescription;
		public final String            longopt;
		public final String            longarg;
		public final boolean           multiple_p;
		public final boolean           exclusive_p;
		public final boolean           public_p;
		public final ARG               argflag;

		private Callback               onseen = null;

		/**
		 * The long-name string carries the argument syntax: "out=FILE" gives long "out", argument
		 * name "FILE", REQUIRED; "log[=LEVEL]" gives "log", "LEVEL", OPTIONAL; "quiet" gives NONE.
		 */
		public Option(char shortopt,
			String longopt_with_optional_argument,
			String description,
			String vdescription_for_terminal,
			boolean is_option_repeatable,
			boolean is_option_exclusive_behavior,
			boolean show_in_help) {

			this.shortopt = shortopt;
			this.description = description;
			this.vdescription = vdescription_for_terminal;
			multiple_p = is_option_repeatable;
			exclusive_p = is_option_exclusive_behavior;
			public_p = show_in_help;

			/* Horrid optional argument symbols:
			 *  --longopt[=here] ==> (argflag = OPTIONAL, longopt == longopt, longarg == here)
			 *  --longopt=here   ==> (argflag = REQUIRED, longopt == longopt, longarg == here) */
			if (longopt_with_optional_argument != null) {
				int opt;

				// "[=" is searched for first because it also contains '=', which would otherwise
				// split "log[=LEVEL]" at the wrong place.
				if ( (opt = longopt_with_optional_argument.indexOf("[=")) == -1) {

					if ( (opt = longopt_with_optional_argument.indexOf('=')) == -1) {
						this.longopt = longopt_with_optional_argument;
						this.longarg = null;
						this.argflag = ARG.NONE;
					} else {
						this.longopt = longopt_with_optional_argument.substring(0, opt);
						this.longarg = longopt_with_optional_argument.substring(opt + 1);
						this.argflag = ARG.REQUIRED;
					}
				} else {
					this.longopt = longopt_with_optional_argument.substring(0, opt);
					// The end index of length - 1 drops the closing ']' from the argument name.
					this.longarg = longopt_with_optional_argument.substring(opt + 2, longopt_with_optional_argument.length() - 1);
					this.argflag = ARG.OPTIONAL;
				}
			} else {
				// With no long name the option is short-only and never takes an argument, which
				// parse() asserts when recording it.
				this.longarg = null;
				this.longopt = null;
				this.argflag = ARG.NONE;
				assert(this.shortopt != Option.NOSHORT);
			}

			errd.format("Option '%c' registered with long \"%s\" and arg %s.\n",
				this.shortopt, this.longopt, this.argflag);
		}

		/**
		 * Sorts on the short letter, or on the first letter of the long name, in title case; 'v'
		 * and 'V' compare equal, and the stable Collections.sort keeps them in registration order.
		 */
		private char compchar() {
			char sort_focus = (shortopt == NOSHORT) ? longopt.charAt(0) : shortopt;
			return Character.toTitleCase(sort_focus);
		}

		public final int compareTo(Option that) {
			return Character.compare(this.compchar(), that.compchar());
		}


		public final boolean has_short_form() {
			return shortopt != NOSHORT;
		}

		public final boolean has_long_form() {
			return longopt != null;
		}

		/**
		 * Override hook: return the value to record, or null to make parse() reject the argument.
		 */
		public String argSanityCheck(String arg) {
			return arg;
		}

		public String getDefault() {
			return null;
		}


		public void regOnSeen(Callback onseen) {
			this.onseen = onseen;
		}

		/**
		 * Without a registered callback every occurrence is accepted.
		 */
		public boolean doOnSeen(String arg, String[] argv) {
			if (onseen != null) {
				return onseen.call(arg, argv);
			} else {
				return true;
			}
		}
	}

	/**
	 * The base class answers as if nothing was seen; emptyCommandLine() gives that answer for runs
	 * with no arguments.
	 */
	public static class Results {
		public static Results emptyCommandLine() {
			return new Results();
		}

		public boolean seen(Character shortopt){ return false; }
		public boolean seen(String longopt){ return false; }

		public int times_seen(Character shortopt){ return 0; }
		public int times_seen(String longopt){ return 0; }

		public String argFor(String longopt){ return null; }
		public List<String> argsFor(String longopt){ return null; }

		public boolean seenExclusiveActions(){ return false; }
	}

	/** Collects options and builds a CommandLine from them. */
	public static final class Builder {
		private LinkedList<Option> accumulator = new LinkedList<Option>();

		/**
		 * Names already registered; custom() throws on a repeated long or short name.
		 */
		private HashSet<Character> safety_short = new HashSet<Character>();
		private HashSet<String>    safety_long = new HashSet<String>();


		private Option do_option(char shortname,
			String longname,
			String desc,
			String vdesc,
			boolean multiple,
			boolean exclusive,
			boolean show){

			return custom(new Option(shortname,longname,desc,vdesc,multiple,exclusive,show));
		}

		/**
		 * After prepare() has nulled the safety sets, calling this with a long name or short
		 * letter fails on those nulled sets, so a builder is used once.
		 */
		public Option custom(Option option) {
			if (option.longopt != null) {
				if (safety_long.contains(option.longopt)) {
					throw new RuntimeException("Option \"" + option.longopt + "\" already registered!");
				}
				safety_long.add(option.longopt);
			}

			if (option.shortopt != Option.NOSHORT) {
				if (safety_short.contains(option.shortopt)) {
					throw new RuntimeException("Option '" + option.shortopt + "' already registered!");
				}
				safety_short.add(option.shortopt);
			}

			accumulator.add(option);

			return option;
		}

		/**
		 * Registers a non-repeatable, non-exclusive option that is shown in help.
		 */
		public Option option(char shortname,
			String longname,
			String desc) {
			return do_option(shortname,
							 longname,
							 desc,
							 null,
							 false,
							 false,
							 true);
		}

		public Option option(char shortname,
			String longname,
			String desc,
			String vdesc) {
			return do_option(shortname,
							 longname,
							 desc,
							 vdesc,
							 false,
							 false,
							 true);
		}

		/**
		 * Same as option(), but the option may be given more than once.
		 */
		public Option optionM(char shortname,
			String longname,
			String desc,
			String vdesc) {
			return do_option(shortname,
							 longname,
							 desc,
							 vdesc,
							 true,
							 false,
							 true);
		}

		/**
		 * Registers an exclusive primary action; parse() allows only one distinct action per run.
		 */
		public Option action(char shortname,
			String longname,
			String desc) {
			return do_option(shortname,
							 longname,
							 desc,
							 null,
							 false,
							 true,
							 true);
		}

		public CommandLine prepare() {
			safety_short = null;
			safety_long = null;

			// One column short of the terminal width, so wrapped help lines stay under it.
			int columns = StringUtils.getColumns() - 1;
			Collections.sort(accumulator);

			List<LongOpt> longopts_a = new LinkedList<LongOpt>();
			StringBuilder usage = new StringBuilder(2400);  // usage
			StringBuilder verboseUsage = new StringBuilder(4800);  // verbose
			StringBuilder optstring_a = new StringBuilder(3*accumulator.size());

			// One buffer is shared by every long-only LongOpt; parse() never reads it and names
			// the option through getLongind() instead.
			StringBuffer fakeval = new StringBuffer();  // flag buffer required by Getopt

			optstring_a.append("-:");


			StringBuilder entry = new StringBuilder(240);

			StringBuilder line;
			String prefixFormat;

			for (Option option : accumulator) {
				int hasArg = 0;
				String ofString = null;

				/* Concoct optstring */
				if (option.has_short_form()) {
					optstring_a.append(option.shortopt.charValue());

					// For example, 'o' REQUIRED adds "o:", 'l' OPTIONAL adds "l::"; REQUIRED falls
					// into NONE, which adds nothing more.
					switch (option.argflag) {
					case OPTIONAL:
						optstring_a.append(':');
						optstring_a.append(':');
						break;
					case REQUIRED:
						optstring_a.append(':');
					case NONE:
						// Nothing to do
					}
				}

				/* Only the long form requires us to do so much work; get it,
				 * adjust destination string, and add to longopts. */
				if (option.has_long_form()) {
					// Build the right LongOpt!

					switch (option.argflag) {
					case NONE:
						hasArg = LongOpt.NO_ARGUMENT;
						ofString = option.longopt;
						break;

					case OPTIONAL:
						hasArg = LongOpt.OPTIONAL_ARGUMENT;
						ofString = option.longopt + "[=" + option.longarg + ']';
						break;

					case REQUIRED:
						hasArg = LongOpt.REQUIRED_ARGUMENT;
						ofString = option.longopt + '=' + option.longarg;
						break;

					}

					/* When there is also a short form, getopt() returns the
					 * short character.  Long-only options store their value
					 * in fakeval and make getopt() return 0. */
					LongOpt longopt_option;
					if (option.has_short_form()) {
						longopt_option = new LongOpt(option.longopt, hasArg, null, option.shortopt.charValue());
					} else {
						longopt_option = new LongOpt(option.longopt, hasArg, fakeval, Option.NOSHORT);
					}
					longopts_a.add(longopt_option);

					if (option.multiple_p) {
						ofString = ofString + " [+]";
					}
				}

				/* Construct string for the help output. */
				if ( ! option.public_p ) {
					continue;
				}

				// All three formats are 29 characters wide: marker, dash and letter, and the long
				// name padded to 22.
				prefixFormat = null;
				if (option.has_short_form()) {
					if (option.has_long_form()) {
						prefixFormat = "%3$c -%1$c --%2$-22s";
					} else {
						prefixFormat = "%3$c -%1$-26c";
					}
				} else {
					prefixFormat = "%3$c    --%2$-22s";
				}

				assert(prefixFormat != null) : "how did this option string happen?";

				line = new StringBuilder(String.format(prefixFormat,
						option.shortopt,
						ofString,
						(option.exclusive_p ? '*' : ' ')));

				entry.setLength(0);

				String[] desc_words = null, vdesc_words = null;
				if (option.description != null) {
					desc_words = option.description.split("\\s+");
				}
				if (option.vdescription != null) {
					vdesc_words = option.vdescription.split("\\s+");
				}



				// When both descriptions exist, the verbose entry ends the short text with ".\n"
				// and starts the long text on a new indented line.
				boolean addenum = (desc_words != null && vdesc_words != null);
				/* Short description, terser text */
				if (desc_words != null) {
					for (String word : desc_words) {
						// For example, with 79 columns, a line of length 75 and the word "option"
						// (6) gives 82 > 79, so the line is flushed and a 31-space indent starts
						// the next.
						if (line.length() + word.length() + 1 > columns) {
							entry.append(line.toString()).append('\n');

							line.setLength(0);
							for (int j = 31; j > 0; --j) {
								line.append(' ');
							}
						}
						line.append(' ').append(word);
					}

					entry.append(line.toString());
					// usage takes the short description before ".\n" is added, so the terse help never
					// carries that separator.
					usage.append(entry.toString()).append('\n');
					if (addenum) {
						entry.append(".\n");

						line.setLength(0);
						for (int j = 31; j > 0; --j) {
							line.append(' ');
						}
					}
				}

				// With no short description the long text follows the prefix directly, and the
				// option does not appear in the terse help at all.
				if (vdesc_words != null) {
					for (String word : vdesc_words) {
						if (line.length() + word.length() + 1 > columns) {
							entry.append(line.toString()).append('\n');

							line.setLength(0);
							for (int j = 31; j > 0; --j) {
								line.append(' ');
							}
						}

						line.append(' ').append(word);
					}

					entry.append(line.toString());
				}

				// Each shown option adds exactly one entry, possibly several lines, to the verbose
				// help.
				verboseUsage.append(entry.toString()).append('\n');
			}

			return new CommandLine(
					optstring_a.toString(),
					longopts_a,
					accumulator,
					usage.toString(),
					verboseUsage.toString());
		}
	}
}
