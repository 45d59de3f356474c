/*
 * Serves registered files to the hub over Thrift on TCP port 8282 through the Pigeon interface,
 * answering size, chunk and MD5 hash requests by file name. Files are added with addServedFile and
 * keyed by base name. Each keeps an open ReadingFile stream that chunk reads reuse, moving forward
 * by skipping and backward by reopening. The constructor binds the port, start runs the server,
 * and stop shuts it down and closes every served file; an optional DownloadListener hears each
 * successful chunk read.
 */
package com.ralrotor.firemarshal.hub;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralrotor.firemarshal.DataUtil;
import com.ralrotor.firemarshal.TSimpleStoppableServer;
import com.ralrotor.firemarshal.thrift.generated.pigeon.Pigeon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.thrift.TException;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

import timber.log.Timber;

public class OtaFileServer implements Pigeon.Iface {

  public static final int PORT = 8282;

  public interface DownloadListener {
    void onChunkRequested(int lastChunkIndex, int totalChunksExpected);
  }

  /**
   * Tracks a sequential read position so consecutive chunk requests continue where the last one
   * stopped; the size is captured once here and used for every later bound check.
   */
  class ReadingFile {
    FileInputStream fileInputStream;
    final File file;
    final long cachedFileSize;
    long readPosition = 0L;

    public ReadingFile(@NonNull File file) throws FileNotFoundException {
      this.file = file;
      this.cachedFileSize = file.length();
      this.fileInputStream = new FileInputStream(file);
    }

    /**
     * Returns a buffer at position 0 whose limit is the count actually read, which can be less
     * than requested when skip or read come up short.
     */
    public ByteBuffer read(int offset, int bytes) throws IOException {
      ByteBuffer byteBuffer = ByteBuffer.allocate(bytes);

      // Example: after serving bytes up to 8192, a request for offset 4096 reopens the file at 0
      // and then skips 4096 bytes.
      if (offset < readPosition) {
        // reset to beginning of file by reopening it, FileInputStream can't seek back
        fileInputStream.close();
        fileInputStream = new FileInputStream(file);
        readPosition = 0L;
      }

      if (offset > readPosition) {
        // skip ahead if the position is beyond the current byte
        long bytesToSkip = offset - readPosition;
        long skipped = fileInputStream.skip(bytesToSkip);
        Timber.d("Skipped %d bytes", skipped);
        if (skipped != bytesToSkip) {
          // may not have skipped enough
          // but do read anyway and let the client verification fail
          Timber.e("Requested %d byte skip, but got %d. Client verification will fail!",
              bytesToSkip, skipped);
        }
        readPosition += skipped;
      }

      int totalRead = 0;
      // Clamps the read to the file end: a 4096-byte request at offset 8192 of a 10000-byte file
      // reads 1808.
      int bytesToRead = (int) Math.min(bytes, cachedFileSize - offset);
      totalRead = fileInputStream.read(byteBuffer.array(), 0, bytesToRead);
      readPosition += totalRead;

      ((Buffer) byteBuffer).position(0);
      ((Buffer) byteBuffer).limit(totalRead);

      return byteBuffer;
    }

    public void close() {
      try {
        this.fileInputStream.close();
      } catch (IOException e) {
        Timber.e(e, "Failed to close fileInputStream");
      }
    }
  }

  /**
   * Map of file name to served file.
   */
  private HashMap<String, ReadingFile> servedFiles = new HashMap<>();

  /**
   * Stays null if binding failed in the constructor, and stop sets it back to null, after which
   * start only logs.
   */
  private TSimpleStoppableServer server;

  // when we want to track the progress of each chunk download requested by the hub
  private DownloadListener listener;

  public OtaFileServer() {
    try {
      TServerTransport serverTransport = new TServerSocket(PORT);
      server = new TSimpleStoppableServer(
          new TServer.Args(serverTransport).processor(new Pigeon.Processor<>(this)));
      Timber.d("created server for OTA update on port " + PORT);
    } catch (TTransportException e) {
      Timber.e(e, "failed to bind port for OTA update");
    }
  }

  public void setDownloadListener(DownloadListener listener) {
    this.listener = listener;
  }

  public void addServedFile(@NonNull File fileToServe) throws FileNotFoundException {
    // Keying by getName means a same-named file from another directory replaces the earlier entry,
    // whose stream is closed.
    ReadingFile previous = servedFiles.put(fileToServe.getName(), new ReadingFile(fileToServe));
    if (previous != null) {
      previous.close();
    }
  }

  public void stop() {
    Timber.d("stopping OTA file server");
    if (server != null) {
      server.stop();
      server = null;
      Timber.d("stopped OTA file server");
    }

    for (ReadingFile readingFile: servedFiles.values()) {
      readingFile.close();
    }
    servedFiles.clear();
  }

  public void start() {
    Timber.d("starting OTA file server");
    if (server != null) {
      server.serve();
      Timber.d("started OTA file server");
    } else {
      Timber.d("Failed to start OTA file server: server is null");
    }
  }

  @Override
  public long getFileSize(String filename) throws TException {
    // Reports the size cached at registration, so later changes on disk are not reflected; empty
    // or unknown names give 0.
    if (!TextUtils.isEmpty(filename) && servedFiles.containsKey(filename)) {
      ReadingFile readingFile = servedFiles.get(filename);
      Timber.d("size of OTA update file " + readingFile.file.getPath() + " is " + readingFile.cachedFileSize);
      return readingFile.cachedFileSize;
    } else {
      return 0L;
    }
  }

  @Override
  public ByteBuffer getChunk(String filename, int chunkSize, int chunkId) throws TException {
    Timber.d("%s chunk %d (%d bytes) requested", filename, chunkId, chunkSize);
    if (!TextUtils.isEmpty(filename) && servedFiles.containsKey(filename)) {
      ReadingFile readingFile = servedFiles.get(filename);
      if (chunkSize <= 0 || chunkId < 0) {
        Timber.e("Invalid chunk request: chunk %d, size %d", chunkId, chunkSize);
        return null;
      }
      // Multiplies in long so large products don't wrap, e.g. chunk 600000 of 4096 bytes is
      // 2457600000, past Integer.MAX_VALUE, and is then rejected below.
      long chunkOffset = (long) chunkId * chunkSize;
      // An offset exactly equal to the file size passes, giving a zero-length chunk that is logged
      // as the last one.
      if (chunkOffset > readingFile.cachedFileSize || chunkOffset > Integer.MAX_VALUE) {
        Timber.e("Chunk %d (size %d) is beyond the end of %s", chunkId, chunkSize, filename);
        return null;
      }
      long remainingBytes = readingFile.cachedFileSize - chunkOffset;
      int actualBytesToSend = (int) Math.min(remainingBytes, chunkSize);

      String bytesRangeMessage = String.format(Locale.US,
          "Sending bytes %d - %d (%d total)", chunkOffset, chunkOffset + chunkSize, actualBytesToSend);
      // With 4096-byte chunks, chunk 2 of a 10000-byte file sends 1808 bytes and is last; the
      // equality test also marks a full-size final chunk, e.g. chunk 1 of an 8192-byte file.
      if (actualBytesToSend < chunkSize || actualBytesToSend == remainingBytes) {
        bytesRangeMessage += ". This is the last chunk";
      }
      Timber.d(bytesRangeMessage);

      int offset = (int) chunkOffset;
      try {
        ByteBuffer byteBuffer = readingFile.read(offset, actualBytesToSend);
        if (byteBuffer.limit() != actualBytesToSend) {
          Timber.e("Expected %d bytes from file. Got %d! Client verification will fail!",
              actualBytesToSend, byteBuffer.limit());
        }

        if (listener != null) {
          // Rounds up, so 10000 bytes in 4096-byte chunks gives 3; the listener is only reached
          // when the read did not throw.
          int totalExpectedChunks = (int) Math.ceil(readingFile.cachedFileSize / (double) chunkSize);
          listener.onChunkRequested(chunkId, totalExpectedChunks);
        }

        return byteBuffer;
      } catch (IOException e) {
        Timber.e(e, "Exception serving OTA File chunk %d, size %d", chunkId, chunkSize);
        return null;
      }
    } else {
      return null;
    }
  }

  @Override
  public String getFileHash(String filename) throws TException {
    if (!TextUtils.isEmpty(filename) && servedFiles.containsKey(filename)) {
      ReadingFile readingFile = servedFiles.get(filename);
      // Opens a separate stream so hashing leaves the chunk read position untouched; the whole
      // file is digested in 8 KB blocks on every call.
      try (FileInputStream fis = new FileInputStream(readingFile.file)) {
        MessageDigest digester = MessageDigest.getInstance("MD5");
        byte[] byteArray = new byte[8192];
        int bytesCount;
        while ((bytesCount = fis.read(byteArray)) > 0) {
          digester.update(byteArray, 0, bytesCount);
        }

        byte[] bytes = digester.digest();
        String md5Hash = DataUtil.bytesToHex(bytes, false);

        Timber.d("Reporting Hash %s for file %s", md5Hash, readingFile.file.getName());
        return md5Hash;
      } catch (NoSuchAlgorithmException | IOException e) {
        Timber.e(e, "Failed to generate hash for %s", readingFile.file.getName());
      }

      return null;
    } else {
      return null;
    }
  }
}
