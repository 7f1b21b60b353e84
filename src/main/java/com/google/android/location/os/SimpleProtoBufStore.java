/*
 * Persists one protocol buffer of a fixed type to a single file. save writes the version in the
 * clear, then streams the encrypted buffer. load reads the version and refuses a mismatch before
 * decrypting, then parses the buffer and asks the validator to accept it. load reports every
 * problem as an IOException for the caller to handle, while save only logs.
 */
package com.google.android.location.os;

import com.google.android.location.utils.logging.Logger;
import com.google.common.base.Predicate;
import com.google.gmm.common.io.protocol.ProtoBuf;
import com.google.gmm.common.io.protocol.ProtoBufType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.SecretKey;

/**
 * Keeps one protocol buffer in a file: the version as an int in the clear, then the buffer
 * encrypted by {@link CipherStreams}. Without a key nothing is read or written.
 */
public class SimpleProtoBufStore {

  private static final String TAG = "SimpleProtoBufStore";

  private final int version;
  private final ProtoBufType type;
  private final File file;
  private final Predicate<ProtoBuf> validator;
  private final FileSystem fileSystem;
  private final SecretKey key;

  public SimpleProtoBufStore(int version, ProtoBufType type, File file,
      Predicate<ProtoBuf> validator, FileSystem fileSystem, SecretKey key) {
    this.version = version;
    this.type = type;
    this.file = file;
    this.validator = validator;
    this.fileSystem = fileSystem;
    this.key = key;
  }

  /**
   * Reads the saved buffer.
   *
   * @throws IOException when there is no key, the file is missing or unreadable, was saved with
   *     another version, or the validator refuses its contents
   */
  public ProtoBuf load() throws IOException {
    if (key == null) {
      throw new IOException("no encryption key, can't read " + file);
    }
    InputStream in = null;
    try {
      // The in variable always names the outermost stream opened so far, so the finally block
      // closes the cipher wrapper once it exists and the raw stream before that.
      DataInputStream dataIn = new DataInputStream(new FileInputStream(file));
      in = dataIn;
      int savedVersion = dataIn.readInt();
      if (savedVersion != version) {
        throw new IOException("version " + savedVersion + " in " + file + ", expected " + version);
      }
      in = CipherStreams.newBufferedCipherInputStream(dataIn, key);
      ProtoBuf proto = new ProtoBuf(type);
      proto.parse(in);
      // A buffer that parses but fails the validator is reported the same way as a missing or
      // corrupt file.
      if (!validator.apply(proto)) {
        throw new IOException("invalid contents in " + file);
      }
      return proto;
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }

  /** Writes the buffer; failures are logged. */
  public void save(ProtoBuf proto) {
    if (key == null) {
      return;
    }
    OutputStream out = null;
    try {
      file.createNewFile();
      // Created and restricted before the stream opens, so the contents are written into a file
      // already limited to this application.
      fileSystem.makeFilePrivate(file);
      DataOutputStream dataOut = new DataOutputStream(new FileOutputStream(file));
      out = dataOut;
      dataOut.writeInt(version);
      // The version goes out before the switch to the cipher stream, so load can check it before
      // decrypting anything.
      out = CipherStreams.newBufferedCipherOutputStream(dataOut, key);
      proto.outputTo(out);
    } catch (IOException e) {
      Logger.w(TAG, "Unable to save " + file + ": " + e);
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          Logger.w(TAG, "Unable to close " + file + ": " + e);
        }
      }
    }
  }
}
