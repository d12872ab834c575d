/*
 * Derives a name-based UUID from a file's path string; equal paths give equal UUIDs under the same
 * default charset.
 */
package com.lorretra.river.sessions.tools;

import java.io.File;
import java.util.UUID;

/**
 * Helper class for file stuff
 */
public class FileHelper {

  public static String getUUID(File file) {
    UUID uuid = UUID.nameUUIDFromBytes(file.getPath().getBytes());
    return uuid.toString();
  }
}
