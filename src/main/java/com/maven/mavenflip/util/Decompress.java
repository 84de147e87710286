/*
 * Extracts every entry of a zip file into a target folder and recreates its sub-folders. Each file
 * is streamed through a single reused 32 KB buffer, and the target is created first if it does not
 * exist.
 */
package com.maven.mavenflip.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unzips a zip file into a folder, keeping its sub-folders. */
public class Decompress {
	private final String zipPath, targetDir;

	public Decompress(String zipPath, String targetDir) {
		this.zipPath = zipPath;
		this.targetDir = targetDir;
	}

	public void unzip() throws IOException {
		// The canonical form resolves ".." and symbolic links, so the prefix test on each entry
		// compares real paths.
		File target = new File(targetDir).getCanonicalFile();
		target.mkdirs();
		byte[] buf = new byte[32 * 1024];
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath))) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
				File out = new File(target, e.getName()).getCanonicalFile();
				// entries that would land outside the target folder are skipped
				if (!out.getPath().startsWith(target.getPath() + File.separator))
					continue;
				if (e.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are created for each file entry, because a zip need not list its
				// directory entries before their files.
				out.getParentFile().mkdirs();
				// FileOutputStream truncates an existing file, so files already in the folder are
				// overwritten.
				try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
					for (int n; (n = zin.read(buf)) != -1; )
						os.write(buf, 0, n);
				}
			}
		}
	}
}
