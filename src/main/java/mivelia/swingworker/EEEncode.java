/*
 * Wraps a file as MIME Base64 text between a two-line header and a one-line footer, or unwraps
 * such text back into bytes, on a SwingWorker background thread. Encoding writes Base64 to a temp
 * file, takes a CRC of that text, then writes header, text and footer to the output. Decoding
 * strips the header and footer into a temp file, recording the name and CRC found in the header,
 * checks that CRC against a recomputed one and decodes the text into the output. Failures are kept
 * in a shared error field and signalled by a null result; a latch lets done() wait until the
 * background work has ended.
 */
package mivelia.swingworker;

import mivelia.Log;
import mivelia.io.TSARFileOutputStream;
import mivelia.util.FileUtils;

import java.io.BufferedWriter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;

import javax.swing.SwingWorker;

import org.slf4j.Logger;

public class EEEncode extends SwingWorker<Path,Void>
{
	private static final Logger LOGGER = Log.getFor(EEEncode.class);

	/**
	 * Header template of name, CRC and a third number that assemble always sets to 0; for example,
	 * name a.txt and CRC 12345 give the second line "##### a.txt  12345  0".
	 */
	protected static final String PROLOGUE = "##### MIME BEGINS\r\n##### %1$s  %2$d  %3$d\r\n";
	protected static final String EPILOGUE = "##### MIME ENDS\r\n";

	private final boolean _isWrapping;
	/**
	 * Counted down in doInBackground's finally block so that done() can block until the background
	 * work has actually ended.
	 */
	private final CountDownLatch _latch;
	private boolean _actuallyStarted;
	/**
	 * CRC of the Base64 text: computed when encoding, read from the header when decoding (-1 when
	 * none is found), then replaced by the recomputed value.
	 */
	private int _crc;
	private final String _inputDescription;
	private String _extractedDescription;
	private Path _input;
	private Path _output;
	private Path[] _tmps;
	/**
	 * Most recent failure recorded by any step; read through getError after a null result.
	 */
	private Throwable _goneWrong;

	public Throwable getError()
	{
		return _goneWrong;
	}


	public EEEncode(Path inputFile, String eeeName, Path outputFile, boolean isEncoding)
	{
		_isWrapping = isEncoding;
		_actuallyStarted = false;
		_latch = new CountDownLatch(1);
		// Characters other than letters, digits, underscore and dot become underscores, so "my
		// file.txt" becomes "my_file.txt" and the name stays one token when disassemble splits the
		// header on whitespace.
		_inputDescription = eeeName.replaceAll("[^a-zA-Z_.0-9]", "_");

		// offender tracks which path was being resolved so the log names it; toRealPath requires
		// the input to exist, while the output is only made absolute and may be null.
		Path offender = null;
		try
		{
			_input = (offender = inputFile).toRealPath();
			_output = (offender = outputFile) != null ? outputFile.toAbsolutePath() : null;
		}
		catch (IOException ioe)
		{
			LOGGER.error("Cannot access {}, error is {}", offender, Log.d(ioe));
			_goneWrong = ioe;
		}
	}


	@Override
	protected Path doInBackground()
	{
		Thread me = Thread.currentThread();
		final String oldThreadName = me.getName();
		try
		{
			// The pool thread is renamed for logging and restored in finally, since SwingWorker
			// threads are reused.
			me.setName("EW_Encode");
			this._actuallyStarted = true;
			if(_isWrapping)
			{
				LOGGER.info("Beginning ASCIIfication of {}", _input);
				return doEncode();
			}
			else
			{
				LOGGER.info("Beginning de-ASCIIfication of {}", _input);
				return doDecode();
			}
		}
		finally
		{
			LOGGER.info("Finished with {}", _input);
			// Counting down in finally releases done() whether the work returned or threw.
			_latch.countDown();
			me.setName(oldThreadName);
		}
	}


	protected Path doEncode()
	{
		this.setProgress(0);
		try
		{
			FileUtils.TempCallback wipeBeforeRemoval = new FileUtils.TempCallback()
			{
				private byte[] junk = new byte[8192];

				@Override
				public Integer call(Object... args) throws Exception
				{
					// Overwrites the temp file with zero-filled 8192-byte blocks until at least
					// its old size has been written.
					Path tmp = (Path)args[0];
					long size = Files.size(tmp);
					try(OutputStream chan = Files.newOutputStream(tmp))
					{
						do
						{
							chan.write(junk);
							size -= junk.length;
						}
						while(size > 0);
					}
					return 0;
				}
			};
			_tmps = new Path[]{ FileUtils.temp("eee0",wipeBeforeRemoval,null) };
			this.setProgress(5);
		}
		catch(Throwable t)
		{
			this._goneWrong = t;
			return null;
		}

		try(OutputStream tmpChan = TSARFileOutputStream.mknew(_tmps[0],false))
		{
			if(this.encode(_input,tmpChan))
			{
				this.setProgress(40);
			}
			else
			{
				return null;
			}
		}
		catch(Throwable t)
		{
			this._goneWrong = t;
			return null;
		}

		// One-element array used as an out-parameter, since crc returns only success or failure.
		int[] computed = new int[1];
		if(this.crc(_tmps[0],computed))
		{
			this.setProgress(55);
			this._crc = computed[0];
		}
		else
		{
			return null;
		}

		// assemble reads _crc, so this step must follow the CRC step.
		if(this.assemble(_tmps[0],_output))
		{
			this.setProgress(75);
		}
		else
		{
			return null;
		}

		return this._output;
	}


	protected Path doDecode()
	{
		this.setProgress(0);
		try
		{
			FileUtils.TempCallback wipeBeforeRemoval = new FileUtils.TempCallback()
			{
				private byte[] junk = new byte[8192];

				@Override
				public Integer call(Object... args) throws Exception
				{
					Path tmp = (Path)args[0];
					long size = Files.size(tmp);
					try(OutputStream chan = Files.newOutputStream(tmp))
					{
						do
						{
							chan.write(junk);
							size -= junk.length;
						}
						while(size > 0);
					}
					return 0;
				}
			};
			_tmps = new Path[]{ FileUtils.temp("eee0",wipeBeforeRemoval,null) };
			this.setProgress(5);
		}
		catch(Throwable t)
		{
			this._goneWrong = t;
			return null;
		}

		// -1 marks that no CRC is stored; disassemble overwrites it only when it finds a full
		// header.
		this._crc = -1;
		try
		{
			// 0 means no usable wrapper, so the whole input is decoded directly; 1 means the body
			// was copied to the temp file; 2 means a bad header prefix or a failed copy.
			switch(this.disassemble(this._input,this._tmps[0]))
			{
				case 0:
					this._tmps[0] = this._input;  // and fall through
				case 1:
					this.setProgress(40);
					break;
				case 2:
					return null;
				default:
					break;
			}
		}
		catch(Throwable t)
		{
			this._goneWrong = t;
			return null;
		}

		int oldCRC = this._crc;
		// Only a positive stored CRC is checked, and the recomputed value covers the stripped body
		// as rewritten with CRLF line ends.
		if(oldCRC > 0)
		{
			int[] computed = new int[1];
			if(this.crc(_tmps[0],computed))
			{
				this.setProgress(55);
				this._crc = computed[0];
			}
			else
			{
				return null;
			}
		}

		try(OutputStream tmpChan = TSARFileOutputStream.mknew(_output,false))
		{
			if(this.decode(_tmps[0],tmpChan))
			{
				this.setProgress(75);
			}
			else
			{
				return null;
			}
		}
		catch(Throwable t)
		{
			this._goneWrong = t;
			return null;
		}

		if(oldCRC > 0 && this._crc != oldCRC)
		{
			LOGGER.error("File decoded but stored CRC ({}) does not match calculated CRC ({}).",oldCRC,this._crc);
			return null;
		}
		return this._output;
	}


	protected boolean encode(Path input, OutputStream output)
	{
		Base64.Encoder encoder = Base64.getMimeEncoder();
		try
		{
			// The wrapper writes its last group and padding when closed; output itself stays open.
			OutputStream body = encoder.wrap(new FilterOutputStream(output) {
				@Override public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
				@Override public void close() throws IOException { flush(); }
			});
			// chanc streams the raw input bytes into the encoder, which emits lines of at most 76
			// characters separated by CRLF.
			chanc(Files.newByteChannel(input),Channels.newChannel(body));
			body.close();
			// Ends the last Base64 line so that the footer written by assemble starts on a line of
			// its own.
			output.write("\r\n".getBytes());
			return true;
		}
		catch(Throwable t)
		{
			LOGGER.error("encode failed:  {}",Log.d(t));
			_goneWrong = t;
		}
		return false;
	}


	protected boolean decode(Path input, OutputStream output)
	{
		Base64.Decoder decoder = Base64.getMimeDecoder();
		try(InputStream in = Files.newInputStream(input))
		{
			// The MIME decoder ignores characters outside the Base64 alphabet, such as the CRLF
			// line ends.
			chanc(Channels.newChannel(decoder.wrap(in)),Channels.newChannel(output));
		}
		catch(Throwable t)
		{
			LOGGER.error("decode failed:  {}",Log.d(t));
			_goneWrong = t;
			return false;
		}
		return true;
	}


	protected boolean crc(Path input, int[] crcHolder)
	{
		try(SeekableByteChannel inputStream = Files.newByteChannel(input,StandardOpenOption.READ))
		{
			final CRC32 crc = new CRC32();
			final ByteBuffer junk = ByteBuffer.allocate(32768);
			while(inputStream.read(junk) > 0)
			{
				crc.update(junk.array());
				junk.clear();
			}
			crcHolder[0] = (int)(crc.getValue() & 0x00000000fffffffL);
			return true;
		}
		catch(Throwable t)
		{
			LOGGER.error("CRC failed:  {}",Log.d(t));
			_goneWrong = t;
		}
		return false;
	}


	protected boolean assemble(Path input, Path output)
	{
		String header = String.format(PROLOGUE,_inputDescription,_crc,0);
		String footer = EPILOGUE;
		try
		{
			try(OutputStream fUp = Files.newOutputStream(output);)
			{
				fUp.write(header.getBytes("ASCII"));
				Files.copy(input,fUp);
				fUp.write(footer.getBytes("ASCII"));
			}
		}
		catch(Throwable t)
		{
			LOGGER.error("assembly failed:  {}",Log.d(t));
			_goneWrong = t;
			return false;
		}
		return true;
	}


	protected int disassemble(Path input, Path output) throws IOException
	{
		boolean isWrapped = false;
		boolean epilogueFound = false;
		boolean prologueFound = false;

		// The whole file is read into memory as lines, which drops the original line terminators.
		List<String> lines = Files.readAllLines(input,Charset.forName("ASCII"));
		if(lines.size() < 4)
		{
			LOGGER.error("Input file has too few lines, trying to decode directly.");
			return 0;
		}

		int i = 0;
		int lastLine = lines.size() - 1;
		// After a match, i has already moved past it, so lines.get(i) is the header's second line.
		do
		{
			prologueFound = lines.get(i++).trim().startsWith("##### MIME BEGINS");
		}
		while(!prologueFound && i < lastLine);
		if(prologueFound)
		{
			// Scans back from the end; after a match, lastLine points at the line before the
			// footer, so the body is lines i+1 to lastLine. For the lines BEGINS, header, b1, b2,
			// ENDS this gives i = 1 and lastLine = 3.
			do
			{
				epilogueFound = lines.get(lastLine--).trim().startsWith("##### MIME ENDS");
			}
			while(!epilogueFound && i < lastLine);
			if(!epilogueFound)
			{
				LOGGER.warn("Could not find wrapped-text epilogue!");
			}
			else
			{
				isWrapped = true;
			}
		}
		else
		{
			LOGGER.warn("Could not find wrapped-text prologue!  Disabling error checking.");
		}
		if(!isWrapped)
		{
			return 0;
		}

		// Expects "##### name crc n"; a wrong prefix returns 2, while missing tokens throw, which
		// doDecode records as the error.
		try(java.util.Scanner tokenise = new java.util.Scanner(lines.get(i)))
		{
			if(tokenise.hasNext())
			{
				String prefix = tokenise.next();
				if(!"#####".equals(prefix))
				{
					LOGGER.error("Wrapped-text prologue has bad prefix:  {}",prefix);
					return 2;
				}
				if(tokenise.hasNext())
				{
					_extractedDescription = tokenise.next();
				}
				else
				{
					throw new java.util.NoSuchElementException("Wrapped-text prologue missing filename?");
				}
				if(tokenise.hasNext())
				{
					// A non-numeric CRC token throws NumberFormatException from here.
					_crc = Integer.parseInt(tokenise.next());
				}
				else
				{
					throw new java.util.NoSuchElementException("Wrapped-text prologue missing CRC?");
				}
				if(tokenise.hasNext())
				{
					tokenise.next();
				}
				else
				{
					throw new java.util.NoSuchElementException("Wrapped-text prologue missing CGC?");
				}
			}
			else
			{
				throw new java.util.NoSuchElementException("Wrapped-text prologue missing second line?");
			}
		}
		try(BufferedWriter writer = Files.newBufferedWriter(output,Charset.forName("ASCII")))
		{
			i++;
			char[] lineTerm = "\r\n".toCharArray();
			while(i <= lastLine)
			{
				writer.write(lines.get(i++));
				writer.write(lineTerm);
			}
		}
		catch(Throwable t)
		{
			LOGGER.error("disassembly copy failed:  {}",Log.d(t));
			_goneWrong = t;
			return 2;
		}
		return 1;
	}


	protected void chanc(ReadableByteChannel inputStream, WritableByteChannel outputStream) throws IOException
	{
		ByteBuffer junk = ByteBuffer.allocateDirect(16384);
		// If a read fills all 16384 bytes and the write takes only 10000, compact moves the other
		// 6384 to the front, so the next read appends after them.
		while(inputStream.read(junk) != -1)
		{
			junk.flip();
			outputStream.write(junk);
			junk.compact();
		}
		// Drains whatever the loop's last write left behind once the input has ended.
		junk.flip();
		while(junk.hasRemaining())
		{
			outputStream.write(junk);
		}
	}


	@Override
	protected void done()
	{
		// Waits only if doInBackground ran, since the latch is counted down nowhere else and a
		// worker cancelled before starting would wait forever.
		if(this._actuallyStarted)
		{
			try
			{
				_latch.await();
			}
			catch(InterruptedException e)
			{
				LOGGER.warn("waiting until finished interrupted!");
			}
		}
	}
}
