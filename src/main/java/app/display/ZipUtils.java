/*
 * Extracts a zip stream into a directory and writes a file or directory tree into a zip stream.
 * unzip decodes each entry name, checks where it lands, asks the filter, creates directories and
 * copies data through extractFile. zip walks the tree recursively with addToZip. Both report
 * failure by returning false, and a filter rejecting any entry aborts the whole operation.
 */
package app.display;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	public interface EntryFilter {
		boolean accept(File entryFile);
	}

	public static boolean unzip(InputStream input, File destDir, EntryFilter filter) {
	    Boolean success = false;
	    ZipInputStream zipInputStream = null;
	    try {
			zipInputStream = new ZipInputStream(input);
			// The trailing separator keeps a sibling such as "/out2" from passing the prefix test
			// for "/out".
			String destPath = destDir.getCanonicalPath() + File.separator;
			ZipEntry entry = null;
			while ((entry = zipInputStream.getNextEntry()) != null) {
			    // Names are URL-decoded as UTF-8 to match zip's urlEncode option, and the decoded
			    // path is the one checked below.
			    String path = URLDecoder.decode(entry.getName(), "UTF-8");
			    File file = new File(destDir, path);
			    // reject entries that would be written outside the destination directory
			    if (!file.getCanonicalPath().startsWith(destPath)) {
			    	// An early return leaves entries already extracted on disk; the finally block
			    	// still closes the stream.
			    	return false;
			    }
			    if (filter != null && !filter.accept(file)) {
			    	return false;
			    }
		    	if(entry.isDirectory()){
					File dir = new File(file.getAbsolutePath());
					if(!dir.exists()){
						dir.mkdirs();
					}
		    	}
		    	else {
					// Parent directories are created here because an archive may list a file
					// without a preceding entry for its directory.
					File parent = new File(file.getParent());
			    	
			    	if(!parent.exists()){
			    		parent.mkdirs();
			    	}
			    	
					extractFile(zipInputStream, file, filter);
				}
			}
			success = true;
	    } catch (Exception e) {
			e.printStackTrace();
	    } finally {
	    	if (zipInputStream != null) {
	    	    try {zipInputStream.close();} catch (IOException e) {}
	    	}
	    }
	    return success;
	}

	protected static File extractFile(ZipInputStream in, File outdir, EntryFilter filter) throws IOException {
		FileOutputStream out = null;
		byte[] buffer = new byte[2048];
	    try {
	    	out = new FileOutputStream(outdir);
		    int count;
            // ZipInputStream returns -1 at the end of the current entry, not of the whole archive;
            // despite its name, outdir is the target file.
            while ((count = in.read(buffer)) != -1) {
            	out.write(buffer, 0, count);
            }
	    }
	    finally {
		    if (out != null) {
		    	out.close();
		    }
	    }
	    return outdir;
	}

	public static boolean zip(String pathToZip, OutputStream destination, boolean urlEncode, EntryFilter filter) {
		File pathFile = new File(pathToZip);
        if(!pathFile.isFile() && !pathFile.isDirectory()) {
        	return false;
        }
		boolean result = false;
		OutputStream bos = null;
		ZipOutputStream out = null;
		try{
			bos = new BufferedOutputStream(destination);
			out = new ZipOutputStream(bos);
			// Level 8 of the 0–9 deflate scale, close to maximum compression.
			out.setLevel(8);
			result = addToZip(pathFile, pathToZip, out, urlEncode, filter);
			// finish writes the central directory; the finally block then also closes the caller's
			// destination stream.
			out.finish();
		}
		catch(Exception ex){
			result = false;
		}
		finally {
		    try {if (out != null) out.close();} catch (IOException e) {}
		    try {if (bos != null) bos.close();} catch (IOException e) {}
		    try {if (destination != null) destination.close();} catch (IOException e) {}
		}
		return result;
	}

	private static boolean addToZip(File file, String basePath, ZipOutputStream zos, boolean urlEncode, EntryFilter filter) {
		if (file.isDirectory()) {
			// Directories named .metadata, in any letter case, are skipped with their contents and
			// count as success.
			if (file.getName().equalsIgnoreCase(".metadata")) {
				return true;
			} else {
				File[] fileList = file.listFiles();
				// The walk stops at the first child that fails, and that failure propagates up to
				// zip.
				for (int i = 0; i < fileList.length; i++) {
					if (!addToZip(fileList[i], basePath, zos, urlEncode, filter)) {
						return false;
					}
				}
			}
		} else {
			BufferedInputStream bis = null;
			byte[] buffer = new byte[2048];
			try {
				if (filter != null && !filter.accept(file)) {
					return false;
				}
				String path = file.getPath();
				// Entry names are relative to basePath (a single file uses its own name); the +1
				// drops the separator, e.g. "/a/b" and "/a/b/c/d.txt" give "c/d.txt".
				String zipEntryName = path.length() > basePath.length() ? path.substring(basePath.length() + 1, path.length()) : file.getName();				
				if (urlEncode) {
	                // URL-encoding turns "/" into %2F and spaces into "+", so the slashes are
	                // restored to keep the directory structure in the entry names.
	                zipEntryName = URLEncoder.encode(zipEntryName, "UTF-8").replaceAll("%2F", "/");
				}
				bis = new BufferedInputStream(new FileInputStream(file));
				ZipEntry entry = new ZipEntry(zipEntryName);
				// The entry keeps the file's modification time.
				entry.setTime(file.lastModified());
				zos.putNextEntry(entry);
				int read;
				while ((read = bis.read(buffer, 0, 2048)) != -1) {
					zos.write(buffer, 0, read);
				}
				zos.closeEntry();
			} catch (Exception ex) {
				return false;
			} finally {
				if (bis != null) {
					try {bis.close();} catch (IOException e) {}
				}
			}
		}
		return true;
	}
}
