package com.adventnet.dfs;

import com.google.common.io.ByteStreams;
import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;
import com.zoho.conf.Configuration;
import com.zoho.zdfs.fs.FSDataInputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.hadoop.dfs.FailedDeletionInfo;
import org.apache.hadoop.dfs.FileReadListener;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the distributed file system's client, over one owner's directory (see
 * DFSClientPool). A block is the directory {@code <grid>:<n>} and holds files at their paths;
 * a block takes at most the setting {@code dfs.block.max.files} files (default 1000) before the
 * next write opens a new one. Block numbers are unique under the root (across grids), so a
 * block number names one owner's block. A write goes to a temporary file and appears in its block on close.
 * Between startAtomicWrite and endAtomicWrite the writes go to one pinned block but stay staged
 * until endAtomicWrite; rollbackAtomicWrite drops the open batch, or the files of the batch ended
 * last. Reads return seekable streams that stay usable after the client is returned.
 */
public class DFSClient {

	private static final int FILE_ALREADY_AVAILABLE = 101;
	private static final int FILE_NOT_AVAILABLE = 108;
	private static final int BLOCK_NOT_AVAILABLE = 115;
	private static final int WRITE_OPERATION_FAILED = 119;
	private static final int READ_OPERATION_FAILED = 120;

	private static final Object BLOCK_LOCK = new Object();
	private static final Pattern BLOCK_DIR = Pattern.compile("(?:(.+)/)?blk_(\\d+)");

	private final Path ownerDir;
	private final String partition;
	private final String grid;
	private volatile String blockId;
	private AtomicBatch batch;
	private AtomicBatch lastBatch;

	DFSClient(Path ownerDir, String partition, String grid) {
		this.ownerDir = ownerDir;
		this.partition = partition;
		this.grid = grid;
	}

	/** Writes of one atomic batch: the pinned block, the staging directory and the paths written. */
	private static final class AtomicBatch {
		final String blockId;
		final int maxWrites;
		final Path stagingDir;
		final List<String> paths = new ArrayList<>();
		final List<String> committed = new ArrayList<>();

		AtomicBatch(String blockId, int maxWrites, Path stagingDir) {
			this.blockId = blockId;
			this.maxWrites = maxWrites;
			this.stagingDir = stagingDir;
		}
	}

	public InputStream read(JSONObject file) throws DFSException {
		Path path = existingFile(file.optString("blockId", null), file.getString("filePath"));
		try {
			if ("gzip".equals(file.optString("compressionKind"))) {
				return new FSDataInputStream(new GZIPInputStream(Files.newInputStream(path)));
			}
			return new FSDataInputStream(FileChannel.open(path, StandardOpenOption.READ));
		} catch (IOException e) {
			throw new DFSException("Unable to read " + path + ": " + e.getMessage(), READ_OPERATION_FAILED);
		}
	}

	public OutputStream write(JSONObject file) throws DFSException {
		String filePath = file.getString("filePath");
		boolean gzip = "gzip".equals(file.optString("compressionKind"));
		AtomicBatch writeBatch;
		String writeBlock;
		synchronized (this) {
			writeBatch = batch;
			if (writeBatch != null && writeBatch.maxWrites > 0 && writeBatch.paths.size() >= writeBatch.maxWrites) {
				throw new DFSException("Atomic write allows at most " + writeBatch.maxWrites + " files", WRITE_OPERATION_FAILED);
			}
			writeBlock = writeBatch != null ? writeBatch.blockId : currentBlock();
			blockId = writeBlock;
		}
		Path target = (writeBatch != null ? writeBatch.stagingDir : ownerDir.resolve(writeBlock)).resolve(filePath);
		if (Files.exists(ownerDir.resolve(writeBlock).resolve(filePath)) || Files.exists(target)) {
			throw new DFSException("File " + filePath + " already exists in block " + writeBlock, FILE_ALREADY_AVAILABLE);
		}
		try {
			Path tmpDir = Files.createDirectories(ownerDir.resolve(".tmp"));
			Path tmp = tmpDir.resolve(UUID.randomUUID().toString());
			OutputStream raw = Files.newOutputStream(tmp, StandardOpenOption.CREATE_NEW);
			OutputStream out = gzip ? new GZIPOutputStream(raw) : raw;
			return new OutputStream() {
				private boolean closed;

				@Override
				public void write(int b) throws IOException {
					out.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public void flush() throws IOException {
					out.flush();
				}

				@Override
				public void close() throws IOException {
					if (closed) {
						return;
					}
					closed = true;
					out.close();
					Files.createDirectories(target.getParent());
					Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
					if (writeBatch != null) {
						synchronized (DFSClient.this) {
							writeBatch.paths.add(filePath);
						}
					}
				}
			};
		} catch (IOException e) {
			throw new DFSException("Unable to write " + filePath + ": " + e.getMessage(), WRITE_OPERATION_FAILED);
		}
	}

	public boolean rename(String filePath, String blockId, String newFilePath) throws DFSException {
		Path source = existingFile(blockId, filePath);
		Path target = ownerDir.resolve(blockId).resolve(newFilePath);
		if (Files.exists(target)) {
			throw new DFSException("File " + newFilePath + " already exists in block " + blockId, FILE_ALREADY_AVAILABLE);
		}
		try {
			Files.createDirectories(target.getParent());
			Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
			return true;
		} catch (IOException e) {
			throw new DFSException("Unable to rename " + filePath + ": " + e.getMessage(), WRITE_OPERATION_FAILED);
		}
	}

	public FailedDeletionInfo deleteFiles(List<String> paths, String blockId, boolean isBlocking) throws DFSException {
		return deleteFilesInstantly(paths, blockId, isBlocking);
	}

	public FailedDeletionInfo deleteFilesInstantly(List<String> paths, String blockId, boolean isBlocking) throws DFSException {
		Path block = existingBlock(blockId);
		List<String> failed = new ArrayList<>();
		for (String path : paths) {
			try {
				if (!Files.deleteIfExists(block.resolve(path))) {
					failed.add(path);
				}
			} catch (IOException e) {
				failed.add(path);
			}
		}
		return new FailedDeletionInfo(failed);
	}

	/**
	 * Removes the directory from every block of the owner. A path {@code [<dir>/]blk_<n>} names the
	 * owner's block numbered n instead (only its {@code <dir>} part when given).
	 */
	public void deleteDirectory(String dirPath, boolean isBlocking) throws DFSException {
		deleteDirectoryInstantly(dirPath, isBlocking);
	}

	public void deleteDirectoryInstantly(String dirPath, boolean isBlocking) throws DFSException {
		try {
			Matcher blockDir = BLOCK_DIR.matcher(dirPath);
			for (Path block : blocks(null)) {
				if (!blockDir.matches()) {
					deleteTree(block.resolve(dirPath));
				} else if (blockNumber(block) == Integer.parseInt(blockDir.group(2))) {
					deleteTree(block.resolve(blockDir.group(1) == null ? "" : blockDir.group(1)));
				}
			}
		} catch (IOException e) {
			throw new DFSException("Unable to delete directory " + dirPath + ": " + e.getMessage(), WRITE_OPERATION_FAILED);
		}
	}

	/**
	 * One entry of a stored zip file; closing the stream closes the zip file.
	 */
	public InputStream readZipEntry(String filePath, String blockId, boolean flag, String innerPath) throws DFSException {
		Path path = existingFile(blockId, filePath);
		try {
			ZipFile zipFile = new ZipFile(path.toFile());
			ZipEntry entry = zipFile.getEntry(innerPath);
			if (entry == null) {
				zipFile.close();
				throw new DFSException("No entry " + innerPath + " in " + filePath, FILE_NOT_AVAILABLE);
			}
			return new FilterInputStream(zipFile.getInputStream(entry)) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						zipFile.close();
					}
				}
			};
		} catch (ZipException e) {
			throw new DFSException(filePath + " is not a zip file: " + e.getMessage(), READ_OPERATION_FAILED);
		} catch (IOException e) {
			throw new DFSException("Unable to read " + filePath + ": " + e.getMessage(), READ_OPERATION_FAILED);
		}
	}

	public String getBlockId() {
		return blockId;
	}

	public String startAtomicWrite(String path) throws DFSException {
		return startAtomicWrite(path, 0);
	}

	/**
	 * Pins the block the batch's writes go to and returns its id; a positive maximum limits the
	 * number of files in the batch.
	 */
	public synchronized String startAtomicWrite(String path, int maxWritesPerAtomicWrite) throws DFSException {
		if (batch != null) {
			throw new DFSException("An atomic write is already in progress in block " + batch.blockId, WRITE_OPERATION_FAILED);
		}
		String block = currentBlock();
		batch = new AtomicBatch(block, maxWritesPerAtomicWrite, ownerDir.resolve(".atomic").resolve(UUID.randomUUID().toString()));
		lastBatch = null;
		blockId = block;
		return block;
	}

	/**
	 * Moves the staged files of the batch into its block.
	 */
	public synchronized void endAtomicWrite() throws DFSException {
		if (batch == null) {
			throw new DFSException("No atomic write in progress", WRITE_OPERATION_FAILED);
		}
		Path block = ownerDir.resolve(batch.blockId);
		try {
			for (String path : batch.paths) {
				if (batch.committed.contains(path)) {
					continue;
				}
				Path target = block.resolve(path);
				Files.createDirectories(target.getParent());
				Files.move(batch.stagingDir.resolve(path), target, StandardCopyOption.ATOMIC_MOVE);
				batch.committed.add(path);
			}
			deleteTree(batch.stagingDir);
		} catch (IOException e) {
			throw new DFSException("Unable to commit atomic write in block " + batch.blockId + ": " + e.getMessage(), WRITE_OPERATION_FAILED);
		}
		lastBatch = batch;
		batch = null;
	}

	/**
	 * Drops the open batch; with none open, removes the files of the batch ended last.
	 */
	public synchronized void rollbackAtomicWrite() throws DFSException {
		AtomicBatch undo = batch != null ? batch : lastBatch;
		if (undo == null) {
			return;
		}
		try {
			deleteTree(undo.stagingDir);
			for (String path : undo.committed) {
				Files.deleteIfExists(ownerDir.resolve(undo.blockId).resolve(path));
			}
		} catch (IOException e) {
			throw new DFSException("Unable to roll back atomic write in block " + undo.blockId + ": " + e.getMessage(), WRITE_OPERATION_FAILED);
		}
		batch = null;
		lastBatch = null;
	}

	/**
	 * The most recently changed block holding the path (any block for an empty path), or null.
	 */
	public FileInfo getLatestBlock(String path) throws DFSException {
		try {
			Path latest = null;
			for (Path block : blocks(null)) {
				if ((path == null || path.isEmpty() || Files.exists(block.resolve(path)))
						&& (latest == null || Files.getLastModifiedTime(block).compareTo(Files.getLastModifiedTime(latest)) > 0)) {
					latest = block;
				}
			}
			return latest == null ? null : new FileInfo(latest.getFileName().toString());
		} catch (IOException e) {
			throw new DFSException("Unable to list blocks: " + e.getMessage(), READ_OPERATION_FAILED);
		}
	}

	/**
	 * The number of blocks in the grid named before the ':' of the argument; for a client of a
	 * service partition, only the blocks holding files of that partition.
	 */
	public long getBlocksCount(String latestBlockIdOrGrid) throws DFSException {
		try {
			return blocks(latestBlockIdOrGrid.split(":", -1)[0]).stream()
					.filter(block -> partition == null || Files.isDirectory(block.resolve(partition)))
					.count();
		} catch (IOException e) {
			throw new DFSException("Unable to list blocks: " + e.getMessage(), READ_OPERATION_FAILED);
		}
	}

	/**
	 * Hands each "start-end" (inclusive) range of "byteRanges" to the listener as its own stream.
	 */
	public void readMultipleChunksOfFile(JSONObject query, FileReadListener listener) throws DFSException {
		Path path = existingFile(query.optString("blockId", null), query.getString("filePath"));
		boolean gzip = "gzip".equals(query.optString("compressionKind"));
		JSONArray ranges = query.getJSONArray("byteRanges");
		for (int i = 0; i < ranges.length(); i++) {
			String range = ranges.getString(i);
			int dash = range.indexOf('-');
			long start = Long.parseLong(range.substring(0, dash).trim());
			long end = Long.parseLong(range.substring(dash + 1).trim());
			try {
				try {
					InputStream in;
					if (gzip) {
						in = new GZIPInputStream(Files.newInputStream(path));
						ByteStreams.skipFully(in, start);
					} else {
						in = Channels.newInputStream(FileChannel.open(path, StandardOpenOption.READ).position(start));
					}
					listener.consumeChunk(ByteStreams.limit(in, end - start + 1), range, start, end);
				} catch (IOException e) {
					listener.handleFileReadException(e);
				}
			} catch (IOException e) {
				throw new DFSException("Unable to read range " + range + " of " + path + ": " + e.getMessage(), READ_OPERATION_FAILED);
			}
		}
	}

	private Path existingFile(String blockId, String filePath) throws DFSException {
		Path path = blockId == null ? null : ownerDir.resolve(blockId).resolve(filePath);
		if (path == null || !Files.isRegularFile(path)) {
			throw new DFSException("File " + filePath + " not available in block " + blockId, FILE_NOT_AVAILABLE);
		}
		return path;
	}

	private Path existingBlock(String blockId) throws DFSException {
		Path block = ownerDir.resolve(blockId);
		if (!Files.isDirectory(block)) {
			throw new DFSException("Block " + blockId + " not available", BLOCK_NOT_AVAILABLE);
		}
		return block;
	}

	/**
	 * The block new files of this client's grid go to: the highest numbered one while it has
	 * room, else a new one numbered after every block under the root, created here.
	 */
	private String currentBlock() throws DFSException {
		synchronized (BLOCK_LOCK) {
			try {
				int max = 0;
				for (Path block : blocks(grid)) {
					max = Math.max(max, blockNumber(block));
				}
				boolean full = true;
				if (max > 0) {
					try (Stream<Path> files = Files.walk(ownerDir.resolve(grid + ":" + max))) {
						full = files.filter(Files::isRegularFile).count() >= Configuration.getInteger("dfs.block.max.files", 1000);
					}
				}
				if (full) {
					Files.createDirectories(ownerDir);
					try (Stream<Path> all = Files.walk(ownerDir.getParent().getParent(), 3)) {
						max = 1 + all.filter(p -> Files.isDirectory(p) && p.getFileName().toString().indexOf(':') > 0)
								.mapToInt(DFSClient::blockNumber).max().orElse(0);
					}
				}
				String block = grid + ":" + max;
				Files.createDirectories(ownerDir.resolve(block));
				return block;
			} catch (IOException e) {
				throw new DFSException("Unable to open a block in grid " + grid + ": " + e.getMessage(), WRITE_OPERATION_FAILED);
			}
		}
	}

	/**
	 * Block directories of the owner, of one grid or (for null) of all grids.
	 */
	private List<Path> blocks(String gridName) throws IOException {
		List<Path> blocks = new ArrayList<>();
		if (!Files.isDirectory(ownerDir)) {
			return blocks;
		}
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(ownerDir)) {
			for (Path entry : entries) {
				String name = entry.getFileName().toString();
				int colon = name.lastIndexOf(':');
				if (colon > 0 && Files.isDirectory(entry) && (gridName == null || name.substring(0, colon).equals(gridName))
						&& blockNumber(entry) > 0) {
					blocks.add(entry);
				}
			}
		}
		return blocks;
	}

	private static int blockNumber(Path block) {
		String name = block.getFileName().toString();
		try {
			return Integer.parseInt(name.substring(name.lastIndexOf(':') + 1));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void deleteTree(Path dir) throws IOException {
		if (Files.exists(dir)) {
			MoreFiles.deleteRecursively(dir, RecursiveDeleteOption.ALLOW_INSECURE);
		}
	}
}
