/*
 * Wraps configuration streams in a small container: a clear prefix of header bytes, a one-byte
 * version and a one-byte encoding flag, then either the raw data or AES-encrypted data.
 * encryptStream writes that prefix and returns the stream the caller writes data into, and
 * decryptStream reads and checks the same fields in the same order and returns a stream positioned
 * at the data. With a password, a random salt is stored in clear after the flag. Both sides
 * rebuild the same cipher from it: the key comes from PBKDF2 over password and salt, and the IV is
 * an MD5 digest. A known tester string is encrypted first, so the reader can spot a wrong password
 * before returning.
 */
package com.fenmeren.shared.main.file_stuff;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fenmeren configuration file type.
 *
 * This class is responsible for encrypting/decrypting file streams
 * depending on the given password. If a null or empty password is
 * given, then no encryption is done.
 *
 * The syntax of the file is as follows:
 *
 *		<STREAM>
 *		   <HEADER>
 *		   	  8 BYTES = "FenmerenSPA"
 *		  </HEADER>
 *		  <VERSION>
 *		    1 BYTE = VERSION
 *		  </VERSION>
 *		  <IS_CRYPT>
 *		  	IF (IS_CRYPT == ENCODED_OK)
 *		  	<CRYPT>
 *		  	  1 BYTE = ENCODED_OK
 *		  	  32 BYTE = (FOR PASSWORD HASH) SALT_SIZE
 *		  	  8 BYTE = "123 test"
 *		  	</CRYPT>
 *		  	ELSE IF (IS_CRYPT == ENCODED_NO)
 *		  	<CRYPT>
 *		  	  1 BYTE = ENCODED_NO
 *		  	</CRYPT>
 *		  	ENDIF
 *		  </IS_CRYPT>
 *		  <DATA>
 *		  	...
 *		  </DATA>
 *		</STREAM>
 *
 */
final class FenmerenConfigurationFile
	{
		/**
		 * decryptStream compares these against the int from read(), which works because all three
		 * values are below 128, so for example ENCODED_OK reads back as 88.
		 */
		private static final byte ENCODED_NO = 32, ENCODED_OK = 88, VERSION = 10;
		/**
		 * Must be set through initialize before any of the three extension helpers run, since each
		 * dereferences it.
		 */
		public static String EXTENSION;
		/**
		 * The reader allocates exactly this many bytes and compares them byte for byte.
		 */
		private static final byte[] HEADER = "FenmerenSPA".getBytes();
		/**
		 * The first plaintext sent through the cipher; getting these bytes back on decryption
		 * confirms the derived key.
		 */
		private static final byte[] TESTER = "123 test".getBytes();
		/**
		 * Length in bits requested from PBKDF2, giving a 32-byte AES key.
		 */
		private static final int AES_KEYSIZE = 256;
		/**
		 * PBKDF2 iteration count; a file written with another count derives a different key and
		 * fails the tester check.
		 */
		private static final int N_ITERATION = 512;
		private static final int SALT_SIZE = 32;
		public static final void initialize( final String extension )
			{
				EXTENSION = extension;
			}
		public static final boolean hasExtension( final String filename )
			{
				// True only when the name is strictly longer than the extension and ends with it,
				// ignoring case; with extension ".cfg", "a.CFG" gives true but ".cfg" alone gives
				// false.
				return filename == null || filename.length() <= FenmerenConfigurationFile.EXTENSION.length() ? false : filename.substring( filename.length() - FenmerenConfigurationFile.EXTENSION.length() ).equalsIgnoreCase( FenmerenConfigurationFile.EXTENSION );
			}
		public static final String withExtension( final String filename )
			{
				// Null, empty, or already-suffixed names come back unchanged (same suffix test as
				// hasExtension); otherwise "data" becomes "data.cfg" for extension ".cfg".
				if( filename == null || filename.isEmpty() || ( filename.length() > FenmerenConfigurationFile.EXTENSION.length() && filename.substring( filename.length() - FenmerenConfigurationFile.EXTENSION.length() ).equalsIgnoreCase( FenmerenConfigurationFile.EXTENSION ) ) )
					return filename;
				return filename + FenmerenConfigurationFile.EXTENSION;
			}
		public static final String withoutExtension( final String filename )
			{
				// Strips only when hasExtension would return true, so "a.cfg" gives "a" while
				// ".cfg" is returned as is.
				if( filename == null || filename.isEmpty() || filename.length() <= FenmerenConfigurationFile.EXTENSION.length() || ! filename.substring( filename.length() - FenmerenConfigurationFile.EXTENSION.length() ).equalsIgnoreCase( FenmerenConfigurationFile.EXTENSION ) )
					return filename;
				return filename.substring( 0, filename.length() - FenmerenConfigurationFile.EXTENSION.length() );
			}
		public static final OutputStream encryptStream( final OutputStream stream, final String password )
				throws
					Exception
			{
				if( stream == null ) return null;
				OutputStream result = stream;
				// The prefix goes out unencrypted even when a password is given, so the reader can
				// validate it before building any cipher.
				stream.write( FenmerenConfigurationFile.HEADER );
				stream.write( FenmerenConfigurationFile.VERSION );
				if( password == null || password.isEmpty() )
					{
						stream.write( FenmerenConfigurationFile.ENCODED_NO );
					}
				else
					{
						// One salt feeds both the IV hash and the key derivation, so storing it
						// alone is enough for the reader to rebuild both.
						final byte[] salt = FenmerenConfigurationFile.randomSalt();
						final byte[] hash = passwordHash( password, salt );
						final Cipher cipher = newCipher( Cipher.ENCRYPT_MODE, password, salt, hash );
						// Flag and salt are written to the raw stream before wrapping, matching
						// the order in which decryptStream reads them in clear.
						stream.write( FenmerenConfigurationFile.ENCODED_OK );
						stream.write( salt );
						// From here on the caller must write through the returned
						// CipherOutputStream; closing it finishes the cipher and closes the
						// wrapped stream.
						result = new CipherOutputStream( stream, cipher );
						result.write( FenmerenConfigurationFile.TESTER );
					}
				return result;
			}
		public static final InputStream decryptStream( final InputStream stream, final String password )
				throws
					Exception
			{
				if( stream == null ) return null;
				InputStream result = stream;
				final byte[] header = new byte[FenmerenConfigurationFile.HEADER.length];
				// Reads exactly as many bytes as the header array holds before comparing.
				stream.read( header );
				if( ! Arrays.equals( header, FenmerenConfigurationFile.HEADER ) )
					{
						throw new Exception( "Wrong file header found." );
					}
				if( stream.read() != (int)FenmerenConfigurationFile.VERSION )
					{
						throw new Exception( "Wrong file version found." );
					}
				// read() yields -1 at end of stream, which matches neither flag and ends in the
				// encoding-method exception.
				final int encode = stream.read();
				if( encode == FenmerenConfigurationFile.ENCODED_OK )
					{
						// An encrypted file with no password fails here, before the salt is read.
						if( password == null || password.isEmpty() )
							{
								throw new WrongPasswordException();
							}
						final byte[] salt = new byte[FenmerenConfigurationFile.SALT_SIZE];
						if( stream.read( salt ) != FenmerenConfigurationFile.SALT_SIZE )
							{
								throw new Exception( "Cannot read input file correctly." );
							}
						// Rebuilds the writer's IV and key from the stored salt and the supplied
						// password.
						final byte[] hash = passwordHash( password, salt );
						final Cipher cipher = newCipher( Cipher.DECRYPT_MODE, password, salt, hash );
						result = new CipherInputStream( stream, cipher );
						final byte[] tester = new byte[FenmerenConfigurationFile.TESTER.length];
						// Reading the tester also consumes it, so the returned stream starts at
						// the data; a wrong password derives another key and these bytes will not
						// match.
						result.read( tester );
						if( ! Arrays.equals( tester, FenmerenConfigurationFile.TESTER ) )
							{
								throw new WrongPasswordException();
							}
					}
				else
				if( encode != FenmerenConfigurationFile.ENCODED_NO )
					{
						throw new Exception( "Wrong file encoding method found." );
					}
				return result;
			}
		private static final Cipher newCipher( final int opmode, final String password, final byte[] salt, final byte[] hash )
				throws
					GeneralSecurityException
			{
				// CFB8 is a stream mode, so ciphertext length equals plaintext length and no
				// padding is needed; the IV must be 16 bytes, which is the size of an MD5 digest.
				final Cipher cipher = Cipher.getInstance( "AES/CFB8/NoPadding" );
				final IvParameterSpec iv = new IvParameterSpec( hash );
				final SecretKey key = generateKey( password, salt );
				cipher.init( opmode, key, iv );
				return cipher;
			}
		private static final SecretKey generateKey( final String password, final byte[] salt )
				throws
					GeneralSecurityException
			{
				/* Generate a 256-bit key */
				final KeySpec spec = new PBEKeySpec( password.toCharArray(), salt, FenmerenConfigurationFile.N_ITERATION, FenmerenConfigurationFile.AES_KEYSIZE );
				// PBKDF2 with HMAC-SHA1 stretches the password with the salt over N_ITERATION
				// rounds; the raw bytes are then wrapped as an AES key.
				final SecretKeyFactory factory = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA1" );
				final byte[] key = factory.generateSecret( spec ).getEncoded();
				return new SecretKeySpec( key, "AES" );
			}
		private static final byte[] passwordHash( final String password, final byte[] salt )
				throws
					NoSuchAlgorithmException, UnsupportedEncodingException
			{
				// The digest covers salt, UTF-8 password bytes, then a sorted copy of the salt;
				// cloning keeps the caller's salt order intact. Example: salt {3,1,2} hashes
				// 3,1,2, the password bytes, then 1,2,3.
				byte[] sortedSalt = null;
				if( salt != null )
					{
						sortedSalt = salt.clone();
						Arrays.sort( sortedSalt );
					}
				return hash( "MD5", salt, password == null ? null : password.getBytes( "UTF-8" ), sortedSalt );
			}
		private static final byte[] hash( final String algorithm, final byte[] prefix, final byte[] data, final byte[] suffix )
				throws
					NoSuchAlgorithmException
			{
				// Null parts are skipped rather than rejected.
				final MessageDigest digest = MessageDigest.getInstance( algorithm );
				if( prefix != null ) digest.update( prefix );
				if( data != null ) digest.update( data );
				if( suffix != null ) digest.update( suffix );
				return digest.digest();
			}
		private static final byte[] randomSalt()
			{
				final byte[] result = new byte[FenmerenConfigurationFile.SALT_SIZE];
				// A new SecureRandom fills a fresh salt for every encrypted stream.
				final SecureRandom random = new SecureRandom();
				random.nextBytes( result );
				return result;
			}
	}
