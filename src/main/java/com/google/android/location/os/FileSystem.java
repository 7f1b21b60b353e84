package com.google.android.location.os;

import java.io.File;

/**
 * Where the state files live, and how they are protected.
 */
public interface FileSystem {
  /** Directory of the persistent state and model files. */
  File persistentStateDir();

  /** Directory of the seen devices cache file. */
  File seenDevicesCacheDir();

  /** Directory of the saved NLP parameters. */
  File nlpParamsStateDir();

  /** Makes the file readable and writable by this application only. */
  void makeFilePrivate(File file);
}
