/*
 * Fixed values of the WZD file format: four-byte section tags and a magic number, one-byte field
 * codes grouped per section with each group ending in 0xff, flag bits and masks, and default
 * algorithm names, sizes and JCA provider names.
 */
package mivelia.io;

/**
 * Constants pertaining to the file format.
 */
public final class WzdConstants {
    public static final int MAGIC = 0x45575a44;
    public static final int TAG_HEADER = 0x48454452;
    public static final int TAG_KEYS = 0x4b455953;
    public static final int TAG_PAYLOAD = 0x50594c44;
    public static final int TAG_MAC = 0x484d4143;
    /*
     * Having some kind of a signature on a file indicates an assurance of authenticity and origin
     */
    public static final int TAG_SIGNATURE = 0x5349474e;
    public static final byte HDR_VERSION = 0x01;

    public static final short VERSION_MAJOR = 0x0003;
    public static final short VERSION_MINOR = 0x0004;

    public static final byte HDR_KEY_SIZE = 0x02;
    public static final byte HDR_SALT = 0x03;
    public static final byte HDR_ITER = 0x04;
    public static final byte HDR_PAYLOAD_ALG = 0x05;
    /**
     * Codes repeat across groups (0x01 is AES, CBC and PKCS5 padding), so a value means something
     * only next to the field that holds it.
     */
    public static final byte PAYLOAD_ALG_AES = 0x01;
    public static final byte PAYLOAD_MODE_CBC = 0x01;
    public static final byte PAYLOAD_MODE_CTR = 0x02;
    public static final byte PAYLOAD_PAD_PKCS5 = 0x01;
    public static final byte PAYLOAD_PAD_NONE = 0x02;
    public static final byte HDR_META = 0x06;
    public static final byte HDR_ORIGIN = 0x07;
    /**
     * The cast is needed because 0xff is the int 255, outside the byte range -128 to 127; the
     * stored byte is -1. The other END constants do the same.
     */
    public static final byte HDR_END = (byte)0xff;

    public static final byte KEY_SYMMETRIC = 0x01;
    public static final byte KEY_PUBLIC = 0x02;
    public static final byte KEY_END = (byte)0xff;

    public static final byte PAYLOAD_CHECKSUM = 0x01;
    public static final byte CHECKSUM_CRC32 = 0x01;

    public static final byte PAYLOAD_COMPRESS = 0x02;
    public static final byte COMPRESS_NONE = 0x00;
    public static final byte COMPRESS_LOW = 0x01;
    public static final byte COMPRESS_MED = 0x02;
    public static final byte COMPRESS_HIGH = 0x03;

    public static final byte PAYLOAD_END = (byte)0xff;

    public static final byte FILE_NAME = 0x01;
    public static final byte FILE_SIZE = 0x02;
    public static final long SIZE_UNKNOWN = -1;  // This is used when the file is a pipe/device/something, unknown size
    public static final byte FILE_FLAGS = 0x03;
    /**
     * Single-bit flags that are OR-ed into one byte; WzdEntry sets READONLY and HIDDEN from the
     * file and tests them with a mask.
     */
    public static final byte FILE_FLAG_READONLY = 0x01;
    @Deprecated public static final byte FILE_FLAG_EXECUTABLE = 0x02;
    public static final byte FILE_FLAG_HIDDEN = 0x04;

    /** Bit mask for a mode which could be 0-3 as below. */
    public static final byte FILE_FLAG_TYPE_MASK = 0x18;

    /**
     * Type codes use bits 3 and 4, so they never overlap the 0x01, 0x02 and 0x04 flag bits.
     * Example: a hidden read-only directory is 0x08 | 0x04 | 0x01 = 0x0d, and 0x0d & 0x18 gives
     * back 0x08; WzdEntry stores length 0 for any type but plain.
     */
    public static final byte FILE_FLAG_TYPE_PLAIN = 0x00;
    public static final byte FILE_FLAG_TYPE_DIR = 0x08;
    public static final byte FILE_FLAG_TYPE_SYMLINK = 0x10;
    public static final byte FILE_FLAG_TYPE_SPECIAL = 0x18;  // pipe, device, or other funky file type

    public static final byte FILE_MODIFIED = 0x04;
    public static final byte FILE_ACCESSED = 0x05;
    public static final byte FILE_PERMS = 0x06;  // rwxrwxrwx max 9 chars
    public static final byte FILE_END = (byte)0xff;

    public static final String DEFAULT_PAYLOAD_ALG = "AES";
    /**
     * A JCA transformation string in algorithm/mode/padding form, matching the AES, CBC and PKCS5
     * codes above.
     */
    public static final String DEFAULT_PAYLOAD_SPEC = "AES/CBC/PKCS5Padding";
    public static final int DEFAULT_PAYLOAD_ALG_BLOCK_BITS = 128;
    public static final int DEFAULT_PAYLOAD_ALG_KEY_BITS = 128;
    public static final String DEFAULT_WRAP_PKI_ALG = "RSA";
    public static final String DEFAULT_WRAP_PKI_SPEC = "RSA/ECB/PKCS1Padding";
    public static final String DEFAULT_WRAP_SYM_ALG = "AES";
    /**
     * ECB with no padding accepts only input whose length is a multiple of the 16-byte AES block.
     */
    public static final String DEFAULT_WRAP_SYM_SPEC = "AES/ECB/NoPadding";
    public static final String DEFAULT_KEY_ID_ALG = "SHA-256";
    public static final String DEFAULT_MAC_ALG = "HmacSHA256";
    public static final int DEFAULT_MAC_KEY_BITS = 256;
    public static final String DEFAULT_SIGNATURE_ALG = "SHA256withRSA";
    public static final int DEFAULT_KEY_STRETCH_ITER = 120;
    public static final String DEFAULT_KEY_STRETCH_ALG = "SHA-256";
    /**
     * 256 bits is 32 bytes of salt.
     */
    public static final int DEFAULT_SALT_BITS = 256;
    public static final int DEFAULT_PAYLOAD_BLOCK_BYTES = 1024;
    public static final int DEFAULT_FILE_BLOCK_BYTES = 1024;
    public static final String DEFAULT_JCA_PROVIDER = "SUN";
    public static final String DEFAULT_JCE_PROVIDER = "SunJCE";
    public static final String DEFAULT_PKCS11_PROVIDER = "SunPKCS11-ActivCard";
}
