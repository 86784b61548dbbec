/*
 * Extracts a zip archive into a directory, builds archives from a directory tree or from a list of
 * files, and deletes files or directory trees recursively. Extraction passes every entry name
 * through resolveEntry, which refuses a name whose canonical path falls outside the destination.
 * Archiving goes through zipFile, which walks directories recursively and writes one entry per
 * regular file, named by that file's own name. zipFiles and zipMoreFiles own the output stream and
 * close it, while zipFile only writes entries into a stream its caller opened.
 */
package com.galdalor.screenrecorder.util;

import com.galdalor.screenrecorder.ctrl.SGLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * zip工具类.
 * 
 */
public class ZipUtils {
	/**
	 * Reads entries in archive order; read on the ZipInputStream returns bytes of the current
	 * entry only and -1 at its end, so the inner loop copies exactly one entry, overwriting any
	 * existing file.
	 */
	public static void UnZipFolder(String zipPath, String destDir)
			throws Exception {
		ZipInputStream inZip = new ZipInputStream(
				new FileInputStream(zipPath));
		ZipEntry zipEntry;
		String szName = "";
		while ((zipEntry = inZip.getNextEntry()) != null) {
			szName = zipEntry.getName();
			// Directory entry names end in a separator, so 'img/' is cut to 'img' before the
			// directory is created.
			if (zipEntry.isDirectory()) {
				// 去掉目录名末尾的分隔符
				szName = szName.substring(0, szName.length() - 1);
				File folder = resolveEntry(destDir, szName);
				folder.mkdirs();
			} else {
				SGLog.msg("UnZipFolder unZip file:" + destDir + File.separator
						+ szName);
				File file = resolveEntry(destDir, szName);
				if (!file.exists()) {
					SGLog.msg("UnZipFolder file is not exists Create the file:"
							+ destDir + File.separator + szName);
					// Parent directories are made here because a file entry may come before its
					// directory entry, or have none.
					file.getParentFile().mkdirs();
					file.createNewFile();
				}
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = inZip.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					out.flush();
				}
				out.close();
			}
		}
		inZip.close();
	}

	private static File resolveEntry(String destDir, String name)
			throws IOException {
		// Canonical paths resolve '..' and links: with destDir /data/out, the name ../x resolves
		// to /data/x, which lacks the prefix /data/out/ and is rejected.
		String basePath = new File(destDir + File.separator).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		File target = new File(destDir + File.separator + name);
		String targetPath = target.getCanonicalPath();
		// The second test admits a name that resolves to destDir itself, such as '.', whose
		// canonical path plus a separator equals basePath.
		if (!targetPath.startsWith(basePath)
				&& !(targetPath + File.separator).equals(basePath)) {
			throw new IOException("zip entry outside target directory: " + name);
		}
		return target;
	}

	public static void zipFiles(String srcDirectoryPath, String desDirectoryPath)
			throws java.io.IOException {
		File srcDirectory = new File(srcDirectoryPath);
		// Closing the stream in try-with-resources also finishes the archive, writing its central
		// directory.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
				desDirectoryPath))) {
			out.setComment("more file zip");
			zipFile(srcDirectory, out, "");
		}
	}

	/**
	 * 打zip包.
	 * 
	 * @param desFile
	 * @param needzipPaths
	 * @throws IOException
	 */
	public static void zipMoreFiles(String desFile,
			List<String> needzipPaths) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
				desFile));
		zos.setComment("more file zip");
		for (String needZipPath : needzipPaths) {
			File file = new File(needZipPath);
			// Each path must name an existing regular file; the first that does not stops the loop
			// with an IOException.
			if (!file.isFile()) {
				throw new IOException(needZipPath + " is not a file.");
			}
			zipFile(file, zos, file.getName());

		}

		zos.finish();
		zos.close();
	}

	/**
	 * 对文件夹以及文件夹里的文件进行压缩.
	 * 
	 * @param file
	 * @param out
	 * @param rootPath
	 * @throws IOException
	 */
	public static void zipFile(File file, ZipOutputStream out, String rootPath)
			throws IOException {

		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File fileSec : files) {
				zipFile(fileSec, out, file.getName());
			}
		} else {
			out.putNextEntry(new ZipEntry(file.getName()));
			try (FileInputStream in = new FileInputStream(file)) {
				byte[] buffer = new byte[4096];
				int c;
				while ((c = in.read(buffer)) != -1) {
					out.write(buffer, 0, c);
				}
			}
			out.closeEntry();
		}

	}

	/**
	 * 删除文件或文件夹.
	 * 
	 * @param file
	 */
	public static void deleteFile(File file) {
		// Children are deleted before their directory, since a directory is only removed once it
		// is empty; a missing path only prints a notice.
		if (file.exists()) {// 判断文件是否存在
			if (file.isFile()) {// 判断是否是文件
				file.delete();// 删除文件
			} else if (file.isDirectory()) {// 否则如果它是一个目录
				File[] files = file.listFiles();// 声明目录下所有的文件files[];
				for (int i = 0; i < files.length; i++) {// 遍历目录下所有的文件
					deleteFile(files[i]);// 把每个文件用这个方法进行迭代
				}
			}
			file.delete();// 删除文件夹
		} else {
			System.out.println("所删除的文件不存在！" + '\n');
		}
	}
}
